package com.evsanor.pressreader.android.core;

import android.app.Activity;

/**
 * Base of the checkers that verify a precondition for an activity (network, device authorization)
 * and report the outcome through the positive or negative callback. The setters return the checker
 * so that calls can be chained.
 */
public abstract class BaseChecker {

    public interface OnPositiveResult {
        void onPositiveResult();
    }

    public interface OnNegativeResult {
        void onNegativeResult();
    }

    /**
     * Told when the checker has put a dialog on screen, so the owner can update its own views.
     */
    public interface OnDialogDisplayed {
        void onDialogDisplayed();
    }

    protected final Activity mActivity;
    protected OnPositiveResult mOnPositiveResult;
    protected OnNegativeResult mOnNegativeResult;
    protected OnDialogDisplayed mOnDialogDisplayed;
    /**
     * Message shown when the check fails; null means the checker's own default text.
     */
    protected String mNegativeResultMessage;

    protected BaseChecker(Activity activity) {
        mActivity = activity;
    }

    /**
     * Runs the check; the outcome reaches the listeners through ok() or cancel().
     */
    public abstract void check();

    /**
     * The check was abandoned (for example the user dismissed the failure dialog); reports the
     * negative result.
     */
    public void cancel() {
        // Both callbacks are optional; when none is set, the result is dropped.
        if (mOnNegativeResult != null) {
            mOnNegativeResult.onNegativeResult();
        }
    }

    /**
     * The check passed; reports the positive result.
     */
    protected void ok() {
        if (mOnPositiveResult != null) {
            mOnPositiveResult.onPositiveResult();
        }
    }

    /**
     * The setters return BaseChecker, so a chain must call subclass-only methods before them.
     */
    public BaseChecker setPositiveResult(OnPositiveResult onPositiveResult) {
        mOnPositiveResult = onPositiveResult;
        return this;
    }

    public BaseChecker setNegativeResult(OnNegativeResult onNegativeResult) {
        mOnNegativeResult = onNegativeResult;
        return this;
    }

    /**
     * Passing null goes back to the checker's default text.
     */
    public BaseChecker setNegativeResultMessage(String negativeResultMessage) {
        mNegativeResultMessage = negativeResultMessage;
        return this;
    }

    public BaseChecker setOnDialogDisplayed(OnDialogDisplayed onDialogDisplayed) {
        mOnDialogDisplayed = onDialogDisplayed;
        return this;
    }
}
