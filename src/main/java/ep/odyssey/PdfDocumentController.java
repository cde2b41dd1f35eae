/*
 * Holds the current document, points it at the PDF fonts directory with a trailing slash when it
 * is set, and on release frees it and drops the reference.
 */
package ep.odyssey;

import com.evsanor.pressreader.android.core.resources.ResourceUrl;

public class PdfDocumentController {

    private PdfDocument mDoc;

    public void setDocument(PdfDocument doc) {
        mDoc = doc;

        if (mDoc != null) {
            mDoc.setEncodingDir(ResourceUrl.PDF_FONTS.getDirectory().getAbsolutePath() + "/");
        }
    }

    public PdfDocument getDocument() {
        return mDoc;
    }

    public void release() {
        if (mDoc != null) {
            mDoc.requestRelease();
            // Clearing the field makes a second release call do nothing.
            mDoc = null;
        }
    }
}
