/*
 * Draws one My Library item in grid, small grid, horizontal grid, list or newsstand mode on top of
 * the NewspaperItemView drawing pipeline. buildItem runs first: it takes the title, date, size and
 * list-mode details from the group's item, stores the controller and passes everything to
 * buildItemInternal. The drawing hooks that the base class calls later read the same group back
 * from mParams. From it they decide which overlays to paint: a tint, advertisement bag images
 * loaded from files, a download button and a progress bar. Edit-mode checks go through the stored
 * controller, so hooks that read it depend on buildItem having run.
 */
package com.evsanor.pressreader.android.mylibrary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.advertisement.AdvertisementPlasticBag;
import com.evsanor.pressreader.android.core.catalog.Newspaper;
import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;
import com.evsanor.pressreader.android.core.graphics.ImageLoaderManager;
import com.evsanor.pressreader.android.core.graphics.ImageLoaderManager.MyLibraryThumbnailParams;
import com.evsanor.pressreader.android.core.graphics.ImageLoaderManager.NewspapersThumbnailParams;
import com.evsanor.pressreader.android.localstore.NewspaperItemView;
import com.evsanor.pressreader.android.localstore.NewspapersBaseAdapter.ViewMode;

import java.io.File;
import java.text.SimpleDateFormat;

/**
 * View for my library grid/list/newsstand items
 */
public class MyLibraryView extends NewspaperItemView {

	/**
	 * Assigned in buildItem and queried for edit mode there and in needDrawSelectedInEditMode.
	 */
	private MyLibraryController mMyLibraryController;
	
	public MyLibraryView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		setShowFreeIcon(false);
	}
	
	@Override
	protected void loadImage(ImageLoaderManager imageLoader, NewspapersThumbnailParams params) {
		// The cast relies on the params being MyLibraryThumbnailParams, which is what buildItem
		// receives.
		imageLoader.loadMyLibraryThumbnail(this, (MyLibraryThumbnailParams)params);
	}

	public void buildItem(int width, int height, MyLibraryThumbnailParams params, 
			MyLibraryController myLibraryController, ViewMode viewMode, MyLibraryFilter filter) {
		
		// Smart mode is enabled only when the item has a smart layout and its layout files pass
		// the consistency check. Its visibility follows the item's own flag.
		setSmartEnabled(params.group.item.hasSmartLayout() && params.group.item.checkLayoutFileConsistency());
		setSmartVisible(params.group.item.getEnableSmart());
				
		mMyLibraryController = myLibraryController;
		params.issueDate = params.group.item.getIssueDate();

		// A non-empty filter cid switches the labels to the date-only form applied further down.
		boolean dateOnly = false;
		if (!TextUtils.isEmpty(filter.cid)) {
			dateOnly = true;
		}
		
		String title = params.group.item.getTitle();
		String date;

		SimpleDateFormat dateFormatter = null;
		// The full-date formatter is used when Newspaper.showFullDate accepts the schedule, with a
		// smaller variant for GridSmall; otherwise mFormatterNoDate is used. The choice is also
		// stored through setDateFormatCurrent.
		if(Newspaper.showFullDate(params.group.item.getSchedule())) {

			if (viewMode.equals(ViewMode.GridSmall)) {
				dateFormatter = mFormatterSmall;
			} else {
				dateFormatter = mFormatter;
			}
		} else {
			dateFormatter = mFormatterNoDate;
		}		

		setDateFormatCurrent(dateFormatter);
			
		if (params.issueDate == null) {
			// A missing issue date becomes a one-space string, the same placeholder used when the
			// date moves into the title.
			date = " ";
		} else {
			date = dateFormatter.format(params.issueDate);
		}				

		mCid = params.group.item.getCid();
		
		String fSize;
		// The formatted size appears only in edit mode and never in GridSmall; otherwise an empty
		// string is passed.
		if (mMyLibraryController.isEditMode() 
				&& viewMode != ViewMode.GridSmall) {			
			fSize = params.group.item.getSizeFormatted();
		} else {
			fSize = "";
		}

		// Example: in date-only List mode the title becomes the formatted date and the date
		// becomes " ". In GridSmall the title is emptied and the date stays.
		if (dateOnly) {
			if (viewMode.equals(ViewMode.GridSmall)) {
				title = "";
			} else {
				title = date;
				date = " ";
			}
		}
		
		AdditionalInfo additionalInfo = new AdditionalInfo();
		
		// Country, language and page count are filled only in List mode. Empty values stay unset,
		// and the page text is built only when the count is above zero.
		if (viewMode.equals(ViewMode.List)) {
			if (!TextUtils.isEmpty(params.group.item.getCountry())) {
				additionalInfo.country = params.group.item.getCountry();
			}
			
			if (!TextUtils.isEmpty(params.group.item.getLanguage())) {
				additionalInfo.language = params.group.item.getLanguage();
			}
			
			int pages = params.group.item.getPagesCount();
			if (pages > 0) {
				additionalInfo.pages = GApp.sInstance.getString(R.string.count_pages, pages);
			}
		}
		additionalInfo.size = fSize;
		
		buildItemInternal(width, height, myLibraryController.getImageLoader(), params, false, 
				viewMode, title, date, 0, additionalInfo);
	}

	@Override
	public MyLibraryGroup getMyLibraryGroupItem() {
		// Returns null until params are set; the hooks below assume they have been set.
		return mParams == null?null:((MyLibraryThumbnailParams)mParams).group;
	}

	@Override
	protected void drawNewLabel(Canvas canvas, Rect imageRect) {
		// The custom unread-bag image replaces the default new label only once the cover bitmap
		// has loaded.
		if(mBitmap != null && useCustomUnreadBag()) {
			drawAdvertisementPlasticBag(canvas, imageRect, 
					getMyLibraryGroupItem().item.getAdvertisementUnreadBag().getAbsolutePath());
		} else {
			super.drawNewLabel(canvas, imageRect);
		}
	}
	
	protected boolean isShowAdvertisement() {
		return getMyLibraryGroupItem().item.getAdvertisementPlasticBag() != null;
	}
	
	protected boolean useCustomUnreadBag() {
		// Requires both a configured advertisement plastic bag and an unread-bag file that exists
		// on disk.
		File bag = getMyLibraryGroupItem().item.getAdvertisementUnreadBag();
		return isShowAdvertisement() && bag != null && bag.exists(); 
	}
	
	@Override
	protected boolean needDrawPlasticBag() {
		// The default plastic bag is suppressed whenever the custom unread bag is drawn, so only
		// one of them is painted.
		return !useCustomUnreadBag();
	}
	
	protected void drawAdvertisementPlasticBag(Canvas canvas, Rect imageRect, String fileName) {
		try {
			//TODO: asycn loading
			Drawable bagDrawable = Drawable.createFromPath(fileName);
            int srcHalfPadding = GlobalConfiguration.getDimensionSize(1) ;
            // In newsstand mode the bag keeps its bitmap size on each axis that is not stretched.
            // Positions 2, 5 and 8 align it right and 1, 4 and 7 center it horizontally; 6, 7 and
            // 8 align it bottom and 3, 4 and 5 center it vertically. Any other value leaves it at
            // the left or top edge.
            if (isNewstandViewMode()) {
                AdvertisementPlasticBag advertisementPlasticBag = getMyLibraryGroupItem().item.getAdvertisementPlasticBag();
                AdvertisementPlasticBag.StretchingEnum st = advertisementPlasticBag.getNewstandStretching();
                int advertisementBagPosition = advertisementPlasticBag.getNewstandBagPosition();
                BitmapDrawable bmDrawable = (BitmapDrawable) bagDrawable;
                boolean strWidth = st == AdvertisementPlasticBag.StretchingEnum.WIDTH || 
			    			       st == AdvertisementPlasticBag.StretchingEnum.FULL_SIZE;
                boolean strHeight = st == AdvertisementPlasticBag.StretchingEnum.HEIGHT || 
			    			        st == AdvertisementPlasticBag.StretchingEnum.FULL_SIZE;
                int left = imageRect.left;
                int top = imageRect.top;
                int right = strWidth ? imageRect.right : left + bmDrawable.getBitmap().getWidth();
                int bottom = strHeight ? imageRect.bottom : top + bmDrawable.getBitmap().getHeight();
                if (!strWidth) {
                    if (advertisementBagPosition == 2 || advertisementBagPosition == 5 || advertisementBagPosition == 8) {
                        // Example: imageRect 0..300 and bitmap width 100 give right 100. Left
                        // becomes 300 - 100 = 200 and right becomes 100 + 200 = 300.
                        left = imageRect.right - (right - imageRect.left);
                        right += left - imageRect.left;
                    } else if (advertisementBagPosition == 1 || advertisementBagPosition == 4 || advertisementBagPosition == 7) {
                        // shift both edges by the same amount to center horizontally
                        int offsetX = (imageRect.right - right) / 2;
                        // Example: imageRect 50..350 with a 100-wide bag gives right 150 and
                        // offset (350 - 150) / 2 = 100, so the bag spans 150..250.
                        left += offsetX;
                        right += offsetX;
                    }
                }
                if (!strHeight) {
                    if (advertisementBagPosition == 6 || advertisementBagPosition == 7 || advertisementBagPosition == 8) {
                        // Vertical counterpart of the right alignment: the bag's height is
                        // measured back from imageRect.bottom.
                        top = imageRect.bottom - (bottom  - imageRect.top);
                        bottom += top - imageRect.top;
                    } else if (advertisementBagPosition == 3 || advertisementBagPosition == 4 || advertisementBagPosition == 5) {
                        // shift both edges by the same amount to center vertically
                        int offsetY = (imageRect.bottom - bottom) / 2;
                        top += offsetY;
                        bottom += offsetY;
                    }
                }
                bagDrawable.setBounds(left, top, right, bottom);
            } else {
                // Outside newsstand mode the bag covers the whole cover, extended by
                // srcHalfPadding on every side.
                bagDrawable.setBounds(imageRect.left - srcHalfPadding, imageRect.top - srcHalfPadding, imageRect.right + srcHalfPadding, imageRect.bottom + srcHalfPadding);
            }
            bagDrawable.draw(canvas);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	 @Override
	protected void drawAdditionalLayer(Canvas canvas, Rect imageRect) {
		super.drawAdditionalLayer(canvas, imageRect);
		
		// The plain advertisement bag is drawn only when neither the tint nor the new label
		// applies, because those paths draw their own bag variants.
		if(!needDrawTintLayer(getMyLibraryGroupItem()) && !needDrawNewLabel()) {
			File bagFile = getMyLibraryGroupItem().item.getAdvertisementBag(isNewstandViewMode());
			if(isShowAdvertisement() && bagFile != null && bagFile.exists()) {
				drawAdvertisementPlasticBag(canvas, imageRect, bagFile.getAbsolutePath());
			}
		}
	}
	
	@Override
	protected boolean needDrawNewLabel() {
		return getMyLibraryGroupItem().item.needShowNewLabel();
	}
	
	@Override
	protected boolean needDrawLocked() {
		return getMyLibraryGroupItem().item.isPreventCleanup();
	}

	@Override
	protected boolean needDrawSelectedInEditMode() {
		// The selection highlight applies only in edit mode.
		return mMyLibraryController.isEditMode() && getMyLibraryGroupItem().isSelected;
	}

	@Override
	protected void drawTint(Canvas canvas, Rect imageRect) {
		MyLibraryGroup group = getMyLibraryGroupItem();
		
		// Items selected in edit mode get no tint. In newsstand mode the tint also waits for the
		// cover bitmap. The advice bag, when present, is drawn over the tint.
		if (!needDrawSelectedInEditMode() && needDrawTintLayer(group) 
				&& (mBitmap != null || !mViewMode.equals(ViewMode.Newsstand))) {
			canvas.drawRect(imageRect, PAINT_TINT);

			File advertisementBag = getMyLibraryGroupItem().item.getAdvertisementAdviceBag();
			if (isShowAdvertisement() && advertisementBag != null && advertisementBag.exists()) {
				drawAdvertisementPlasticBag(canvas, imageRect, advertisementBag.getAbsolutePath());
			}
		}
	}
	
	private boolean needDrawTintLayer(MyLibraryGroup group) {
		// A tint is needed for items that are not semi-ready, or that are advice or virtual.
		return !group.item.isSemiReady() || group.item.isAdvice() || group.item.isVirtual();
	}
	
	private boolean isNewstandViewMode() {
		return mViewMode == ViewMode.Newsstand;
	}
	
	@Override
	protected boolean needDrawDownloadButton() {
		MyLibraryGroup group = getMyLibraryGroupItem();
		// The button appears only for items that are not ready and are either advice or paused.
		return !group.item.isReady() && (group.item.isAdvice() || group.item.isPaused());
	}
	
	@Override
	protected void drawDownloadButton(Canvas canvas, Rect imageRect) {
		Rect dataRect = getDataRect();
		// In List mode the button is centered on the cover instead of the data area.
		if (ViewMode.List.equals(mViewMode)) {
			dataRect = new Rect(imageRect);
		}
		
		// draw button
		int drawableCenterX = (int) ((dataRect.left + dataRect.width() / 2f));
		int w = sDrawableDownload.getIntrinsicWidth();
		int h = sDrawableDownload.getIntrinsicHeight();
		// Grid and GridHorizontal scale the icon to 60%, GridSmall and List to 50%, and newsstand
		// keeps full size. An intrinsic width of 100 becomes 60 in Grid; the int *= float steps
		// truncate.
		if (ViewMode.Grid.equals(mViewMode) || ViewMode.GridHorizontal.equals(mViewMode)) {
			w *= 0.6f;
			h *= 0.6f;
			
		} else if (ViewMode.GridSmall.equals(mViewMode) || ViewMode.List.equals(mViewMode)) {
			w *= 0.5f;
			h *= 0.5f;
		}
				
		int left = (int) (drawableCenterX - w / 2f);
		int top = (int) (imageRect.centerY() - h / 2f);
		Rect rectDraw = new Rect(left, top, left + w, top + h);
		float bgOffset;
		if(GlobalConfiguration.isTablet() && mViewMode.equals(ViewMode.Newsstand)) {
			bgOffset = 20f * GlobalConfiguration.DPI;
		} else {
			bgOffset = 5f * GlobalConfiguration.DPI;
		}
		
		// The progress rect is always derived from the data rect here, whatever imageRect is.
		Rect progressRect = getProgressRect(getDataRect());
		float downloadEndY = progressRect.top - 2f * GlobalConfiguration.DPI;
		
		float buttonBottom = rectDraw.bottom + bgOffset;
		// The circle's radius is half the width plus bgOffset, so buttonBottom approximates its
		// lower edge. Example: rect bottom 200 with bgOffset 5 gives 205; with downloadEndY 198
		// the button moves up 7 so it stays clear of the progress bar.
		if (buttonBottom >= downloadEndY) {
			float topOffset = buttonBottom - downloadEndY;
			rectDraw.bottom = (int)(rectDraw.bottom - topOffset);
			rectDraw.top = (int)(rectDraw.top - topOffset);
		}
		
		canvas.drawCircle(rectDraw.centerX(), rectDraw.centerY(), rectDraw.width() / 2 + bgOffset, PAINT_DOWNLOAD_BG);
		sDrawableDownload.setBounds(rectDraw);
		sDrawableDownload.draw(canvas);
	}
	
	@Override
	protected boolean needShowDownloadProgress() {
		MyLibraryGroup group = getMyLibraryGroupItem();		
		return group.item.needShowDownloadProgress(false);
	}

	@Override
	protected boolean canDrawSampleLabel() {
		// The sample label follows exactly the download-button condition.
		return needDrawDownloadButton();
	}
	
	private Rect getProgressRect(Rect imageRect) {
		Rect progressRect = new Rect(imageRect);
		// Each mode places a bar inset from the given rect. A mode not listed returns an unchanged
		// copy of the input rect.
		if(ViewMode.Grid.equals(mViewMode) || ViewMode.GridSmall.equals(mViewMode)) {
			progressRect.bottom = (int) (progressRect.bottom - getTitleHeight() - 10f * GlobalConfiguration.DPI);
			progressRect.top = (int) (progressRect.bottom - PROGRESS_HEIGHT);
			progressRect.left += TEXT_PADDING_LEFT * GlobalConfiguration.DPI;
			progressRect.right -= TEXT_PADDING_LEFT * GlobalConfiguration.DPI;
			
		} else if(ViewMode.Newsstand.equals(mViewMode)) {
			progressRect.bottom -= 25f * GlobalConfiguration.DPI;
			progressRect.top = (int) (progressRect.bottom - PROGRESS_HEIGHT);
			progressRect.left += 60f * GlobalConfiguration.DPI;
			progressRect.right -= 60f * GlobalConfiguration.DPI;

		} else if(ViewMode.GridHorizontal.equals(mViewMode)) {
			progressRect.bottom = (int) (progressRect.bottom - getTitleHeight() - 5f * GlobalConfiguration.DPI);
			progressRect.top = (int) (progressRect.bottom - 10f * GlobalConfiguration.DPI);
			progressRect.left += TEXT_PADDING_LEFT * GlobalConfiguration.DPI;
			progressRect.right -= TEXT_PADDING_LEFT * GlobalConfiguration.DPI;
		} else if(ViewMode.List.equals(mViewMode)) {
			// List mode anchors the bottom to the data rect rather than to the argument.
			progressRect.bottom = (int) (getDataRect().bottom - 5f * GlobalConfiguration.DPI);
			progressRect.top = (int) (progressRect.bottom - PROGRESS_HEIGHT);
			progressRect.left += TEXT_PADDING_LEFT * GlobalConfiguration.DPI;
			progressRect.right -= TEXT_PADDING_LEFT * GlobalConfiguration.DPI;
		}
		
		return progressRect;
	}
	
	@Override
	protected void drawDownloadProgress(Canvas canvas, Rect imageRect) {
		MyLibraryGroup group = getMyLibraryGroupItem();
		drawProgress(canvas, group.item.getProgress(), getProgressRect(imageRect));
	}
	
	private void drawProgress(Canvas canvas, int progress, Rect progressRect) {
		// Progress is a percentage, and zero or below draws nothing. Example: a width of 200 at 25
		// fills 50 pixels.
		if (progress > 0) {
			canvas.drawRect(progressRect, PAINT_PROGRESS_BG);

			// bgRect is the same object as progressRect, so the caller's rect is modified;
			// getProgressRect supplies a new one each time.
			Rect bgRect = progressRect;
			bgRect.right = (int) (bgRect.left + bgRect.width() * progress / 100f);
			if (getMyLibraryGroupItem().item.isPaused()) {
				canvas.drawRect(bgRect, PAINT_PROGRESS_PAUSED);
			} else {
				canvas.drawRect(bgRect, PAINT_PROGRESS);
			}
		}
	}
	
	@Override
	protected TextPaint getListModePaint(int lines) {
		// Dark-background paints apply while the download button or progress is shown. One line or
		// fewer picks the first paint, two lines the second, and three or more the third.
		boolean isDarkBg = needDrawDownloadButton() || needShowDownloadProgress();
		TextPaint fillPaint;
		if (isDarkBg) {
			if (lines <= 1) {
				fillPaint = PAINT_TITLE_TEXT_LIST_DARK_1;
			} else if (lines == 2) {
				fillPaint = PAINT_TITLE_TEXT_LIST_DARK_2;
			} else {
				fillPaint = PAINT_TITLE_TEXT_LIST_DARK_3;
			}
		} else {
			fillPaint = super.getListModePaint(lines);
		}
		return fillPaint;
	}
}
