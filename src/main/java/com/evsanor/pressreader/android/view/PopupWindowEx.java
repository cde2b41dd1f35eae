/*
 * PopupWindow that takes its look from the app's listPopupWindowStyle attribute; the second
 * constructor also sets the content, size and focus in one call.
 */
package com.evsanor.pressreader.android.view;

import android.content.Context;
import android.widget.PopupWindow;
import android.view.View;

import com.evsanor.pressreader.android.R;

public class PopupWindowEx extends PopupWindow {

    public PopupWindowEx(Context context) {
        super(context, null, R.attr.listPopupWindowStyle);
    }

    public PopupWindowEx(View contentView, int width, int height,
                         boolean focusable) {
        this(contentView.getContext());
        setContentView(contentView);
        setWidth(width);
        setHeight(height);
        setFocusable(focusable);
    }
}
