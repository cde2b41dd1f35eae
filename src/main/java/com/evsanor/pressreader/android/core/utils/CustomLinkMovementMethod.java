package com.evsanor.pressreader.android.core.utils;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Link movement that hands a tapped link's URL to a listener instead of opening it. Touches that
 * hit no link behave as in LinkMovementMethod.
 */
public class CustomLinkMovementMethod extends LinkMovementMethod {

    public interface OnLinkClickedListener {
        void onLinkClicked(String linkUrl);
    }

    private final OnLinkClickedListener mListener;

    private CustomLinkMovementMethod(OnLinkClickedListener listener) {
        mListener = listener;
    }

    /**
     * Each call returns a new instance bound to the given listener.
     */
    public static MovementMethod getInstance(OnLinkClickedListener listener) {
        return new CustomLinkMovementMethod(listener);
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        int action = event.getAction();

        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
            // Turns the touch into layout coordinates by removing padding and adding scroll. A
            // touch at x=120 with 16 px left padding, scrolled 40 px, gives x=144.
            int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
            int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();

            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            // A touch past the end of a line maps to the line's last character, so it can hit a
            // link ending there.
            int offset = layout.getOffsetForHorizontal(line, x);

            // Only spans covering that character are returned; with overlapping links the first
            // one returned wins.
            URLSpan[] links = buffer.getSpans(offset, offset, URLSpan.class);
            if (links.length != 0) {
                // the press is consumed and the URL is reported once, on release
                if (action == MotionEvent.ACTION_UP && mListener != null) {
                    mListener.onLinkClicked(links[0].getURL());
                }
                // Consuming ACTION_DOWN as well keeps the gesture, so its ACTION_UP reaches this
                // method.
                return true;
            }
        }

        return super.onTouchEvent(widget, buffer, event);
    }
}
