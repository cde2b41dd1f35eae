package com.evsanor.pressreader.android.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Form field: a label and an EditText declared inside it in the layout (the EditText may sit in
 * its own container), and an error line added below them that shows the message given to
 * {@link #setError(String)}.
 */
public class LabeledEditTextLayout extends LinearLayout {

    private EditText mEditText;
    private TextView mErrorView;

    public LabeledEditTextLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The first EditText found depth-first is kept, even one nested in a container; with none,
        // mEditText stays null and getTextView returns null.
        mEditText = findEditText(this);

        mErrorView = new TextView(getContext());
        mErrorView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        mErrorView.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
        mErrorView.setVisibility(View.GONE);
        // Added after the inflated children, so the error line is always the last row of this
        // vertical layout, below the label and the field.
        addView(mErrorView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Searches children in layout order and descends into each group before the next sibling, so
     * the first EditText in document order wins.
     */
    private static EditText findEditText(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            final View child = group.getChildAt(i);
            if (child instanceof EditText) {
                return (EditText) child;
            }
            if (child instanceof ViewGroup) {
                final EditText editText = findEditText((ViewGroup) child);
                if (editText != null) {
                    return editText;
                }
            }
        }
        return null;
    }

    public EditText getTextView() {
        return mEditText;
    }

    /**
     * A null or empty message hides the error line.
     */
    public void setError(String error) {
        // Works only after inflation has finished, since mErrorView is created in onFinishInflate.
        mErrorView.setText(error);
        mErrorView.setVisibility(TextUtils.isEmpty(error) ? View.GONE : View.VISIBLE);
    }
}
