/*
 * Shows two linked horizontal strips, one of issue sections and one of page-thumbnail pairs, and
 * keeps the current page selected in both. build() must come first: it stores the issue, opens the
 * pages zip, fills the section strip on the calling thread, then builds page rows on the app pool
 * and posts them to the main thread, where loadedPages is set. Scrolling one strip by hand scrolls
 * the other in proportion and restarts a 7-second hide timer. Thumbnails load on a private pool,
 * nearest to the current page first, and a high-quality render pass is posted 15 seconds later.
 * destroy() sets the flag that background loops poll, then shuts down the pool and closes the zip.
 */
package com.evsanor.pressreader.android.pageslider;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.ThreadPool;
import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;
import com.evsanor.pressreader.android.core.graphics.ImageResize;
import com.evsanor.pressreader.android.core.graphics.PageBitmapLoader;
import com.evsanor.pressreader.android.core.layout.Issue;
import com.evsanor.pressreader.android.core.layout.Page;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.core.utils.KeyCodes;
import com.evsanor.pressreader.android.view.RoundedDrawable;

import ep.odyssey.PdfDocument;
import ep.odyssey.PdfDocumentController;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

public class PageSliderView extends FrameLayout {

    private final static String TAG = "PageSliderView";
    /**
     * Auto-hide delay for the page strip, 7000 ms, used by the no-argument startTimer().
     */
    private static final int HIDE_TIME_MILLISECONS = 7 * 1000;
    /**
     * Shorter hide delay that handleOutsideClick() schedules when the user taps above the slider.
     */
    private static final int CLICK_OUTSIDE_DELAY_TIME_MILLISECONDS = 300;//ms

    /**
     * Callbacks to the host. onPageChanged is always posted with a delay after the stored page
     * number changes, onChangeView fires only while this view is visible, and onChangeVisibility
     * fires from showItems before any animation starts.
     */
    public static interface Listener {
        public void onPageChanged();

        public void onChangeFocus();

        public void onChangeView();

        public void onChangeVisibility(boolean visible);
    }

    private View mViewSwitcher;
    private final PageSliderScrollViewLayout pageSliderSectionView;
    private final PageSliderScrollViewLayout pageSliderPages;
    private final int padding;
    private final int slider_item_padding_text;
    /**
     * Main-thread handler that runs timer callbacks, delayed callbacks and row insertion.
     * destroy() sets it to null, so onDetachedFromWindow checks it before use.
     */
    private Handler handler = new Handler();
    /**
     * Scroll view the user last touched. A scroll callback drives the other strip only when it
     * comes from this view, so the programmatic smoothScrollTo on the other strip does not echo
     * back. updateSelection() resets it to null before its own scrolls.
     */
    private View lastScrollTouched;
    /**
     * Set on the first layout after build(), so the initial centering and selection pass is posted
     * only once.
     */
    private boolean firstUpdateSectionDone;
    public Listener listener;
    /**
     * Becomes true on the main thread once page rows are in the container; until then the page
     * strip cannot be shown and scroll callbacks skip the group-label logic.
     */
    private boolean loadedPages;
    private Timer timer;
    /**
     * Wall-clock time in ms when the pending hide fires, or 0 when no timer is set;
     * handleOutsideClick compares against it.
     */
    private long hidePagesTime;
    /**
     * Zip opened in build() and handed to page rows and the thumbnail loader; destroy() closes it
     * and sets it to null.
     */
    private ZipFile pagesFile;
    /**
     * Cached selection; getCurrentPage() fills it from the library item's stored page number
     * whenever it is null.
     */
    private Page currentPage;
    /**
     * Pool whose core and maximum sizes both equal the CPU count, with an unbounded queue, so
     * extra thumbnail tasks wait in order instead of starting new threads.
     */
    private final ThreadPool imagesRunnable = new ThreadPool(TAG, new ThreadPoolExecutor(ThreadPool.CPU_COUNT, ThreadPool.CPU_COUNT, 1L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(),
            new ThreadPool.DefaultThreadFactory(TAG)));
    /**
     * Volatile because the buildPages and high-quality render loops read it on background threads
     * to stop early.
     */
    private volatile boolean mDestroyInvoked;
    /**
     * Created at most once by startHighQualityRenderTask(); destroy() cancels it.
     */
    private ThreadPool.TagedRunnable mHighQualityRenderTask;
    private Issue mIssue;
    /**
     * Posted on the handler with a 15 s delay; it hands the render task to the pool unless the
     * host activity is finishing. The cast means this view must live in an Activity context.
     */
    private final Runnable mHighQualityRenderRunnable = new Runnable() {
        @Override
        public void run() {
            if (mHighQualityRenderTask != null && imagesRunnable != null) {
                if (!((Activity) getContext()).isFinishing()) {
                    imagesRunnable.execute(mHighQualityRenderTask);
                }
            }
        }
    };
    /**
     * Supplies the PdfDocument used for high-quality thumbnails; null after destroy().
     */
    private PdfDocumentController mPdfDocumentController;

    /**
     * Inflates the layout, caches two padding sizes and wires the listeners that link the strips:
     * scroll changes sync the other strip and restart the hide timer, touches record the touched
     * strip, and the arrow buttons step the section strip.
     */
    public PageSliderView(Context context, AttributeSet attr) {
        super(context, attr);
        setFocusable(true);
        Resources res = context.getResources();
        padding = res.getDimensionPixelSize(R.dimen.slider_item_padding);
        slider_item_padding_text = res.getDimensionPixelSize(R.dimen.slider_item_padding_text);

        // Inflating with this as root attaches page_slider's children directly to this
        // FrameLayout, so the findViewById calls below resolve.
        LayoutInflater.from(context).inflate(R.layout.page_slider, this);
        final RoundedDrawable mRoundedDrawable = new RoundedDrawable(GApp.sInstance.getResources().getColor(R.color.sort_selected_bg));
        findViewById(R.id.imgReplicaViewMode).setBackgroundDrawable(mRoundedDrawable.drawableLeft);

        final ImageView btnPageSliderPrev = (ImageView) findViewById(R.id.btnPageSliderPrev);
        final ImageView btnPageSliderNext = (ImageView) findViewById(R.id.btnPageSliderNext);

        mViewSwitcher = findViewById(R.id.sliderViewSwitch);
        mViewSwitcher.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (listener != null) {
                    if (getVisibility() == View.VISIBLE) {
                        listener.onChangeView();
                    }
                }
            }
        });

        pageSliderSectionView = (PageSliderScrollViewLayout) findViewById(R.id.pageSliderSectionView);
        pageSliderPages = (PageSliderScrollViewLayout) findViewById(R.id.pageSliderPages);
        // Every scroll of the page strip restarts the hide timer, so the 7 s countdown runs from
        // the last scroll, not the first.
        pageSliderPages.scrollView.listener = new PageSliderScrollView.Listener() {

            @Override
            public void onScrollChanged(int l, int t) {
                pageSliderOnScrollChanged(l);
                startTimer();
            }
        };
        pageSliderSectionView.scrollView.listener = new PageSliderScrollView.Listener() {

            @Override
            public void onScrollChanged(int l, int t) {
                pageSliderSectionOnScrollChanged(l);

                startTimer();
            }
        };
        // Returning false leaves the touch for the scroll view itself; only the touched view is
        // recorded.
        pageSliderPages.scrollView.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                lastScrollTouched = v;
                return false;
            }
        });
        pageSliderSectionView.scrollView.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                lastScrollTouched = v;
                // Touching the section strip also reveals the page strip, but only once page rows
                // exist and before destroy().
                if (!isDestroyed() && loadedPages) {
                    showItems(true, false);
                }
                return false;
            }
        });

        btnPageSliderPrev.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // arrowScroll moves focus or scrolls the section strip by one step in the given
                // direction.
                pageSliderSectionView.scrollView.arrowScroll(View.FOCUS_LEFT);
            }
        });
        btnPageSliderNext.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                pageSliderSectionView.scrollView.arrowScroll(View.FOCUS_RIGHT);
            }
        });
    }

    /**
     * Re-centers the section strip only when the switcher's visibility really changes, because
     * fixSectionPosition() subtracts the switcher's width from the available space while it is
     * visible.
     */
    public void setChangeViewModeOn(boolean changeViewModeOn) {
        final int oldValue = mViewSwitcher.getVisibility();
        mViewSwitcher.setVisibility(changeViewModeOn ? View.VISIBLE : View.GONE);
        if (oldValue != mViewSwitcher.getVisibility()) {
            fixSectionPosition();
        }
    }


    /**
     * Clearing hidePagesTime as well tells handleOutsideClick that no hide is pending.
     */
    private void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        hidePagesTime = 0;
    }

    /**
     * The flag is set first so background loops stop before shared state is cleared. The pending
     * render runnable is removed before the handler reference is dropped, then the pool, render
     * task and timer are stopped.
     */
    public void destroy() {
        mDestroyInvoked = true;
        mIssue = null;
        currentPage = null;
        handler.removeCallbacks(mHighQualityRenderRunnable);
        handler = null;
        imagesRunnable.shutdown();
        if (mHighQualityRenderTask != null) {
            mHighQualityRenderTask.cancel();
        }
        cancelTimer();
        // Detaching click listeners and clearing each holder's page drops the rows' references to
        // the issue's pages.
        for (int i = 0; i < pageSliderSectionView.scrollViewChild.getChildCount(); i++) {
            View view = pageSliderSectionView.scrollViewChild.getChildAt(i);
            PageSliderSectionRowHolder viewHolder = (PageSliderSectionRowHolder) view.getTag();
            view.setOnClickListener(null);
            if (viewHolder != null) {
                viewHolder.page = null;
            }
        }

        // The finally block sets the field to null even when close() throws.
        if (pagesFile != null) {
            try {
                pagesFile.close();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                pagesFile = null;
            }
        }

        listener = null;
        pageSliderPages.scrollView.listener = null;
        pageSliderSectionView.scrollView.listener = null;
        pageSliderPages.scrollView.setOnTouchListener(null);
        mPdfDocumentController = null;
    }

    @Override
    public void onDetachedFromWindow() {
        if (handler != null) {
            handler.removeCallbacks(mHighQualityRenderRunnable);
        }
        super.onDetachedFromWindow();
    }

    /**
     * Section-strip scrolls drive the page strip only when the user touched the section strip
     * last; scrolls caused by the sync itself are ignored.
     */
    private void pageSliderSectionOnScrollChanged(int l) {
        if (pageSliderSectionView.scrollView == lastScrollTouched) {
            sychronizeView(false, l);
        }
    }

    private void startTimer() {
        startTimer(HIDE_TIME_MILLISECONS);
    }

    /**
     * Any earlier timer is cancelled first, so at most one hide is pending. A timer is set only
     * when both this view and the page strip are visible and destroy() has not run.
     */
    private void startTimer(long milliSeconds) {
        cancelTimer();
        if (!isDestroyed()) {
            if (pageSliderPages.getVisibility() == View.VISIBLE && getVisibility() == View.VISIBLE) {
                try {
                    // Daemon timer; its task only posts to the handler, so showItems(false) runs
                    // on the main thread and re-checks the strip's visibility at that moment.
                    timer = new Timer(true);
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (pageSliderPages.getVisibility() == View.VISIBLE) {
                                        showItems(false);
                                    }
                                }
                            });
                        }
                    }, milliSeconds);

                } catch (Throwable e) {
                    e.printStackTrace();
                }
                // For example, now = 10000 and ms = 7000 give hidePagesTime = 17000.
                hidePagesTime = System.currentTimeMillis() + milliSeconds;
            }
        }
    }

    /**
     * Handles each page-strip scroll: it finds the row at the leading edge, loads thumbnails
     * around it and manages the sticky section label. The label is shown when the edge page's own
     * label has scrolled away and is pushed out as the next section's thumbnail comes near.
     */
    private void pageSliderOnScrollChanged(int l) {
        // The scroll view's single child is the container holding one PageSliderPagesRowPair per
        // page pair.
        ViewGroup viewGroup = (ViewGroup) pageSliderPages.scrollView.getChildAt(0);
        if (pageSliderPages.scrollView == lastScrollTouched) {
            sychronizeView(true, l);
        }
        // Before rows are posted, only the sync above applies.
        if (!loadedPages) {
            return;
        }
        TextView txtCurrentGroup;
        if (mIssue.isRightToLeft()) {
            txtCurrentGroup = pageSliderPages.txtCurrentGroupRight;
        } else {
            txtCurrentGroup = pageSliderPages.txtCurrentGroupLeft;
        }

        // Walks from the leading end (index 0 for left-to-right, last index for right-to-left) and
        // returns at the first visible row, so only one row is processed.
        for (int i = mIssue.isRightToLeft() ? viewGroup.getChildCount() - 1 : 0; i >= 0 && i < viewGroup.getChildCount(); ) {
            PageSliderPagesRowPair view = (PageSliderPagesRowPair) viewGroup.getChildAt(i);
            boolean isVisibleItem;
            if (mIssue.isRightToLeft()) {
                // Right-to-left: visible once the row's left edge is left of the viewport's right
                // edge (scroll x plus width). Left-to-right: visible once the row's right edge
                // plus padding is past scroll x.
                isVisibleItem = pageSliderPages.scrollView.getWidth() + l > view.getLeft();
            } else {
                isVisibleItem = view.getRight() + padding > l;
            }
            if (isVisibleItem) {

                Page page = view.page;
                // When the pair's second page is shown and its image start has reached the
                // viewport edge, the edge page becomes the second page. For example, row right
                // 400, second image width 150, right padding 10 give 240; at scroll x 250 the
                // second page is used.
                if (view.sliderPagesNext.getVisibility() == View.VISIBLE && view.pageNext != null) {
                    if (mIssue.isRightToLeft()) {
                        if (view.getRight() - view.sliderPagesNext.getPaddingRight() - view.sliderPagesNext.getWidth() <= pageSliderPages.scrollView.getWidth() + l) {
                            page = view.pageNext;
                        }
                    } else {
                        if (view.getRight() - view.sliderPagesNext.getPaddingRight() - view.sliderPagesNext.getWidth() <= l) {
                            page = view.pageNext;
                        }
                    }
                }

                // Queues thumbnail loading around this row index before the label work.
                loadPageImagesScroll(i, page);

                // The sticky label is needed when the edge page is not its section's first page,
                // or when the row's own section label has already scrolled past the viewport edge.
                boolean txtPageGroup;
                if (mIssue.isRightToLeft()) {
                    txtPageGroup = page.getNumber() != 1 || view.getRight() - (view.getWidth() - view.txtSliderPageGroupName.getRight()) > pageSliderPages.scrollView.getWidth() + l;
                } else {
                    txtPageGroup = !page.isFirstPage() || view.getLeft() + view.txtSliderPageGroupName.getLeft() < l;
                }
                if (txtPageGroup) {
                    txtCurrentGroup.setText(page.getSection());
                    txtCurrentGroup.setMaxWidth(view.sliderPages.getWidth());
                    txtCurrentGroup.setVisibility(View.VISIBLE);
                    TextView txtSliderPageGroupName = null;
                    // Searches back toward the start (j-- left-to-right, j++ right-to-left) for
                    // the nearest row whose visible label belongs to the edge page's section; the
                    // sticky label copies that label's width and ellipsize.
                    for (int j = i; j >= 0 && j < viewGroup.getChildCount(); ) {
                        if (txtSliderPageGroupName != null)
                            break;
                        txtSliderPageGroupName = getTextView((PageSliderPagesRowPair) viewGroup.getChildAt(j), page);
                        if (mIssue.isRightToLeft()) {
                            j++;
                        } else {
                            j--;
                        }

                    }
                    // Without such a label there is nothing to copy, so the sticky label is
                    // emptied and the scan ends.
                    if (txtSliderPageGroupName == null) {
                        txtCurrentGroup.setText("");
                        return;
                    }
                    txtCurrentGroup.setWidth(txtSliderPageGroupName.getWidth());
                    txtCurrentGroup.setEllipsize(txtSliderPageGroupName.getEllipsize());

                    // w is the width the sticky label needs: the row label's width plus text
                    // padding.
                    int w = txtSliderPageGroupName.getWidth() + slider_item_padding_text;
                    PageSliderPagesRowPair viewNext = null;
                    PageSliderPagesRow pageSliderPagesRowNext = null;
                    Page pageNext = null;
                    boolean founded = false;
                    // Scans forward in reading order for the nearest later page that isNextView
                    // accepts. A candidate in the same section is kept and the search goes on. The
                    // outer loop stops at the first candidate from another section, which is the
                    // one that pushes the label.
                    for (int j = i; mIssue.isRightToLeft() ? j >= 0 : j < viewGroup.getChildCount(); ) {
                        viewNext = (PageSliderPagesRowPair) viewGroup.getChildAt(j);
                        PageSliderPagesRow[] pages;
                        if (mIssue.isRightToLeft()) {
                            pages = new PageSliderPagesRow[]{viewNext.sliderPagesNext, viewNext.sliderPages};
                        } else {
                            pages = new PageSliderPagesRow[]{viewNext.sliderPages, viewNext.sliderPagesNext};
                        }
                        founded = false;
                        for (PageSliderPagesRow p : pages) {
                            if (isNextView(viewNext, p, p.page, page, l, w)) {
                                if (p.page.getNumber() == page.getNumber()) {
                                    continue;
                                }
                                pageSliderPagesRowNext = p;
                                pageNext = p.page;
                                founded = true;
                                if (pageNext != null && page.getSection().equals(pageNext.getSection())) {
                                    continue;
                                }
                                break;
                            }
                        }

                        if (founded && pageNext != null && !page.getSection().equals(pageNext.getSection())) {
                            break;
                        }

                        if (mIssue.isRightToLeft()) {
                            j--;
                        } else {
                            j++;
                        }
                    }

                    // No later candidate means there is no push position, so the label is emptied.
                    if (viewNext == null || pageSliderPagesRowNext == null) {
                        txtCurrentGroup.setText("");
                        return;
                    }
                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) txtCurrentGroup.getLayoutParams();
                    // A same-section candidate never pushes the label; only a new section's
                    // thumbnail does.
                    boolean nextSectionIsSame = pageNext != null && page.getSection().equals(pageNext.getSection());
                    if (mIssue.isRightToLeft()) {
                        // Mirror of the left-to-right case: the gap is measured from the
                        // viewport's right edge to the candidate's image right edge, and the right
                        // margin turns negative once the gap is under w.
                        int nextAbsRight = viewNext.getWidth() - pageSliderPagesRowNext.getRight() - pageSliderPagesRowNext.imagesLayout.getPaddingRight();
                        boolean nextItemOnLeft = pageSliderPages.scrollView.getWidth() + l - (viewNext.getRight() - nextAbsRight) >= w;
                        if (nextItemOnLeft || nextSectionIsSame) {
                            layoutParams.rightMargin = 0;
                        } else {
                            layoutParams.rightMargin = Math.min(0, pageSliderPages.scrollView.getWidth() + l - (viewNext.getRight() - nextAbsRight) - w);
                        }
                    } else {
                        // Absolute x where the candidate's image content starts: row left, plus
                        // pair-half left, plus images layout left and left padding. If the gap
                        // from scroll x is at least w the label stays put; otherwise a negative
                        // margin slides it out. For example, nextAbsLeft 1100, l 1000, w 150 give
                        // leftMargin -50.
                        int nextAbsLeft = viewNext.getLeft() + pageSliderPagesRowNext.getLeft() + pageSliderPagesRowNext.imagesLayout.getLeft() + pageSliderPagesRowNext.imagesLayout.getPaddingLeft();
                        boolean nextItemOnRight = nextAbsLeft - l >= w;
                        if (nextItemOnRight || nextSectionIsSame) {
                            layoutParams.leftMargin = 0;
                        } else {
                            layoutParams.leftMargin = Math.min(0, nextAbsLeft - l - w);
                        }
                    }
                    return;
                } else {
                    // The row's own section label is on screen, so the sticky copy is hidden.
                    txtCurrentGroup.setVisibility(View.GONE);
                    return;
                }
            }
            if (mIssue.isRightToLeft()) {
                i--;
            } else {
                i++;
            }
        }
    }

    /**
     * Prioritises thumbnail loads around row index first. Rows within 2 on the reading side are
     * queued at once, right-page edges looking back and other edges looking forward. Other rows
     * within 4 are queued next, sorted by page-number distance, and rows more than 15 away release
     * their images. For first = 10 on a non-right page, rows 10 to 12 go first, then 6 to 9 and 13
     * to 14 by distance.
     */
    private void loadPageImagesScroll(int first, Page page) {
        ViewGroup viewGroup = (ViewGroup) pageSliderPages.scrollView.getChildAt(0);
        if (page != null) {
            List<PageSliderPagesRowPair> items = new ArrayList<PageSliderPagesRowPair>();
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                if (Math.abs(first - i) < 5) {
                    boolean added = false;
                    if (Math.abs(first - i) < 3) {
                        if (!page.isRightPage() && i >= first) {
                            added = true;
                        }
                        if (page.isRightPage() && i <= first) {
                            added = true;
                        }
                        if (added) {
                            imagesRunnable.execute(new LoadPageImageRunnable((PageSliderPagesRowPair) viewGroup.getChildAt(i)));
                        }
                    }
                    if (!added) {
                        items.add((PageSliderPagesRowPair) viewGroup.getChildAt(i));
                    }
                } else if (Math.abs(first - i) > 15) {
                    ((PageSliderPagesRowPair) viewGroup.getChildAt(i)).sliderPages.loadImage(false);
                    ((PageSliderPagesRowPair) viewGroup.getChildAt(i)).sliderPagesNext.loadImage(false);
                }
            }

            PageSliderPagesRowPair[] items2 = items.toArray(new PageSliderPagesRowPair[items.size()]);
            sortPages(items2, page.getNumber());
            for (PageSliderPagesRowPair pageSliderPagesRowPair : items2) {
                imagesRunnable.execute(new LoadPageImageRunnable(pageSliderPagesRowPair));
            }
        }
    }

    /**
     * Pool task that loads images for both halves of one pair, skipping a half that is hidden or
     * has no page.
     */
    private static class LoadPageImageRunnable extends ThreadPool.TagedRunnable {

        private final PageSliderPagesRowPair pageSliderPagesRowPair;

        public LoadPageImageRunnable(PageSliderPagesRowPair pageSliderPagesRowPair) {
            super("LoadPageImageRunnable");
            this.pageSliderPagesRowPair = pageSliderPagesRowPair;
        }

        @Override
        public void run() {
            for (PageSliderPagesRow r : new PageSliderPagesRow[]{pageSliderPagesRowPair.sliderPages, pageSliderPagesRowPair.sliderPagesNext}) {
                if (r.getVisibility() == View.VISIBLE && r.page != null) {
                    r.loadImage(true);
                }
            }
        }
    }

    /**
     * Sorts pairs by closeness to pageNumber; a pair's key is the smaller distance of its two
     * pages. For pageNumber 10, pair 8 to 9 scores 1 and pair 12 to 13 scores 2, so 8 to 9 comes
     * first. A pair with no first page scores -1 and sorts ahead of all.
     */
    private void sortPages(PageSliderPagesRowPair[] items, final int pageNumber) {
        Arrays.sort(items, new Comparator<PageSliderPagesRowPair>() {

            private int getValue(PageSliderPagesRowPair pageSliderPagesRowPair) {
                int value1 = -1;
                if (pageSliderPagesRowPair.page != null) {
                    value1 = Math.abs(pageSliderPagesRowPair.page.getNumber() - pageNumber);
                }
                if (pageSliderPagesRowPair.pageNext != null) {
                    value1 = Math.min(value1, Math.abs(pageSliderPagesRowPair.pageNext.getNumber() - pageNumber));
                }
                return value1;
            }

            @Override
            public int compare(PageSliderPagesRowPair object1, PageSliderPagesRowPair object2) {
                int value1 = getValue(object1);
                int value2 = getValue(object2);
                return value1 == value2 ? 0 : value1 > value2 ? 1 : -1;
            }
        });
    }

    /**
     * Runs when the page strip is shown: queues only the 8 pairs nearest the current page, and
     * loadPageImagesScroll handles the rest as the user scrolls. It needs a non-null current page.
     */
    private void loadPageImages() {
        ViewGroup viewGroup = (ViewGroup) pageSliderPages.scrollView.getChildAt(0);
        if (viewGroup == null || isDestroyed()) {
            return;
        }
        PageSliderPagesRowPair[] items = new PageSliderPagesRowPair[viewGroup.getChildCount()];
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            items[i] = (PageSliderPagesRowPair) viewGroup.getChildAt(i);
        }
        sortPages(items, getCurrentPage().getNumber());
        for (int i = 0; i < items.length; i++) {
            if (i >= 8) {
                break;
            }
            imagesRunnable.execute(new LoadPageImageRunnable(items[i]));
        }

    }

    /**
     * Accepts a pair half as the next item when it is visible, its right edge (row left plus its
     * own right) is past scroll x l, and its page is numbered after pageiPage. It must also be in
     * a different section, or its image content must start more than w beyond l.
     */
    private boolean isNextView(PageSliderPagesRowPair view, PageSliderPagesRow sliderPages, Page page, Page pageiPage, int l, int w) {
        int right = view.getLeft() + sliderPages.getRight();
        return sliderPages.getVisibility() == View.VISIBLE && right > l && page != null
                && page.getNumber() > pageiPage.getNumber() &&
                (!page.getSection().equals(pageiPage.getSection()) || (view.getLeft() + sliderPages.getLeft()
                        + sliderPages.imagesLayout.getPaddingLeft() + sliderPages.imagesLayout.getLeft()) - l > w);
    }


    /**
     * sliderToSection true means the page strip moved and the section strip follows; false is the
     * reverse.
     */
    private void sychronizeView(boolean sliderToSection, int l) {
        PageSliderScrollViewLayout current = sliderToSection ? pageSliderPages : pageSliderSectionView;
        PageSliderScrollViewLayout near = sliderToSection ? pageSliderSectionView : pageSliderPages;
        int value = calculateScrollX(current, near, l);

        near.scrollView.smoothScrollTo(value, 0);
    }

    /**
     * Maps a scroll offset through the ratio of the two scrollable ranges (content width minus
     * viewport width). For example, a near range of 600 and a current range of 3000 map l = 1500
     * to 300. Float division means a zero driving range yields infinity or NaN rather than an
     * exception, and the int cast turns NaN into 0.
     */
    private int calculateScrollX(PageSliderScrollViewLayout current, PageSliderScrollViewLayout near, int l) {
        float value = 1f * (near.scrollViewChild.getWidth() - near.getWidth()) / (current.scrollViewChild.getWidth() - current.getWidth());
        return (int) (l * value);
    }


    /**
     * The zip is opened only when the file exists; if opening fails the error is printed and
     * pagesFile stays null. Sections are built synchronously because they add views; pages are
     * built on the app pool because each row is built there.
     */
    public void build(MyLibraryItem myItem, PdfDocumentController pdfDocumentController) {
        mIssue = myItem.getLayout();
        mPdfDocumentController = pdfDocumentController;
        if (myItem.getPagesFile().exists()) {
            try {
                pagesFile = new ZipFile(myItem.getPagesFile());

            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        buildSections();
        GApp.sInstance.getThreadPool().execute(new ThreadPool.TagedRunnable("PageSliderView buildPages") {
            @Override
            public void run() {
                buildPages();
            }
        });
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (mIssue != null && changed && firstUpdateSectionDone) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    fixSectionPosition();
                }
            }, 100);
        } else if (mIssue != null && !firstUpdateSectionDone) {
            firstUpdateSectionDone = true;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    fixSectionPosition();
                    updateSelection();
                }
            }, 100);
        }
    }

    /**
     * Runs on a background thread. It builds one row pair per page pair, then posts a single
     * main-thread task that replaces the strip's rows, attaches the click handler and sets
     * loadedPages. The click handler selects the tapped page, stores its number, hides the strip
     * and, in finally, posts onPageChanged after 50 ms when the page changed.
     */
    private void buildPages() {
        final OnClickListener click = new OnClickListener() {

            @Override
            public void onClick(View v) {
                PageSliderPagesRow view = (PageSliderPagesRow) v;
                startTimer();

                final int oldPage = getCurrentPage().getNumber();
                try {
                    currentPage = view.page;
                    if (oldPage != view.page.getNumber()) {
                        mIssue.getMyLibraryItem().setCurrentPageNumber(view.page.getNumber());
                    }
                    lastScrollTouched = pageSliderPages.scrollView;
                    updateSelection();
                    showItems(false);
                } finally {
                    if (oldPage != view.page.getNumber()) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) {
                                    listener.onPageChanged();
                                }
                            }
                        }, 50);
                    }
                }
            }
        };

        // Stays false if destroy() or an exception stops the build before rows are posted; the
        // finally block then recycles the built rows.
        boolean addViewInvoked = false;

        final ArrayList<PageSliderPagesRowPair> list = new ArrayList<PageSliderPagesRowPair>();

        try {
            final Hashtable<Integer, List<Page>> hash = buildSectionHash();
            if (isDestroyed()) {
                return;
            }

            final Page page = getCurrentPage();

            final List<Page> pages = mIssue.getPages(true);

            for (int i = 0; i < pages.size() && !isDestroyed(); i++) {
                Page p = pages.get(i);
                Page pageNext = null;
                // Page 1 always stands alone; any other page takes getNextPage() as its second
                // half, and the loop then skips one extra list entry.
                if (p.getNumber() != 1) {
                    pageNext = p.getNextPage();
                }
                // In right-to-left issues the last page stands alone when the page count is even.
                // For example, with 6 pages the pairs are 1, 2 to 3, 4 to 5 and 6.
                if (mIssue.isRightToLeft() && p.getNumber() == pages.size() && p.getNumber() % 2 == 0) {
                    pageNext = null;
                }

                // Rows are built with the application context off the main thread and are attached
                // only in the posted task below.
                PageSliderPagesRowPair view = new PageSliderPagesRowPair(GApp.sInstance, null);
                if (!isDestroyed()) {
                    view.build(this, mIssue.getMyLibraryItem(), pagesFile, hash, p, pageNext, page);
                }

                list.add(view);
                if (pageNext != null) {
                    ++i;
                }
            }

            if (!isDestroyed()) {
                addViewInvoked = true;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Removing existing views first makes a repeat build replace rows instead
                        // of appending.
                        pageSliderPages.scrollViewChild.removeAllViews();
                        for (PageSliderPagesRowPair view : list) {
                            view.sliderPages.setOnClickListener(click);
                            view.sliderPagesNext.setOnClickListener(click);
                            pageSliderPages.scrollViewChild.addView(view);
                        }
                        list.clear();
                        loadedPages = true;
                    }
                });
            }


            // The render pass needs either the image resizer or the PDF renderer.
            if (!isDestroyed() && (ImageResize.IS_SUPPORTED || PdfDocument.IS_SUPPORTED)) {
                startHighQualityRenderTask(pages);
            }

        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            if (!addViewInvoked) {
                for (PageSliderPagesRowPair view : list) {
                    view.recycle();
                }
                list.clear();
            }
        }
    }

    /**
     * Creates the render task at most once and posts it to start in 15 s. The task walks every
     * page, renders any missing high-quality cached thumbnail, and deletes the matching
     * low-quality file afterwards. It rechecks cancellation and destroy() before the expensive
     * load.
     */
    private void startHighQualityRenderTask(final List<Page> pages) {
        if (mHighQualityRenderTask == null) {
            mHighQualityRenderTask = new ThreadPool.TagedRunnable("PageSlider mHighQualityRenderTask") {
                @Override
                public void run() {
                    // Only the height is fixed; 0 is passed for the width in both cache lookups
                    // and the load.
                    int imageHeight = GApp.sInstance.getResources().getDimensionPixelOffset(R.dimen.slider_item_image_height);
                    for (int i = 0; i < pages.size() && !isDestroyed(); i++) {
                        Page page = pages.get(i);
                        File image = mIssue.getMyLibraryItem().getCacheThumbnail(true, page.getNumber(), 0, imageHeight);
                        if (!isCanceled() && !image.exists() && !isDestroyed()) {
                            PageBitmapLoader.ThumbnailParams thumbnailParams = new PageBitmapLoader.ThumbnailParams();
                            thumbnailParams.useHighQualityScale = true;
                            thumbnailParams.pdfDocument = getPdfDocument();
                            thumbnailParams.options = new BitmapFactory.Options();
                            // RGB_565 uses 2 bytes per pixel instead of 4 for ARGB_8888, halving
                            // thumbnail memory.
                            thumbnailParams.options.inPreferredConfig = Bitmap.Config.RGB_565;
                            if (!isCanceled() && !isDestroyed()) {
                                PageBitmapLoader.loadThumbnailBitmap(image, mIssue.getMyLibraryItem(), page.getNumber(), pagesFile, 0, imageHeight, thumbnailParams);
                                // Re-read because destroy() may set mIssue to null on the main
                                // thread while this loop runs.
                                if (mIssue != null) {
                                    File lowQlty = mIssue.getMyLibraryItem().getCacheThumbnail(false, page.getNumber(), 0, imageHeight);
                                    if (lowQlty != null && lowQlty.exists()) {
                                        lowQlty.delete();
                                    }
                                }
                            }
                        }
                    }
                }
            };
            handler.removeCallbacks(mHighQualityRenderRunnable);
            handler.postDelayed(mHighQualityRenderRunnable, 15 * 1000);
        }
    }

    /**
     * Maps each section index to the pages it owns. Pages are taken from the front of a copy of
     * the page list while they match the section, and taking stops at the first mismatch. For
     * sections A and B and pages A1, A2, B1, B2 the result is 0 to A1 and A2, and 1 to B1 and B2.
     * With pages A1, B1, A2, A2 is left in no list.
     */
    private Hashtable<Integer, List<Page>> buildSectionHash() {
        Hashtable<Integer, List<Page>> hash = new Hashtable<Integer, List<Page>>();
        if (!isDestroyed()) {
            final List<Page> sections = mIssue.getSections();
            // A copy, because remove() below consumes it and the issue's own list must stay
            // intact.
            final List<Page> pages = new ArrayList<Page>(mIssue.getPages(true));
            for (int i = 0; i < sections.size() && !isDestroyed(); i++) {
                Page section = sections.get(i);
                int j = 0;
                hash.put(i, new ArrayList<Page>());
                while (j < pages.size() && !isDestroyed()) {
                    if (pages.get(j).isSameSection(section)) {
                        hash.get(i).add(pages.remove(j));
                    } else {
                        break;
                    }
                }
            }
        }
        return hash;
    }

    /**
     * Also true before build(), while mIssue is still null.
     */
    private boolean isDestroyed() {
        return mDestroyInvoked || mIssue == null;
    }

    /**
     * Returns the lowest and highest page numbers of the section list containing page, as a pair
     * of ints, or null when no list contains it or the list is empty. For list 5, 6, 7 the result
     * is 5 and 7; a single page n gives n and n.
     */
    static int[] getPageListRange(Hashtable<Integer, List<Page>> hash, Page page) {
        List<Page> list = getPageList(hash, page);
        int[] range = null;
        if (list != null && !list.isEmpty()) {
            int first = list.get(0).getNumber();
            int last;
            if (list.size() == 1) {
                last = first;
            } else {
                last = list.get(list.size() - 1).getNumber();
            }
            range = new int[]{Math.min(first, last), Math.max(first, last)};
        }
        return range;
    }

    /**
     * Linear search over all section lists using contains(), which compares by equals().
     */
    private static List<Page> getPageList(Hashtable<Integer, List<Page>> hash, Page page) {

        if (page != null && hash != null) {
            for (List<Page> list : hash.values()) {
                if (list.contains(page)) {
                    return list;

                }
            }
        }
        return null;
    }

    /**
     * Lazily resolves the selection from the library item's stored page number; returns null while
     * mIssue is null.
     */
    private Page getCurrentPage() {
        if (currentPage == null && mIssue != null) {
            currentPage = mIssue.getPage(mIssue.getMyLibraryItem().getCurrentPageNumber());
        }
        return currentPage;
    }

    /**
     * Replaces the section rows, one 44 dp-high row per section with its page range. Clicking the
     * selected section toggles the page strip. Clicking another section jumps to that section's
     * page, stores its number, posts onPageChanged after 100 ms if the page strip was visible or
     * 1000 ms if not, then selects and shows the strip.
     */
    private void buildSections() {
        final OnClickListener click = new OnClickListener() {

            @Override
            public void onClick(View v) {
                PageSliderSectionRowHolder viewHolder = (PageSliderSectionRowHolder) v.getTag();
                if (viewHolder.isSelected()) {
                    if (pageSliderPages.getVisibility() == View.VISIBLE) {
                        showItems(false);
                    } else {
                        showItems(true);
                    }
                } else {
                    boolean pageSliderVisible = pageSliderPages.getVisibility() == View.VISIBLE;
                    int oldPage = getCurrentPage().getNumber();
                    currentPage = viewHolder.page;
                    if (currentPage != null && oldPage != currentPage.getNumber()) {
                        mIssue.getMyLibraryItem().setCurrentPageNumber(viewHolder.page.getNumber());
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (!mDestroyInvoked && listener != null) {
                                    listener.onPageChanged();
                                }
                            }
                        }, pageSliderVisible ? 100 : 1000);

                    }
                    // Marks the section strip as the scroll source; updateSelection() resets it to
                    // null before scrolling.
                    lastScrollTouched = pageSliderSectionView.scrollView;
                    updateSelection(true);
                    showItems(true);
                }
            }
        };
        Page currentPage = getCurrentPage();
        final List<Page> sections = mIssue.getSections();
        final Hashtable<Integer, List<Page>> hash = buildSectionHash();
        pageSliderSectionView.scrollViewChild.removeAllViews();
        for (Page section : sections) {
            View view = LayoutInflater.from(GApp.sInstance).inflate(R.layout.page_slider_section_row, null);
            PageSliderSectionRowHolder viewHolder = new PageSliderSectionRowHolder(view, section, getPageListRange(hash, section));
            viewHolder.setIsSelected(currentPage);
            view.setTag(viewHolder);
            FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, (int) (44 * GlobalConfiguration.DPI));
            pageSliderSectionView.scrollViewChild.addView(view, p);
            view.setOnClickListener(click);
        }
        fixSectionPosition();
    }

    /**
     * Centers the section row when it is narrower than the space left. Available width is the
     * screen width minus 120 dp, and minus 102 dp more while the view switcher shows. For example,
     * 1080 px at DPI 2 gives 840, then 636 with the switcher; 436 px of content gets a 100 px left
     * margin. The margin is reset to 0 first, so wide content stays left-aligned.
     */
    private void fixSectionPosition() {
        ((FrameLayout.LayoutParams) pageSliderSectionView.scrollViewChild.getLayoutParams()).leftMargin = 0;
        if (mIssue != null && pageSliderSectionView.scrollViewChild.getChildCount() > 0) {
            // auto center:
            pageSliderSectionView.scrollViewChild.measure(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
            int width = pageSliderSectionView.scrollViewChild.getMeasuredWidth();
            pageSliderSectionView.measure(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

            Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);
            float widthMax = metrics.widthPixels - 120 * GlobalConfiguration.DPI;
            if (mViewSwitcher.getVisibility() == View.VISIBLE) {
                widthMax -= 102 * GlobalConfiguration.DPI;
            }
            if (width < widthMax) {
                ((FrameLayout.LayoutParams) pageSliderSectionView.scrollViewChild.getLayoutParams()).leftMargin = (int) ((widthMax - width) / 2.0);
            }
        }
    }

    /**
     * Animates only the page strip.
     */
    public void showItems(boolean visible) {
        showItems(visible, false);
    }

    /**
     * With useSection true the whole view is animated, otherwise only the page strip. Showing the
     * page strip before rows load does nothing. The finally block cancels the timer on hide and
     * restarts it on show, even on the early return when already visible. Hiding plays the
     * animation, then sets the views to GONE and releases page-row images.
     */
    public void showItems(boolean visible, boolean useSection) {
        if (!isDestroyed()) {
            View view = !useSection ? pageSliderPages : this;
            if (visible == true && !useSection && !loadedPages) {
                return;
            }

            if (listener != null) {
                listener.onChangeVisibility(visible);
            }

            try {
                if (visible) {
                    // already shown: only restart the hide timer
                    if (view.getVisibility() == View.VISIBLE) {
                        return;
                    }
                    view.setVisibility(View.VISIBLE);
                    // The section strip is made visible too, because a section-mode hide sets it
                    // to GONE.
                    pageSliderSectionView.setVisibility(View.VISIBLE);
                    if (!useSection) {
                        loadPageImages();
                    }
                }
            } finally {
                if (!visible) {
                    cancelTimer();
                } else {
                    startTimer();
                }
            }

            if (visible && !useSection) {
                updateSelection();
            }

            // Hiding uses an accelerating curve and showing an ease in-out; section mode shortens
            // the animation to 300 ms.
            final Animation animation = AnimationUtils.loadAnimation(GApp.sInstance, !visible ? R.anim.page_slider_hide : R.anim.page_slider_show);
            if (useSection) {
                animation.setDuration(300);
            }
            animation.setInterpolator(visible ? new AccelerateDecelerateInterpolator() : new AccelerateInterpolator());
            // Fill-after keeps the end state until onAnimationEnd changes visibility.
            animation.setFillAfter(true);
            final View viewToHide = view;
            animation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Only hides need cleanup. Section mode also sets the section strip to GONE,
                    // while page mode releases every row's images, since loadPageImages reloads
                    // nearby ones on the next show.
                    if (!visible) {
                        pageSliderPages.setVisibility(View.GONE);
                        if (useSection) {
                            pageSliderSectionView.setVisibility(View.GONE);
                        } else {
                            ViewGroup viewGroup = (ViewGroup) pageSliderPages.scrollView.getChildAt(0);
                            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                                PageSliderPagesRowPair row = ((PageSliderPagesRowPair) viewGroup.getChildAt(i));
                                row.sliderPages.loadImage(false);
                                row.sliderPagesNext.loadImage(false);
                            }
                        }
                        viewToHide.setVisibility(View.GONE);
                    }
                }
            });
            // Clearing first cancels any animation still running, so a quick show-then-hide does
            // not let the old end callback land last.
            view.clearAnimation();
            view.startAnimation(animation);
        }
    }

    /**
     * Picks the visible section label of a pair half that belongs to page's section. Right-to-left
     * prefers the second half's label and left-to-right prefers the first. Returns null when
     * neither matches or either argument is null.
     */
    private TextView getTextView(PageSliderPagesRowPair view, Page page) {
        TextView textView = null;
        if (view != null && page != null) {
            if (mIssue.isRightToLeft()) {
                if (view.pageNext != null && view.pageNext.getSection().equals(page.getSection()) && view.txtSliderPageGroupNameNext.getVisibility() == View.VISIBLE) {
                    textView = view.txtSliderPageGroupNameNext;

                } else if (view.page != null && view.page.getSection().equals(page.getSection()) && view.txtSliderPageGroupName.getVisibility() == View.VISIBLE) {
                    textView = view.txtSliderPageGroupName;
                }
            } else {
                if (view.page != null && view.page.getSection().equals(page.getSection()) && view.txtSliderPageGroupName.getVisibility() == View.VISIBLE) {
                    textView = view.txtSliderPageGroupName;
                } else if (view.pageNext != null && view.pageNext.getSection().equals(page.getSection()) && view.txtSliderPageGroupNameNext.getVisibility() == View.VISIBLE) {
                    textView = view.txtSliderPageGroupNameNext;
                }
            }
        }
        return textView;
    }

    private void updateSelection() {
        updateSelection(false);
    }

    /**
     * Applies the current page to both strips and scrolls each so the selection is in view.
     * lastScrollTouched is cleared first so these smooth scrolls do not drive the other strip.
     * sectionCLick true leaves a partly visible selected section alone and scrolls only when both
     * its edges are off screen.
     */
    private void updateSelection(boolean sectionCLick) {
        if (mIssue != null) {
            Page selectedPage = getCurrentPage();
            lastScrollTouched = null;
            for (int i = 0; i < pageSliderSectionView.scrollViewChild.getChildCount(); i++) {
                View view = pageSliderSectionView.scrollViewChild.getChildAt(i);
                PageSliderSectionRowHolder viewHolder = (PageSliderSectionRowHolder) view.getTag();
                viewHolder.setIsSelected(selectedPage);

                // Vertical padding of the section name is forced to 0 on each pass, keeping only
                // its horizontal padding.
                viewHolder.pageSliderSectionName.setPadding(viewHolder.pageSliderSectionName.getPaddingLeft(), 0, viewHolder.pageSliderSectionName.getPaddingRight(), 0);

                if (viewHolder.isSelected()) {
                    int l = pageSliderSectionView.scrollView.getScrollX();
                    int r = l + pageSliderSectionView.scrollView.getWidth();
                    boolean left = view.getLeft() + viewHolder.pageSliderSectionName.getPaddingLeft() >= l && view.getLeft() + viewHolder.pageSliderSectionName.getPaddingLeft() <= r;
                    boolean right = view.getRight() - viewHolder.pageSliderSectionName.getPaddingRight() >= l && view.getRight() - viewHolder.pageSliderSectionName.getPaddingRight() <= r;
                    if ((!left || !right) && (!left && !right || !sectionCLick)) {
                        // The first section scrolls to 0; any other is centered. For example,
                        // viewport 600, row 200, row left 1500 give w = 200 and a scroll to 1300.
                        // If the row is wider than the viewport, w becomes minus half the left
                        // padding, so the scroll lands slightly right of the row's left edge.
                        if (i == 0) {
                            pageSliderSectionView.scrollView.smoothScrollTo(0, 0);
                        } else {
                            int w = Math.max(0, (pageSliderSectionView.scrollView.getWidth() - view.getWidth()) / 2);
                            if (w == 0) {
                                w = -viewHolder.pageSliderSectionName.getPaddingLeft() / 2;
                            }
                            pageSliderSectionView.scrollView.smoothScrollTo(view.getLeft() - w, 0);
                        }
                    }
                }
            }
            // Page rows update only while the page strip is shown; they are matched to the
            // selection by reference.
            if (pageSliderPages.getVisibility() == View.VISIBLE) {
                for (int i = 0; i < pageSliderPages.scrollViewChild.getChildCount(); i++) {
                    PageSliderPagesRowPair view = (PageSliderPagesRowPair) pageSliderPages.scrollViewChild.getChildAt(i);
                    view.buildSelection(selectedPage);

                    if (view.page == selectedPage || view.pageNext == selectedPage) {
                        int l = pageSliderPages.scrollView.getScrollX();
                        int r = l + pageSliderPages.scrollView.getWidth();
                        // If the selected pair's left or right edge is outside the viewport, the
                        // strip scrolls by the smaller edge distance plus padding. For example,
                        // scroll x 1000 and width 600 give a right edge of 1600; a row with right
                        // edge 1900 and padding 10 gives right = -310, so the scroll goes to 1320.
                        if (view.getLeft() < l || view.getLeft() > r || view.getRight() + view.sliderPages.padding < l || view.getRight() + view.sliderPages.padding > r) {
                            final int left = view.getLeft() + view.sliderPages.padding - l;
                            final int right = r - (view.getRight() + view.sliderPages.padding);
                            int position = Math.min(Math.abs(left), Math.abs(right));
                            if (position == Math.abs(left)) {
                                pageSliderPages.scrollView.smoothScrollTo(pageSliderPages.scrollView.getScrollX() - position - view.sliderPages.padding, 0);
                            } else {
                                pageSliderPages.scrollView.smoothScrollTo(pageSliderPages.scrollView.getScrollX() + position + view.sliderPages.padding, 0);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Host notification that the page changed elsewhere: the cached page is dropped so
     * getCurrentPage() re-reads it from the library item.
     */
    public void onPageChanged() {
        lastScrollTouched = pageSliderPages.scrollView;
        currentPage = null;
        updateSelection();
    }

    /**
     * A tap above the slider shortens the pending hide to 300 ms, but only while more than 500 ms
     * (300 + 200) remain. For example, a hide 7000 ms away is brought forward, while one 400 ms
     * away is left as is.
     */
    public void handleOutsideClick(MotionEvent ev) {
        if (getVisibility() == View.VISIBLE && pageSliderPages.getVisibility() == View.VISIBLE) {
            // check y position for navigation bar: getHeight();
            Display display = ((WindowManager) GApp.sInstance.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if (ev.getY() > 0 && ev.getY() < display.getHeight() - getHeight()) {
                if (hidePagesTime > 0 && System.currentTimeMillis() + CLICK_OUTSIDE_DELAY_TIME_MILLISECONDS + 200 < hidePagesTime) {
                    startTimer(CLICK_OUTSIDE_DELAY_TIME_MILLISECONDS);
                }
            }
        }
    }

    /**
     * Reports only the page strip's visibility, not this whole view's.
     */
    public boolean isPageSliderViewVisible() {
        return pageSliderPages.getVisibility() == View.VISIBLE;
    }

    /**
     * Null once destroy() has cleared the controller.
     */
    public PdfDocument getPdfDocument() {
        return mPdfDocumentController == null ? null : mPdfDocumentController.getDocument();
    }

    /**
     * Index of the first selected section row, or -1 when none is selected.
     */
    private int getSelectedSection() {
        for (int i = 0; i < pageSliderSectionView.scrollViewChild.getChildCount(); i++) {
            View view = pageSliderSectionView.scrollViewChild.getChildAt(i);
            PageSliderSectionRowHolder viewHolder = (PageSliderSectionRowHolder) view.getTag();
            if (viewHolder.isSelected()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Up, down, enter and escape hide the page strip and hand focus back, but only when a listener
     * is set; they are reported as handled either way. Left and right click the previous or next
     * section, wrapping around: with 5 sections and index 0 selected, left selects 4. With no
     * section selected, the break is skipped and the key falls through to the default branch.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;
        // The switch uses KeyCodes.getKeyCode(event) rather than the raw keyCode argument, and the
        // same call decides left or right below.
        switch (KeyCodes.getKeyCode(event)) {
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_ESCAPE: {
                if (listener != null) {
                    showItems(false);
                    listener.onChangeFocus();
                }
                break;
            }
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT: {
                int viewSectionToClick = getSelectedSection();
                if (viewSectionToClick != -1) {
                    if (KeyCodes.getKeyCode(event) == KeyEvent.KEYCODE_DPAD_LEFT) {
                        viewSectionToClick--;
                    } else {
                        viewSectionToClick++;
                    }
                    if (viewSectionToClick < 0) {
                        viewSectionToClick = pageSliderSectionView.scrollViewChild.getChildCount() - 1;
                    }
                    if (viewSectionToClick >= pageSliderSectionView.scrollViewChild.getChildCount()) {
                        viewSectionToClick = 0;
                    }
                    final View viewToClick = pageSliderSectionView.scrollViewChild.getChildAt(viewSectionToClick);
                    viewToClick.performClick();
                    break;
                }
            }
            default: {
                handled = super.onKeyDown(keyCode, event);
                break;
            }
        }
        return handled;
    }
}
