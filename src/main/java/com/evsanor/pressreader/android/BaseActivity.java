/*
 * Keeps the screen awake for a user-chosen postpone-sleep period after the last touch or key
 * press, and lets a local broadcast close the activity when a resource flag enables it. Input
 * events record a timestamp through updateClickTime. setScreenOn sets or clears
 * FLAG_KEEP_SCREEN_ON and schedules mScreenChecker on the shared handler, which reposts itself
 * until that period has passed since the last input. The feature is active only when a subclass
 * returns true from isSupportsLockScreen. onPause releases the flag and onResume re-arms it.
 */
package com.evsanor.pressreader.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.appcompat.app.AlertDialog;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.evsanor.pressreader.android.core.HandlerHolder;
import com.evsanor.pressreader.android.core.configuration.UserSettings;
import com.evsanor.pressreader.android.view.CommonListItem;
import com.evsanor.pressreader.android.view.ListPopupWindowEx;

import java.util.List;

public class BaseActivity extends AppCompatActivityEx {

    public static final String SDK_EXIT_INTENT = "PR.SDK_EXIT_APP";
    
    /**
     * Last value applied by setScreenOn, so repeated calls with the same value return without
     * touching the window or handler.
     */
    private boolean mIsScreenOn;
    private BroadcastReceiver sdkExitAppReceiver;
    /**
     * Wall-clock time of the last touch or key press; the keep-awake period is measured from here.
     */
    private long mClickOnScreenTime = System.currentTimeMillis();
    
    /**
     * Drops the keep-on flag once the period since the last input has elapsed, otherwise
     * reschedules itself for the remaining time; Math.abs also counts a backwards clock jump as
     * elapsed time.
     */
    private Runnable mScreenChecker = new Runnable() {

        @Override
        public void run() {
            if (!isFinishing() && getLockScreenTimeMilliseconds() > 0) {
                final Handler screenCheckerHandler = HandlerHolder.getHandler();
                // Removing before a possible repost keeps at most one pending check.
                screenCheckerHandler.removeCallbacks(mScreenChecker);

                if (Math.abs(System.currentTimeMillis() - mClickOnScreenTime) >= getLockScreenTimeMilliseconds()) {
                    setScreenOn(false);
                } else {
                    screenCheckerHandler.postDelayed(mScreenChecker, getSleepCheckDelay());
                }
            }
        }

    };

    /**
     * Unchanged values are ignored, so calling true while already on keeps the pending check;
     * callers pass false then true to force a fresh schedule.
     */
    private void setScreenOn(boolean on) {
        if (on != mIsScreenOn) {
            mIsScreenOn = on;

            final Handler screenCheckerHandler = HandlerHolder.getHandler();
            screenCheckerHandler.removeCallbacks(mScreenChecker);

            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            if (on) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                screenCheckerHandler.postDelayed(mScreenChecker, getSleepCheckDelay());
            }
        }
    }

    /**
     * Example: last input at 10000 with a 60000 ms period, checked at 40000, gives 30000; checked
     * at 75000, the result of -5000 is raised to 1.
     */
    private long getSleepCheckDelay() {
        final long limitTime = mClickOnScreenTime + getLockScreenTimeMilliseconds();
        return Math.max(1, limitTime - System.currentTimeMillis());
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The receiver exists only when this flag is set, which is why onDestroy unregisters only
        // a non-null receiver.
        if (getResources().getBoolean(R.bool.sdk_exit_button)) {
            final IntentFilter exitAppIntentFilter = new IntentFilter(SDK_EXIT_INTENT);
            sdkExitAppReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    finish();
                }
            };
            LocalBroadcastManager.getInstance(this).registerReceiver(sdkExitAppReceiver, exitAppIntentFilter);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (sdkExitAppReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(sdkExitAppReceiver);
        }
    }
    
    @Override
    protected void onPause() {
        // Clears the flag and cancels the pending check before the activity leaves the foreground.
        setScreenOn(false);
        super.onPause();
    }
    
    /**
     * It's a helper method for overriding getResources at one place for all activities.
     *
     * @return the application instance's resources.
     */
    @Override
    public Resources getResources() {
        return GApp.sInstance.getResources();
    }

    @Override
    public void setTitle(int titleId) {
        super.setTitle(titleId);
        getSupportActionBar().setTitle(titleId);
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        getSupportActionBar().setTitle(title);
    }


    @Override
    protected void onResume() {
        super.onResume();
        GApp.sInstance.getServiceReachability().check();

        supportInvalidateOptionsMenu();
        // A period of 0 passes false here, so activities without lock-screen support never keep
        // the screen on.
        setScreenOn(getLockScreenTimeMilliseconds() > 0);
    }

    /**
     * When the screen is already kept on, only the timestamp moves; the running check sees the new
     * time on its next run and reschedules.
     */
    private void updateClickTime() {
        mClickOnScreenTime = System.currentTimeMillis();
        setScreenOn(getLockScreenTimeMilliseconds() > 0);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        updateClickTime();
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        updateClickTime();
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Subclasses return true to enable the keep-awake behaviour and the settings menu entry.
     */
    protected boolean isSupportsLockScreen() {
        return false;
    }

    private long getLockScreenTimeMilliseconds() {
        return isSupportsLockScreen() ? GApp.sInstance.getUserSettings().getPostponeSleep() : 0;
    }

    /**
     * Appends a postpone-sleep entry to the popup data only when lock-screen support is on; it
     * opens a single-choice dialog of the available periods.
     */
    protected void addSettingsPopup(final ListPopupWindowEx actionWindow, List<CommonListItem> data) {
        if (isSupportsLockScreen()) {
            final CommonListItem item = new CommonListItem(0, R.drawable.am_sleep, getString(R.string.postpone_sleep), null,
                    false, new CommonListItem.ItemOnClickListener() {

                @Override
                public void onClick(CommonListItem item, int position) {
                    actionWindow.dismiss();

                    final AlertDialog.Builder builder = GApp.sInstance.getUserNotification().createThemedAlertDialog(BaseActivity.this);
                    builder.setTitle(R.string.postpone_sleep);

                    final CharSequence[] valuesString = GApp.sInstance.getUserSettings().getPostponeValues();

                    builder.setSingleChoiceItems(valuesString, GApp.sInstance.getUserSettings().getPostponeSleepIndex(),
                            new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            dialogInterface.dismiss();
                            // The chosen position indexes POSTPONE_SLEEP_VALUES, so that array
                            // must line up with the labels from getPostponeValues.
                            GApp.sInstance.getUserSettings().setPostponeSleep(UserSettings.POSTPONE_SLEEP_VALUES[which]);

                            updateClickTime();

                            // Turning off then back on makes the checker start over with the new
                            // period, because setScreenOn ignores an unchanged value.
                            setScreenOn(false);
                            setScreenOn(getLockScreenTimeMilliseconds() > 0);
                        }

                    });

                    builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }

                    });

                    final AlertDialog dialog = builder.create();
                    dialog.show();
                }

            });
            // The counter shows the label for the currently stored period.
            item.setCounter("" + GApp.sInstance.getUserSettings().getPostponeValues()[GApp.sInstance.getUserSettings().getPostponeSleepIndex()]);
            data.add(item);
        }
    }
    
}
