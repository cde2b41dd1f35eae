/*
 * A ScrollView that only considers intercepting single-pointer touches and swallows any exception
 * thrown by the standard interception logic.
 */
package com.evsanor.pressreader.android.localstore;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class LocalStoreScrollView extends ScrollView {

  public LocalStoreScrollView(Context context) {
    super(context);
  }

  public LocalStoreScrollView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public LocalStoreScrollView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
    boolean result = false;
    // With two or more pointers the result stays false, so child views receive the multi-touch
    // gesture untouched.
    if (ev.getPointerCount() <= 1) {
      try {
        result = super.onInterceptTouchEvent(ev);
      } catch (Throwable e) {
        e.printStackTrace();
      }
    }
    return result;
  }
}
