/*
 * Holds one newspaper page's display state: its preview bitmaps, the highlight regions built from
 * the page's article titles and links, the comment-count bubbles, and the region selected by
 * keyboard. setPage calls recycle, which frees the bitmaps and drops the highlight and bubble
 * lists, so addHighlights and addCommentBubbles have to run again after a page change. Drawing
 * goes through drawPageDisplayActiveRegion, which shifts each region by the page position and
 * scale and skips regions outside the canvas. D-pad, Enter and Escape keys move, set or clear the
 * selection through HighlightNavigator. Subclasses supply the page drawing, bitmap preloading and
 * whether preview layers are merged.
 */
package com.evsanor.pressreader.android.newspaperview;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.KeyEvent;
import android.view.View;

import com.evsanor.pressreader.android.BaseActivity;
import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.NewspaperView;
import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;
import com.evsanor.pressreader.android.core.graphics.PageBitmapLoader;
import com.evsanor.pressreader.android.core.layout.Article;
import com.evsanor.pressreader.android.core.layout.LayoutRect;
import com.evsanor.pressreader.android.core.layout.Link;
import com.evsanor.pressreader.android.core.layout.Page;
import com.evsanor.pressreader.android.core.layout.TextBlock;
import com.evsanor.pressreader.android.core.utils.KeyCodes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

abstract public class BasePageDisplay {

	public Page mPage;

	// Page preview background bitmap
	protected volatile Bitmap mPreviewBg;
	// Page preview foreground bitmap
	protected volatile Bitmap mPreviewFg;
	// Preview scale at which it is drawn on canvas
	protected volatile float mPreviewScale = 1f;
	// Page highlights
	public List<HighlightItem> mHighlightItems;
	// Page comment bubbles
	public ConcurrentLinkedQueue<CommentsBubble> mCommentsBubbles;
	/**
	 * Drawn with showReflect set, which gives it an outline; recycle, a second Enter and Escape
	 * all set it back to null.
	 */
	private PageDisplayActiveRegion mSelectedActiveRegion;

	/**
	 * Screen rectangles of the highlights drawn in the most recent drawHighlights pass, emptied at
	 * the start of every pass.
	 */
	private final List<RectF> mArticleRectList = new ArrayList<RectF>();

	protected PageIndex mPageIndex = new PageIndex(null);

	public PageDisplayActiveRegion getSelectedActiveRegion() {
		return mSelectedActiveRegion;
	}

	public List<RectF> getArticleRectList() {
		return mArticleRectList;
	}

	public void setSelectedActiveRegion(
			PageDisplayActiveRegion selectedActiveRegion) {
		mSelectedActiveRegion = selectedActiveRegion;
	}

	/**
	 * Builds the list only once: when mHighlightItems is already non-null, even if empty, nothing
	 * happens until recycle nulls it. For each article it adds one TYPE_ARTICLE item per title
	 * rect and a TYPE_LINK item for each of its three article-level links that has a rect; page
	 * links are added after that.
	 */
	public void addHighlights() {		
		if (mHighlightItems == null && mPage != null) {
			boolean offlineMode = GApp.sInstance.getServiceReachability()
					.isOfflineAvailable();
			mHighlightItems = new ArrayList<HighlightItem>();
			if ((mPage.getArticles() != null && mPage.getArticles().size() > 0)
					|| (mPage.getLinks() != null && mPage.getLinks().size() > 0)) {

				if (mPage.getArticles() != null) {
					for (Article clArticle : mPage.getArticles()) {
						TextBlock textBlock = clArticle.getTitle();
						if (textBlock != null) {
							List<LayoutRect> articleRects = textBlock.getRects();
							if (articleRects != null && articleRects.size() > 0) {
								for (LayoutRect pressRect : articleRects) {
									mHighlightItems
											.add(new HighlightItem(new RectF(
													pressRect.getRect()),
													HighlightItem.TYPE_ARTICLE,
													clArticle));
								}
							}

						}

						if (clArticle.getPageLinkTo() != null
								&& clArticle.getPageLinkTo().getRect() != null) {
							mHighlightItems.add(new HighlightItem(clArticle
									.getPageLinkTo().getRect().getRectF(1),
									HighlightItem.TYPE_LINK, clArticle
											.getPageLinkTo()));
						}
						if (clArticle.getArticleLinkFrom() != null
								&& clArticle.getArticleLinkFrom().getRect() != null) {
							mHighlightItems.add(new HighlightItem(clArticle
									.getArticleLinkFrom().getRect()
									.getRectF(1), HighlightItem.TYPE_LINK,
									clArticle.getArticleLinkFrom()));
						}
						if (clArticle.getArticleLinkTo() != null
								&& clArticle.getArticleLinkTo().getRect() != null) {
							mHighlightItems.add(new HighlightItem(clArticle
									.getArticleLinkTo().getRect().getRectF(1),
									HighlightItem.TYPE_LINK, clArticle
											.getArticleLinkTo()));
						}
					}
				}

				List<Link> pageLinks = mPage.getLinks();
				if (pageLinks != null && pageLinks.size() > 0) {
					for (Link clLink : pageLinks) {
						// A link is skipped when offline availability is reported and its type is
						// Phone, Email or Url in any letter case, or when it is a Phone link on a
						// device without telephony. For example, an "url" link while offline is
						// dropped, and the same link while online is kept.
						if (!((offlineMode && (clLink.getType()
								.equalsIgnoreCase("Phone")
								|| clLink.getType().equalsIgnoreCase("Email") || clLink
								.getType().equalsIgnoreCase("Url"))) || (clLink
								.getType().equalsIgnoreCase("Phone") && !GlobalConfiguration.HAS_FEATURE_TELEPHONY))) {
							List<LayoutRect> laoutRects = clLink.getRects();
							if (laoutRects != null && laoutRects.size() > 0) {
								for (LayoutRect pressRect : laoutRects) {
									mHighlightItems.add(new HighlightItem(
											new RectF(pressRect.getRect()),
											HighlightItem.TYPE_LINK, clLink));
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Unlike addHighlights, this always replaces the queue. An article gets a bubble only when it
	 * has comments and a non-null first title rect, because the CommentsBubble constructor reads
	 * that rect.
	 */
	public void addCommentBubbles() {
		mCommentsBubbles = new ConcurrentLinkedQueue<CommentsBubble>();
		if (mPage != null && GApp.sInstance.getAppConfiguration().isCommentsEnabled()){
			if (mPage.getArticles() != null && mPage.getArticles().size() > 0) {
				for (Article clArticle : mPage.getArticles()) {
					if (clArticle.getCommentsCount() > 0 && clArticle.getTitle() != null && clArticle.getTitle().getRects() != null && !clArticle.getTitle().getRects().isEmpty() && clArticle.getTitle().getRects().get(0) != null){
						mCommentsBubbles.add(new CommentsBubble(clArticle));
					}
				}
			}
		}
	}

	/**
	 * Recycles and switches when the page object differs or neither preview exists. Calling it
	 * again with the same page while a preview is loaded keeps the highlights, bubbles and
	 * selection.
	 */
	protected void setPage(Page page) {
		// Keep the current state if the same page already has previews
		if (mPage != page || (mPreviewBg == null && mPreviewFg == null)) {
			recycle();
			mPage = page;
		}
	}

	/**
	 * Sets mPage to null last, so callers such as setPage must assign the page after this runs.
	 */
	public void recycle() {
		if (mPageIndex != null) {
			mPageIndex.recycle();
		}

		mSelectedActiveRegion = null;

		if (mPreviewBg != null) {
			mPreviewBg.recycle();
			mPreviewBg = null;
		}
		if (mPreviewFg != null) {
			mPreviewFg.recycle();
			mPreviewFg = null;
		}
		if (mHighlightItems != null) {
			mHighlightItems.clear();
			mHighlightItems = null;
		}
		if (mCommentsBubbles != null) {
			mCommentsBubbles.clear();
			mCommentsBubbles = null;
		}

		mPage = null;
	}

	/**
	 * Links are always drawn. Article highlights and comment bubbles are drawn only when the user
	 * setting to show highlights in full screen is on or the action bar is showing. A
	 * NullPointerException during these lookups makes the item count as not drawable.
	 */
	static boolean canDrawItem(BaseActivity activity,
			PageDisplayActiveRegion item) {

		try {
			boolean showFullScreen = GApp.sInstance.getUserSettings()
					.getShowHighlightFullScreen()
					|| activity.getSupportActionBar()
							.isShowing();

			if (!showFullScreen
					&& (item instanceof CommentsBubble || (item instanceof HighlightItem && ((HighlightItem) item).getType() == HighlightItem.TYPE_ARTICLE))) {
				return false;
			}

			return true;
		} catch (NullPointerException e) {
			return false;
		}

	}

	private void drawPageDisplayActiveRegion(
			Collection<? extends PageDisplayActiveRegion> list, Canvas canvas,
			float mX, float mY, float mCurrentScale, List<RectF> rectList) {
		// Cleared before the early return, so an empty list or a missing page leaves no stale
		// rectangles behind.
		if (rectList != null) {
			rectList.clear();
		}
		if (list == null || list.isEmpty() || mPage == null) {
			return;
		}

		// Screen position of the page origin. For example, mX 10, a page rect x of 100 and scale 2
		// give 210.
		final float pageOffsetX = mX + mPage.getRect().x * mCurrentScale;
		final float pageOffsetY = mY + mPage.getRect().y * mCurrentScale;

		RectF canvasRect = new RectF(0, 0, canvas.getWidth(),
				canvas.getHeight());
		// Moves the canvas bounds into scaled page coordinates so they can be compared with each
		// item's scaled rect. With a canvas 800 wide and an offset of 210, the visible x range is
		// -210 to 590.
		canvasRect.offset(-pageOffsetX, -pageOffsetY);

		for (PageDisplayActiveRegion item : list) {
			if (!canDrawItem(getActivity(), item)) {
				continue;
			}
			if (item.intersects(canvasRect, mCurrentScale)) {
				// Items are matched to the selection with equals, which compares rectangles.
				RectF resultRectF = item.draw(canvas, pageOffsetX, pageOffsetY,
						mCurrentScale, item.equals(mSelectedActiveRegion));
				if (rectList != null && resultRectF != null) {
					rectList.add(resultRectF);
				}
			}
		}
	}

	protected void drawHighlights(Canvas canvas, float mX, float mY,
			float mCurrentScale) {
		drawPageDisplayActiveRegion(mHighlightItems, canvas, mX, mY,
				mCurrentScale, mArticleRectList);
	}

	protected void drawCommentBubbles(Canvas canvas, float mX, float mY,
			float mCurrentScale) {
		// Passes no rectangle list; CommentsBubble.draw returns null, so there would be nothing to
		// record.
		drawPageDisplayActiveRegion(mCommentsBubbles, canvas, mX, mY,
				mCurrentScale, null);
	}

	/**
	 * Returns true when the key changed or cleared the selection. Arrow keys need an existing
	 * selection and move it with searchNext; only the flag for the pressed direction is set, in
	 * left, right, up, down order. Enter and D-pad center toggle: with no selection they pick one,
	 * and with a selection they clear it.
	 */
	public boolean selectNextActiveRegion(final View view, final KeyEvent event,
			final PointF focusPoint, final float currentScale) {
		if (mPage == null || mHighlightItems == null || mHighlightItems.isEmpty()) {
			return false;
		}
		PageDisplayActiveRegion selectedItem = null;

		int keyCode = KeyCodes.getKeyCode(event);

		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_LEFT:
		case KeyEvent.KEYCODE_DPAD_RIGHT:
		case KeyEvent.KEYCODE_DPAD_UP:
		case KeyEvent.KEYCODE_DPAD_DOWN:
			if (mSelectedActiveRegion == null){
				return false;
			}
			switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_LEFT:
				selectedItem = new HighlightNavigator(mHighlightItems)
						.searchNext(mSelectedActiveRegion, true, false, false,
								false);
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				selectedItem = new HighlightNavigator(mHighlightItems)
						.searchNext(mSelectedActiveRegion, false, true, false,
								false);
				break;
			case KeyEvent.KEYCODE_DPAD_UP:
				selectedItem = new HighlightNavigator(mHighlightItems)
						.searchNext(mSelectedActiveRegion, false, false, true,
								false);
				break;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				selectedItem = new HighlightNavigator(mHighlightItems)
						.searchNext(mSelectedActiveRegion, false, false, false,
								true);
				break;
			default:
				break;
			}

			if (selectedItem != null) {
				setSelectedActiveRegion(selectedItem);
				return true;
			}
			break;
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENTER:
			HighlightNavigator highlightNavigator = new HighlightNavigator(
					mHighlightItems);
			if (mSelectedActiveRegion == null) {
				List<LayoutRect> articleRects = new ArrayList<LayoutRect>();

				for (PageDisplayActiveRegion item : mHighlightItems) {
					articleRects.add(new LayoutRect(item.getRect()));
				}

				LayoutRect foundRect = null;
				// A focus point of exactly (0,0) is treated as unset, and the first highlight is
				// chosen.
				if (focusPoint.x == 0 && focusPoint.y == 0) {
					foundRect = new LayoutRect(highlightNavigator
							.getFirstHighlight().getRect());
				} else {
					foundRect = mPage.getNearLayout(view, articleRects,
							currentScale, focusPoint.x, focusPoint.y);
				}

				if (foundRect == null) {
					return false;
				} else {
					// LayoutRect holds integer coordinates, so each item's float rect is truncated
					// before comparison. The first item whose four edges match is selected.
					for (PageDisplayActiveRegion item : mHighlightItems) {
						Rect rect = foundRect.getRect();
						RectF rf = item.getRect();
						if (rect.left == (int) rf.left
								&& rect.top == (int) rf.top
								&& rect.right == (int) rf.right
								&& rect.bottom == (int) rf.bottom) {
							mSelectedActiveRegion = item;
							break;
						}
					}
				}
				// If no item matched the found rect, selection falls back to the first highlight.
				if (mSelectedActiveRegion == null) {
					mSelectedActiveRegion = highlightNavigator
							.getFirstHighlight();
				}

				setSelectedActiveRegion(mSelectedActiveRegion);
				return true;
			} else {
				mSelectedActiveRegion = null;
				return true;
			}
		case KeyEvent.KEYCODE_ESCAPE:
			if (mSelectedActiveRegion != null) {
				mSelectedActiveRegion = null;
				return true;
			} else {
				return false;
			}
		default:
			return false;

		}
		return false;
	}

	/**
	 * When merging is on, slot 0 is converted to RGB_565 by drawing it onto a new RGB_565 bitmap.
	 * Slot 1 is then painted over slot 0, recycled and set to null. If slot 0 is missing, slot 1
	 * alone is converted to RGB_565. An OutOfMemoryError stops the work and the array is returned
	 * as it stood at that point.
	 */
	protected Bitmap[] getPreviewBitmaps(int pageIndex) {
		Bitmap[] pageBitmaps = PageBitmapLoader.loadPurgeableBitmaps(mPage
				.getIssue().getMyLibraryItem().getPagesFile(),
				pageIndex, isMergePreloadedImages());
		if (isMergePreloadedImages()) {
			try {
				// Convert the background bitmap to RGB_565
				if (pageBitmaps[0] != null
						&& pageBitmaps[0].getConfig() != Config.RGB_565) {
					Bitmap rgb565 = Bitmap.createBitmap(
							pageBitmaps[0].getWidth(),
							pageBitmaps[0].getHeight(), Config.RGB_565);
					Canvas canvas = new Canvas(rgb565);
					Paint paint = new Paint();
					paint.setColor(Color.BLACK);
					canvas.drawBitmap(pageBitmaps[0], 0, 0, paint);
					pageBitmaps[0].recycle();
					pageBitmaps[0] = rgb565;
				}
				if (pageBitmaps[0] != null && pageBitmaps[1] != null) {
					Canvas canvas = new Canvas(
							pageBitmaps[0] != null ? pageBitmaps[0]
									: pageBitmaps[1]);

					Matrix m = new Matrix();
					if (pageBitmaps[0].getWidth() != pageBitmaps[1].getWidth()) {
						// Only widths are compared, and the ratio is applied to both axes. A
						// 1000-wide slot 0 and a 500-wide slot 1 give a scale of 2.
						float scale = (float) pageBitmaps[0].getWidth() / pageBitmaps[1].getWidth();
						m.postScale(scale, scale);
					}

					canvas.drawBitmap(pageBitmaps[1], m, new Paint());
					pageBitmaps[1].recycle();
					pageBitmaps[1] = null;
				} else if (pageBitmaps[1] != null
						&& pageBitmaps[1].getConfig() != Config.RGB_565) {
					Bitmap rgb565 = Bitmap.createBitmap(
							pageBitmaps[1].getWidth(),
							pageBitmaps[1].getHeight(), Config.RGB_565);
					Canvas canvas = new Canvas(rgb565);
					Paint paint = new Paint();
					paint.setColor(Color.BLACK);
					canvas.drawBitmap(pageBitmaps[1], 0, 0, paint);
					pageBitmaps[1].recycle();
					pageBitmaps[1] = rgb565;
				}

			} catch (OutOfMemoryError e) {
			}

		}
		return pageBitmaps;
	}

	abstract void draw(Canvas canvas, float pageOffsetX, float pageOffsetY,
			float mCurrentScale, boolean showReflect);

	/**
	 * Decides whether getPreviewBitmaps loads the two layers for merging and flattens them into
	 * one bitmap.
	 */
	abstract protected boolean isMergePreloadedImages();

	abstract public NewspaperView getActivity();

	abstract public void preloadBitmap(BaseRenderView.TileState tileState);

}
