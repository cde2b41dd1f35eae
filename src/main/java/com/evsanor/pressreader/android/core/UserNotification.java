package com.evsanor.pressreader.android.core;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;

/**
 * Makes the app's progress dialogs, alerts and status-bar notifications. GApp creates one instance
 * through createUserNotification(), which an edition may override.
 */
public class UserNotification {

    /**
     * Every notification uses this one id, which is why a new one replaces the one on screen.
     */
    private static final int NOTIFICATION_ID = 0x5500;
    private static final String NOTIFICATION_CHANNEL_ID = "messages";

    /**
     * Shows a progress dialog; the arguments are those of ProgressDialog.show.
     */
    public ProgressDialog showProgressDialog(Context context, String title, String message, boolean indeterminate,
                                             boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        return ProgressDialog.show(context, title, message, indeterminate, cancelable, cancelListener);
    }

    /**
     * Shows an indeterminate progress dialog without a title that the user cannot cancel.
     */
    public ProgressDialog showProgressDialog(Activity activity, CharSequence message) {
        // The empty string gives a dialog without a title.
        return ProgressDialog.show(activity, "", message, true, false);
    }

    /**
     * Builder for a dialog in the app's light dialog theme, whatever the theme of the context.
     */
    public AlertDialog.Builder createThemedAlertDialog(Context context) {
        // The wrapper applies the light theme over the context's theme, so callers can pass any
        // context.
        return new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.Theme_Pressreader_Light));
    }

    /**
     * An alert with a title, a message and an OK button that closes it; the caller shows it.
     */
    public AlertDialog createAlertDialog(Activity activity, String title, String message) {
        return createThemedAlertDialog(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();
    }

    /**
     * Posts a status-bar notification. Tapping it starts the app at Main, which runs commandUri as
     * a deep link when there is one. A later notification replaces the earlier one.
     */
    public void createNotification(Context context, Uri commandUri, String title, String text) {
        final Intent intent = GApp.sInstance.getPageController().getMain();
        if (commandUri != null) {
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(commandUri);
        }
        // NEW_TASK is needed when starting from a non-activity context; CLEAR_TOP brings back an
        // existing Main and closes the screens above it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // UPDATE_CURRENT makes the pending intent for request code 0 carry the newest deep link.
        // FLAG_IMMUTABLE exists only from API 23.
        final int flags = PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        final PendingIntent contentIntent = PendingIntent.getActivity(context.getApplicationContext(), 0, intent, flags);

        final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels are required from Android O; creating one with an existing id again has no
            // effect beyond its name.
            manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.launchicon)
                .setContentTitle(TextUtils.isEmpty(title) ? context.getString(R.string.app_name) : title)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setContentIntent(contentIntent)
                .setAutoCancel(true);

        manager.notify(NOTIFICATION_ID, builder.build());
    }
}
