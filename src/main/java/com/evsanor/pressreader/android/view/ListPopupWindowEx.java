/*
 * Modal list popup whose width is the screen width capped at getDimensionSize(320) and which is
 * shifted up by one action-bar height; any error from show is swallowed. createThemed wraps the
 * context in the light theme before building the popup.
 */
package com.evsanor.pressreader.android.view;

import android.content.Context;
import androidx.appcompat.widget.ListPopupWindow;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.WindowManager;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;

public class ListPopupWindowEx extends ListPopupWindow {

    public static ListPopupWindowEx createThemed(Context context) {
        ContextThemeWrapper theme = new ContextThemeWrapper(context, R.style.Theme_Pressreader_Light);
        return new ListPopupWindowEx(theme);
    }

    public ListPopupWindowEx(Context context) {
        super(context);
        init();
    }

    public ListPopupWindowEx(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ListPopupWindowEx(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Every constructor runs this. The width is min(display width, getDimensionSize(320)), so the
     * popup never exceeds a narrow display. The display and dimensions come from the GApp
     * instance, not from the passed context. The negative vertical offset lifts the popup by the
     * action-bar height.
     */
    private void init() {
        setModal(true);
        Display display = ((WindowManager) GApp.sInstance.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        setContentWidth(Math.min(display.getWidth(), GlobalConfiguration.getDimensionSize(320)));
        setVerticalOffset(-GApp.sInstance.getResources().getDimensionPixelSize(R.dimen.abc_action_bar_default_height_material));
    }

    /**
     * Any Throwable from super.show is printed and dropped, so a failed show leaves the popup
     * hidden and the caller gets no signal.
     */
    @Override
    public void show() {
        try {
            super.show();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
