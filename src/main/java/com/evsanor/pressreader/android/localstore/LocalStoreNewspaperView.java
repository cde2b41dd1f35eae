/*
 * Draws one publication tile in the local store, specialising the shared newspaper item view for
 * issue thumbnails. buildItem works out the caption, the date format and, in list mode with a
 * filter, the extra info lines, then passes everything to buildItemInternal. The overrides read
 * the issue-thumbnail params held in mParams to decide the free and favorite badges and to tint
 * entries that don't match the filter.
 */
package com.evsanor.pressreader.android.localstore;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.catalog.Newspaper;
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter;
import com.evsanor.pressreader.android.core.graphics.ImageLoaderManager;

import java.text.SimpleDateFormat;

public class LocalStoreNewspaperView extends NewspaperItemView {

    public LocalStoreNewspaperView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected Rect getDataRect() {
        Rect dataRect = super.getDataRect();
        // Outside list mode, supplements are drawn as a paper stack beside the thumbnail, so the
        // data area grows by PAPER_STACK_WIDTH to fit it.
        if (mShowSupplements && !mViewMode.equals(NewspapersBaseAdapter.ViewMode.List)) {
            dataRect.right += PAPER_STACK_WIDTH;
        }
        return dataRect;
    }

    @Override
    protected void loadImage(ImageLoaderManager imageLoaderManager, ImageLoaderManager.NewspapersThumbnailParams paramsBase) {
        // The cast assumes the params are issue-thumbnail params, which is the type buildItem
        // receives.
        imageLoaderManager.loadIssueThumbnail(this, (ImageLoaderManager.LoadIssueThumbnailParams) paramsBase);
    }


    public void buildItem(int width, int height, ImageLoaderManager imageLoaderManager, Newspaper newspaper, ImageLoaderManager.LoadIssueThumbnailParams newspaperThumbnailParams, boolean showSupplements, NewspapersBaseAdapter.ViewMode mode, NewspaperFilter filter) {
        // Tile data comes from the params' newspaper. The newspaper argument is only compared
        // against it to choose the caption.
        Newspaper item = newspaperThumbnailParams.newspaper;
        mCid = item.getCid();
        setSmartEnabled(true);
        setSmartVisible(item.getEnableSmart());
        String title = item.getTitle();
        if (newspaper != null) {
            // If both are the same title but the shown issue is not its latest, the caption is
            // blanked. Otherwise a supplement shows its supplement name. With no newspaper
            // argument, the plain title is kept.
            if (newspaper.getCid().equals(item.getCid()) && newspaperThumbnailParams.issueDate != null && !newspaperThumbnailParams.issueDate.equals(newspaper.latestIssueDate)) {
                title = "";
            } else if (item.isSupplement()) {
                title = item.getSupplementName();
            }
        }

        final SimpleDateFormat dateFormat;
        // Small grid uses the compact full-date formatter. Schedules for which showFullDate is
        // false use the no-date formatter in every mode.
        if(Newspaper.showFullDate(item.getSchedule())) {
            dateFormat = mode.equals(NewspapersBaseAdapter.ViewMode.GridSmall) ? mFormatterSmall: mFormatter;
        } else {
            dateFormat = mFormatterNoDate;
        }

        setDateFormatCurrent(dateFormat);

        // Groups and issues without a date get a single space as their date text.
        String date = (newspaperThumbnailParams.issueDate != null && !item.isGroup()) ? dateFormat.format(newspaperThumbnailParams.issueDate) : " ";
        AdditionalInfo additionalInfo = null;
        // Extra info is built only in list mode with a filter. Country or language appears only
        // when the filter has none or names a different one. For example, a filter set to the
        // item's own country leaves country out.
        if(filter != null && mode.equals(NewspapersBaseAdapter.ViewMode.List)) {
            additionalInfo = new AdditionalInfo();
            if(item.getSupplementsCount() > 0) {
                if(item.getSupplementsCount() == 1) {
                    additionalInfo.supplementCount = GApp.sInstance.getString(R.string.suppliment_count_one, item.getSupplementsCount());
                } else {
                    additionalInfo.supplementCount = GApp.sInstance.getString(R.string.suppliment_count_huge, item.getSupplementsCount());
                }
            }
            if (item.getCountry() != null && (filter.country == null || !filter.country.getISOCode().equals(item.getCountry().getISOCode()))) {
                additionalInfo.country = item.getCountry().getName();
            }
            if (item.getLanguage() != null && (filter.language == null || !filter.language.getIsoName().equals(item.getLanguage().getIsoName()))) {
                additionalInfo.language = item.getLanguage().getName();
            }
            // A supplement count takes the place of the date line, so the date is cleared whenever
            // a count was set.
            if(!TextUtils.isEmpty(additionalInfo.supplementCount)) {
                date = "";
            }
        }
        buildItemInternal(width, height, imageLoaderManager, newspaperThumbnailParams, showSupplements, mode, title, date, item.getSupplementsCount(), additionalInfo);
    }

    @Override
    protected boolean needDrawFreeIcon() {
        // All three conditions must hold: the base check passes, the issue's newspaper is free,
        // and the app configuration supports free banners.
        return super.needDrawFreeIcon() && ((ImageLoaderManager.LoadIssueThumbnailParams) mParams).newspaper.isFree() && GApp.sInstance.getAppConfiguration().isFreeBannerSupport();
    }

    @Override
    protected boolean needDrawFavoriteIcon() {
        return super.needDrawFavoriteIcon() && ((ImageLoaderManager.LoadIssueThumbnailParams) mParams).newspaper.isFavorite();
    }

    @Override
    protected void drawTint(Canvas canvas, Rect thumnailRect) {
        final ImageLoaderManager.LoadIssueThumbnailParams loadIssueThumbnailParams = (ImageLoaderManager.LoadIssueThumbnailParams) mParams;
        // A newspaper that is not filter-compliant gets PAINT_TINT drawn over its thumbnail to dim
        // it.
        if (!loadIssueThumbnailParams.newspaper.mFilterCompliant) {
            canvas.drawRect(thumnailRect, PAINT_TINT);
        }
    }
}
