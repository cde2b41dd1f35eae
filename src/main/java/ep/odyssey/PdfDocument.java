/*
 * Wraps a native PDF renderer from the "odyssey" library, keeping the opened document as a handle
 * in m_nativePdfDoc. The static block prepares Encryption, loads the library and binds its fields,
 * then records the outcome in IS_SUPPORTED. Constructors open the file plainly, with a password,
 * or with a key, according to the item's encryption type. Render calls are synchronized and go to
 * native code only while the handle is nonzero. requestRelease marks the object, stops rendering
 * and frees the native document.
 */
package ep.odyssey;

import android.graphics.Bitmap;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.mylibrary.Encryption;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;

import java.io.File;

public class PdfDocument {

    static {
        // supported is written to IS_SUPPORTED in finally, so the flag is set whether loading
        // succeeds or any Throwable, such as a link error, is caught.
        boolean supported = false;
        try {
            Encryption.init();
            System.loadLibrary("odyssey");
            initFields();
            supported = true;
        } catch (Throwable e) {
            e.printStackTrace();
            GApp.sInstance.getAnalyticsTracker().event("Odyssey", "Load library failed", e.getMessage(), -1);
        } finally {
            IS_SUPPORTED = supported;
        }
    }

    /**
     * The static block above runs before this declaration, so adding an initializer here would
     * overwrite the value it set.
     */
    public static boolean IS_SUPPORTED;

    /**
     * The render methods treat 0 as no open document and return false without calling native code.
     */
    public long m_nativePdfDoc = 0;
    public String m_mapFilePath;
    private boolean mIsReleased;

    private final String mPdfPath;
    private static native void initFields();
    private native long createNativePdfDoc(String pFileName);
    private native long createNativePdfDocWithPassword(String pFileName, String upwd, String opwd);
    private native long createNativePdfDocWithFileKey(String pFileName, byte[] key);
    private native boolean renderPage(Bitmap outBitmap, int nPageNum, float scaleX, float scaleY);
    private native boolean renderPageWithBackground(Bitmap outBitmap, int nPageNum, float scaleX, float scaleY, int aRGBBackgroundColor);
    private native boolean renderSlice(Bitmap outBitmap, int nPageNum, int left, int top, int width, int height, float scaleX, float scaleY);
    private native boolean renderSliceWithBackground(Bitmap outBitmap, int nPageNum, int left, int top, int width, int height, float scaleX, float scaleY, int aRGBBackgroundColor);
    private native void setMapFilePath(String mapFilePath);
    private static native boolean addFontFallBack(String fontName, String fallBackFont);
    private native void stopRender();
    private native void releaseNativePdfDoc();

    public native int getPageCount();
    public native float getPageWidth(int nPageNum);
    public native float getPageHeight(int nPageNum);

    /**
     * The same string is passed as both user and owner password.
     */
    public PdfDocument(String pFileName, String passwd) {
        mPdfPath = pFileName;
        m_nativePdfDoc = createNativePdfDocWithPassword(pFileName, passwd, passwd);
    }

    public PdfDocument(MyLibraryItem issueFile, int userID, String deviceID, String newDeviceName) {
        mPdfPath = issueFile.getPdfFile().getAbsolutePath();
        // Type 0 opens the file unencrypted, type 1 derives a password from the certificate, user,
        // device and issue id, and any other value uses decrypted key bytes.
        if (issueFile.EncryptionType == 0) {
            m_nativePdfDoc = createNativePdfDoc(mPdfPath);
        } else if (issueFile.EncryptionType == 1){
            byte[] passwdBytes = Encryption.password(issueFile.getCertificateString(), userID, deviceID, newDeviceName, issueFile.getIssueId());
            // Converts with the platform default charset.
            String passwd = new String(passwdBytes);
            m_nativePdfDoc = createNativePdfDocWithPassword(issueFile.getPdfFile().getAbsolutePath(), passwd, passwd);
        } else {
            byte[] passwdBytes = Encryption.decrypt(issueFile.getCertificateString(), userID, deviceID, newDeviceName);
            m_nativePdfDoc = createNativePdfDocWithFileKey(issueFile.getPdfFile().getAbsolutePath(), passwdBytes);
        }
    }

    /**
     * mapFilePath must end with a separator, because file names are appended to it directly.
     */
    public void setEncodingDir(String mapFilePath) {
        m_mapFilePath = mapFilePath;
        setMapFilePath(m_mapFilePath);

        // The four CJK character collections share one fallback font, registered only when that
        // file is present.
        if (new File(m_mapFilePath + "fallback/DroidSansFallback.ttf").exists()) {
            addFontFallBack("Adobe-CNS1", m_mapFilePath + "fallback/DroidSansFallback.ttf");
            addFontFallBack("Adobe-Japan1", m_mapFilePath + "fallback/DroidSansFallback.ttf");
            addFontFallBack("Adobe-GB1", m_mapFilePath + "fallback/DroidSansFallback.ttf");
            addFontFallBack("Adobe-Korea1", m_mapFilePath + "fallback/DroidSansFallback.ttf");
        }
    }

    /**
     * Synchronized, so renders on one document run one at a time; stopRenderBitmap is not
     * synchronized and can run while a render holds the lock.
     */
    public synchronized boolean renderPageToBitmap(Bitmap bitmap, int pageNum, float zoomX, float zoomY) {
        if (m_nativePdfDoc == 0) {
            return false;
        }
        return renderPage(bitmap, pageNum, zoomX, zoomY);
    }

    public synchronized boolean renderPageToBitmapWithBackground(Bitmap bitmap, int pageNum, float zoomX, float zoomY, int aRGBBackgroundColor) {
        if (m_nativePdfDoc == 0) {
            return false;
        }
        return renderPageWithBackground(bitmap, pageNum, zoomX, zoomY, aRGBBackgroundColor);
    }

    /**
     * The slice variants render only the rectangle given by left, top, width and height, at the
     * given zoom.
     */
    public synchronized boolean renderPageSliceToBitmap(Bitmap bitmap, int pageNum, int left, int top, int width, int height, float zoomX, float zoomY) {
        if (m_nativePdfDoc == 0) {
            return false;
        }
        return renderSlice(bitmap, pageNum, left, top, width, height, zoomX, zoomY);
    }

    public synchronized boolean renderPageSliceToBitmapWithBackground(Bitmap bitmap, int pageNum, int left, int top, int width, int height, float zoomX, float zoomY, int aRGBBackgroundColor) {
        if (m_nativePdfDoc == 0) {
            return false;
        }
        return renderSliceWithBackground(bitmap, pageNum, left, top, width, height, zoomX, zoomY, aRGBBackgroundColor);
    }

    // Asks the native renderer to stop the bitmap rendering in progress
    public void stopRenderBitmap() {
        stopRender();
    }

    private void release() {
        releaseNativePdfDoc();
    }

    /**
     * The flag is set first, then any render is stopped before the native document is freed.
     */
    public void requestRelease() {
        mIsReleased = true;
        stopRenderBitmap();
        release();
    }

    public boolean isReleased() {
        return mIsReleased;
    }

    public String getPdfPath() {
        return mPdfPath;
    }
}
