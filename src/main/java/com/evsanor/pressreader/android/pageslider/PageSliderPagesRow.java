package com.evsanor.pressreader.android.pageslider;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;
import com.evsanor.pressreader.android.core.graphics.PageBitmapLoader;
import com.evsanor.pressreader.android.core.layout.Page;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;

import java.io.File;
import java.util.zip.ZipFile;

/**
 * One page of the pages strip: the page thumbnail inside {@link #imagesLayout}, whose padding is
 * the frame drawn in the selection colour around the current page. The row's own horizontal
 * padding is the gap to the neighbouring pairs.
 */
public class PageSliderPagesRow extends FrameLayout {

    public Page page;
    public final FrameLayout imagesLayout;
    /**
     * Gap between two pairs of the strip (slider_item_padding); each side of a pair holds half.
     */
    public final int padding;

    private final ImageView mImage;
    private final int mImageHeight;
    private final int mSelectedColor;
    private PageSliderView mSliderView;
    private MyLibraryItem mItem;
    private ZipFile mPagesFile;
    /**
     * True from the start of a load until the image is released; a load finishing after a
     * release drops its bitmap.
     */
    private volatile boolean mImageWanted;

    PageSliderPagesRow(Context context) {
        super(context);
        padding = getResources().getDimensionPixelSize(R.dimen.slider_item_padding);
        // The height is read as in the slider's high-quality task, since it is part of the
        // thumbnail cache file name.
        mImageHeight = getResources().getDimensionPixelOffset(R.dimen.slider_item_image_height);
        mSelectedColor = getResources().getColor(R.color.sort_selected_bg);

        imagesLayout = new FrameLayout(context);
        // Frame thickness of 2 times DPI, cut to whole pixels; for example, DPI 1.5 gives 3. The
        // selection colour shows through this padding.
        int frame = (int) (2 * GlobalConfiguration.DPI);
        imagesLayout.setPadding(frame, frame, frame, frame);
        addView(imagesLayout, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));

        mImage = new ImageView(context);
        mImage.setScaleType(ImageView.ScaleType.FIT_XY);
        mImage.setBackgroundColor(getResources().getColor(R.color.grey_light));
        // Width 0 until bind sets it from the page's proportions; the height is always the slider
        // image height.
        imagesLayout.addView(mImage, new FrameLayout.LayoutParams(0, mImageHeight));
    }

    /**
     * Shows the given page, or hides the row when there is none. The thumbnail keeps the page's
     * proportions at the slider's image height.
     */
    void bind(PageSliderView sliderView, MyLibraryItem item, ZipFile pagesFile, Page page) {
        mSliderView = sliderView;
        mItem = item;
        mPagesFile = pagesFile;
        this.page = page;
        // A null page hides the row, for example the right side of a lone page. Nothing is loaded
        // for it.
        if (page == null) {
            setVisibility(GONE);
            return;
        }
        setVisibility(VISIBLE);
        // Only outWidth is used. The row keeps the fixed slider height, so the thumbnail keeps the
        // page's proportions.
        BitmapFactory.Options size = PageBitmapLoader.getThumbnailBitmapSize(item, page.getNumber(), 0, mImageHeight);
        mImage.getLayoutParams().width = size.outWidth;
        mImage.getLayoutParams().height = mImageHeight;
        mImage.requestLayout();
    }

    void setSelectedPage(boolean selected) {
        setSelected(selected);
        imagesLayout.setBackgroundColor(selected ? mSelectedColor : 0);
    }

    /**
     * load true runs on a worker thread: the high-quality thumbnail is used when the slider has
     * already rendered it, otherwise the low-quality one is read from the cache or made from the
     * pages file (or the PDF), and the bitmap is set on the UI thread. load false runs on the UI
     * thread and releases the image.
     */
    public void loadImage(boolean load) {
        if (!load) {
            mImageWanted = false;
            mImage.setImageBitmap(null);
            return;
        }
        // Page and item are copied into locals, so a rebind or recycle on the UI thread during the
        // load does not change what is loaded. The post below checks the page again by reference.
        final Page page = this.page;
        final MyLibraryItem item = mItem;
        // A load already started, or already shown, is not repeated until loadImage(false) clears
        // the flag. With no page or item bound, nothing happens.
        if (mImageWanted || page == null || item == null) {
            return;
        }
        mImageWanted = true;

        // The high-quality cache file is preferred. When it is absent the low-quality path is
        // used, and the loader may make that file.
        File file = item.getCacheThumbnail(true, page.getNumber(), 0, mImageHeight);
        if (!file.exists()) {
            file = item.getCacheThumbnail(false, page.getNumber(), 0, mImageHeight);
        }
        PageBitmapLoader.ThumbnailParams params = new PageBitmapLoader.ThumbnailParams();
        params.load = true;
        params.pdfDocument = mSliderView != null ? mSliderView.getPdfDocument() : null;
        final Bitmap bitmap = PageBitmapLoader.loadThumbnailBitmap(file, item, page.getNumber(), mPagesFile, 0, mImageHeight, params);
        // A failed load clears the flag so a later call can try again.
        if (bitmap == null) {
            mImageWanted = false;
            return;
        }
        post(new Runnable() {
            @Override
            public void run() {
                // The bitmap is dropped if the image was released, or the row was bound to another
                // page, while the load ran.
                if (mImageWanted && PageSliderPagesRow.this.page == page) {
                    mImage.setImageBitmap(bitmap);
                }
            }
        });
    }

    /**
     * The image is released first. The row can be bound again later through bind.
     */
    void recycle() {
        loadImage(false);
        page = null;
        mSliderView = null;
        mItem = null;
        mPagesFile = null;
    }
}
