/*
 * Turns media-button broadcasts and the three notification button actions into a launch of the
 * Radio activity carrying a media KeyEvent. Notification actions get a key-down event built for
 * next, previous or play/pause, while media-button intents already carry their own event and are
 * passed on as received. Any other action is ignored.
 */
package com.evsanor.pressreader.android.radio;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.Radio;
import com.evsanor.pressreader.android.core.utils.Extensions;

public class RemoteControlReceiver extends BroadcastReceiver {

    /**
     * Actions are prefixed with the package name, read from the application instance when the
     * class loads; RadioService uses them for its notification buttons.
     */
    public static final String ACTION_NOTIFICATION_BUTTON_PAUSE = GApp.sInstance.getPackageName() + ".ACTION_NOTIFICATION_BUTTON_PAUSE";
    public static final String ACTION_NOTIFICATION_BUTTON_NEXT = GApp.sInstance.getPackageName() + ".ACTION_NOTIFICATION_BUTTON_NEXT";
    public static final String ACTION_NOTIFICATION_BUTTON_PREV = GApp.sInstance.getPackageName() + ".ACTION_NOTIFICATION_BUTTON_PREV";

    public RemoteControlReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean toHandle = isMediaButtonAction(intent)
                || Extensions.objOneOf(intent.getAction(), new String[]{ACTION_NOTIFICATION_BUTTON_PAUSE,
                ACTION_NOTIFICATION_BUTTON_NEXT,
                ACTION_NOTIFICATION_BUTTON_PREV});
        if (toHandle) {
            // True only for the notification actions, which carry no key event of their own.
            boolean isKeyAction = !isMediaButtonAction(intent);
            if (isKeyAction) {
                // Only a key-down event is built; there is no matching key-up.
                KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, getKeyCode(intent.getAction()));
                intent.putExtra(Intent.EXTRA_KEY_EVENT, event);
            }
            Intent i = new Intent(context, Radio.class);
            // All extras are copied, so the activity finds EXTRA_KEY_EVENT for both kinds of
            // broadcast.
            i.putExtras(intent);
            // NEW_TASK is needed to start an activity from a receiver's context; SINGLE_TOP lets a
            // Radio activity already on top take the intent.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            context.startActivity(i);
            if (isMediaButtonAction(intent)) {
                // Only media-button broadcasts get a result code; notification broadcasts do not.
                setResult(Activity.RESULT_OK, null, null);
            }
        }
    }

    private boolean isMediaButtonAction(Intent intent) {
        return Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction());
    }

    /**
     * Any action other than next or previous, including the pause button, maps to play/pause.
     */
    private int getKeyCode(String action) {
        if (action.equals(ACTION_NOTIFICATION_BUTTON_NEXT)) {
            return KeyEvent.KEYCODE_MEDIA_NEXT;
        } else if (action.equals(ACTION_NOTIFICATION_BUTTON_PREV)) {
            return KeyEvent.KEYCODE_MEDIA_PREVIOUS;
        } else {
            return KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE;
        }
    }
}
