/*
 * Lazily creates a single Handler bound to the main looper and hands it out; getHandler calls init
 * first, so callers needn't call it.
 */
package com.evsanor.pressreader.android.core;

import android.os.Handler;
import android.os.Looper;

public final class HandlerHolder {
    private static Handler mHandler;

    private HandlerHolder() {}

    public static void init() {
        if (mHandler == null) {
            mHandler = new Handler(Looper.getMainLooper());
        }
    }

    public static Handler getHandler() {
        init();
        return mHandler;
    }
}
