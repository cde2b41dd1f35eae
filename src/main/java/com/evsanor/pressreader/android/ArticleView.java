package com.evsanor.pressreader.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.evsanor.pressreader.android.article.ArticleLayout;
import com.evsanor.pressreader.android.core.layout.Article;
import com.evsanor.pressreader.android.core.layout.Image;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;

import ep.odyssey.PdfDocument;
import ep.odyssey.PdfDocumentController;

/**
 * Shows one article of the current library issue as text. The article is named by its long id in
 * the "com.evsanor.pressreader.android.ArticleId" extra; on leaving, the article's page number is
 * handed back under NewspaperView.EXTRA_PAGE_NUMBER so the reader can follow.
 */
public class ArticleView extends BaseActivity {

    public static final String EXTRA_ARTICLE_ID = "com.evsanor.pressreader.android.ArticleId";

    protected MyLibraryItem mItem;
    protected Article mArticle;
    protected ArticleLayout mArticleLayout;
    private PdfDocumentController mPdfController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The reader opens this screen for the item it has made current, with its layout loaded.
        mItem = GApp.sInstance.getMyLibraryCatalog().getCurrent();
        if (mItem == null || mItem.getLayout() == null) {
            setResult(NewspaperView.RESULT_NO_MY_LIBRARY_ITEM_SELECTED);
            finish();
            return;
        }

        mArticle = mItem.getLayout().getArticleById(getIntent().getStringExtra(EXTRA_ARTICLE_ID));
        if (mArticle == null) {
            finish();
            return;
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle(mItem.getTitle());

        // Images are cut from the PDF pages when the renderer is available, as in the reader.
        if (GApp.sInstance.isPDFSupported() && mItem.checkPdfFileConsistency()) {
            PdfDocument pdfDocument = new PdfDocument(mItem, GApp.sInstance.getGeneralInfo().getClientNumber(),
                    GApp.sInstance.getGeneralInfo().getDeviceId(), mItem.ActivationPassword);
            mPdfController = new PdfDocumentController();
            mPdfController.setDocument(pdfDocument);
        }

        mArticleLayout = new ArticleLayout(this, null);
        mArticleLayout.setPdfController(mPdfController);
        setContentView(mArticleLayout);

        mArticleLayout.showArticle(mArticle, null, getTopImage(mArticle));

        GApp.sInstance.getAnalyticsTracker().textOpen(mItem.getCid(), mItem.getIssueDate());
    }

    /**
     * The first image that has a region on the page heads the article; an article without one
     * shows no top image.
     */
    protected Image getTopImage(Article article) {
        if (article.getImages() != null) {
            for (Image image : article.getImages()) {
                if (image != null && image.getRect() != null) {
                    return image;
                }
            }
        }
        return null;
    }

    @Override
    public void finish() {
        if (mArticle != null) {
            setResult(RESULT_CANCELED, new Intent().putExtra(NewspaperView.EXTRA_PAGE_NUMBER, mArticle.getPage().getNumber()));
        }
        super.finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mPdfController != null) {
            mPdfController.release();
            mPdfController = null;
        }
    }

    @Override
    protected boolean isSupportsLockScreen() {
        return true;
    }
}
