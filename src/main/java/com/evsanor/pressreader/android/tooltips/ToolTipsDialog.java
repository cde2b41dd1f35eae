/*
 * Runs a full-screen translucent dialog of tips whose content subclasses supply through
 * prepareTips() and configureTips(). showDelayed() rebuilds the tip list, decides whether the
 * dialog may show, and either shows it now or schedules itself again on the shared handler. When
 * the dialog is dismissed with its listener attached, the collected tip keys are stored as shown
 * in the user settings. clean() or a later showDelayed() call drops any pending scheduled run.
 */
package com.evsanor.pressreader.android.tooltips;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.WindowManager;

import com.evsanor.pressreader.android.BaseDrawerActivity;
import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.HandlerHolder;
import com.evsanor.pressreader.android.smartflow.SmartPopupWindow;

import java.util.ArrayList;
import java.util.List;

public abstract class ToolTipsDialog {
    private Dialog mDialog;
    private final Activity mActivity;
    private View mLayout;

    /**
     * Re-enters showDelayed with no delay, so a delayed request rebuilds the tips at the moment it
     * runs rather than when it was scheduled.
     */
    private final Runnable mTipsRunnable = new Runnable() {
        @Override
        public void run() {
            showDelayed(0);
        }
    };

    /**
     * Tip keys collected by prepareTips(); an empty list means nothing to show, and the dismiss
     * listener saves whatever the list holds when the dialog closes.
     */
    protected final List<String> mTipsSettings = new ArrayList<String>();

    public ToolTipsDialog(final Activity activity, final View layout) {
        mDialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        mActivity = activity;
        mLayout = layout;
        mDialog.setContentView(layout);
        mDialog.setCancelable(true);
        mDialog.setCanceledOnTouchOutside(true);
        mDialog.setOwnerActivity(activity);
        // Clearing the flag keeps the status bar visible even though the theme is full-screen.
        mDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping anywhere on the tip layout closes the dialog unless a subclass overrides
                // onClickView().
                onClickView();
            }
        });
    }

    public View getView() {
        return mLayout;
    }

    protected void onClickView() {
        mDialog.dismiss();
    }

    public void showDelayed(long delay) {
        // Cancelling the pending run first means only the latest request stays scheduled.
        HandlerHolder.getHandler().removeCallbacks(mTipsRunnable);

        if (mActivity.isFinishing()) {
            return;
        }

        mTipsSettings.clear();
        prepareTips();
        configureTips(mLayout);
        mLayout.requestLayout();
        if (!canShowTips()) {
            // Removing the listener before dismissing means the tips are not stored as shown when
            // they could not be displayed.
            mDialog.setOnDismissListener(null);
            if (mDialog.isShowing()) {
                mDialog.dismiss();
            }
            return;
        } else {
            mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    GApp.sInstance.getUserSettings().setShowTips(mTipsSettings, true);
                }
            });
        }

        if (delay > 0) {
            HandlerHolder.getHandler().postDelayed(mTipsRunnable, delay);
        }

        if (!mTipsSettings.isEmpty()) {
            // With a positive delay the dialog is not opened now; the posted runnable opens it
            // later through the delay == 0 path.
            if (!mDialog.isShowing() && delay == 0) {
                mDialog.show();
            }
        } else if (mDialog.isShowing()) {
            // No tips remain, so an open dialog is closed, and its listener then saves the empty
            // list.
            mDialog.dismiss();
        }
    }

    public void clean() {
        HandlerHolder.getHandler().removeCallbacks(mTipsRunnable);
    }

    public boolean canShowTips() {
        if (mActivity.isFinishing()) {
            return false;
        }

        if (mActivity instanceof BaseDrawerActivity) {
            final SmartPopupWindow smartPopup = ((BaseDrawerActivity)mActivity).getHotZonePopupWindow();
            if (smartPopup != null && smartPopup.isShowing()) {
                return false;
            }
        }

        return true;
    }

    public boolean getIsDrawerShown() {
        return mActivity instanceof  BaseDrawerActivity ? ((BaseDrawerActivity) mActivity).getIsDrawerShown() : false;
    }

    public void dismiss() {
        mDialog.dismiss();
    }

    /**
     * Passing false detaches the listener, so the tips are not marked as shown.
     */
    public void dismiss(final boolean saveSettings) {
        if(!saveSettings) {
            mDialog.setOnDismissListener(null);
        }
        mDialog.dismiss();
    }

    public boolean isShowing() {
        return mDialog.isShowing();
    }

    /**
     * Implementations add the keys of the tips to show to mTipsSettings, which is already cleared
     * before this call.
     */
    protected abstract void prepareTips();

    protected abstract void configureTips(final View viewTips);
}
