/*
 * Wraps a vertical RecyclerView in the ListLayoutBase root, loads its adapter on a background
 * pool, and switches between a loading status view, the list and an empty hint. loadAdapterAsync
 * cancels any pending load, shows the status view, runs the listener's loadAdapter through
 * sThreadPool and posts setAdapter back through HandlerHolder's handler. setAdapter moves the data
 * observer to the new adapter and calls finishLoading. finishLoading either collapses the whole
 * view, when mHideWhenEmpty is set and there are no items, or fades the list in and the status
 * out. finishLoadingAnimationEnd then settles the final visibilities, and detaching cancels both
 * the pending load and the delayed runnable.
 */
package com.evsanor.pressreader.android.view;

import android.app.Activity;
import android.content.Context;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.HandlerHolder;
import com.evsanor.pressreader.android.core.ThreadPool;

public class ListLayoutRecyclerView extends ListLayoutBase {

    /**
     * Keeps the empty hint in step with the adapter after loading, shown only while the adapter
     * has no items; only whole changes, insertions and removals are watched, so item range changes
     * and moves leave the hint as it is.
     */
    private final RecyclerView.AdapterDataObserver mObserver = new RecyclerView.AdapterDataObserver() {

        private void handleChange() {
            RecyclerView.Adapter a = getAdapter();

            if (a != null) {
                txtEmptyHint.setVisibility(a.getItemCount() > 0 ? View.GONE : View.VISIBLE);
            }
        }

        @Override
        public void onChanged() {
            handleChange();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            handleChange();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            handleChange();
        }
    };

    /**
     * Callback pair for loadAdapterAsync: loadAdapter runs on a sThreadPool thread, while
     * onSetAdapter is posted through HandlerHolder's handler right after setAdapter and receives
     * the same adapter.
     */
    public static abstract class ListAdapterLoaderListener {
        abstract public RecyclerView.Adapter loadAdapter();

        public void onSetAdapter(RecyclerView.Adapter adapter) {
        }
    }

    /**
     * Held in a field so that startLoading and onDetachedFromWindow can remove the same instance
     * that finishLoading posts with a delay.
     */
    private final Runnable mRunnableFinishLoadingAnimationEnd = new Runnable() {
        public void run() {
            finishLoadingAnimationEnd();
        }
    };

    private RecyclerView mList;

    // Layout height the view had before the empty collapse, used when it is shown again.
    private int mLayoutHeightBeforeHide;

    /**
     * Inflation is skipped in the layout editor, so mList stays null there; the RecyclerView is
     * taken as the root's first child, so it must end up at index 0 after inflating.
     */
    public ListLayoutRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            ViewGroup root = getRoot();
            LayoutInflater.from(getContext()).inflate(R.layout.list_layout_recyclerview, root);
            mList = (RecyclerView) root.getChildAt(0);
            mList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancelling before super stops a load that finishes after detach from calling setAdapter,
        // and removing the delayed runnable stops it changing visibilities afterwards.
        cancelLoadAdapter();
        HandlerHolder.getHandler().removeCallbacks(mRunnableFinishLoadingAnimationEnd);

        super.onDetachedFromWindow();
    }

    /**
     * Marks the task cancelled so its isValid checks fail at every stage, and drops it from the
     * pool if it has not started; does nothing when no load is pending.
     */
    private void cancelLoadAdapter() {
        if (mLoadAdapterRunnable != null) {
            mLoadAdapterRunnable.cancel();
            sThreadPool.remove(mLoadAdapterRunnable);
            mLoadAdapterRunnable = null;
        }
    }

    public void shutdown() {
        cancelLoadAdapter();
    }

    /**
     * Each call replaces any earlier load, so only the latest listener's adapter is set. isValid
     * is checked before loading, after loading and again on the handler, because a cancel or the
     * activity finishing can happen between these steps. A dropped result leaves the status view
     * showing until a later load. getContext must be an Activity for the cast to succeed.
     */
    public void loadAdapterAsync(final ListAdapterLoaderListener listAdapterLoaderListener) {
        cancelLoadAdapter();
        startLoading();

        mLoadAdapterRunnable = new ThreadPool.TagedRunnable("ListLayout.loadAdapterAsync") {

            private boolean isValid() {
                Activity a = (Activity) getContext();
                return !isCanceled() && a != null && !a.isFinishing();
            }

            @Override
            public void run() {
                if (isValid()) {
                    final RecyclerView.Adapter adapter = listAdapterLoaderListener.loadAdapter();
                    if (isValid()) {
                        HandlerHolder.getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                if (isValid()) {
                                    setAdapter(adapter);
                                    listAdapterLoaderListener.onSetAdapter(adapter);
                                }
                            }
                        });
                    }
                }
            }
        };
        sThreadPool.execute(mLoadAdapterRunnable);
    }

    public RecyclerView getCurrentList() {
        return mList;
    }

    /**
     * Clears animations on the view, the list and the status, so a collapse or fade left over from
     * an earlier finishLoading stops. Also removes the pending end runnable so it cannot show the
     * list in the middle of a load.
     */
    private void startLoading() {
        HandlerHolder.getHandler().removeCallbacks(mRunnableFinishLoadingAnimationEnd);

        clearAnimation();
        mList.clearAnimation();
        status.clearAnimation();

        txtEmptyHint.setVisibility(View.GONE);
        setCurrentListVisibility(View.GONE);

        status.setVisibility(View.VISIBLE);
    }

    public RecyclerView.Adapter getAdapter() {
        return mList.getAdapter();
    }

    /**
     * The observer is removed from the old adapter before the swap, so it is never left on a
     * replaced adapter or registered twice; passing null empties the list and, with mHideWhenEmpty
     * set, collapses the view.
     */
    public void setAdapter(RecyclerView.Adapter adapter) {
        if (getAdapter() != null) {
            getAdapter().unregisterAdapterDataObserver(mObserver);
        }

        mList.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(mObserver);
        }

        finishLoading();
    }

    private void finishLoading() {
        RecyclerView.Adapter a = getAdapter();

        // A null adapter counts as empty here, unlike finishLoadingAnimationEnd and the observer,
        // which keep the hint hidden for null.
        if (mHideWhenEmpty && (a == null || a.getItemCount() == 0)) {
            // Height is saved only on the first collapse; otherwise a second empty load while
            // already hidden would save the collapsed height of 1.
            if (!mHidden) {
                mLayoutHeightBeforeHide = getLayoutParams().height;
            }
            mHidden = true;
            // Shrinks the layout height from the measured height to 0 over 500 ms; for example, a
            // measured height of 300 at interpolatedTime 0.25 gives 300 - 75 = 225. At the end the
            // view goes GONE with a height of 1. Cancel restores the height (mHeight when
            // positive, else the layout height captured when the animation was built) but still
            // leaves the view GONE.
            Animation anim = new Animation() {

                private final int measuredHeight = getMeasuredHeight();
                private final int height = mHeight <= 0 ? getLayoutParams().height : mHeight;

                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    if (interpolatedTime == 1f) {
                        setVisibility(View.GONE);
                        getLayoutParams().height = 1;
                    } else {
                        getLayoutParams().height = measuredHeight - (int) (measuredHeight * interpolatedTime);
                    }
                    requestLayout();
                }

                @Override
                public void cancel() {
                    setVisibility(View.GONE);
                    getLayoutParams().height = height;
                    requestLayout();

                    super.cancel();
                }

                @Override
                public boolean willChangeBounds() {
                    return true;
                }
            };
            anim.setDuration(500);
            setAnimation(anim);
        } else {
            // Reopens after a collapse. Without a fixed mHeight it restores the height saved
            // before hiding; with one, setHeight below restores it.
            if (mHideWhenEmpty && mHidden) {
                mHidden = false;
                setVisibility(View.VISIBLE);
                if (mHeight <= 0) {
                    getLayoutParams().height = mLayoutHeightBeforeHide;
                    requestLayout();
                }
            }

            if (mHeight > 0) {
                setHeight(mHeight);
            }

            // The list fades in over 400 ms while the status fades out over 500 ms.
            // finishLoadingAnimationEnd is reached both from the fade's end and from the 600 ms
            // post, so it runs even when the animation callback never fires, and running it twice
            // gives the same result.
            AlphaAnimation anim = new AlphaAnimation(0, 1);
            anim.setAnimationListener(new Animation.AnimationListener() {

                public void onAnimationEnd(Animation animation) {
                    finishLoadingAnimationEnd();
                }

                public void onAnimationRepeat(Animation animation) {
                }

                public void onAnimationStart(Animation animation) {
                }
            });

            anim.setDuration(400);
            mList.setAnimation(anim);

            AlphaAnimation logoAnimation = new AlphaAnimation(1, 0);
            logoAnimation.setAnimationListener(new Animation.AnimationListener() {

                public void onAnimationEnd(Animation animation) {
                    status.setVisibility(GONE);
                }

                public void onAnimationRepeat(Animation animation) {
                }

                public void onAnimationStart(Animation animation) {
                }
            });

            logoAnimation.setDuration(500);
            status.setAnimation(logoAnimation);

            HandlerHolder.getHandler().postDelayed(mRunnableFinishLoadingAnimationEnd, 600);
        }
    }

    /**
     * Final state after loading: status hidden, list shown, and the hint shown only for a non-null
     * adapter with zero items.
     */
    private void finishLoadingAnimationEnd() {
        status.setVisibility(View.GONE);
        RecyclerView.Adapter a = getAdapter();
        if (a != null && a.getItemCount() == 0) {
            txtEmptyHint.setVisibility(View.VISIBLE);
        } else {
            txtEmptyHint.setVisibility(View.GONE);
        }
        setCurrentListVisibility(View.VISIBLE);
    }

    /**
     * A tap anywhere on seeAllLayout is forwarded to the listener as a click on txtSeeAll, which
     * is marked pressed first; a null listener hides the see-all row.
     */
    public void setOnSeeAllClickListener(final View.OnClickListener listener) {
        seeAllLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    txtSeeAll.setPressed(true);
                    listener.onClick(txtSeeAll);
                }
            }
        });

        seeAllLayout.setVisibility(listener == null ? View.GONE : View.VISIBLE);
    }
}
