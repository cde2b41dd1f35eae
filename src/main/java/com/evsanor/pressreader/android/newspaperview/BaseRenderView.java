package com.evsanor.pressreader.android.newspaperview;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Scroller;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.NewspaperView;
import com.evsanor.pressreader.android.core.ThreadPool;
import com.evsanor.pressreader.android.core.layout.Article;
import com.evsanor.pressreader.android.core.layout.Expunge;
import com.evsanor.pressreader.android.core.layout.LayoutRect;
import com.evsanor.pressreader.android.core.layout.Page;
import com.evsanor.pressreader.android.core.layout.WordHighlight;
import com.evsanor.pressreader.android.core.utils.KeyCodes;

import ep.odyssey.PdfDocument;
import ep.odyssey.PdfDocumentController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The replica page view: shows the current page, or the spread of two facing pages, scaled to fit
 * the view between the top and bottom paddings. Pages are turned by dragging or flinging while
 * the spread fits; pinch and double tap zoom in (up to MAX_ZOOM times the fitting scale), and
 * while zoomed a drag or fling pans within the spread. Taps are mapped to page coordinates and
 * reported to the Listener as comment, link, article or page clicks.
 *
 * Pages lie side by side from left to right as Page.getPrevPage()/getNextPage() place them (those
 * already follow the issue's reading direction), top-aligned; the neighbouring spreads on both
 * sides are kept loaded so a drag shows them.
 */
abstract public class BaseRenderView extends View {

	/**
	 * mZoom stays in 1..MAX_ZOOM, relative to the fitting scale.
	 */
	private static final float MAX_ZOOM = 4f;
	private static final float DOUBLE_TAP_ZOOM = 2f;
	// PDF pages are rendered at twice the size that fits the screen, so they stay sharp when zoomed
	private static final float PDF_RENDER_QUALITY = 2f;
	// Margin in page units on each side of an article zoomed to the view width
	private static final int ARTICLE_MARGIN = 10;
	/**
	 * Page-turn animation length in milliseconds.
	 */
	private static final int FLIP_DURATION = 300;

	public interface Listener {
		/**
		 * The shown page changed; in double-page mode this is the lower-numbered page of the spread.
		 */
		void onPageChanged(Page page);

		/**
		 * A tap that hit no highlight or comment bubble.
		 */
		void onPageClicked(Page page);

		/**
		 * A tap on a highlight: its Link, CrossPageLink, CrossArticleLink or Article.
		 */
		void onLinkClicked(Object link);

		/**
		 * The keyboard focus moved: page is true when it went to another page, article when a
		 * highlight is now selected, blockLeft/blockRight when a move to that side found no page.
		 */
		void onArticleChangeFocus(BasePageDisplay pageDisplay, boolean page, boolean article, boolean blockLeft,
				boolean blockRight);

		void onCommentClicked(Article article);

		/**
		 * A long press on a page; article is null when no article lies under it, pos is in view
		 * coordinates.
		 */
		void onArticleLongTap(Article article, PointF pos, int pageNumber);
	}

	public interface ReadingMapListener {
		/**
		 * The reader moved or zoomed the visible area within the same pages.
		 */
		void onScroll();
	}

	/**
	 * Zoom and position kept across a switch between single- and double-page views.
	 */
	public static class RenderViewState {
		public Page mPage;
		// Screen pixels per page unit; 0 means the page fits the view
		public float mScale;
		// Centre of the view in mPage's coordinates
		public float mCenterX;
		public float mCenterY;
	}

	/**
	 * What a page preview is loaded for: the pixels per page unit it should have (used where the
	 * page is rendered, from PDF; zip previews come at their stored size).
	 */
	public static class TileState {
		public final float mScale;

		public TileState(float scale) {
			mScale = scale;
		}
	}

	/**
	 * A key press offered to the activity before the view handles it.
	 */
	public static class KeyDownParams {
		public final int mKeyCode;
		public final KeyEvent mEvent;

		public KeyDownParams(int keyCode, KeyEvent event) {
			mKeyCode = keyCode;
			mEvent = event;
		}
	}

	/**
	 * The page displays of the shown spread and of the spreads on each side. The lists are replaced,
	 * never changed, so another thread can read getPageDisplay() at any time.
	 */
	public static class DisplayBox {
		private static final List<PageDisplay> EMPTY = Collections.emptyList();

		/**
		 * The lists are never changed once published, so a reader sees either the whole old list
		 * or the whole new one.
		 */
		private volatile List<PageDisplay> mCurrent = EMPTY;
		private volatile List<PageDisplay> mPrev = EMPTY;
		private volatile List<PageDisplay> mNext = EMPTY;

		/**
		 * The displays of the pages on screen.
		 */
		public List<BasePageDisplay> getPageDisplay() {
			// A copy, so callers never hold the internal list.
			return new ArrayList<BasePageDisplay>(mCurrent);
		}

		/**
		 * Rebuilds the comment bubbles of the pages on screen from their articles' counts.
		 */
		public void addCommentBubbles() {
			for (BasePageDisplay pageDisplay : getPageDisplay()) {
				pageDisplay.addCommentBubbles();
			}
		}

		private List<PageDisplay> getAll() {
			// The order is current, then previous, then next.
			List<PageDisplay> all = new ArrayList<PageDisplay>(mCurrent);
			all.addAll(mPrev);
			all.addAll(mNext);
			return all;
		}
	}

	/**
	 * One page of a spread: its preview bitmaps, highlights, comment bubbles and search hits.
	 */
	private class PageDisplay extends BasePageDisplay {
		private final Paint mBitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
		private final Paint mBlankPaint = new Paint();
		private Page mRequestedPage;
		private String mSearchText;
		private List<HighlightItem> mSearchItems;

		PageDisplay(Page page) {
			mBlankPaint.setColor(Color.WHITE);
			setPage(page);
			mPageIndex = new PageIndex(page.getIndexFile());
			addHighlights();
			addCommentBubbles();
		}

		@Override
		public synchronized void recycle() {
			super.recycle();
			// Clearing the request lets a later requestPreview load this page again.
			mRequestedPage = null;
			mSearchText = null;
			mSearchItems = null;
		}

		/**
		 * Draws the page preview with its top-left corner at pageOffsetX/pageOffsetY, white until
		 * the preview is loaded; showReflect frames the page that has the keyboard focus.
		 */
		@Override
		void draw(Canvas canvas, float pageOffsetX, float pageOffsetY, float mCurrentScale, boolean showReflect) {
			LayoutRect rect = mPage.getRect();
			RectF dst = new RectF(pageOffsetX, pageOffsetY, pageOffsetX + rect.width * mCurrentScale,
					pageOffsetY + rect.height * mCurrentScale);
			// The fields are read once into locals, so a concurrent hand-over cannot change them
			// between the null check and the draw.
			Bitmap bg = mPreviewBg;
			Bitmap fg = mPreviewFg;
			if (bg != null) {
				// A null source rectangle scales the whole bitmap to dst. Previews of any pixel
				// size therefore fill the page.
				canvas.drawBitmap(bg, null, dst, mBitmapPaint);
			} else {
				canvas.drawRect(dst, mBlankPaint);
			}
			if (fg != null) {
				canvas.drawBitmap(fg, null, dst, mBitmapPaint);
			}
			if (showReflect) {
				Paint paint = new Paint();
				paint.setColor(Color.GRAY);
				paint.setStyle(Style.STROKE);
				paint.setStrokeWidth(3);
				canvas.drawRect(dst, paint);
			}
		}

		/**
		 * Shades every word of the page's word index that matches a word of the search text.
		 */
		void drawSearchHighlights(Canvas canvas, float pageOffsetX, float pageOffsetY, float scale, String text) {
			if (TextUtils.isEmpty(text)) {
				return;
			}
			// Matches are rebuilt only when the search text changes. Otherwise the cached items
			// are drawn.
			if (!text.equals(mSearchText)) {
				mSearchText = text;
				mSearchItems = new ArrayList<HighlightItem>();
				for (String word : text.split("\\s+")) {
					for (WordHighlight wordHighlight : mPageIndex.findMatched(word)) {
						for (Rect rect : wordHighlight.getRects()) {
							mSearchItems.add(new HighlightItem(new RectF(rect), HighlightItem.TYPE_SEARCH, wordHighlight));
						}
					}
				}
			}
			for (HighlightItem item : mSearchItems) {
				item.draw(canvas, pageOffsetX, pageOffsetY, scale, false);
			}
		}

		/**
		 * The shown comment bubble or highlight under a point relative to the page origin (page
		 * units times scale); bubbles come first as they lie over the titles.
		 */
		PageDisplayActiveRegion findActiveRegion(float x, float y, float scale) {
			NewspaperView activity = getActivity();
			// Bubbles are checked first and the first hit wins. Items canDrawItem rejects are not
			// clickable.
			if (mCommentsBubbles != null) {
				for (CommentsBubble bubble : mCommentsBubbles) {
					if (canDrawItem(activity, bubble) && bubble.intersects(x, y, scale)) {
						return bubble;
					}
				}
			}
			if (mHighlightItems != null) {
				for (HighlightItem item : mHighlightItems) {
					if (canDrawItem(activity, item) && item.intersects(x, y, scale)) {
						return item;
					}
				}
			}
			return null;
		}

		@Override
		protected boolean isMergePreloadedImages() {
			return true;
		}

		@Override
		public NewspaperView getActivity() {
			return BaseRenderView.this.getActivity();
		}

		/**
		 * Loads the preview of the page (runs on a pool thread). When the page was recycled or
		 * replaced meanwhile, the loaded bitmaps are dropped.
		 */
		@Override
		public void preloadBitmap(TileState tileState) {
			// The page is read once, so the comparison below detects a page replaced during the
			// load.
			final Page page = mPage;
			if (page == null) {
				return;
			}
			Bitmap[] bitmaps;
			try {
				PdfDocument document = mPdf && mController != null ? mController.getDocument() : null;
				bitmaps = document != null ? renderPdfPage(document, page, tileState) : getPreviewBitmaps(page.getNumber());
			} catch (NullPointerException e) {
				// The page was recycled while it loaded, or the pages file holds no such page.
				return;
			}
			if (bitmaps == null) {
				return;
			}
			synchronized (this) {
				// Stored only if the display still holds the same page and has no preview yet.
				// Otherwise the new bitmaps are recycled below, not kept.
				if (mPage == page && mPreviewBg == null && mPreviewFg == null) {
					mPreviewBg = bitmaps[0];
					mPreviewFg = bitmaps[1];
					return;
				}
			}
			for (Bitmap bitmap : bitmaps) {
				if (bitmap != null) {
					bitmap.recycle();
				}
			}
		}

		/**
		 * Renders the PDF page on the issue's background colour, with its expunges drawn over it.
		 */
		private Bitmap[] renderPdfPage(PdfDocument document, Page page, TileState tileState) {
			LayoutRect rect = page.getRect();
			// Example: a page of 800×1000 units at scale 2.7 gives a 2160×2700 bitmap.
			int width = Math.round(rect.width * tileState.mScale);
			int height = Math.round(rect.height * tileState.mScale);
			Bitmap bitmap;
			try {
				bitmap = Bitmap.createBitmap(width, height, Config.ARGB_8888);
			} catch (OutOfMemoryError e) {
				return null;
			}
			int backgroundColor = -1;
			int itemColor = page.getIssue().getMyLibraryItem().getBackgroundColor();
			// Only positive colours are used, so 0 keeps the default. Example: 0x336699 becomes
			// 0xFF336699.
			if (itemColor > 0) {
				// add an opaque alpha component to the RGB color
				backgroundColor = itemColor + 0xFF000000;
			}
			float zoomX = width / document.getPageWidth(page.getNumber());
			float zoomY = height / document.getPageHeight(page.getNumber());
			if (!document.renderPageToBitmapWithBackground(bitmap, page.getNumber(), zoomX, zoomY, backgroundColor)) {
				bitmap.recycle();
				return null;
			}
			List<Expunge> expunges = page.getExpunges();
			if (expunges != null && !expunges.isEmpty()) {
				Canvas canvas = new Canvas(bitmap);
				for (Expunge expunge : expunges) {
					// Expunges are drawn in page units from the bitmap origin at the tile scale.
					expunge.draw(canvas, 0, 0, tileState.mScale);
				}
			}
			// PDF pages have no foreground layer.
			return new Bitmap[] { bitmap, null };
		}
	}

	private Listener mListener;
	private ReadingMapListener mReadingMapListener;
	private PdfDocumentController mController;
	private boolean mPdf;
	private boolean mRightToLeft;

	private final DisplayBox mDisplayBox = new DisplayBox();
	// The lower-numbered page on screen
	private Page mPage;
	private String mSearchText;
	private Article mHighlightArticle;

	private int mTopPadding;
	private int mBottomPadding;

	// Zoom relative to the fitting scale, 1 when the spread fits
	private float mZoom = 1f;
	// Screen position of the spread's top-left corner
	private float mOffsetX;
	private float mOffsetY;
	// Horizontal drag of a page turn; the neighbouring spread shows beside the current one
	private float mFlipShift;
	// Where the running page-turn animation goes: 1 next spread, -1 previous, 0 back
	private int mFlipDirection;
	private boolean mScrollerFlip;
	/**
	 * Set by a fling, so that ACTION_UP does not settle a turn the fling already started.
	 */
	private boolean mFlung;
	/**
	 * Marks a pan or pinch to report to the reading-map listener when the finger lifts.
	 */
	private boolean mViewportChanged;

	/**
	 * Both hold a request made before the view had a width. onSizeChanged applies them.
	 */
	private RenderViewState mPendingState;
	private Article mPendingArticle;

	// Page of the spread that the keys navigate, framed after a key press
	private int mFocusIndex;
	private boolean mShowKeyFocus;

	private final Scroller mScroller;
	private final GestureDetector mGestureDetector;
	private final ScaleGestureDetector mScaleDetector;

	public BaseRenderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFocusable(true);
		// Focusable even in touch mode, so key navigation keeps working.
		setFocusableInTouchMode(true);
		mScroller = new Scroller(context);
		mGestureDetector = new GestureDetector(context, new GestureListener());
		mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
	}

	/**
	 * True when one page is shown at a time, false for spreads of two facing pages.
	 */
	public abstract boolean isSinglePageMode();

	public Listener getListener() {
		return mListener;
	}

	public void setListener(Listener listener) {
		mListener = listener;
	}

	public void setReadingMapListener(ReadingMapListener listener) {
		mReadingMapListener = listener;
	}

	public void setController(PdfDocumentController controller) {
		mController = controller;
	}

	/**
	 * With PDF on (and a controller set), previews are rendered from the issue's PDF instead of
	 * read from its pages file.
	 */
	public void setPdf(boolean pdf) {
		mPdf = pdf;
	}

	/**
	 * In right-to-left issues an article zoomed to is aligned by its right edge.
	 */
	public void setRightToLeftOrientation(boolean rightToLeft) {
		mRightToLeft = rightToLeft;
	}

	/**
	 * Space kept free above and below the fitted pages (the action bar and the page slider).
	 */
	public void setPaddingTop(int top, int bottom) {
		mTopPadding = top;
		mBottomPadding = bottom;
		// Padding changes the fitting area, so offsets are recomputed.
		clampOffsets();
		invalidate();
	}

	public void setSearchText(String text) {
		mSearchText = text;
	}

	/**
	 * Shades the article (while its popup menu is open) or clears the shade.
	 */
	public void setHighlightCurrentArticle(boolean highlight, Article article) {
		mHighlightArticle = highlight ? article : null;
		// postInvalidate, so this may be called off the UI thread.
		postInvalidate();
	}

	public DisplayBox getDisplayBox() {
		return mDisplayBox;
	}

	/**
	 * Starts from empty page displays, so the next setCurrentPage loads the pages in the current
	 * mode (pages file or PDF).
	 */
	public void initPageDisplay() {
		recycle();
	}

	public boolean isInZoomMode() {
		return mZoom > 1f;
	}

	/**
	 * Shows the page (with its facing page in double-page mode) fitted to the view, loads the
	 * spreads on both sides and reports the change to the listener. Null is ignored.
	 */
	public void setCurrentPage(Page page) {
		if (page == null) {
			return;
		}
		// Stopped first, so a running turn cannot commit onto the new page.
		stopAnimation();
		mZoom = 1f;
		mFocusIndex = 0;
		mPendingState = null;
		mPendingArticle = null;

		List<Page> current = getSpread(page);
		Page prev = current.get(0).getPrevPage();
		Page next = current.get(current.size() - 1).getNextPage();

		// Every current display is a candidate for reuse. bind takes those that already hold one
		// of the new pages, and the rest are recycled.
		List<PageDisplay> unused = mDisplayBox.getAll();
		List<PageDisplay> currentDisplays = bind(current, unused);
		mDisplayBox.mPrev = prev != null ? bind(getSpread(prev), unused) : DisplayBox.EMPTY;
		mDisplayBox.mNext = next != null ? bind(getSpread(next), unused) : DisplayBox.EMPTY;
		// Current is published last, after both neighbours are bound.
		mDisplayBox.mCurrent = currentDisplays;
		// Recycled only after the new lists replace the old ones, so no published list holds a
		// recycled display.
		for (PageDisplay pageDisplay : unused) {
			pageDisplay.recycle();
		}

		// The lowest-numbered page of the spread, as onPageChanged expects.
		mPage = getAnchorPage(currentDisplays);
		clampOffsets();
		for (PageDisplay pageDisplay : mDisplayBox.getAll()) {
			requestPreview(pageDisplay);
		}
		invalidate();
		if (mListener != null) {
			mListener.onPageChanged(mPage);
		}
	}

	/**
	 * Zooms so the article fills the view width (within the zoom bounds), its start at the top
	 * left, or top right in right-to-left issues. The article must be on a page shown.
	 */
	public void zoomArticle(Article article) {
		if (article == null) {
			return;
		}
		// Zero width before layout. The article is zoomed from onSizeChanged.
		if (getWidth() == 0) {
			mPendingArticle = article;
			return;
		}
		List<PageDisplay> current = mDisplayBox.mCurrent;
		int index = indexOfPage(current, article.getPage());
		Rect area = article.getRectArea(article.getRects());
		if (index < 0 || area == null) {
			return;
		}
		float fit = getFitScale(current);
		// Example: view 1080 px and article 520 units give 1080 / 540 = 2.0 px per unit. With fit
		// 0.9 that lies inside 0.9..3.6, so mZoom becomes about 2.22.
		float scale = Math.max(fit, Math.min(fit * MAX_ZOOM, getWidth() / (float) (area.width() + 2 * ARTICLE_MARGIN)));
		PointF location = article.getPage().moveToArticle(article, new PointF(mRightToLeft ? area.right : area.left, area.top));
		float pageX = getPageX(current, index);
		mZoom = scale / fit;
		// Right-to-left puts the article's right edge at the view's right edge, left-to-right its
		// left edge at the left. clampOffsets then keeps the spread covering the view.
		mOffsetX = mRightToLeft ? getWidth() - (pageX + location.x) * scale : -(pageX + location.x) * scale;
		// The article's top goes just below the top padding.
		mOffsetY = mTopPadding - location.y * scale;
		clampOffsets();
		invalidate();
	}

	/**
	 * The page under the view centre with the zoom and position; mScale is 0 when not zoomed.
	 */
	public RenderViewState getRenderViewState() {
		RenderViewState state = new RenderViewState();
		List<PageDisplay> current = mDisplayBox.mCurrent;
		// The scale is 0 before layout or without pages.
		float scale = getScale();
		if (current.isEmpty() || scale <= 0) {
			return state;
		}
		float centerX = getWidth() / 2f;
		int index = 0;
		// The page under the centre is the last one whose left edge is at or left of the view
		// centre.
		while (index < current.size() - 1 && getPageLeft(current, index + 1, scale) <= centerX) {
			index++;
		}
		state.mPage = current.get(index).mPage;
		// 0 at fit, so restoring such a state leaves the view fitted.
		state.mScale = isInZoomMode() ? scale : 0;
		// In page units from that page's left edge.
		state.mCenterX = (centerX - getPageLeft(current, index, scale)) / scale;
		state.mCenterY = (getHeight() / 2f - mOffsetY) / scale;
		return state;
	}

	/**
	 * Restores the zoom and position of a state whose page is shown (call after setCurrentPage).
	 */
	public void restoreRenderViewState(RenderViewState state) {
		// A scale of 0 means fitted, so there is nothing to restore.
		if (state == null || state.mScale <= 0) {
			return;
		}
		if (getWidth() == 0) {
			mPendingState = state;
			return;
		}
		List<PageDisplay> current = mDisplayBox.mCurrent;
		int index = indexOfPage(current, state.mPage);
		if (index < 0) {
			return;
		}
		float fit = getFitScale(current);
		// The zoom is derived from the absolute scale, so switching between single and double mode
		// keeps the pixels per unit. Example: saved 1.8 with fit 0.6 gives zoom 3.0, clamped to
		// 1..MAX_ZOOM.
		mZoom = Math.max(1f, Math.min(MAX_ZOOM, state.mScale / fit));
		float scale = getScale();
		// Puts the saved centre point back at the view centre.
		mOffsetX = getWidth() / 2f - (getPageX(current, index) + state.mCenterX) * scale;
		mOffsetY = getHeight() / 2f - state.mCenterY * scale;
		clampOffsets();
		invalidate();
	}

	/**
	 * Releases all pages and their bitmaps; setCurrentPage loads them again.
	 */
	public void recycle() {
		stopAnimation();
		mZoom = 1f;
		// The displays are taken before the lists are emptied, so all of them get recycled.
		List<PageDisplay> all = mDisplayBox.getAll();
		mDisplayBox.mCurrent = DisplayBox.EMPTY;
		mDisplayBox.mPrev = DisplayBox.EMPTY;
		mDisplayBox.mNext = DisplayBox.EMPTY;
		for (PageDisplay pageDisplay : all) {
			pageDisplay.recycle();
		}
		mPage = null;
		mHighlightArticle = null;
	}

	/**
	 * The visible part of each page on screen, as fractions of the page, with the zoom.
	 */
	public JSONObject getRenderViewReadingMapData() throws JSONException {
		JSONObject data = new JSONObject();
		JSONArray regions = new JSONArray();
		List<PageDisplay> current = mDisplayBox.mCurrent;
		float scale = getScale();
		if (scale > 0) {
			for (int i = 0; i < current.size(); i++) {
				Page page = current.get(i).mPage;
				float left = getPageLeft(current, i, scale);
				// Regions are fractions 0..1 of the page. Example: a page 1000 px wide at left
				// -250 in a 1080 px view gives Left 0.25 and Right 1.0.
				float width = page.getRect().width * scale;
				float height = page.getRect().height * scale;
				RectF visible = new RectF(left, mOffsetY, left + width, mOffsetY + height);
				// intersect clips to the view and is false for pages off screen, which are left
				// out.
				if (visible.intersect(0, 0, getWidth(), getHeight())) {
					JSONObject region = new JSONObject();
					region.put("PageNumber", page.getNumber());
					region.put("Left", (visible.left - left) / width);
					region.put("Top", (visible.top - mOffsetY) / height);
					region.put("Right", (visible.right - left) / width);
					region.put("Bottom", (visible.bottom - mOffsetY) / height);
					regions.put(region);
				}
			}
		}
		// The zoom is relative to fit, 1 when not zoomed.
		data.put("Zoom", mZoom);
		data.put("Regions", regions);
		return data;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// A new size changes the fitting scale.
		clampOffsets();
		if (w > 0) {
			// The state is restored before the article, so a pending article zoom wins.
			if (mPendingState != null) {
				RenderViewState state = mPendingState;
				mPendingState = null;
				restoreRenderViewState(state);
			}
			if (mPendingArticle != null) {
				Article article = mPendingArticle;
				mPendingArticle = null;
				zoomArticle(article);
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		List<PageDisplay> current = mDisplayBox.mCurrent;
		float scale = getScale();
		if (current.isEmpty() || scale <= 0) {
			return;
		}
		// A negative shift drags left and brings in the next spread from the right. A positive
		// shift brings in the previous spread from the left.
		if (mFlipShift < 0) {
			// Neighbours are drawn fitted, whatever the current zoom.
			drawFittedSpread(canvas, mDisplayBox.mNext, getWidth() + mFlipShift);
		} else if (mFlipShift > 0) {
			drawFittedSpread(canvas, mDisplayBox.mPrev, mFlipShift - getWidth());
		}
		for (int i = 0; i < current.size(); i++) {
			PageDisplay pageDisplay = current.get(i);
			LayoutRect rect = pageDisplay.mPage.getRect();
			float left = getPageLeft(current, i, scale) + mFlipShift;
			// The focus frame shows only on two-page spreads after a key press.
			pageDisplay.draw(canvas, left, mOffsetY, scale, mShowKeyFocus && current.size() > 1 && i == mFocusIndex);
			pageDisplay.drawSearchHighlights(canvas, left, mOffsetY, scale, mSearchText);
			// drawHighlights adds the page rectangle's origin back, so items land on this page
			pageDisplay.drawHighlights(canvas, left - rect.x * scale, mOffsetY - rect.y * scale, scale);
			if (mHighlightArticle != null && mHighlightArticle.getPage() == pageDisplay.mPage) {
				Rect area = mHighlightArticle.getRectArea(mHighlightArticle.getRects());
				if (area != null) {
					// The shade takes the article's rectangles in page units, drawn at the page's
					// screen offset.
					new HighlightItem(new RectF(area), HighlightItem.TYPE_ARTICLE, mHighlightArticle).draw(canvas, left,
							mOffsetY, scale, false);
				}
			}
			pageDisplay.drawCommentBubbles(canvas, left - rect.x * scale, mOffsetY - rect.y * scale, scale);
		}
	}

	private void drawFittedSpread(Canvas canvas, List<PageDisplay> spread, float shift) {
		float scale = getFitScale(spread);
		if (scale <= 0) {
			return;
		}
		float left = getFitOffsetX(spread, scale) + shift;
		float top = getFitOffsetY(spread, scale);
		for (PageDisplay pageDisplay : spread) {
			pageDisplay.draw(canvas, left, top, scale, false);
			left += pageDisplay.mPage.getRect().width * scale;
		}
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			// A turn animates mFlipShift, while a pan animates the offsets.
			if (mScrollerFlip) {
				mFlipShift = mScroller.getCurrX();
			} else {
				mOffsetX = mScroller.getCurrX();
				mOffsetY = mScroller.getCurrY();
				clampOffsets();
			}
			if (mScroller.isFinished()) {
				if (mScrollerFlip) {
					// The page switches only when the turn animation ends.
					commitFlip();
				} else {
					notifyViewportChanged();
				}
			}
			// Keeps requesting frames until computeScrollOffset returns false.
			postInvalidateOnAnimation();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Any touch hides the key-focus frame.
		mShowKeyFocus = false;
		// The scale detector runs first, so isInProgress is current when onScroll and onFling
		// check it.
		mScaleDetector.onTouchEvent(event);
		mGestureDetector.onTouchEvent(event);
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			// Only when no animation was started. A fling or turn in progress settles itself.
			if (mScroller.isFinished()) {
				if (mFlipShift != 0 && !mFlung) {
					settleFlip();
				} else if (mViewportChanged) {
					notifyViewportChanged();
				}
			}
		}
		return true;
	}

	/**
	 * Offers the key to the activity first; then Enter on a selected region clicks it, the D-pad
	 * moves the highlight selection, and left/right past the last highlight move the focus to the
	 * other page of the spread or turn the page.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		NewspaperView activity = getActivity();
		// The activity gets the key first.
		if (activity != null && activity.handleOnKeyDown(new KeyDownParams(keyCode, event))) {
			return true;
		}
		List<PageDisplay> current = mDisplayBox.mCurrent;
		float scale = getScale();
		if (current.isEmpty() || scale <= 0) {
			return super.onKeyDown(keyCode, event);
		}
		// The index can be past the end after moving to a spread with fewer pages.
		if (mFocusIndex >= current.size()) {
			mFocusIndex = 0;
		}
		mShowKeyFocus = true;
		PageDisplay pageDisplay = current.get(mFocusIndex);
		int code = KeyCodes.getKeyCode(event);
		PageDisplayActiveRegion selected = pageDisplay.getSelectedActiveRegion();
		if ((code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER) && selected != null) {
			pageDisplay.setSelectedActiveRegion(null);
			invalidate();
			onActiveRegionClicked(selected);
			return true;
		}
		// Focus point: the visible top-left corner of the page in page units, (0, 0) while it shows
		// whole
		PointF focusPoint = new PointF(Math.max(0, -getPageLeft(current, mFocusIndex, scale) / scale),
				Math.max(0, -mOffsetY / scale));
		// A move inside the page's highlights is handled before any page change.
		if (pageDisplay.selectNextActiveRegion(this, event, focusPoint, scale)) {
			invalidate();
			if (mListener != null) {
				mListener.onArticleChangeFocus(pageDisplay, false, pageDisplay.getSelectedActiveRegion() != null,
						false, false);
			}
			return true;
		}
		if (code == KeyEvent.KEYCODE_DPAD_LEFT || code == KeyEvent.KEYCODE_DPAD_RIGHT) {
			boolean right = code == KeyEvent.KEYCODE_DPAD_RIGHT;
			pageDisplay.setSelectedActiveRegion(null);
			int index = mFocusIndex + (right ? 1 : -1);
			if (index >= 0 && index < current.size()) {
				mFocusIndex = index;
				invalidate();
				if (mListener != null) {
					mListener.onArticleChangeFocus(current.get(index), true, false, false, false);
				}
				return true;
			}
			List<PageDisplay> neighbour = right ? mDisplayBox.mNext : mDisplayBox.mPrev;
			if (!neighbour.isEmpty()) {
				// setCurrentPage resets mFocusIndex, so the focus is set afterwards: first page
				// when moving right, last page when moving left.
				setCurrentPage(getAnchorPage(neighbour));
				mFocusIndex = right ? 0 : mDisplayBox.mCurrent.size() - 1;
				if (mListener != null) {
					mListener.onArticleChangeFocus(mDisplayBox.mCurrent.get(mFocusIndex), true, false, false, false);
				}
				return true;
			}
			invalidate();
			if (mListener != null) {
				mListener.onArticleChangeFocus(pageDisplay, false, false, !right, right);
			}
			// No page lies that way. blockLeft or blockRight tells the listener which side.
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	private NewspaperView getActivity() {
		Context context = getContext();
		// Unwraps ContextWrappers until the activity is found. The result is null when there is
		// none.
		while (!(context instanceof NewspaperView) && context instanceof ContextWrapper) {
			context = ((ContextWrapper) context).getBaseContext();
		}
		return context instanceof NewspaperView ? (NewspaperView) context : null;
	}

	private List<Page> getSpread(Page page) {
		List<Page> spread = new ArrayList<Page>();
		if (isSinglePageMode()) {
			spread.add(page);
		} else if (page.isRightPage()) {
			if (page.getPrevPage() != null) {
				spread.add(page.getPrevPage());
			}
			spread.add(page);
		} else {
			spread.add(page);
			if (page.getNextPage() != null) {
				spread.add(page.getNextPage());
			}
		}
		return spread;
	}

	/**
	 * Displays for the pages, taken from the unused ones when they already hold the page (keeping
	 * its preview), new otherwise.
	 */
	private List<PageDisplay> bind(List<Page> pages, List<PageDisplay> unused) {
		// Pages are matched by identity. A display found is removed from unused, so it is used
		// only once.
		List<PageDisplay> displays = new ArrayList<PageDisplay>();
		for (Page page : pages) {
			PageDisplay found = null;
			for (PageDisplay pageDisplay : unused) {
				if (pageDisplay.mPage == page) {
					found = pageDisplay;
					break;
				}
			}
			if (found != null) {
				unused.remove(found);
			} else {
				found = new PageDisplay(page);
			}
			displays.add(found);
		}
		return displays;
	}

	private void requestPreview(final PageDisplay pageDisplay) {
		Page page = pageDisplay.mPage;
		// Skipped when a preview exists or a load for this page is already queued.
		if (page == null || pageDisplay.mPreviewBg != null || pageDisplay.mPreviewFg != null
				|| pageDisplay.mRequestedPage == page) {
			return;
		}
		pageDisplay.mRequestedPage = page;
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		LayoutRect rect = page.getRect();
		// Twice the scale that fits the page to the screen. Example: a 1080×1920 screen and an
		// 800×1000 page give min(1.35, 1.92) × 2 = 2.7 px per unit.
		final TileState tileState = new TileState(PDF_RENDER_QUALITY
				* Math.min((float) metrics.widthPixels / rect.width, (float) metrics.heightPixels / rect.height));
		GApp.sInstance.getThreadPool().execute(new ThreadPool.TagedRunnable("BaseRenderView preloadBitmap") {
			@Override
			public void run() {
				pageDisplay.preloadBitmap(tileState);
				// postInvalidate, because this runs on a pool thread.
				postInvalidate();
			}
		});
	}

	private static Page getAnchorPage(List<PageDisplay> spread) {
		Page anchor = null;
		for (PageDisplay pageDisplay : spread) {
			// The result is null for an empty spread.
			if (anchor == null || pageDisplay.mPage.getNumber() < anchor.getNumber()) {
				anchor = pageDisplay.mPage;
			}
		}
		return anchor;
	}

	private static int indexOfPage(List<PageDisplay> spread, Page page) {
		for (int i = 0; i < spread.size(); i++) {
			if (spread.get(i).mPage == page) {
				return i;
			}
		}
		return -1;
	}

	private static float getSpreadWidth(List<PageDisplay> spread) {
		float width = 0;
		for (PageDisplay pageDisplay : spread) {
			width += pageDisplay.mPage.getRect().width;
		}
		return width;
	}

	private static float getSpreadHeight(List<PageDisplay> spread) {
		float height = 0;
		for (PageDisplay pageDisplay : spread) {
			// Pages are top-aligned, so the spread is as tall as its tallest page.
			height = Math.max(height, pageDisplay.mPage.getRect().height);
		}
		return height;
	}

	/**
	 * Left edge of a page within its spread, in page units.
	 */
	private static float getPageX(List<PageDisplay> spread, int index) {
		// The sum of the widths of the pages before index.
		return getSpreadWidth(spread.subList(0, index));
	}

	private float getPageLeft(List<PageDisplay> spread, int index, float scale) {
		return mOffsetX + getPageX(spread, index) * scale;
	}

	private float getFitScale(List<PageDisplay> spread) {
		float width = getSpreadWidth(spread);
		float height = getSpreadHeight(spread);
		// 0 for an empty spread or before layout. Callers treat a scale of 0 or less as nothing to
		// show.
		if (width <= 0 || height <= 0 || getWidth() == 0) {
			return 0;
		}
		// Example: a 1080×1920 view with paddings 150 and 200 and a 1600×1000 spread gives
		// min(0.675, 1.57) = 0.675.
		return Math.min(getWidth() / width, (getHeight() - mTopPadding - mBottomPadding) / height);
	}

	private float getFitOffsetX(List<PageDisplay> spread, float scale) {
		return (getWidth() - getSpreadWidth(spread) * scale) / 2;
	}

	private float getFitOffsetY(List<PageDisplay> spread, float scale) {
		return mTopPadding + (getHeight() - mTopPadding - mBottomPadding - getSpreadHeight(spread) * scale) / 2;
	}

	private float getScale() {
		return getFitScale(mDisplayBox.mCurrent) * mZoom;
	}

	/**
	 * Fitted spreads are centred; a zoomed spread is kept covering the view, and centred along a
	 * side where it is smaller than the view.
	 */
	private void clampOffsets() {
		List<PageDisplay> current = mDisplayBox.mCurrent;
		float scale = getScale();
		// A zoom at or below 1 snaps to fit and centres the spread.
		if (mZoom <= 1f) {
			mZoom = 1f;
			mOffsetX = getFitOffsetX(current, scale);
			mOffsetY = getFitOffsetY(current, scale);
			return;
		}
		float width = getSpreadWidth(current) * scale;
		float height = getSpreadHeight(current) * scale;
		float top = mTopPadding;
		float bottom = getHeight() - mBottomPadding;
		// A spread wider than the view keeps its offset between view width minus spread width and
		// 0, so no gap shows at an edge. Example: 1080 px view, 2000 px spread gives -920..0.
		mOffsetX = width <= getWidth() ? (getWidth() - width) / 2 : Math.max(getWidth() - width, Math.min(0, mOffsetX));
		// Vertically the same rule applies, between the top and bottom paddings.
		mOffsetY = height <= bottom - top ? top + (bottom - top - height) / 2 : Math.max(bottom - height, Math.min(top, mOffsetY));
	}

	/**
	 * Zooms to the given zoom (within bounds) keeping the focus point in place.
	 */
	private void zoomAround(float focusX, float focusY, float zoom) {
		float oldScale = getScale();
		mZoom = Math.max(1f, Math.min(MAX_ZOOM, zoom));
		float ratio = getScale() / oldScale;
		// Keeps the focus over the same page point. Example: offset 0, focus 500, ratio 2 gives
		// offset -500.
		mOffsetX = focusX - (focusX - mOffsetX) * ratio;
		mOffsetY = focusY - (focusY - mOffsetY) * ratio;
		clampOffsets();
	}

	/**
	 * Index of the shown page under a view point, -1 when the point is beside the pages.
	 */
	private int getPageIndexAt(float x, float y) {
		List<PageDisplay> current = mDisplayBox.mCurrent;
		float scale = getScale();
		for (int i = 0; i < current.size(); i++) {
			LayoutRect rect = current.get(i).mPage.getRect();
			float left = getPageLeft(current, i, scale);
			// Right and bottom edges are exclusive.
			if (x >= left && x < left + rect.width * scale && y >= mOffsetY && y < mOffsetY + rect.height * scale) {
				return i;
			}
		}
		return -1;
	}

	private void onActiveRegionClicked(PageDisplayActiveRegion region) {
		if (mListener == null) {
			return;
		}
		if (region instanceof CommentsBubble) {
			// A bubble's object is its Article.
			mListener.onCommentClicked((Article) region.getActiveObject());
		} else {
			mListener.onLinkClicked(region.getActiveObject());
		}
	}

	private void stopAnimation() {
		// forceFinished skips the end-of-animation handling in computeScroll, so a cancelled turn
		// never commits.
		mScroller.forceFinished(true);
		mScrollerFlip = false;
		mFlipShift = 0;
		mFlipDirection = 0;
	}

	/**
	 * After a drag, turns the page when it was dragged over a third of the view width toward an
	 * existing spread, otherwise slides back.
	 */
	private void settleFlip() {
		int direction = 0;
		// Example: a 1080 px view needs a drag over 360 px.
		if (mFlipShift < -getWidth() / 3f && !mDisplayBox.mNext.isEmpty()) {
			direction = 1;
		} else if (mFlipShift > getWidth() / 3f && !mDisplayBox.mPrev.isEmpty()) {
			direction = -1;
		}
		animateFlip(direction);
	}

	private void animateFlip(int direction) {
		mFlipDirection = direction;
		mScrollerFlip = true;
		// Animates from the current shift to -direction × width: -width for next, +width for
		// previous, 0 for back.
		mScroller.startScroll((int) mFlipShift, 0, (int) (-direction * getWidth() - mFlipShift), 0, FLIP_DURATION);
		postInvalidateOnAnimation();
	}

	private void commitFlip() {
		int direction = mFlipDirection;
		// The turn state is reset before setCurrentPage switches the page.
		mScrollerFlip = false;
		mFlipDirection = 0;
		mFlipShift = 0;
		// Direction 0 slides back and changes nothing.
		List<PageDisplay> spread = direction > 0 ? mDisplayBox.mNext : direction < 0 ? mDisplayBox.mPrev : DisplayBox.EMPTY;
		if (!spread.isEmpty()) {
			setCurrentPage(getAnchorPage(spread));
		}
		invalidate();
	}

	private void notifyViewportChanged() {
		// Cleared, so each change is reported once.
		mViewportChanged = false;
		if (mReadingMapListener != null) {
			mReadingMapListener.onScroll();
		}
	}

	private class GestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onDown(MotionEvent e) {
			mFlung = false;
			if (!mScroller.isFinished()) {
				if (mScrollerFlip) {
					// A touch during a page turn completes it at once
					mScroller.abortAnimation();
					// abortAnimation moves the scroller to its end, so the turn completes as if it
					// had finished.
					mFlipShift = mScroller.getFinalX();
					commitFlip();
				} else {
					mScroller.forceFinished(true);
					// An interrupted pan still counts as a viewport change, reported when the
					// finger lifts.
					mViewportChanged = true;
				}
			}
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// Ignored during a pinch, so two fingers don't also drag the page.
			if (mScaleDetector.isInProgress() || mDisplayBox.mCurrent.isEmpty()) {
				return false;
			}
			if (isInZoomMode()) {
				// The distance is the previous position minus the new one, hence the subtraction.
				mOffsetX -= distanceX;
				mOffsetY -= distanceY;
				clampOffsets();
				mViewportChanged = true;
			} else {
				// The drag is limited to one view width. A drag toward a missing neighbour is held
				// at 0, so the first and last spreads don't move.
				mFlipShift = Math.max(-getWidth(), Math.min(getWidth(), mFlipShift - distanceX));
				if ((mFlipShift < 0 && mDisplayBox.mNext.isEmpty()) || (mFlipShift > 0 && mDisplayBox.mPrev.isEmpty())) {
					mFlipShift = 0;
				}
			}
			invalidate();
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			if (mScaleDetector.isInProgress() || mDisplayBox.mCurrent.isEmpty()) {
				return false;
			}
			mFlung = true;
			if (isInZoomMode()) {
				List<PageDisplay> current = mDisplayBox.mCurrent;
				float scale = getScale();
				float width = getSpreadWidth(current) * scale;
				float height = getSpreadHeight(current) * scale;
				float bottom = getHeight() - mBottomPadding;
				// Along an axis where the spread fits, min equals max, so the fling doesn't move
				// that way.
				int minX = width > getWidth() ? (int) (getWidth() - width) : (int) mOffsetX;
				int maxX = width > getWidth() ? 0 : (int) mOffsetX;
				int minY = height > bottom - mTopPadding ? (int) (bottom - height) : (int) mOffsetY;
				int maxY = height > bottom - mTopPadding ? mTopPadding : (int) mOffsetY;
				mScrollerFlip = false;
				mScroller.fling((int) mOffsetX, (int) mOffsetY, (int) velocityX, (int) velocityY, minX, maxX, minY, maxY);
				postInvalidateOnAnimation();
			} else if (Math.abs(velocityX) > Math.abs(velocityY)) {
				if (velocityX < 0 && !mDisplayBox.mNext.isEmpty()) {
					animateFlip(1);
				} else if (velocityX > 0 && !mDisplayBox.mPrev.isEmpty()) {
					animateFlip(-1);
				} else {
					animateFlip(0);
				}
			} else {
				// A mostly vertical fling settles like a drag release, since ACTION_UP skips
				// settling once mFlung is set.
				settleFlip();
			}
			return true;
		}

		/**
		 * A comment bubble or highlight under the tap is clicked; otherwise the page is.
		 */
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			// Taps are ignored while a turn has the page shifted.
			if (mFlipShift != 0 || mListener == null) {
				return false;
			}
			int index = getPageIndexAt(e.getX(), e.getY());
			if (index < 0) {
				// A tap beside the pages reports the anchor page.
				mListener.onPageClicked(mPage);
				return true;
			}
			List<PageDisplay> current = mDisplayBox.mCurrent;
			PageDisplay pageDisplay = current.get(index);
			float scale = getScale();
			// The point is in pixels from the page's top-left corner, as findActiveRegion expects.
			PageDisplayActiveRegion region = pageDisplay.findActiveRegion(e.getX() - getPageLeft(current, index, scale),
					e.getY() - mOffsetY, scale);
			if (region != null) {
				onActiveRegionClicked(region);
			} else {
				mListener.onPageClicked(pageDisplay.mPage);
			}
			return true;
		}

		/**
		 * Zoomed: back to fit. Otherwise, with smart zoom on and an article under the tap, zooms to
		 * the article, else zooms in around the tap.
		 */
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			if (mFlipShift != 0 || mDisplayBox.mCurrent.isEmpty()) {
				return false;
			}
			if (isInZoomMode()) {
				mZoom = 1f;
				clampOffsets();
			} else {
				Article article = null;
				int index = getPageIndexAt(e.getX(), e.getY());
				if (index >= 0 && GApp.sInstance.getUserSettings().isSmartZoomEnabled()) {
					List<PageDisplay> current = mDisplayBox.mCurrent;
					float scale = getScale();
					// The tap is converted to page units for the lookup.
					article = current.get(index).mPage.getArticle((e.getX() - getPageLeft(current, index, scale)) / scale,
							(e.getY() - mOffsetY) / scale);
				}
				if (article != null) {
					zoomArticle(article);
				} else {
					zoomAround(e.getX(), e.getY(), DOUBLE_TAP_ZOOM);
				}
			}
			invalidate();
			// Reported at once, since no drag end follows a double tap.
			notifyViewportChanged();
			return true;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			int index = getPageIndexAt(e.getX(), e.getY());
			if (mFlipShift != 0 || mScaleDetector.isInProgress() || index < 0 || mListener == null) {
				return;
			}
			List<PageDisplay> current = mDisplayBox.mCurrent;
			Page page = current.get(index).mPage;
			float scale = getScale();
			Article article = page.getArticle((e.getX() - getPageLeft(current, index, scale)) / scale,
					(e.getY() - mOffsetY) / scale);
			// article is null when the press hit no article.
			mListener.onArticleLongTap(article, new PointF(e.getX(), e.getY()), page.getNumber());
		}
	}

	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			if (mDisplayBox.mCurrent.isEmpty()) {
				return false;
			}
			// Stopping resets the turn shift without committing a page change.
			stopAnimation();
			return true;
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			// The scale factor is the change since the last event, so it multiplies the current
			// zoom.
			zoomAround(detector.getFocusX(), detector.getFocusY(), mZoom * detector.getScaleFactor());
			mViewportChanged = true;
			invalidate();
			return true;
		}
	}
}
