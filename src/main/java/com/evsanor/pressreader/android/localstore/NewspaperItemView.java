/*
 * Draws one publication thumbnail item on a Canvas, in grid, small grid, horizontal grid,
 * carousel, newsstand or list layout, using paints and drawables shared by every instance.
 * buildItemInternal must run first: it stores the view mode and image size, sizes the layout
 * params, builds the title StaticLayout and the date/info line list, formats the supplement count
 * and then calls loadImage. loadImage takes the bitmap from the LruCache or hands off to the
 * subclass loader, whose result comes back through setImageBitmap. onDraw sends list mode to
 * drawListMode and every other mode to drawView, then syncs the attached download-progress view
 * with the MyLibraryGroup state. Subclasses change the look through hook methods that by default
 * return false or draw nothing.
 */
package com.evsanor.pressreader.android.localstore;

import static com.evsanor.pressreader.android.core.configuration.GlobalConfiguration.DPI;
import static com.evsanor.pressreader.android.core.configuration.GlobalConfiguration.isTablet;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import androidx.collection.LruCache;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextUtils.TruncateAt;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout.LayoutParams;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.advertisement.AdvertisementPlasticBag;
import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;
import com.evsanor.pressreader.android.core.downloading.AdvertisementBagsDownloader;
import com.evsanor.pressreader.android.core.downloading.AdvertisementBagsDownloader.AdvertisementLoadedListener;
import com.evsanor.pressreader.android.core.graphics.ImageLoaderManager;
import com.evsanor.pressreader.android.core.graphics.ImageLoaderManager.NewspapersThumbnailParams;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.localstore.NewspaperDownloadProgress.StateEnum;
import com.evsanor.pressreader.android.localstore.NewspapersBaseAdapter.ViewMode;
import com.evsanor.pressreader.android.mylibrary.MyLibraryGroup;
import com.evsanor.pressreader.android.view.CarouselView;
import com.evsanor.pressreader.android.view.ViewBitmapInterface;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

// / <summary>
// / Base class for newspaper/publication item in grid or list
// / </summary>
public abstract class NewspaperItemView extends View implements
		ViewBitmapInterface, CarouselView.CarouselViewItem, NewspaperItemViewDownloadInterface {
	/**
	 * Shrinks paddings and the corner indicator text on phones, and scales the rotated indicator
	 * in GridHorizontal on phones; with DPI 2 a 10dp padding becomes (int)(10 * 2 * 0.75) = 15 px.
	 */
	private static final float PHONE_TOP_INDICATOR_SCALE = 0.75f;
	/**
	 * Left inset of title and date text in grid modes; three of these are also taken off the title
	 * width in buildItemInternal.
	 */
	protected static final int TEXT_PADDING_LEFT = (int) (8 * GlobalConfiguration.DPI);
	/**
	 * Lower bound for the top content padding in getContentPadding, and the amount the background
	 * drawable grows above and below the image in drawView.
	 */
	protected static final int PADDING_VERTICAL = (int) (10 * DPI * (isTablet() ? 1
			: PHONE_TOP_INDICATOR_SCALE));
	/**
	 * Lower bound for the left and right content padding, and the amount the background drawable
	 * grows sideways in drawView.
	 */
	protected static final int PADDING_HORIZONTAL = (int) (10 * DPI * (isTablet() ? 1
			: PHONE_TOP_INDICATOR_SCALE));
	/**
	 * Vertical gap between the title block and the date line, in both grid and list layouts.
	 */
	protected static final float TITLE_PADDING_TOP_TIME = 3f * DPI;
	/**
	 * Shared padding of the supplement clip drawable, filled once by the static block below and
	 * used to size the clip around the count text.
	 */
	protected static final Rect sBoundSupplementCountPadding = new Rect();

	/**
	 * Current thumbnail; null makes the draw methods paint the logo placeholder, and cleanup
	 * resets it when the view is detached.
	 */
	protected Bitmap mBitmap;
	/**
	 * Issue id checked by drawAdditionalLayer against the app configuration to decide whether the
	 * sample ribbon is drawn.
	 */
	protected String mCid;

	/**
	 * Defaults to true, so the free ribbon is drawn until a caller turns it off.
	 */
	private boolean mShowFreeIcon = true;

	// -------------------------------------------------------------------------------------------
	private static final int SUPPLEMENT_COUNT_PADDING_LEFT = (int) (6 * GlobalConfiguration.DPI);
	private static final int SUPPLEMENT_COUNT_PADDING_TOP = (int) (3 * GlobalConfiguration.DPI);
	private static final int SUPPLEMENT_COUNT_PADDING_BOTTOM = (int) (3 * GlobalConfiguration.DPI);

	private static final int LARGE_TITLE_SEPARATOR_1 = (int) (1 * GlobalConfiguration.DPI);
	private static final int LARGE_TITLE_SEPARATOR_2 = (int) (7 * GlobalConfiguration.DPI);

	/**
	 * Height of the band drawn above the newsstand title to hold the large supplement count text.
	 */
	private static final int LARGE_SUPPLEMENT_COUNT_HEIGHT = (int) (100 * GlobalConfiguration.DPI);
	/**
	 * Offset from the top of that band to the supplement count text in newsstand mode.
	 */
	private static final int LARGE_SUPPLEMENT_PADDING_TOP = (int) (40 * GlobalConfiguration.DPI);
	/**
	 * Gap between the newsstand supplement count text and the arrow drawn after it.
	 */
	private static final int LARGE_SUPPLEMENT_PADDING_LEFT_RIGHT_ARROW = (int) (14 * GlobalConfiguration.DPI);

	/**
	 * Right inset for the lock and favorite icons in the grid title band.
	 */
	protected static final int LOCK_PADDING_RIGHT = (int) (10 * GlobalConfiguration.DPI);

	protected static final float PROGRESS_HEIGHT = 8f * GlobalConfiguration.DPI;

	protected static final float CHECKED_MARGIN = 5f * DPI;

	/**
	 * Space kept under the image in newsstand mode when the title is not on the bottom; drawView
	 * and drawText both use it together with getTotalSeparatorHeight.
	 */
	protected static final float NEWSSTAND_BOTTOM_IMAGE_MARGIN_TITLE_ON_TOP = (float) 20 * GlobalConfiguration.DPI;

	/**
	 * Extra width on the right for the stacked-paper look of issues with supplements; drawView
	 * splits it into 6 strips (2 rows of 3 paints), so with DPI 1.5 it is 9 px and each strip is 9
	 * / 6 = 1 px.
	 */
	public static final int PAPER_STACK_WIDTH = (int) (6 * GlobalConfiguration.DPI);

	/**
	 * Sentinel group holding an empty item; onDraw compares against it by identity to tell "no
	 * library item" apart from a real one.
	 */
	private static final MyLibraryGroup sDummyMyLibraryGroup = new MyLibraryGroup(
			new MyLibraryItem());

	/**
	 * mutate() gives each static drawable its own state, so bounds and alpha set here do not reach
	 * other drawables loaded from the same resource; inside this class, though, every item view
	 * shares one instance, so bounds are set again right before each draw.
	 */
	protected static final Drawable sDrawableLock = GApp.sInstance
			.getResources().getDrawable(R.drawable.i_e_lock).mutate();
	protected static final Drawable sBackgroundDrawable = GApp.sInstance
			.getResources().getDrawable(R.drawable.issue_shadow).mutate();
	protected static final Drawable sBackgroundDrawableCarousel = GApp.sInstance
			.getResources().getDrawable(R.drawable.carousel_shadow).mutate();
	protected static final Drawable sBackgroundDrawableSmall = GApp.sInstance
			.getResources().getDrawable(R.drawable.shadow2).mutate();
	protected static final Drawable sNewsstandBase = GApp.sInstance
			.getResources().getDrawable(R.drawable.newsstand_base).mutate();
	protected static final Drawable sNewsstandGradient = GApp.sInstance
			.getResources().getDrawable(R.drawable.newsstand_gradient).mutate();
	protected static final Drawable sNewsstandShadowRight = GApp.sInstance
			.getResources().getDrawable(R.drawable.newsstand_shadow).mutate();

	/**
	 * Device class read once at class load; all the tablet/phone size choices below depend on it.
	 */
	private static final boolean isTablet = GlobalConfiguration.isTablet();
	/**
	 * Base height of the grid title band: 52dp on tablets and 38dp on phones; getTitleHeight adds
	 * the height of any extra title lines.
	 */
	protected static final float TITLE_HEIGHT = (isTablet ? 52
			: 38) * GlobalConfiguration.DPI;
	/**
	 * Title band height used instead of TITLE_HEIGHT in newsstand mode.
	 */
	protected static final float TITLE_HEIGHT_LARGE = 64f
			* GlobalConfiguration.DPI;

	/**
	 * Height of the gradient drawn over the bottom of the newsstand cover image.
	 */
	protected static final float BOTTOM_SHADOW_HEIGHT = 40f
			* GlobalConfiguration.DPI;

	protected static final Drawable sFavoriteDrawable = GApp.sInstance
			.getResources().getDrawable(R.drawable.i_favorite).mutate();
	static {
		sFavoriteDrawable.setBounds(0, 0,
				sFavoriteDrawable.getIntrinsicWidth(),
				sFavoriteDrawable.getIntrinsicHeight());
	}

	protected static final Drawable sFreeDrawable = GApp.sInstance
			.getResources().getDrawable(R.drawable.ribbon_free).mutate();
	static {
		sFreeDrawable.setBounds(0, 0, sFreeDrawable.getIntrinsicWidth(),
				sFreeDrawable.getIntrinsicHeight());
	}

	private static final Drawable sDrawableLogoLoader = GApp.sInstance
			.getResources().getDrawable(R.drawable.logo_loader).mutate();
	static {
		sDrawableLogoLoader.setAlpha(38); // 0.15 * 255
	}

	protected static final Drawable sNewDrawable = GApp.sInstance
			.getResources().getDrawable(R.drawable.ribbon_new).mutate();
	static {
		sNewDrawable.setBounds(0, 0, sNewDrawable.getIntrinsicWidth(),
				sNewDrawable.getIntrinsicHeight());
	}

	protected static final Drawable sFreeDrawableListMode = GApp.sInstance
			.getResources().getDrawable(R.drawable.ribbon_free_cut).mutate();
	static {
		sFreeDrawableListMode.setBounds(0, 0,
				sFreeDrawableListMode.getIntrinsicWidth(),
				sFreeDrawableListMode.getIntrinsicHeight());
	}

	protected static final Drawable sNewDrawableListMode = GApp.sInstance
			.getResources().getDrawable(R.drawable.ribbon_new_cut).mutate();
	static {
		sNewDrawableListMode.setBounds(0, 0,
				sNewDrawableListMode.getIntrinsicWidth(),
				sNewDrawableListMode.getIntrinsicHeight());
	}

	protected static final Drawable sSupplementClip = GApp.sInstance
			.getResources().getDrawable(R.drawable.supplements_clip).mutate();
	static {
		// getPadding copies the clip's nine-patch style padding into the shared rect so the count
		// text can sit inside the clip artwork.
		sSupplementClip.getPadding(sBoundSupplementCountPadding);
	}

	protected static final Paint PAINT_LIST_MODE_SHADOW = new Paint();
	static {
		PAINT_LIST_MODE_SHADOW.setAntiAlias(true);
		PAINT_LIST_MODE_SHADOW.setColor(GApp.sInstance.getResources().getColor(
				R.color.menu_item_splitter));
		PAINT_LIST_MODE_SHADOW.setStyle(Paint.Style.FILL);
	}

	protected static final Paint PAINT_TITLE = new Paint();
	static {
		PAINT_TITLE.setAntiAlias(true);
		PAINT_TITLE.setColor(GApp.sInstance.getResources().getColor(
				R.color.newspaper_item_view_title_bg));
		PAINT_TITLE.setStyle(Paint.Style.FILL);
	}

	protected static final Paint PAINT_TINT = new Paint();
	static {
		PAINT_TINT.setAntiAlias(true);
		PAINT_TINT.setStyle(Paint.Style.FILL);
		PAINT_TINT.setColor(GApp.sInstance.getResources().getColor(
				R.color.newspaper_item_tint));
	}

	/**
	 * Bold white title paint, 14sp on tablets and 11sp on phones; the regular copy below differs
	 * only in typeface and is used for carousel titles.
	 */
	protected static final TextPaint PAINT_TITLE_TEXT;
	protected static final TextPaint PAINT_TITLE_TEXT_REGULAR;

	static {
		int fontMain = isTablet ? 14 : 11;
		PAINT_TITLE_TEXT = new TextPaint();
		PAINT_TITLE_TEXT.setAntiAlias(true);
		PAINT_TITLE_TEXT.setColor(Color.WHITE);
		PAINT_TITLE_TEXT.setTypeface(Typeface.DEFAULT_BOLD);
		PAINT_TITLE_TEXT.setTextSize(TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_SP, fontMain, GApp.sInstance
						.getResources().getDisplayMetrics()));
		PAINT_TITLE_TEXT_REGULAR = new TextPaint(PAINT_TITLE_TEXT);
		PAINT_TITLE_TEXT_REGULAR.setTypeface(Typeface.DEFAULT);
	}
	protected static final TextPaint PAINT_TITLE_DATE;
	static {
		int fontDate = isTablet ? 13 : 10;
		PAINT_TITLE_DATE = new TextPaint();
		PAINT_TITLE_DATE.setAntiAlias(true);
		// Light grey date paint; the list-mode date paints and the dark list title paints are
		// derived from it.
		PAINT_TITLE_DATE.setColor(Color.parseColor("#CDC7C7"));
		PAINT_TITLE_DATE.setTextSize(TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_SP, fontDate, GApp.sInstance
						.getResources().getDisplayMetrics()));
	}

	protected static final Paint PAINT_LABEL_BG_NEW = new TextPaint();
	static {
		PAINT_LABEL_BG_NEW.setAntiAlias(true);
		PAINT_LABEL_BG_NEW.setStyle(Paint.Style.FILL);
		PAINT_LABEL_BG_NEW.setColor(GApp.sInstance.getResources().getColor(
				R.color.pressreader_main_green));
	}

	protected static final Paint PAINT_LABEL_BG_FREE = new TextPaint();
	static {
		PAINT_LABEL_BG_FREE.setAntiAlias(true);
		PAINT_LABEL_BG_FREE.setStyle(Paint.Style.FILL);
		PAINT_LABEL_BG_FREE.setColor(GApp.sInstance.getResources().getColor(
				R.color.label_free_background));
	}

	protected static final TextPaint PAINT_TOP_INDICATOR_BASE;
	static {
		PAINT_TOP_INDICATOR_BASE = new TextPaint();
		PAINT_TOP_INDICATOR_BASE.setAntiAlias(true);
		PAINT_TOP_INDICATOR_BASE.setColor(Color.WHITE);
		PAINT_TOP_INDICATOR_BASE.setTypeface(Typeface.DEFAULT_BOLD);
		// Starts the corner ribbon text at 0.75 * 24 = 18sp; drawTopIndicator then shrinks a copy
		// per text until it fits the ribbon.
		PAINT_TOP_INDICATOR_BASE.setTextSize(android.util.TypedValue
				.applyDimension(TypedValue.COMPLEX_UNIT_SP, (PHONE_TOP_INDICATOR_SCALE * 24),
						GApp.sInstance.getResources().getDisplayMetrics()));
		PAINT_TOP_INDICATOR_BASE.setTextAlign(Paint.Align.CENTER);
	}

	/**
	 * List-mode date paints: the light one is used for the first date-line segment and the dark
	 * one for the later info segments, as chosen in getDateTextPaint.
	 */
	protected static final TextPaint PAINT_TITLE_DATE_LIST;
	protected static final TextPaint PAINT_TITLE_DATE_LIST_DARK;
	static {
		int fontDate = isTablet ? 16 : 12;
		PAINT_TITLE_DATE_LIST = new TextPaint(PAINT_TITLE_DATE);
		PAINT_TITLE_DATE_LIST.setTextSize(TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_SP, fontDate, GApp.sInstance
						.getResources().getDisplayMetrics()));
		PAINT_TITLE_DATE_LIST_DARK = new TextPaint(PAINT_TITLE_DATE_LIST);
		PAINT_TITLE_DATE_LIST_DARK.setColor(GApp.sInstance.getResources()
				.getColor(R.color.grey_dark));
	}

	/**
	 * White label paint used only to measure the NEW and FREE label text bounds in
	 * buildItemInternal.
	 */
	protected static final Paint PAINT_LABEL_TITLE;
	static {
		PAINT_LABEL_TITLE = new TextPaint(PAINT_TITLE_DATE_LIST);
		PAINT_LABEL_TITLE.setColor(Color.WHITE);
	}

	/**
	 * Static cache of sized ribbon paints keyed by view mode plus text (such as the list mode
	 * name, an underscore and the ribbon text), so the shrink loop in drawTopIndicator runs once
	 * per key for all instances; entries are never removed.
	 */
	protected static final HashMap<String, TextPaint> sPAINT_TOP_INDICATOR = new LinkedHashMap<String, TextPaint>(
			2);

	protected static final float TITLE_TEXT_HEIGHT;
	static {
		// Sample text holding tall capitals and descending letters, so its measured bounds give a
		// full ink height for one title line.
		String test_text = "WjqLDM";
		Rect bound = new Rect();
		PAINT_TITLE_TEXT.getTextBounds(test_text, 0, test_text.length(), bound);

		// Fixed single-line title height returned by getTitleTextHeight when the title layout has
		// only one line.
		TITLE_TEXT_HEIGHT = bound.height();

		Rect bounds_date = new Rect();
		PAINT_TITLE_DATE.getTextBounds(test_text, 0, test_text.length(),
				bounds_date);

	}

	protected static final TextPaint PAINT_TITLE_TEXT_LIST_1;
	protected static final TextPaint PAINT_TITLE_TEXT_LIST_2;
	protected static final TextPaint PAINT_TITLE_TEXT_LIST_3;

	protected static final TextPaint PAINT_TITLE_TEXT_LIST_DARK_1;
	protected static final TextPaint PAINT_TITLE_TEXT_LIST_DARK_2;
	protected static final TextPaint PAINT_TITLE_TEXT_LIST_DARK_3;

	static {
		// List titles use 21, 17 or 14sp; buildItemInternal tries them in that order via
		// getListModePaint until the title fits in at most 2 lines, or uses 14sp as the last step.
		float sizes[] = new float[] {
				(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 21,
						GApp.sInstance.getResources().getDisplayMetrics())),
				(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 17,
						GApp.sInstance.getResources().getDisplayMetrics())),
				(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14,
						GApp.sInstance.getResources().getDisplayMetrics())), };
		PAINT_TITLE_TEXT_LIST_1 = new TextPaint(PAINT_TITLE_TEXT);
		PAINT_TITLE_TEXT_LIST_1.setTypeface(Typeface.DEFAULT);
		PAINT_TITLE_TEXT_LIST_1.setTextSize(sizes[0]);

		PAINT_TITLE_TEXT_LIST_2 = new TextPaint(PAINT_TITLE_TEXT_LIST_1);
		PAINT_TITLE_TEXT_LIST_2.setTextSize(sizes[1]);

		PAINT_TITLE_TEXT_LIST_3 = new TextPaint(PAINT_TITLE_TEXT_LIST_1);
		PAINT_TITLE_TEXT_LIST_3.setTextSize(sizes[2]);

		// Dark list title variants reuse the date grey and copy the list sizes; they are not
		// chosen by getListModePaint.
		PAINT_TITLE_TEXT_LIST_DARK_1 = new TextPaint(PAINT_TITLE_TEXT_LIST_1);
		PAINT_TITLE_TEXT_LIST_DARK_1.setColor(Color.parseColor("#CDC7C7"));
		PAINT_TITLE_TEXT_LIST_DARK_1.setTextSize(sizes[0]);

		PAINT_TITLE_TEXT_LIST_DARK_2 = new TextPaint(
				PAINT_TITLE_TEXT_LIST_DARK_1);
		PAINT_TITLE_TEXT_LIST_DARK_2.setTextSize(sizes[1]);

		PAINT_TITLE_TEXT_LIST_DARK_3 = new TextPaint(
				PAINT_TITLE_TEXT_LIST_DARK_1);
		PAINT_TITLE_TEXT_LIST_DARK_3.setTextSize(sizes[2]);

	}

	private static final Drawable sRightArrow = GApp.sInstance.getResources()
			.getDrawable(R.drawable.i_arrow_right_dark).mutate();

	private static final Drawable sRightArrowListMode = GApp.sInstance
			.getResources().getDrawable(R.drawable.i_lc_arrow_right).mutate();

	private static final Paint PAINT_IMAGE_BG = new Paint();
	static {
		PAINT_IMAGE_BG.setAntiAlias(true);
		PAINT_IMAGE_BG.setColor(GApp.sInstance.getResources().getColor(
				R.color.pressreader_main_background));
		PAINT_IMAGE_BG.setStyle(Paint.Style.FILL);
	}

	private static final Paint PAINT_SEPARATOR_1 = new Paint();
	static {
		PAINT_SEPARATOR_1.setAntiAlias(true);
		PAINT_SEPARATOR_1.setColor(Color.parseColor("#3C3C3C"));
		PAINT_SEPARATOR_1.setStyle(Paint.Style.FILL);
	}

	private static final Paint PAINT_LIST_SPLITTER1 = new Paint();
	private static final Paint PAINT_LIST_SPLITTER2 = new Paint();
	static {
		PAINT_LIST_SPLITTER1.setAntiAlias(true);
		PAINT_LIST_SPLITTER1.setColor(GApp.sInstance.getResources().getColor(
				R.color.list_splitter_1));
		PAINT_LIST_SPLITTER1.setStyle(Paint.Style.FILL);

		PAINT_LIST_SPLITTER2.setAntiAlias(true);
		PAINT_LIST_SPLITTER2.setColor(GApp.sInstance.getResources().getColor(
				R.color.list_splitter_2));
		PAINT_LIST_SPLITTER2.setStyle(Paint.Style.FILL);
	}

	private static final Paint PAINT_LARGE_TITLE_SEPARATOR = new Paint();
	static {
		PAINT_LARGE_TITLE_SEPARATOR.setAntiAlias(true);
		PAINT_LARGE_TITLE_SEPARATOR.setColor(Color.parseColor("#2C2C2C"));
		PAINT_LARGE_TITLE_SEPARATOR.setStyle(Paint.Style.FILL);
	}
	private static final Paint PAINT_SUPPLEMENT_COUNT = new TextPaint();
	static {
		int fontDate = isTablet ? 16 : 12;
		PAINT_SUPPLEMENT_COUNT.setAntiAlias(true);
		PAINT_SUPPLEMENT_COUNT.setColor(Color.parseColor("#444444"));
		PAINT_SUPPLEMENT_COUNT.setTypeface(Typeface.DEFAULT_BOLD);
		PAINT_SUPPLEMENT_COUNT.setTextSize(TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_SP, fontDate, GApp.sInstance
						.getResources().getDisplayMetrics()));
	}

	private static final TextPaint PAINT_SUPPLEMENT_COUNT_NEWSTAND = new TextPaint();
	static {
		PAINT_SUPPLEMENT_COUNT_NEWSTAND.setAntiAlias(true);
		PAINT_SUPPLEMENT_COUNT_NEWSTAND.setColor(Color.parseColor("#e0e0e0"));
		// Tablets whose screen size class is below large get 27sp for the newsstand supplement
		// count; larger tablets and all phones get 29sp.
		if (isTablet && GlobalConfiguration.SCREEN_SIZE < Configuration.SCREENLAYOUT_SIZE_LARGE) {
			PAINT_SUPPLEMENT_COUNT_NEWSTAND.setTextSize(TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_SP, 27, GApp.sInstance
							.getResources().getDisplayMetrics()));	
		}else{
			PAINT_SUPPLEMENT_COUNT_NEWSTAND.setTextSize(TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_SP, 29, GApp.sInstance
							.getResources().getDisplayMetrics()));
		}
	}

	/**
	 * Paper stack paints: row 0 is the lighter set of three greys and row 1 the darker set;
	 * drawView draws each row as three strips going right, each row moved further down.
	 */
	private static final Paint[][] sPaperStackPaint = new Paint[2][3];
	static {
		int colors[][] = new int[][] {
				{ Color.parseColor("#888888"), Color.parseColor("#B7B7B7"),
						Color.parseColor("#CBCBCB") },
				{ Color.parseColor("#787878"), Color.parseColor("#9E9E9E"),
						Color.parseColor("#B3B3B3") } };
		for (int k = 0; k < sPaperStackPaint.length; k++) {
			for (int i = 0; i < sPaperStackPaint[k].length; i++) {
				sPaperStackPaint[k][i] = new Paint();
				sPaperStackPaint[k][i].setAntiAlias(true);
				sPaperStackPaint[k][i].setStyle(Paint.Style.FILL);
				sPaperStackPaint[k][i].setColor(colors[k][i]);
			}
		}
	}

	protected static final Drawable sDrawableEditSelected = GApp.sInstance
			.getResources().getDrawable(R.drawable.bg_mylibitem_selected)
			.mutate();

	protected static final Drawable sDrawableDownload = GApp.sInstance
			.getResources().getDrawable(R.drawable.i_downloadbutton).mutate();

	protected static final Drawable sDrawablePlasticBag = GApp.sInstance
			.getResources().getDrawable(R.drawable.plasticbag).mutate();

	protected static final Drawable sDrawableSmart = GApp.sInstance
			.getResources().getDrawable(R.drawable.i_label_smart).mutate();

	protected static final Drawable sDrawableSmartDisabled = GApp.sInstance
			.getResources().getDrawable(R.drawable.i_label_smart_gray).mutate();

	static {
		sDrawableSmart.setBounds(0, 0, sDrawableSmart.getIntrinsicWidth(),
				sDrawableSmart.getIntrinsicHeight());
		sDrawableSmartDisabled.setBounds(0, 0,
				sDrawableSmartDisabled.getIntrinsicWidth(),
				sDrawableSmartDisabled.getIntrinsicHeight());
	}

	protected static final Paint PAINT_PROGRESS = new Paint();
	static {
		PAINT_PROGRESS.setAntiAlias(true);
		PAINT_PROGRESS.setStyle(Paint.Style.FILL);
		PAINT_PROGRESS.setColor(GApp.sInstance.getResources().getColor(
				R.color.pressreader_main_green));
	}

	protected static final Paint PAINT_PROGRESS_PAUSED = new Paint();
	static {
		PAINT_PROGRESS_PAUSED.setAntiAlias(true);
		PAINT_PROGRESS_PAUSED.setStyle(Paint.Style.FILL);
		PAINT_PROGRESS_PAUSED.setColor(Color.parseColor("#000000"));
	}

	protected static final Paint PAINT_PROGRESS_BG = new Paint();
	static {
		PAINT_PROGRESS_BG.setAntiAlias(true);
		PAINT_PROGRESS_BG.setStyle(Paint.Style.FILL);
		PAINT_PROGRESS_BG.setColor(Color.parseColor("#aad4d4d4"));
	}

	protected static final Paint PAINT_DOWNLOAD_BG = new Paint();
	static {
		PAINT_DOWNLOAD_BG.setAntiAlias(true);
		PAINT_DOWNLOAD_BG.setStyle(Paint.Style.FILL);
		PAINT_DOWNLOAD_BG.setColor(Color.parseColor("#99000000"));
	}

	private static final Paint PAINT_SUPPLEMENT_BG = new Paint();
	static {
		PAINT_SUPPLEMENT_BG.setAntiAlias(true);
		PAINT_SUPPLEMENT_BG.setStyle(Paint.Style.FILL);
		PAINT_SUPPLEMENT_BG.setColor(GApp.sInstance.getResources().getColor(
				R.color.newspaper_supplement_bg));
	}

	/**
	 * One of the three shared shadow drawables, or null; chosen by setShadow, which also derives
	 * mContentPaddingRect from it.
	 */
	protected Drawable mShadowDrawable;
	/**
	 * Whether to draw the paper stack and supplement count; set in buildItemInternal.
	 */
	protected boolean mShowSupplements;

	/**
	 * Cache shared by the caller, keyed by getItemTag (the thumbnail URL params); loadImage reads
	 * it and setImageBitmapInternal fills it.
	 */
	protected LruCache<String, Bitmap> mImageCache;

	/**
	 * Records whatever background was set through setBackgroundDrawable; drawView redraws it with
	 * its own bounds around the image.
	 */
	protected Drawable mBackgroundDrawable;
	/**
	 * Text for the supplement count; an empty string means no count, arrow or clip is drawn.
	 */
	protected String mSupplementCount;
	protected int mImageWidth;
	protected int mImageHeight;

	/**
	 * When true, an image area with no bitmap is filled with the main background colour before the
	 * placeholder logo is drawn.
	 */
	protected boolean mClearBackgroundOnNoImage;

	// -------------------------------------------------------------------------------------------
	// / <summary>
	// / Class keeps additional information that should be sent as
	// / additional title lines on list mode
	// / </summary>
	public static class AdditionalInfo {
		/**
		 * Optional extra date-line segments; buildItemInternal appends them in the order
		 * supplementCount, country, language, pages, size, and blanks pages, language and country
		 * on phones.
		 */
		public String pages;
		public String language;
		public String country;
		public String size;
		public String supplementCount;
	}

	// -------------------------------------------------------------------------------------------
	// Static layout list

	public static class StaticLayoutList extends ArrayList<StaticLayout> {

		/**
		 * Scratch rect reused by addTextAt to measure text without allocating.
		 */
		private Rect mTempRect = new Rect();

		protected StaticLayoutList() {

		}

		/**
		 * Appends a one-line layout for s at the end of the list.
		 */
		public void addText(String s, TextPaint paint) {
			addTextAt(size(), s, paint);
		}

		/**
		 * Finds the narrowest width at which s fits on one line: it starts at the measured ink
		 * width and adds 1 px each time StaticLayout still wraps. If the bounds say 57 px but the
		 * layout needs 59, two extra layouts are built. The result is exactly as wide as the text,
		 * which drawListMode relies on when it places segments side by side by adding up
		 * getWidth().
		 */
		public void addTextAt(int index, String s, TextPaint paint) {
			paint.getTextBounds(s, 0, s.length(), mTempRect);
			int d = mTempRect.width();
			while (true) {
				StaticLayout layout = new StaticLayout(s, paint, d,
						Layout.Alignment.ALIGN_NORMAL, 1f, 1f, false);
				if (layout.getLineCount() > 1) {
					++d;
				} else {
					add(index, layout);
					return;
				}
			}
		}
	}

	/**
	 * First entry is the formatted date; any later entries are " / "-prefixed info segments that
	 * are added only in list mode.
	 */
	protected StaticLayoutList mDateList;

	protected View mProgressBar;

	/**
	 * Date string as last shown; setImageBitmapInternal compares it with the reformatted issue
	 * date to decide whether the first date line must be rebuilt.
	 */
	protected String mDate;
	protected String mTitle;
	protected boolean mNewsstand;
	/**
	 * Formatter that setImageBitmapInternal uses to turn a delivered issue date into text; while
	 * it is null, the date is never replaced.
	 */
	private SimpleDateFormat mFormattedDateCurrent;

	/**
	 * Space around the image inside the view, taken from the shadow padding with the PADDING_*
	 * minimums; getDataRect and the expected size methods add it to the image size.
	 */
	protected Rect mContentPaddingRect;

	protected StaticLayout mStaticLayoutText;
	protected ViewMode mViewMode;
	protected final Rect mBoundTitle = new Rect();
	/**
	 * Per-instance raw padding of the current shadow drawable; drawView grows dataRect by it to
	 * get shadowRect.
	 */
	protected final Rect sBackgroundShadowPadding = new Rect();

	protected final Rect mBoundsNewLabel = new Rect();
	protected final Rect mBoundsFreeLabel = new Rect();
	protected final Rect mBoundSupplementCount = new Rect();

	protected final SimpleDateFormat mFormatter, mFormatterSmall, mFormatterNoDate;
	
	private boolean mShowFavoriteIcon;

	/**
	 * Height of the arrow next to the newsstand supplement count, set in buildItemInternal to the
	 * smallest nonzero glyph height of the count text.
	 */
	private int mLargeRightArrowHeight;
	
	/**
	 * setShadow must run in the constructor: with one of its known ids it creates
	 * mContentPaddingRect, while its no-shadow branch only resets an existing rect, so the first
	 * call needs a recognized id. The theme's selectableItemBackground is then applied as the
	 * background so the item shows press feedback.
	 */
	public NewspaperItemView(Context context, AttributeSet attrs) {
		super(context, attrs);

		mFormatter = new SimpleDateFormat(context.getString(R.string.date_format_1),
				Locale.getDefault());
		mFormatterSmall = new SimpleDateFormat("MMM d yyyy",
				Locale.getDefault());
		mFormatterNoDate = new SimpleDateFormat("MMM yyyy",
				Locale.getDefault());

		setShadow(R.drawable.issue_shadow);

		TypedValue typedvalueattr = new TypedValue();
		getContext().getTheme().resolveAttribute(
				android.R.attr.selectableItemBackground, typedvalueattr, true);
		setBackgroundResource(typedvalueattr.resourceId);
	}

	private NewspaperDownloadProgress mNewspaperProgress;

	/**
	 * Binds an optional download-progress child and loading spinner from the containing view; the
	 * spinner is looked up only when progressBar is true, so otherwise mProgressBar keeps its
	 * previous value, null at first.
	 */
	public void init(View customView, boolean progressBar) {
		mNewspaperProgress = (NewspaperDownloadProgress) customView
				.findViewById(R.id.downloadProgress);
		if (mNewspaperProgress != null) {
			// The download-progress view is made visible whenever it exists; onDraw later sets its
			// state and buildItemInternal sets its layout.
			mNewspaperProgress.setVisibility(View.VISIBLE);
		}
		if (progressBar) {
			mProgressBar = customView.findViewById(R.id.progress);
		}
	}

	private boolean mIsCarousel;

	protected NewspapersThumbnailParams mParams;
	
	public void setShowFreeIcon(boolean showFreeIcon) {
		mShowFreeIcon = showFreeIcon;
	}
	
	public void setShowFavoriteIcon(boolean showFavoriteIcon) {
		mShowFavoriteIcon = showFavoriteIcon;
	}

	public void setCarousel(boolean isCarousel) {
		mIsCarousel = isCarousel;
	}

	protected boolean needDrawFreeIcon() {
		return mShowFreeIcon;
	}

	protected boolean needDrawFavoriteIcon() {
		return mShowFavoriteIcon;
	}

	public NewspaperDownloadProgress getDownloadProgress() {
		return mNewspaperProgress;
	}

	private boolean mSmartEnabled;

	public boolean isSmartEnabled() {
		return mSmartEnabled;
	}

	private boolean mSmartVisible;

	public boolean isSmartVisible() {
		return mSmartVisible;
	}

	public void setSmartEnabled(boolean enabled) {
		mSmartEnabled = enabled;
	}

	public void setSmartVisible(boolean visible) {
		mSmartVisible = visible;
	}

	private boolean mIsLastItemInRow;

	public void setIsLastItemInRow(boolean isLastItem) {
		mIsLastItemInRow = isLastItem;
	}

	/**
	 * Combines the drawable's padding with the minimums: left, right and top are at least
	 * PADDING_HORIZONTAL or PADDING_VERTICAL, and bottom keeps the drawable's value. A left
	 * padding of 4 with PADDING_HORIZONTAL 15 gives 15.
	 */
	public static Rect getContentPadding(Drawable d) {
		Rect padding = new Rect();
		d.getPadding(padding);
		padding.left = Math.max(PADDING_HORIZONTAL, padding.left);
		padding.right = Math.max(PADDING_HORIZONTAL, padding.right);
		padding.top = Math.max(PADDING_VERTICAL, padding.top);
		return padding;
	}

	/**
	 * Image area of the item: it starts at the content padding and has the width and height stored
	 * by buildItemInternal, so it is valid only after that call.
	 */
	protected Rect getDataRect() {
		Rect result = new Rect();
		result.left = mContentPaddingRect.left;
		result.top = mContentPaddingRect.top;
		result.right = result.left + this.mImageWidth;
		result.bottom = result.top + this.mImageHeight;
		return result;
	}

	public void setImageCache(LruCache<String, Bitmap> cache) {
		mImageCache = cache;
	}

	public View getProgressBar() {
		return mProgressBar;
	}

	/**
	 * Uses the thumbnail params set by buildItemInternal; calling it earlier would dereference a
	 * null mParams.
	 */
	protected String getItemTag() {
		return mParams.getUrlParams();
	}

	protected void setDateFormatCurrent(SimpleDateFormat fmt) {
		this.mFormattedDateCurrent = fmt;
	}

	/**
	 * Stores a delivered or cached bitmap and decides whether a redraw is needed: a changed
	 * bitmap, a spinner that still had to be hidden, or a rebuilt date line. The bitmap goes into
	 * the cache only when putIntoCache is set and the tag is not empty. allowInvalidate lets
	 * loadImage set bitmaps during buildItemInternal without redrawing, since that method
	 * invalidates once at its end.
	 */
	protected void setImageBitmapInternal(Bitmap bm, boolean putIntoCache,
			boolean allowInvalidate, Object tagObject) {
		boolean invalidate = bm != mBitmap;

		mBitmap = bm;
		if (mBitmap != null) {

			if (mImageCache != null && putIntoCache) {
				String tag = getItemTag();
				if (!TextUtils.isEmpty(tag))
					mImageCache.put(getItemTag(), mBitmap);
			}

			if (mProgressBar != null
					&& mProgressBar.getVisibility() != View.INVISIBLE) {
				invalidate = true;
				mProgressBar.setVisibility(View.INVISIBLE);
			}
		}

		// When an older cached image arrives for a different issue date, the first date line is
		// rebuilt. The loop only looks at index 0 (i < 1), and only if that layout's text still
		// equals mDate; the new layout goes into the same slot with the paint for the list's
		// current size.
		if (tagObject instanceof NewspapersThumbnailParams) {
			NewspapersThumbnailParams params = (NewspapersThumbnailParams) tagObject;

			if (params.issueDate != null && params.loadOldCachedImage
					&& mDate != null && !TextUtils.isEmpty(mDate.trim())
					&& mDateList != null && !mDateList.isEmpty()
					&& mFormattedDateCurrent != null) {
				String date = mFormattedDateCurrent.format(params.issueDate);
				if (!mDate.equals(date)) {
					invalidate = true;
					for (int i = 0; i < mDateList.size() && i < 1; ++i) {
						if (mDate.equals(mDateList.get(i).getText())) {
							mDateList.remove(i);
							mDateList.addTextAt(i,
									mFormattedDateCurrent
											.format(params.issueDate),
									getDateTextPaint(mDateList.size()));
							break;
						}
					}
					mDate = date;
				}
			}
		}

		if (invalidate && allowInvalidate) {
			invalidate();
		}
	}

	/**
	 * An old cached image is passed with putIntoCache false, so it is never written back into the
	 * cache; the redraw is always allowed here.
	 */
	@Override
	public void setImageBitmap(Bitmap bm, boolean isOldCachedImage,
			Object tagObject) {
		setImageBitmapInternal(bm, !isOldCachedImage, true, tagObject);
	}

	/**
	 * Full item height for a given image height: top padding + image + bottom padding;
	 * buildItemInternal uses it for the layout params.
	 */
	public int getExpectedItemHeight(int imageHeight) {
		return this.mContentPaddingRect.top + imageHeight
				+ this.mContentPaddingRect.bottom;
	}

	/**
	 * Full item width; buildItemInternal adds PAPER_STACK_WIDTH to it when supplements are shown
	 * outside list mode.
	 */
	public int getExpectedItemWidth(int imageWidth) {
		return this.mContentPaddingRect.left + imageWidth
				+ this.mContentPaddingRect.right;
	}

	@Override
	public Rect getContentPadding() {
		return mContentPaddingRect;
	}

	/**
	 * Maps the three known shadow resources to their shared drawables and derives both padding
	 * rects from them; any other id removes the shadow and sets both paddings to zero.
	 */
	public void setShadow(int resourceId) {
		if (resourceId == R.drawable.issue_shadow) {
			mShadowDrawable = sBackgroundDrawable;
		} else if (resourceId == R.drawable.carousel_shadow) {
			mShadowDrawable = sBackgroundDrawableCarousel;
		} else if (resourceId == R.drawable.shadow2) {
			mShadowDrawable = sBackgroundDrawableSmall;
		} else {
			mShadowDrawable = null;
		}
		if (mShadowDrawable != null) {
			mShadowDrawable.getPadding(sBackgroundShadowPadding);
			mContentPaddingRect = getContentPadding(mShadowDrawable);
		} else {
			sBackgroundShadowPadding.set(0, 0, 0, 0);
			mContentPaddingRect.set(0, 0, 0, 0);
		}
	}

	@Override
	public void setBackgroundDrawable(Drawable background) {
		mBackgroundDrawable = background;
		super.setBackgroundDrawable(background);
	}

	@Override
	protected void onDetachedFromWindow() {
		// Clearing the tag and bitmap on detach makes the next loadImage see a tag mismatch and a
		// null bitmap, so a reused view loads its thumbnail again.
		cleanup();
		super.onDetachedFromWindow();
	}

	@Override
	public void onStartTemporaryDetach() {
		// Temporary detach, as in list recycling, clears the view the same way so a stale bitmap
		// is not kept.
		cleanup();
		super.onStartTemporaryDetach();
	}

	public void cleanup() {
		setTag(null);
		mBitmap = null;
	}

	/**
	 * Draws a rotated corner ribbon with centered text at the top right of imageRect, only once a
	 * bitmap exists. The text area is the drawable size minus its padding; a new paint is shrunk 1
	 * px at a time until the text fits that width and its height plus 7dp fits the height, then
	 * cached per mode and text. All transforms sit between save and restoreToCount so the rotation
	 * does not affect later drawing.
	 */
	protected void drawTopIndicator(Canvas canvas, Rect imageRect,
			Drawable background, String text) {
		if (mBitmap != null) {
			int drawableWidth = background.getIntrinsicWidth();
			int drawableHeight = background.getIntrinsicHeight();

			int state = canvas.save();

			Rect padding = new Rect();
			background.getPadding(padding);

			float target_width = drawableWidth - padding.left - padding.right;

			float target_height = drawableHeight - padding.top - padding.bottom;

			String textKey = mViewMode + "_" + text;

			Rect text_bounds = new Rect();

			TextPaint paint = sPAINT_TOP_INDICATOR.get(textKey);
			if (paint == null) {

				/* Adjust text size */
				paint = new TextPaint(PAINT_TOP_INDICATOR_BASE);

				paint.getTextBounds(text, 0, text.length(), text_bounds);

				while (text_bounds.width() > target_width
						|| (int) (text_bounds.height() + (DPI * 7)) > target_height) {
					paint.setTextSize(paint.getTextSize() - 1);
					paint.getTextBounds(text, 0, text.length(), text_bounds);
				}

				sPAINT_TOP_INDICATOR.put(textKey, paint);
			} else {
				paint.getTextBounds(text, 0, text.length(), text_bounds);
			}

			// The indicator paint is center-aligned, so text_dx is the horizontal middle of the
			// padded area; text_dy puts the baseline so the ink height is centered vertically.
			float text_dx = padding.left + target_width / 2;
			float text_dy = padding.top
					+ (text_bounds.height() + target_height) / 2;

			if (mViewMode.equals(ViewMode.List)) {
				text_dx += (DPI * 3);
			}

			float scale = 1f;
			if (!isTablet && mViewMode.equals(ViewMode.GridHorizontal)){
				scale = PHONE_TOP_INDICATOR_SCALE;
			}
			
			// Math.cos takes radians, so cos(45.0) is about 0.525; a 100 px wide ribbon at scale 1
			// therefore starts about 52.5 px left of imageRect.right, then the canvas is rotated
			// 45 degrees around that point.
			float dx = (float) (imageRect.right - drawableWidth
					* Math.cos(45.0) * scale);
			float dy = (float) (Math.max(0, imageRect.top) - drawableHeight
					* Math.cos(45.0) * scale - PADDING_VERTICAL + GlobalConfiguration.getDimensionSize(1));

			canvas.translate(dx, dy);
			canvas.rotate(45);
			canvas.scale(scale, scale);
			background.draw(canvas);
			canvas.drawText(text, text_dx, text_dy, paint);
			canvas.restoreToCount(state);
		}
	}

	/**
	 * Reloads only when the URL tag changed or no bitmap is held. A cache hit that is not recycled
	 * is shown at once without caching or redrawing; otherwise the bitmap is cleared and the
	 * subclass loader is asked for it. The view tag records which URL this view expects.
	 */
	protected void loadImage(ImageLoaderManager imageLoader) {
		String tag = mParams.getUrlParams();
		if (!tag.equals(getTag()) || mBitmap == null) {
			setTag(tag);
			Bitmap bm = null;
			if (mImageCache != null)
				bm = mImageCache.get(tag);
			if (bm != null && !bm.isRecycled()) {
				setImageBitmapInternal(bm, false, false, mParams);
			} else {
				setImageBitmapInternal(null, false, false, mParams);
				loadImage(imageLoader, mParams);
			}
		}
	}

	/**
	 * Draws nothing until buildItemInternal has set mParams. After drawing, the progress view
	 * state is set from the library group: the dummy group gives Cloud or Stopped by mInCloud,
	 * ready gives Ready, advice gives Stopped, paused gives Cloud, and anything else gives
	 * Downloading with the item's progress.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.TRANSPARENT);
		if (mParams != null) {
			int state = canvas.save();
			if (ViewMode.List.equals(mViewMode)) {
				drawListMode(canvas);
			} else {
				drawView(canvas);
			}
			canvas.restoreToCount(state);
			if (mNewspaperProgress != null) {
				MyLibraryGroup group = getMyLibraryGroupItem();
				if (group == sDummyMyLibraryGroup) {
					mNewspaperProgress
							.setState(
									mInCloud ? StateEnum.Cloud
											: StateEnum.Stopped,
									0);
				} else if (group.item.isReady()) {
					mNewspaperProgress.setState(StateEnum.Ready, 0);
				} else if (group.item.isAdvice()) {
					mNewspaperProgress.setState(StateEnum.Stopped, 0);
				} else {
					if (group.item.isPaused()) {
						mNewspaperProgress.setState(StateEnum.Cloud, 0);
					} else {
						mNewspaperProgress.setState(StateEnum.Downloading,
								group.item.getProgress());
					}
				}
			}
		}
	}

	protected void drawDownloadProgress(Canvas canvas, Rect imageRect) {
	}

	/**
	 * GridSmall has a fixed 42dp band. Grid and GridHorizontal add the height of every title line
	 * after the first, so a two-line phone title at DPI 2 gets 76 px plus the second line's
	 * height; newsstand starts from 64dp and the other modes from 52/38dp.
	 */
	protected float getTitleHeight() {
		if (ViewMode.GridSmall.equals(mViewMode)) {
			return 42f * GlobalConfiguration.DPI;
		} else {
			float extraHeight = 0;
			if (mViewMode.equals(ViewMode.Grid) || mViewMode.equals(ViewMode.GridHorizontal)) {
				if (mStaticLayoutText.getLineCount() > 1) {
					extraHeight = mStaticLayoutText.getHeight()
							- mStaticLayoutText.getLineBottom(0);
				}
			}
			return (mNewsstand ? TITLE_HEIGHT_LARGE : TITLE_HEIGHT)
					+ extraHeight;
		}
	}

	protected abstract void loadImage(ImageLoaderManager imageLoader,
			NewspapersThumbnailParams params);

	/**
	 * Lays out and paints one grid or newsstand item in order: background, shadows, paper stack,
	 * bitmap or placeholder logo, plastic bag, text band, selection, tint, ribbons, progress,
	 * download button and extra layer. Later steps paint over earlier ones, so changing the order
	 * changes what covers what.
	 */
	private void drawView(Canvas canvas) {
		Rect dataRect = getDataRect();
		Rect imageRect = new Rect(dataRect);

		// The paper stack takes its width out of the image, not out of the item, so the image is
		// narrower when supplements are shown.
		if (mShowSupplements)
			imageRect.right -= PAPER_STACK_WIDTH;

		Rect shadowRect = new Rect(dataRect.left - sBackgroundShadowPadding.left,
				dataRect.top - sBackgroundShadowPadding.top, dataRect.right
						+ sBackgroundShadowPadding.right, dataRect.bottom
						+ sBackgroundShadowPadding.bottom);

		// In newsstand mode the image stops above the title band, or above the separator gap when
		// the title is on top, so the cover never lies under the text.
		if (mNewsstand) {
			if (isTitleOnBottomNewstandMode()) {
				imageRect.bottom -= getTitleHeight();
				shadowRect.bottom -= getTitleHeight();
			} else {
				imageRect.bottom -= NEWSSTAND_BOTTOM_IMAGE_MARGIN_TITLE_ON_TOP
						+ getTotalSeparatorHeight();
				shadowRect.bottom -= NEWSSTAND_BOTTOM_IMAGE_MARGIN_TITLE_ON_TOP
						+ getTotalSeparatorHeight();
			}
		}

		if (mShowSupplements && mBitmap != null) {
			shadowRect.right -= PAPER_STACK_WIDTH;
		}

		Rect bitmapSrcRect = null;
		if (mBitmap != null) {
			bitmapSrcRect = new Rect();
			bitmapSrcRect.right = mBitmap.getWidth();
			bitmapSrcRect.bottom = mBitmap.getHeight();

			// Fitting a bitmap 200x400 into a 100x150 rect: ratio 0.5, dstHeight 200, diff -50;
			// the source bottom becomes min(400, 150 / (100 / 200)) = 300, so the top 300 source
			// rows fill the rect at full width.
			float ratio = bitmapSrcRect.width() * 1f
					/ bitmapSrcRect.height();
			float dstHeight = imageRect.width() / ratio;
			float diff = imageRect.height() - dstHeight;

			if (!mNewsstand) {
				if (!ImageLoaderManager.Scale.None.equals(mParams.scale)) {

					bitmapSrcRect.bottom = (int) Math
							.min(bitmapSrcRect.height(), imageRect.height()
									/ (imageRect.width() * 1f / bitmapSrcRect
											.width()));
					// With Scale.Height a bitmap shorter than the rect (diff >= 0) shrinks the
					// image, shadow and data rects from the bottom to the bitmap's proportions.
					if (ImageLoaderManager.Scale.Height
							.equals(mParams.scale)) {
						if (diff >= 0) {
							imageRect.bottom -= diff;
							shadowRect.bottom -= diff;
							dataRect.bottom -= diff;
						}
					}
				}
			} else {
				// Newsstand covers are aligned to the bottom: a 200x200 bitmap in a 100x150 rect
				// gives diff 50, so the rects move down 50 px; taller covers are cropped at the
				// source bottom instead.
				if (diff >= 0) {
					shadowRect.top += diff;
					imageRect.top += diff;
					dataRect.top += diff;
				} else {
					bitmapSrcRect.bottom = (int) Math
							.min(bitmapSrcRect.height(), imageRect.height()
									/ (imageRect.width() * 1f / bitmapSrcRect
											.width()));
				}
			}
		}

		Rect bgRect = new Rect(imageRect);
	
		// The background grows by the paddings, is clamped at 0 on the top and left, and reaches
		// PADDING_VERTICAL below dataRect; with supplements it widens to cover the paper stack.
		if (mBackgroundDrawable != null) {
			bgRect.left = Math.max(0, bgRect.left - PADDING_HORIZONTAL);
			bgRect.bottom = dataRect.bottom + PADDING_VERTICAL;
			bgRect.top = Math.max(0, bgRect.top - PADDING_VERTICAL);
			bgRect.right += PADDING_HORIZONTAL;
			if (mShowSupplements) {
				bgRect.right += PAPER_STACK_WIDTH;
				if (PADDING_HORIZONTAL > PAPER_STACK_WIDTH) {
					bgRect.right -= PADDING_HORIZONTAL - PAPER_STACK_WIDTH;
				}
			}
			mBackgroundDrawable.setBounds(bgRect);
			mBackgroundDrawable.draw(canvas);
		}

		// Newsstand items get only a right-side shadow strip, left out for the last item in a row;
		// other modes draw the full shadow drawable around shadowRect. In newsstand nothing is
		// drawn until a bitmap exists.
		if (mBitmap != null || !mNewsstand) {
			if (mNewsstand) { // right shadow
				if (!mIsLastItemInRow) {
					Rect r = new Rect(imageRect);
					r.left = r.right;
					r.right = r.left + (shadowRect.right - imageRect.right);
					sNewsstandShadowRight.setBounds(r);
					sNewsstandShadowRight.draw(canvas);
				}
			} else {
				if (mShadowDrawable != null) {
					mShadowDrawable.setBounds(shadowRect);
					mShadowDrawable.draw(canvas);
				}
			}
		}

		// Each paper stack row first gets its own shadow, then the strips are drawn: strip width
		// is PAPER_STACK_WIDTH / 6, each row starts 3dp lower than the one before, and the right
		// edge keeps growing, so the second, darker row continues to the right of the first.
		if (mShowSupplements && mBitmap != null && mShadowDrawable != null) {

			int width = PAPER_STACK_WIDTH
					/ (sPaperStackPaint.length * sPaperStackPaint[0].length);
			int topMargin = (int) (DPI * 3);

			Rect r = new Rect(imageRect);
			{
				r.left = imageRect.right
						- shadowRect.left;
			}
			for (int i = 0; i < sPaperStackPaint.length; ++i) {
				r.right += width * sPaperStackPaint[0].length;
				r.top += topMargin;

				if (i == sPaperStackPaint.length - 1) {
					r.bottom = shadowRect.bottom;
					r.left = shadowRect.left;
				}

				if (mNewsstand) { // far left shadow
					r.left = imageRect.left + sBackgroundShadowPadding.left;
					r.bottom = imageRect.bottom;
				}

				Rect s = new Rect(r.left, r.top - sBackgroundShadowPadding.top,
						r.right + sBackgroundShadowPadding.right, r.bottom);

				mShadowDrawable.setBounds(s);
				mShadowDrawable.draw(canvas);
			}

			// draw supplements paper stack
			{
				Rect stackRect = new Rect(imageRect);
				for (Paint paints[] : sPaperStackPaint) {
					stackRect.top += topMargin;
					for (Paint paint : paints) {
						stackRect.left = stackRect.right;
						stackRect.right += width;
						canvas.drawRect(stackRect, paint);
					}
				}
			}
		}

		if (bitmapSrcRect != null) {
			canvas.drawBitmap(mBitmap, bitmapSrcRect, imageRect, null);

			if (mNewsstand) { // bottom shadow
				sNewsstandGradient
						.setBounds(imageRect.left, (int) (imageRect.bottom - BOTTOM_SHADOW_HEIGHT),
								imageRect.right, imageRect.bottom);
				sNewsstandGradient.draw(canvas);
			}
		} else {
			if (mClearBackgroundOnNoImage) {
				canvas.drawRect(imageRect, PAINT_IMAGE_BG);
			}
			// Placeholder logo: half the image width, height kept in the logo's proportions,
			// centered horizontally and vertically, but pushed up to stay 5dp above the title
			// band. A 200x300 rect with a 100x50 logo gives bottom = top + 175, well above 300 -
			// 76 - 10 at DPI 2.
			int maxWidth = (int) (imageRect.width() / 2);
			int maxHeight = (int) (sDrawableLogoLoader.getIntrinsicHeight()
					* maxWidth * 1f / sDrawableLogoLoader.getIntrinsicWidth());

			Rect logoRect = new Rect(imageRect);

			logoRect.left += (imageRect.width() - maxWidth) / 2f;
			logoRect.right -= (imageRect.width() - maxWidth) / 2f;

			logoRect.bottom -= (imageRect.height() - maxHeight) / 2f;

			final float titleHeight = getTitleHeight();
			if (logoRect.bottom + (DPI * 5) > imageRect.bottom
					- titleHeight) {
				logoRect.bottom = (int) (imageRect.bottom - titleHeight - (DPI * 5));
			}

			logoRect.top = logoRect.bottom - maxHeight;

			sDrawableLogoLoader.setBounds(logoRect);

			sDrawableLogoLoader.draw(canvas);
		}

		MyLibraryItem item = getMyLibraryGroupItem().item;

		/*
		 * Draw advertisements
		 */
		AdvertisementPlasticBag adv = item.getAdvertisementPlasticBag();
		// If any custom bag that this advertisement needs is missing on disk, a download is
		// started; its callback uses postInvalidate, which may be called from a non-UI thread, so
		// the item is redrawn once the bags arrive.
		if (adv != null) {
			boolean exists = true;
			if (adv.isCustomAdviceBag()
					&& !item.getAdvertisementAdviceBag().exists()) {
				exists = false;
			}
			if (adv.isCustomAdviceBag()
					&& !item.getAdvertisementUnreadBag().exists()) {
				exists = false;
			}
			if (adv.isCustomBag() && !item.getAdvertisementBag().exists()) {
				exists = false;
			}
			if (adv.isCustomNewstandBag()
					&& !item.getAdvertisementNewstandBag().exists()) {
				exists = false;
			}
			if (adv.isCustomNewstandAdviceBag()
					&& !item.getAdvertisementNewstandAdviceBag().exists()) {
				exists = false;
			}
			if (adv.isCustomNewstandUnreadBag()
					&& !item.getAdvertisementNewstandUnreadBag().exists()) {
				exists = false;
			}

			if (!exists) {
				AdvertisementBagsDownloader.getInstance().downloadBagsAsync(
						item,
						new AdvertisementLoadedListener() {
							@Override
							public void advertisementLoaded() {
								postInvalidate();
							}
						});
			}
		}

		// The plastic bag is drawn only when both the new-label and plastic-bag hooks say so, and
		// in Newsstand mode only once a bitmap exists; it is inset 3 dimension units and in
		// newsstand stops at the image bottom.
		if (needDrawNewLabel()) {
			if (needDrawPlasticBag() && (mBitmap != null || !mViewMode.equals(ViewMode.Newsstand))) {
				Rect bounds = new Rect(bgRect);
				int padding = GlobalConfiguration.getDimensionSize(3);
				bounds.left += padding;
				bounds.top += padding;
				bounds.right -= padding;
				if (mNewsstand) {
					bounds.bottom = imageRect.bottom;
				}
				sDrawablePlasticBag.setBounds(bounds);
				sDrawablePlasticBag.draw(canvas);
			}
		}

		// A copy of dataRect is passed so drawText can lay out text without changing the rect used
		// later here.
		drawText(canvas, shadowRect, new Rect(dataRect));

		drawSelected(canvas, imageRect);

		Rect tintRect = new Rect(imageRect);
	
		// Outside newsstand the tint leaves out the title band (less 1dp), so the title stays
		// untinted.
		if (!mNewsstand) {
			tintRect.bottom -= (getTitleHeight() - DPI);
		}

		drawTint(canvas, tintRect);

		if (needDrawFreeIcon()) {
			drawTopIndicator(canvas, imageRect, sFreeDrawable,
					GApp.sInstance.getString(R.string.ribbon_free)
							.toUpperCase());
		}

		if (needDrawNewLabel()) {
			drawNewLabel(canvas, imageRect);
		}

		if (needShowDownloadProgress()) {
			drawDownloadProgress(canvas, imageRect);
		}

		if (needDrawDownloadButton()) {
			drawDownloadButton(canvas, imageRect);
		}

		drawAdditionalLayer(canvas, tintRect);

	}

	/**
	 * Default extra layer: the sample ribbon, reusing the free ribbon artwork, when the app
	 * configuration marks mCid as a sample issue and the hook allows it.
	 */
	protected void drawAdditionalLayer(Canvas canvas, Rect tintRect) {
	
		if (GApp.sInstance.getAppConfiguration().isSampleIssue(mCid)
				&& canDrawSampleLabel()) {
			drawTopIndicator(canvas, tintRect, sFreeDrawable,
					GApp.sInstance.getString(R.string.ribbon_sample)
							.toUpperCase());
		}
	}

	/**
	 * Default new label is a corner ribbon; subclasses may draw it differently.
	 */
	protected void drawNewLabel(Canvas canvas, Rect imageRect) {
		drawTopIndicator(canvas, imageRect, sNewDrawable,
				GApp.sInstance.getString(R.string.ribbon_new).toUpperCase());
	}

	protected void drawDownloadButton(Canvas canvas, Rect imageRect) {
	}

	protected void drawExtraGraphics(Canvas canvas, Rect shadowRect,
			Rect dataRect) {
	}

	protected void drawTint(Canvas canvas, Rect imageRect) {
	}

	protected boolean needShowDownloadProgress() {
		return false;
	}

	protected boolean canDrawSampleLabel() {
		return true;
	}

	protected boolean needDrawDownloadButton() {
		return false;
	}

	/**
	 * Lays out a list row: thumbnail at the left, params.width wide, with a 2dp divider; title and
	 * date line vertically centered to its right; corner ribbons and progress over the thumbnail;
	 * an optional supplements arrow; a two-tone splitter at the bottom; then selection and
	 * download button.
	 */
	private void drawListMode(Canvas canvas) {
		Rect dataRect = getDataRect();
		int state = canvas.save();
		Rect imageRect = new Rect(dataRect);

		imageRect.right = mParams.width;

		canvas.drawRect(imageRect.right, imageRect.top, imageRect.right + 2
				* DPI, imageRect.bottom, PAINT_LIST_MODE_SHADOW);

		if (mBitmap == null) {
			Rect logoRect = new Rect(imageRect);

			// Shrinks the logo width by 2dp per step until its height leaves 30dp of the thumbnail
			// free; maxHeight starts at 0 to force one pass. Width 100, a 100x50 logo, height 80
			// at DPI 1: the first pass gives 98 by 49, which is within 50, so it stops.
			int maxWidth = logoRect.width(), maxHeight = 0;
			while (maxHeight == 0 || maxHeight > (imageRect.height() - (30 * DPI))) {
				maxWidth -= 2 * DPI;

				maxHeight = (int) (sDrawableLogoLoader.getIntrinsicHeight()
						* maxWidth * 1f / sDrawableLogoLoader
						.getIntrinsicWidth());
			}

			logoRect.left += (imageRect.width() - maxWidth) / 2f;
			logoRect.right -= (imageRect.width() - maxWidth) / 2f;

			logoRect.bottom -= (imageRect.height() - maxHeight) / 2f;
			logoRect.top = logoRect.bottom - maxHeight;

			sDrawableLogoLoader.setBounds(logoRect);

			sDrawableLogoLoader.draw(canvas);
		} else {
			
			// The bitmap fills the thumbnail width and the source is cropped at the bottom to keep
			// its proportions, as in grid mode.
			Rect bitmapSrcRect = new Rect();
			bitmapSrcRect.right = mBitmap.getWidth();
			bitmapSrcRect.bottom = (int) Math.min(mBitmap.getHeight(),
					imageRect.height() / (imageRect.width() * 1f / bitmapSrcRect.width()));
			
			canvas.drawBitmap(mBitmap, bitmapSrcRect, imageRect, null);

			drawTint(canvas, imageRect);
		}

		// The title and date block is centered vertically in the row; the date height counts only
		// when the date list has at least one entry.
		float totalHeight = mStaticLayoutText.getHeight();
		if (!mDateList.isEmpty()) {
			totalHeight += mDateList.get(0).getHeight()
					+ TITLE_PADDING_TOP_TIME;
		}

		float top = (dataRect.height() - totalHeight) / 2;
		float left = dataRect.left + mParams.width + (10 * DPI);

		canvas.translate(left, top);

		mStaticLayoutText.draw(canvas);

		if (!mDateList.isEmpty()) {

			// Date-line segments are drawn side by side, each moved right by the width of the one
			// before, which addTextAt made equal to its text width.
			float y = mStaticLayoutText.getHeight() + TITLE_PADDING_TOP_TIME;
			float x = 0;
			for (StaticLayout layout : mDateList) {
				int state2 = canvas.save();
				canvas.translate(x, y);
				layout.draw(canvas);
				canvas.restoreToCount(state2);

				x += layout.getWidth();
			}

			if (!mDateList.isEmpty()) {
				StaticLayout layout = mDateList.get(mDateList.size() - 1);

				// d is the line height above the descent; iconTop works out to y + DPI, so the
				// smart and lock icons start 1dp below the top of the date line and are d tall,
				// scaled to keep their proportions.
				int d = layout.getHeight() - layout.getLineDescent(0);

				int iconTop = (int) (layout.getHeight() + y
						- layout.getLineDescent(0) + DPI - d);

				if (isSmartVisible()) {
					Drawable smart = isSmartEnabled() ? sDrawableSmart
							: sDrawableSmartDisabled;
					int smartWidth = (int) (d * smart.getIntrinsicWidth() * 1f)
							/ smart.getIntrinsicHeight();

					// Icons start 10dp after the last segment; the lock moves further right by the
					// smart icon width plus 10dp when the smart icon is shown.
					int ddx = (int) (10f * GlobalConfiguration.DPI + x);
					smart.setBounds(ddx, iconTop, ddx + smartWidth, iconTop
							+ d);
					smart.draw(canvas);

					x += smartWidth + 10f * GlobalConfiguration.DPI;
				}

				if (needDrawLocked()) {
					int lockWidth = (int) (d * sDrawableLock
							.getIntrinsicWidth() * 1f)
							/ sDrawableLock.getIntrinsicHeight();

					int ddx = (int) (10f * GlobalConfiguration.DPI + x);
					sDrawableLock.setBounds(ddx, iconTop, ddx
							+ lockWidth, iconTop + d);
					sDrawableLock.draw(canvas);
				}
			}
		}
		canvas.restoreToCount(state);

		if (needDrawFreeIcon()) {
			drawTopIndicator(canvas, imageRect, sFreeDrawableListMode,
					GApp.sInstance.getString(R.string.ribbon_free)
							.toUpperCase());
		}

		if (needDrawNewLabel()) {
			drawTopIndicator(canvas, imageRect, sNewDrawableListMode,
					GApp.sInstance.getString(R.string.ribbon_new)
							.toUpperCase());
		}

		if (needShowDownloadProgress()) {
			drawDownloadProgress(canvas, imageRect);
		}

		// The supplements arrow is 15dp tall, keeps its proportions and sits 20dp from the row's
		// right edge, vertically centered on the row height.
		if (mShowSupplements && !TextUtils.isEmpty(mSupplementCount)) {

			final float desiredHeight = (15f * GlobalConfiguration.DPI);

			float width = (int) (desiredHeight
					* (sRightArrowListMode.getIntrinsicWidth() * 1f / sRightArrowListMode
							.getIntrinsicHeight()));

			int xx = (int) (dataRect.right - width - 20f
					* GlobalConfiguration.DPI);
			int yy = (int) (dataRect.height() / 2f - desiredHeight / 2);

			sRightArrowListMode.setBounds(xx, yy, (int) (xx + width),
					(int) (yy + desiredHeight));
			sRightArrowListMode.draw(canvas);
		}

		// Two-tone splitter: a 2dp band in the first colour, then its bottom 1dp painted over with
		// the second.
		RectF separatorRect = new RectF(dataRect);
		separatorRect.top = separatorRect.bottom - (2f * GlobalConfiguration.DPI);

		canvas.drawRect(separatorRect, PAINT_LIST_SPLITTER1);

		separatorRect.top = separatorRect.bottom - GlobalConfiguration.DPI;

		canvas.drawRect(separatorRect, PAINT_LIST_SPLITTER2);

		// Selection covers the whole row grown 2dp above and below, so it also covers the
		// splitter.
		Rect bounds = getDataRect();

		bounds.top -= 2 * DPI;
		bounds.bottom += 2 * DPI;

		drawSelected(canvas, bounds);
		
		if (needDrawDownloadButton()) {
			drawDownloadButton(canvas, imageRect);
		}
	}

	protected boolean needDrawLocked() {
		return false;
	}

	/**
	 * Height of both newsstand separator bands plus 1 px, the same span that drawText fills with
	 * the separators and base drawable.
	 */
	private float getTotalSeparatorHeight() {
		return LARGE_TITLE_SEPARATOR_1 + LARGE_TITLE_SEPARATOR_2 + 1;
	}

	/**
	 * The edit-mode selection drawable is stretched over the given rect only when the subclass
	 * hook returns true.
	 */
	protected void drawSelected(Canvas canvas, Rect dataRect) {
		if (needDrawSelectedInEditMode()) {
			sDrawableEditSelected.setBounds(dataRect);
			sDrawableEditSelected.draw(canvas);
			
			int state = canvas.save();
			canvas.translate(dataRect.right - CHECKED_MARGIN,
					(dataRect.top + CHECKED_MARGIN));
			canvas.restoreToCount(state);
		}
	}
	
	/**
	 * Multi-line titles use the layout height; single-line titles use the fixed measured ink
	 * height, which is smaller than the line height, so one-line titles are centered by their
	 * glyphs.
	 */
	protected float getTitleTextHeight(){
		return (mStaticLayoutText.getLineCount() > 1) ? mStaticLayoutText
				.getHeight() : TITLE_TEXT_HEIGHT;
	}

	protected boolean needDrawSelectedInEditMode() {
		return false;
	}

	private MyLibraryGroup myLibraryGroupItem;
	private boolean mInCloud;

	/**
	 * Only used by onDraw when no library item is set: true shows the Cloud state, false shows
	 * Stopped.
	 */
	public void setInCloud(boolean inCloud) {
		this.mInCloud = inCloud;
	}
	
	/**
	 * Paints the title band and its text, working in coordinates moved to the top left of
	 * dataRect, then draws the lock, supplement count or clip, favorite icon and the
	 * extra-graphics hook in view coordinates after the translation is restored.
	 */
	private void drawText(Canvas canvas, Rect shadowRect, Rect dataRect) {
			int state = canvas.save();
			canvas.translate(dataRect.left, dataRect.top);

			if (mNewsstand) {
				// In newsstand mode the title-colour band for the supplement count sits directly
				// above the title band and is LARGE_SUPPLEMENT_COUNT_HEIGHT tall.
				if (mShowSupplements && !TextUtils.isEmpty(mSupplementCount)) {
					canvas.drawRect(0, dataRect.height()
							- LARGE_SUPPLEMENT_COUNT_HEIGHT - getTitleHeight(),
							dataRect.width(), dataRect.height()
									- getTitleHeight(), PAINT_TITLE);
				}

				float top;
				if (isTitleOnBottomNewstandMode()) {
					top = dataRect.height() - getTitleHeight();
				} else {
					top = dataRect.height() - getTotalSeparatorHeight()
							- NEWSSTAND_BOTTOM_IMAGE_MARGIN_TITLE_ON_TOP;
				}
				
				// The separators and base drawable start 15dp left of the data rect so they meet
				// those of the item to the left.
				final float left = -(15f * GlobalConfiguration.DPI);
				canvas.drawRect(left, top, dataRect.width(),
						top + LARGE_TITLE_SEPARATOR_1 + LARGE_TITLE_SEPARATOR_2,
						PAINT_IMAGE_BG);
				canvas.drawRect(left, top, dataRect.width(),
						top + LARGE_TITLE_SEPARATOR_1, PAINT_SEPARATOR_1);

				sNewsstandBase
						.setBounds((int) left, (int) (top
								+ LARGE_TITLE_SEPARATOR_1 + 1), dataRect
								.width(), (int) (getTotalSeparatorHeight() + top));
				sNewsstandBase.draw(canvas);

			} else {
				canvas.drawRect(0, dataRect.height() - getTitleHeight(),
						dataRect.width(), dataRect.height(), PAINT_TITLE);
			}

			// titleTop is the height of the title plus gap plus date block; textTop centers that
			// block in the band. Band 76, title 20, gap 6, date 24 gives titleTop 50 and textTop =
			// height - 76 + 13.
			float titleTop = getTitleTextHeight() + TITLE_PADDING_TOP_TIME;
			StaticLayout layoutDate = null;
			if (!mDateList.isEmpty()) {
				layoutDate = mDateList.get(0);
				titleTop += layoutDate.getHeight();
			}
			
			float textTop;
			if (mNewsstand && !isTitleOnBottomNewstandMode()) {
				textTop = shadowRect.top - getTitleHeight() + titleTop;
			} else {
				textTop = dataRect.height() - getTitleHeight()
						+ (getTitleHeight() - titleTop) / 2;
			}

			// GridSmall shows only the date; newsstand centers the title by its first line's
			// width, and other modes left-align it at TEXT_PADDING_LEFT.
			if (!TextUtils.isEmpty(mTitle) && !ViewMode.GridSmall.equals(mViewMode)) {
				float left = !mNewsstand ? TEXT_PADDING_LEFT : (dataRect
						.width() - mStaticLayoutText.getLineWidth(0)) / 2;

				int state2 = canvas.save();
				canvas.translate(left, textTop);

				mStaticLayoutText.draw(canvas);

				canvas.restoreToCount(state2);

				textTop += getTitleTextHeight();
			}

			if (layoutDate != null) {
				float leftLayout = !mNewsstand ? TEXT_PADDING_LEFT : (dataRect
						.width() - layoutDate.getWidth()) / 2f;

				int state2 = canvas.save();
				// In GridSmall the date is centered vertically in the band, 1dp above the middle;
				// elsewhere it follows the title with the usual gap.
				if (ViewMode.GridSmall.equals(mViewMode)) {
					canvas.translate(leftLayout, dataRect.height()
							- getTitleHeight() / 2 - DPI
							- layoutDate.getHeight() / 2f);

				} else {
					canvas.translate(leftLayout, TITLE_PADDING_TOP_TIME + textTop);
				}
				layoutDate.draw(canvas);
				canvas.restoreToCount(state2);
			}

			canvas.restoreToCount(state);

			// The lock is 20dp wide in GridSmall and full intrinsic size elsewhere, keeps its
			// proportions, and is centered vertically in the title band at the right edge.
			if (needDrawLocked()) {
				int width = mViewMode.equals(ViewMode.GridSmall) ? (int) (20 * DPI)
						: sDrawableLock.getIntrinsicWidth();
				int height = (int) (sDrawableLock.getIntrinsicHeight() * width * 1f)
						/ sDrawableLock.getIntrinsicWidth();

				int left = mViewMode.equals(ViewMode.GridSmall) ? (int) (dataRect.right
						- width - (2 * DPI))
						: dataRect.right - width - LOCK_PADDING_RIGHT;
				int top = (int) (dataRect.bottom - getTitleHeight() / 2 - height / 2f);

				sDrawableLock.setBounds(left, top, left + width, top
						+ height);
				sDrawableLock.draw(canvas);
			}

			if (mShowSupplements && !TextUtils.isEmpty(mSupplementCount)) {
				if (mNewsstand) {
					// Newsstand count text is centered horizontally and placed by its measured
					// height inside the band; the arrow to its right has mLargeRightArrowHeight
					// and its bottom on the text baseline.
					float leftSupplement = (dataRect.width() - mBoundSupplementCount
							.width()) / 2f
							+ dataRect.left;
					float topSupplement = dataRect.height()
							- LARGE_SUPPLEMENT_COUNT_HEIGHT - getTitleHeight()
							+ mBoundSupplementCount.height()
							+ LARGE_SUPPLEMENT_PADDING_TOP + dataRect.top
							- (DPI * 7);

					canvas.drawText(mSupplementCount, leftSupplement,
							topSupplement, PAINT_SUPPLEMENT_COUNT_NEWSTAND);

					int width = (int) (sRightArrow.getIntrinsicWidth() * 1f / sRightArrow
							.getIntrinsicHeight()
							* mLargeRightArrowHeight);

					sRightArrow.setBounds(0, 0, width, mLargeRightArrowHeight);

					state = canvas.save();
					canvas.translate(leftSupplement
							+ mBoundSupplementCount.width()
							+ LARGE_SUPPLEMENT_PADDING_LEFT_RIGHT_ARROW,
							topSupplement - mLargeRightArrowHeight);

					sRightArrow.draw(canvas);

					canvas.restoreToCount(state);

				} else {

					state = canvas.save();

					// The clip is sized around the count text plus the fixed paddings and the
					// clip's own padding, and hangs 3dp past the right edge of the data rect.
					int suppW = getSupplementClipWidth();
					int suppH = mBoundSupplementCount.height()
							+ SUPPLEMENT_COUNT_PADDING_TOP
							+ SUPPLEMENT_COUNT_PADDING_BOTTOM
							+ sBoundSupplementCountPadding.top
							+ sBoundSupplementCountPadding.bottom;
					sSupplementClip.setBounds(0, 0, suppW, suppH);
					if (ViewMode.GridSmall.equals(mViewMode)) {
						canvas.translate(
								dataRect.right - suppW + 3f * GlobalConfiguration.DPI,
								dataRect.height() - getTitleHeight() / 2);
					} else {
						canvas.translate(
								dataRect.right - suppW + 3f * GlobalConfiguration.DPI,
								dataRect.bottom
										- (getTitleHeight() - suppH) / 2
										- suppH + 3f * GlobalConfiguration.DPI);
					}
					sSupplementClip.draw(canvas);
					canvas.drawText(mSupplementCount, SUPPLEMENT_COUNT_PADDING_LEFT
							+ sBoundSupplementCountPadding.left, SUPPLEMENT_COUNT_PADDING_TOP
							+ mBoundSupplementCount.height()
							+ sBoundSupplementCountPadding.top,
							PAINT_SUPPLEMENT_COUNT);

					canvas.restoreToCount(state);
				}
			}// suplements

			// The favorite icon is centered vertically in the title band at the right inset, moved
			// further left by the progress view's width when that view exists.
			if (needDrawFavoriteIcon()) {
				final int top = (int) (dataRect.bottom - getTitleHeight() / 2 - sFavoriteDrawable
						.getIntrinsicHeight() / 2f);

				int left = dataRect.right
						- sFavoriteDrawable.getIntrinsicWidth() - LOCK_PADDING_RIGHT;

				if (mNewspaperProgress != null) {
					left -= mNewspaperProgress.getLayoutParams().width;
				}

				sFavoriteDrawable.setBounds(left, top, sFavoriteDrawable.getIntrinsicWidth() + left, top
						+ sFavoriteDrawable.getIntrinsicHeight());
				sFavoriteDrawable.draw(canvas);
			}

			drawExtraGraphics(canvas, shadowRect, dataRect);
	}

	/**
	 * Clip width from the measured count bounds, its paddings and PAPER_STACK_WIDTH, so it depends
	 * on mBoundSupplementCount being measured first.
	 */
	private int getSupplementClipWidth() {
		return SUPPLEMENT_COUNT_PADDING_LEFT + mBoundSupplementCount.width()
				+ PAPER_STACK_WIDTH + sBoundSupplementCountPadding.left
				+ sBoundSupplementCountPadding.right;
	}
	
	public boolean isShowSupplements() {
		return mShowSupplements;
	}

	public void setClearBackgroundOnNoImage(boolean clear) {
		this.mClearBackgroundOnNoImage = clear;
	}

	/**
	 * A null group or a group without an item is replaced by the dummy sentinel, which onDraw
	 * treats as "no library item".
	 */
	public void setMyLibraryGroupItem(MyLibraryGroup item) {
		myLibraryGroupItem = item;
		if (myLibraryGroupItem == null || myLibraryGroupItem.item == null) {
			myLibraryGroupItem = sDummyMyLibraryGroup;
		}
	}

	@Override
	public MyLibraryGroup getMyLibraryGroupItem() {
		return myLibraryGroupItem == null ? sDummyMyLibraryGroup : myLibraryGroupItem;
	}

	@Override
	public void invalidateProgress() {
		invalidate();
	}

	protected boolean needDrawNewLabel() {
		return false;
	}

	protected boolean needDrawPlasticBag() {
		return false;
	}
	
	/**
	 * List mode uses the light date paint for segment 0 and the dark one for later segments; every
	 * other mode uses PAINT_TITLE_DATE.
	 */
	protected TextPaint getDateTextPaint(int index){
		return ViewMode.GridSmall.equals(mViewMode) ? PAINT_TITLE_DATE
				: (ViewMode.List.equals(mViewMode) ? (index <= 0 ? PAINT_TITLE_DATE_LIST
						: PAINT_TITLE_DATE_LIST_DARK)
						: PAINT_TITLE_DATE);
	}

	/**
	 * Sets up the item for one issue and must run before any draw. It needs layout params already
	 * set, since it resizes them. It stores mode and sizes, measures the label text, works out the
	 * usable title width, builds the date and info segments, formats the supplement count, lays
	 * out the title, starts the image load and places the progress view, then redraws.
	 */
	protected void buildItemInternal(int width, int height,
			ImageLoaderManager imageLoader, NewspapersThumbnailParams params,
			boolean showSupplements, ViewMode viewMode, String title,
			String date, int supplementCount, AdditionalInfo additionalInfo) {

		mDateList = new StaticLayoutList();

		mDate = date;

		String text_new = GApp.sInstance.getString(R.string.ribbon_new)
				.toUpperCase();
		PAINT_LABEL_TITLE.getTextBounds(text_new, 0, text_new.length(),
				mBoundsNewLabel);

		String text_free = GApp.sInstance.getString(R.string.ribbon_free)
				.toUpperCase();
		PAINT_LABEL_TITLE.getTextBounds(text_free, 0, text_free.length(),
				mBoundsFreeLabel);

		mStaticLayoutText = null;
		mViewMode = viewMode;
		mNewsstand = ViewMode.Newsstand.equals(mViewMode);
		mShowSupplements = showSupplements;
		mImageWidth = width;
		mImageHeight = height;

		ViewGroup.LayoutParams lp = getLayoutParams();
		lp.width = getExpectedItemWidth(mImageWidth);
		lp.height = getExpectedItemHeight(mImageHeight);
		if (showSupplements && !mViewMode.equals(ViewMode.List)) {
			lp.width += PAPER_STACK_WIDTH;
		}

		// The progress view takes 44 dimension units at the right, so that space comes off the
		// title width in every mode.
		int downloadWidth = mNewspaperProgress != null ? GlobalConfiguration
				.getDimensionSize(44) : 0;

		this.mParams = params;

		boolean hasDate = !TextUtils.isEmpty(date);

		float titleMaxWidth;
		if (hasDate) {
			mDateList.addText(date, getDateTextPaint(mDateList.size()));
		}

		if (mViewMode.equals(ViewMode.List)) {
			// List title width: the row width minus the thumbnail, a 10dp gap and the progress
			// width; with widthView 720, width 150, DPI 2 and progress 88 that is 462, minus 88
			// more when supplements or the smart icon are shown.
			titleMaxWidth = (float) params.widthView
					- params.width - (10 * DPI) - downloadWidth;
			
			if (showSupplements || isSmartVisible()) {
				titleMaxWidth -= 44 * DPI;
			}

		} else {
			// Grid title width is the image width less three text insets, then less the lock width
			// in Grid mode and the progress width.
			titleMaxWidth = width - TEXT_PADDING_LEFT * 3;

			if (showSupplements) {

				if (!TextUtils.isEmpty(mSupplementCount)) {

					if (mNewsstand) {
						titleMaxWidth += PAPER_STACK_WIDTH;
					} else {
						titleMaxWidth = width - TEXT_PADDING_LEFT
								- getSupplementClipWidth();
					}
				}
			}

			if (needDrawLocked() && ViewMode.Grid.equals(mViewMode)) {
				titleMaxWidth -= sDrawableLock.getIntrinsicWidth();
			}

			titleMaxWidth -= downloadWidth;
		}

		// A negative width falls back to the full image width; the title is blanked below only if
		// that still leaves zero.
		if (titleMaxWidth < 0) {
			titleMaxWidth = mImageWidth;
		}

		// Phones blank pages, language and country on the caller's object itself; every later
		// segment gets a " / " prefix because the list already has an entry.
		if (additionalInfo != null) {
			if (!GlobalConfiguration.isTablet()) {
				additionalInfo.pages = "";
				additionalInfo.language = "";
				additionalInfo.country = "";
			}
			String textArray[] = new String[] { additionalInfo.supplementCount,
					additionalInfo.country, additionalInfo.language,
					additionalInfo.pages, additionalInfo.size };
			for (String s : textArray) {
				if (!TextUtils.isEmpty(s)) {
					if (!mDateList.isEmpty())
						s = " / " + s;

					// Only list mode shows info segments; the first one that makes the total width
					// exceed the title width is removed and no later ones are tried.
					if (mViewMode.equals(ViewMode.List)) {
						mDateList.addText(s, getDateTextPaint(mDateList.size()));

						float widthTest = 0;
						for (StaticLayout layout : mDateList) {
							widthTest += layout.getWidth();
						}
						if (widthTest > titleMaxWidth) {
							mDateList.remove(mDateList.size() - 1);
							break;
						}
					}
				}
			}
		}

		mShowSupplements = showSupplements;
		mSupplementCount = "";
		// The count is shown only for a positive count with supplements on, and in grid-style
		// modes only when no progress view takes the band.
		if (showSupplements && supplementCount > 0
				&& (mNewspaperProgress == null || mViewMode.equals(ViewMode.List))) {

			if (mNewsstand) {
				if (supplementCount > 1) {
					mSupplementCount = GApp.sInstance.getString(
							R.string.suppliment_count_huge, supplementCount);
				} else {
					mSupplementCount = GApp.sInstance.getString(
							R.string.suppliment_count_one, supplementCount);
				}
				PAINT_SUPPLEMENT_COUNT_NEWSTAND.getTextBounds(mSupplementCount,
						0, mSupplementCount.length(), mBoundSupplementCount);

				Rect rect = new Rect();
				mLargeRightArrowHeight = 0;
				// Finds the smallest nonzero ink height over the non-space characters of the count
				// text, so the arrow matches the shortest glyph instead of the tallest.
				for (int i = 0; i < mSupplementCount.length(); ++i) {
					if (mSupplementCount.charAt(i) == ' ')
						continue;

					PAINT_SUPPLEMENT_COUNT_NEWSTAND.getTextBounds(
							mSupplementCount, i, i + 1, rect);
					if (rect.height() > 0
							&& (rect.height() < mLargeRightArrowHeight || mLargeRightArrowHeight == 0)) {
						mLargeRightArrowHeight = rect.height();
					}
				}

			} else {
				mSupplementCount = String.format("%d", supplementCount);
				PAINT_SUPPLEMENT_COUNT.getTextBounds(mSupplementCount, 0,
						mSupplementCount.length(), mBoundSupplementCount);
			}
		}

		mTitle = title == null ? "" : title;

		if (titleMaxWidth <= 0) {
			Log.w("NewspaperItemView", "Wrong title max width:"
					+ titleMaxWidth + " Title " + mTitle + " Image Width: "
					+ mImageWidth + " Height: " + mImageHeight);

			mTitle = "";
			titleMaxWidth = 0;
		}

		// Newsstand titles are cut to one line with an ellipsis at the end, measured with the bold
		// title paint.
		if (ViewMode.Newsstand.equals(mViewMode)) {
			mTitle = TextUtils.ellipsize(mTitle, PAINT_TITLE_TEXT, titleMaxWidth,
					TruncateAt.END).toString();

		}

		if (ViewMode.List.equals(mViewMode)) {

			// List titles try 21sp; if that wraps they use 17sp, and if that needs more than 2
			// lines they use 14sp, with no further shrinking.
			mStaticLayoutText = new StaticLayout(mTitle, getListModePaint(1),
					(int) titleMaxWidth, Layout.Alignment.ALIGN_NORMAL, 1f, 1f,
					false);

			if (mStaticLayoutText.getLineCount() > 1) {
				mStaticLayoutText = new StaticLayout(mTitle,
						getListModePaint(2), (int) titleMaxWidth,
						Layout.Alignment.ALIGN_NORMAL, 1f, 1f, false);
			}

			if (mStaticLayoutText.getLineCount() > 2) {
				mStaticLayoutText = new StaticLayout(mTitle,
						getListModePaint(3), (int) titleMaxWidth,
						Layout.Alignment.ALIGN_NORMAL, 1f, 1f, false);
			}
		} else {
			mStaticLayoutText = new StaticLayout(mTitle, mIsCarousel ? PAINT_TITLE_TEXT_REGULAR : PAINT_TITLE_TEXT, (int) titleMaxWidth,
					Layout.Alignment.ALIGN_NORMAL, 1f, 1f, false);
		}

		// Keeps the bounds of the title's last line in mBoundTitle for subclasses.
		mStaticLayoutText.getLineBounds(mStaticLayoutText.getLineCount() - 1,
				mBoundTitle);

		// The image load comes after mParams and the title are set, since loadImage uses the
		// params tag.
		loadImage(imageLoader);

		// Places the progress view over the right end of the title band; the casts need it to sit
		// in a RelativeLayout. In list mode it spans the whole row height from the top.
		if (mNewspaperProgress != null) {
			Rect dataRect = getDataRect();
			mNewspaperProgress.setBackgroundViewVisibility(mViewMode
					.equals(ViewMode.GridSmall)
					|| mViewMode.equals(ViewMode.Grid)
					|| mViewMode.equals(ViewMode.GridHorizontal));

			((LayoutParams) mNewspaperProgress.getLayoutParams()).width = downloadWidth;

			((LayoutParams) mNewspaperProgress.getLayoutParams()).leftMargin = getLayoutParams().width
					- downloadWidth - mContentPaddingRect.right;

			((LayoutParams) mNewspaperProgress.getLayoutParams()).topMargin = (int) (dataRect.bottom - getTitleHeight());
			if (mViewMode.equals(ViewMode.Newsstand)) {
				((LayoutParams) mNewspaperProgress.getLayoutParams()).height = (int) getTitleHeight();

			} else if (mViewMode.equals(ViewMode.List)) {

				((LayoutParams) mNewspaperProgress.getLayoutParams()).height = getLayoutParams().height;
				((LayoutParams) mNewspaperProgress.getLayoutParams()).topMargin = 0;

			} else {
				((LayoutParams) mNewspaperProgress.getLayoutParams()).height = (int) getTitleHeight();
			}
		}
		invalidate();
	}

	/**
	 * Maps a line count to the list title paint: 1 or less gives 21sp, 2 gives 17sp, and anything
	 * more gives 14sp.
	 */
	protected TextPaint getListModePaint(int lines) {
		return lines <= 1 ? PAINT_TITLE_TEXT_LIST_1
				: (lines == 2 ? PAINT_TITLE_TEXT_LIST_2
						: PAINT_TITLE_TEXT_LIST_3);
	}

	/**
	 * Default keeps the newsstand title in the bottom band; returning false makes drawView and
	 * drawText keep the separator gap under the image instead.
	 */
	protected boolean isTitleOnBottomNewstandMode() {
		return true;
	}

}
