package com.evsanor.pressreader.android.core.graphics;

/**
 * High-quality image down-scaler in a native library. When the library can't be loaded,
 * IS_SUPPORTED is false and callers scale with Bitmap.createScaledBitmap instead.
 */
public class ImageResize {

    static {
        // Only UnsatisfiedLinkError is caught. Any other error from loadLibrary still fails class
        // initialization after finally runs.
        boolean supported = false;
        try {
            System.loadLibrary("imageresize");
            supported = true;
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        } finally {
            // Assigned in finally so the flag is false whenever loading did not complete.
            IS_SUPPORTED = supported;
        }
    }

    /**
     * No initializer here on purpose: the field is declared after the static block, so an "=
     * false" initializer would run later and overwrite the result.
     */
    public static boolean IS_SUPPORTED;

    /**
     * Reads the image file at srcPath, scales it to width x height and writes it to dstPath. The
     * native code is not thread-safe; callers synchronize on ImageResize.class.
     */
    public native void resize(String srcPath, String dstPath, int width, int height);
}
