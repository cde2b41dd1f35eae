/*
 * Checks network availability for an activity and either reports success through ok() or, when
 * offline, shows a dialog offering retry or cancel. Retry runs check again, so the dialog can
 * reappear until the network returns or the user cancels.
 */
package com.evsanor.pressreader.android.core;

import android.app.Activity;
import android.content.DialogInterface;
import androidx.appcompat.app.AlertDialog;

import com.evsanor.pressreader.android.R;

public class NetworkConnectionChecker extends BaseChecker {

    public NetworkConnectionChecker(Activity activity) {
        super(activity);
    }

    @Override
    public void check() {
        // A finishing activity gets ok() even while offline, so no dialog is shown over a closing
        // screen.
        if (!NetworkConnectionManager.isNetworkAvailable() && !mActivity.isFinishing()) {
            onCheckFailed();
        } else {
            ok();
        }
    }

    /**
     * Called when the network check fails, by default an alert dialog is shown with the message error_connection
     * and offers a retry or cancel option.
     */
    protected void onCheckFailed() {
        // Shared by all three listeners so that only the first of cancel, retry or the negative
        // button acts; any later callback from the same dialog is ignored.
        final NDWrapper<Boolean> flag = new NDWrapper<>(false);
        new AlertDialog.Builder(mActivity)
                .setMessage(
                        mNegativeResultMessage == null ? mActivity.getString(R.string.error_connection)
                                : mNegativeResultMessage).setCancelable(true)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (!flag.value) {
                            flag.value = true;
                            dialog.dismiss();
                            cancel();
                        }
                    }
                }).setPositiveButton(mActivity.getString(R.string.btn_retry), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (!flag.value) {
                    flag.value = true;
                    dialog.dismiss();
                    // Retry re-runs the whole check, which may show a fresh dialog or reach ok().
                    check();
                }
            }
        }).setNegativeButton(mActivity.getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (!flag.value) {
                    flag.value = true;
                    dialog.dismiss();
                    cancel();
                }
            }
        }).show();
        // The callback runs right after show, whatever the user later chooses.
        if (mOnDialogDisplayed != null) {
            mOnDialogDisplayed.onDialogDisplayed();
        }
    }
}
