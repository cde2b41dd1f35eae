/*
 * Shows a titled list widget whose inner list can be a vertical list, a horizontal list, a grid or
 * a carousel, picked by the listType attribute or by setType, which inflates the matching layout
 * into the root container. The ListReflection inner class sends adapter, click, scroll and
 * selection calls to whichever list view is current. loadAdapterAsync builds an adapter on
 * sThreadPool, hands it to setAdapter through HandlerHolder's handler, and then finishLoading
 * swaps the progress spinner for the list. When hide-when-empty is set and the adapter is empty,
 * finishLoading collapses the whole layout instead. A data set observer keeps the empty hint in
 * step with the adapter's count.
 */
package com.evsanor.pressreader.android.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.HandlerHolder;
import com.evsanor.pressreader.android.core.ThreadPool;

import it.sephiroth.android.library.widget.HListView;
import it.sephiroth.android.library.widget.HeaderViewListAdapter;

public class ListLayout extends ListLayoutBase {

    /**
     * Callback pair for loadAdapterAsync: loadAdapter runs on a sThreadPool worker, and
     * onSetAdapter runs on HandlerHolder's handler right after setAdapter has installed the
     * result.
     */
    public static abstract class ListAdapterLoaderListener {
        public abstract ListAdapter loadAdapter();

        public void onSetAdapter() {
        }
    }

    private View mList;
    private ListReflection mListReflection;

    /**
     * Registered only on the adapter that is currently installed, so only that adapter's changes
     * reach the hint. With a count of 0 the empty hint is shown; with 3 it is hidden. Nothing
     * happens while there is no adapter.
     */
    private final DataSetObserver mObserver = new DataSetObserver() {
        public void onChanged() {
            if (getAdapter() != null) {
                txtEmptyHint.setVisibility(getAdapter().getCount() > 0 ? View.GONE : View.VISIBLE);
            }
            super.onChanged();
        }
    };

    /**
     * Kept as one field so that removeCallbacks can drop the delayed call posted by finishLoading.
     */
    private final Runnable mRunnableFinishLoadingAnimationEnd = new Runnable() {
        @Override
        public void run() {
            finishLoadingAnimationEnd();
        }
    };

    /**
     * Holds -1 only until the constructor replaces it with the attribute value or TYPE_LIST.
     */
    private int mType = -1;

    public ListLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        mType = TYPE_LIST;

        // The listType attribute overrides the TYPE_LIST default.
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ListLayoutType);
            mType = a.getInt(R.styleable.ListLayoutType_listType, TYPE_LIST);
            a.recycle();
        }

        // In the layout editor no list is inflated, so mList and mListReflection stay null there.
        if (!isInEditMode()) {
            setType(mType);
        }
    }

    /**
     * Maps a TYPE_ constant to its layout resource. Any other value leaves resId at 0, which the
     * two-argument overload rejects; for example, type 7 throws "Unknown resId".
     */
    public void setType(int type) {

        int resId = 0;
        switch (type) {
            case TYPE_LIST:
                resId = R.layout.list_layout_listview;
                break;
            case TYPE_LIST_HORIZONTAL:
                resId = R.layout.list_layout_horizontal;
                break;
            case TYPE_GRID:
                resId = R.layout.list_layout_grid;
                break;
            case TYPE_CAROUSEL:
                resId = R.layout.list_layout_carousel;
                break;
        }
        setType(type, resId);
    }

    public void setType(int type, int resId) {
        if (resId <= 0)
            throw new RuntimeException("Unknown resId");

        // Removes the observer and clears the adapter before the old list view is discarded, so
        // the old adapter stops updating this layout's hint. The new list starts with no adapter,
        // and the caller must set one again.
        if (mList != null) {
            ListAdapter oldAdapter = getAdapter();
            if (oldAdapter != null) {
                oldAdapter.unregisterDataSetObserver(mObserver);
            }
            mListReflection.setAdapter(null);
        }

        ViewGroup rootView = getRoot();
        rootView.removeAllViews();

        mType = type;

        // The inflated layout must put its list view as the root's first child, because
        // removeAllViews has just emptied the root and child 0 becomes mList.
        LayoutInflater.from(getContext()).inflate(resId, rootView);
        mList = rootView.getChildAt(0);
        mListReflection = new ListReflection();
    }

    /**
     * Cancels a pending adapter load and the delayed finish call so that neither touches this view
     * after it leaves the window.
     */
    @Override
    protected void onDetachedFromWindow() {
        cancelLoadAdapter();
        HandlerHolder.getHandler().removeCallbacks(mRunnableFinishLoadingAnimationEnd);

        super.onDetachedFromWindow();
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
        mListReflection.setOnItemClickListener(onItemClickListener);
    }

    /**
     * Cancelling sets the flag that isValid checks, so a load already running drops its result.
     * Nulling the field makes repeated calls do nothing.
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
     * Cancelling first means only the most recent request can install an adapter. The context must
     * be an Activity, because isValid casts it.
     */
    public void loadAdapterAsync(final ListAdapterLoaderListener listAdapterLoaderListener) {
        cancelLoadAdapter();
        startLoading();

        mLoadAdapterRunnable = new ThreadPool.TagedRunnable("ListLayout.loadAdapterAsync") {
            private boolean isValid() {
                Activity activity = (Activity) ListLayout.this.getContext();
                return !isCanceled() && (activity != null) && !activity.isFinishing();
            }

            @Override
            public void run() {
                // Validity is checked three times: before the possibly slow loadAdapter, after it
                // returns, and again when the posted runnable runs. A cancel or a finishing
                // activity at any of those points discards the adapter.
                if (isValid()) {
                    final ListAdapter listAdapter = listAdapterLoaderListener.loadAdapter();

                    if (isValid()) {
                        HandlerHolder.getHandler().post(new Runnable() {
                            public void run() {
                                if (isValid()) {
                                    setAdapter(listAdapter);
                                    listAdapterLoaderListener.onSetAdapter();
                                }
                            }
                        });
                    }
                }
            }
        };
        sThreadPool.execute(mLoadAdapterRunnable);
    }

    public View getCurrentList() {
        return mList;
    }

    /**
     * Removes the delayed finish call and any running animations from an earlier finishLoading, so
     * a previous load cannot reveal the list while this one is still in progress.
     */
    private void startLoading() {
        HandlerHolder.getHandler().removeCallbacks(mRunnableFinishLoadingAnimationEnd);
        clearAnimation();
        mList.clearAnimation();
        status.clearAnimation();
        txtEmptyHint.setVisibility(View.GONE);

        setCurrentListVisibility(GONE);
        status.setVisibility(View.VISIBLE);
    }

    public int getListType() {
        return mType;
    };

    public ListAdapter getAdapter() {
        return mListReflection.getAdapter();
    }

    /**
     * Moves the observer from the old adapter to the new one. A null adapter is accepted, and
     * finishLoading then treats it as empty.
     */
    public void setAdapter(ListAdapter listAdapter) {
        if (getAdapter() != null) {
            getAdapter().unregisterDataSetObserver(mObserver);
        }

        mListReflection.setAdapter(listAdapter);

        if (listAdapter != null) {
            listAdapter.registerDataSetObserver(mObserver);
        }
        finishLoading();
    }

    private void finishLoading() {
        HandlerHolder.getHandler().removeCallbacks(mRunnableFinishLoadingAnimationEnd);
        clearAnimation();
        mList.clearAnimation();

        final ListAdapter adapter = getAdapter();
        // The collapse branch runs only when hide-when-empty is set and the adapter is null or has
        // no items. Otherwise the list fades in.
        if (mHideWhenEmpty && ((adapter == null || adapter.isEmpty()))) {
            mHidden = true;

            Animation animation = new Animation() {
                // Both sizes are captured once, when the animation is created, not on each frame.
                private final int measuredHeight = getMeasuredHeight();
                private final int height = (mHeight <= 0) ? getLayoutParams().height : mHeight;

                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    // The height shrinks linearly. With a measured height of 300, a time of 0.5
                    // gives 300 - 150 = 150. At time 1 the view becomes GONE with a height of 1.
                    if (interpolatedTime == 1) {
                        setVisibility(View.GONE);
                        getLayoutParams().height = 1;
                    } else {
                        getLayoutParams().height = measuredHeight - (int) (measuredHeight * interpolatedTime);
                    }
                    requestLayout();
                }

                // A cancelled collapse still ends with the view GONE, but restores the full
                // height: mHeight when it is positive, otherwise the layout-params height captured
                // at creation.
                @Override
                public void cancel() {
                    setVisibility(View.GONE);
                    getLayoutParams().height = height;
                    requestLayout();
                    super.cancel();
                }

                // Returning true tells the framework that this animation changes the view's
                // bounds.
                @Override
                public boolean willChangeBounds() {
                    return true;
                }
            };

            animation.setDuration(500);
            setAnimation(animation);
        } else {
            // The list fades in over 400 ms while the spinner fades out over 500 ms.
            AlphaAnimation listVisibleAnimation = new AlphaAnimation(0f, 1f);
            listVisibleAnimation.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {

                }

                public void onAnimationRepeat(Animation animation) {

                }

                public void onAnimationEnd(Animation animation) {
                    finishLoadingAnimationEnd();
                }
            });
            listVisibleAnimation.setDuration(400);
            mList.setAnimation(listVisibleAnimation);

            AlphaAnimation statusInvisibleAnimation = new AlphaAnimation(1f, 0f);
            statusInvisibleAnimation.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {
                }

                public void onAnimationRepeat(Animation animation) {
                }

                public void onAnimationEnd(Animation animation) {
                    status.setVisibility(View.GONE);
                }
            });
            statusInvisibleAnimation.setDuration(500);
            status.setAnimation(statusInvisibleAnimation);

            // Posted at 600 ms, after both fades, so finishLoadingAnimationEnd still runs when the
            // list's end callback does not fire. When both fire, it runs twice and repeats the
            // same visibility settings.
            HandlerHolder.getHandler().postDelayed(mRunnableFinishLoadingAnimationEnd, 600);
        }
    }

    /**
     * A null adapter hides the empty hint; only an adapter with a count of 0 shows it.
     */
    private void finishLoadingAnimationEnd() {
        status.setVisibility(View.GONE);

        ListAdapter adapter = getAdapter();
        if (adapter != null && adapter.getCount() == 0) {
            txtEmptyHint.setVisibility(View.VISIBLE);
        } else {
            txtEmptyHint.setVisibility(View.GONE);
        }

        setCurrentListVisibility(VISIBLE);
        // Deferred to a later message. It makes a layout hidden by the collapse visible again and
        // reapplies mHeight, replacing the height of 1 that the collapse left.
        post(new Runnable() {
            public void run() {
                if (mHideWhenEmpty && mHidden) {
                    mHidden = false;
                    setVisibility(View.VISIBLE);
                }

                if (mHeight > 0) {
                    setHeight(mHeight);
                }
                requestLayout();
            }
        });
    }

    /**
     * A click on the see-all area marks txtSeeAll as pressed and passes txtSeeAll, not the area,
     * to the listener. A null listener hides the area.
     */
    public void setOnSeeAllClickListener(final OnClickListener listener) {
        seeAllLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (listener != null) {
                    txtSeeAll.setPressed(true);
                    listener.onClick(txtSeeAll);
                }
            }
        });
        seeAllLayout.setVisibility(listener == null ? View.GONE : View.VISIBLE);
    }

    public void setDividerHeight(int height) {
        if (mList instanceof ListView) {
            ((ListView) mList).setDividerHeight(height);
        }
        // TODO: add it for other types
    }

    public int getFirstVisiblePosition() {
        return mListReflection.getFirstVisiblePosition();
    }

    public void setPosition(int position) {
        mListReflection.setPosition(position);
    }

    public void smoothScrollToPosition(int position) {
        mListReflection.smoothScrollToPosition(position);
    }

    public void setSelector(int resId) {
        mListReflection.setSelector(resId);
    }

    public void setFastScrollEnabled(boolean enabled) {
        mListReflection.setFastScrollEnabled(enabled);
    }

    //convert to an interface and propagate api to its subclasses
    private class ListReflection {
        private void throwNotImplemented() throws RuntimeException {
            throw new RuntimeException("Not implemented. Type: " + String.valueOf(mList));
        }

        public void setOnItemClickListener(final AdapterView.OnItemClickListener listener) {
            if (mList instanceof AdapterView) {
                ((AdapterView) mList).setOnItemClickListener(listener);
            } else if (mList instanceof HListView) {
                if (listener != null) {
                    ((HListView) mList).setOnItemClickListener(new it.sephiroth.android.library.widget.AdapterView.OnItemClickListener() {
                        public void onItemClick(it.sephiroth.android.library.widget.AdapterView<?> parent, View view, int position, long id) {
                            listener.onItemClick(mDummyAdapter, view, position, id);
                        }
                    });
                }
            } else if (mList instanceof ListLayoutViewInterface) {
                ((ListLayoutViewInterface) mList).setOnItemClickListener(listener);
            } else {
                throwNotImplemented();
            }
        }

        public int getFirstVisiblePosition() {
            if (mList instanceof AdapterView) {
                return ((AdapterView) mList).getFirstVisiblePosition();
            } else if (mList instanceof HListView) {
                return ((HListView) mList).getFirstVisiblePosition();
            } else if (mList instanceof ListLayoutViewInterface) {
                return ((ListLayoutViewInterface) mList).getFirstVisiblePosition();
            } else {
                throwNotImplemented();
                // Never reached, since throwNotImplemented always throws; the return is still
                // needed for the method to compile.
                return -1;
            }
        }

        public ListAdapter getAdapter() {
            Adapter adapter = null;

            if (mList instanceof AdapterView) {
                if (mList instanceof ExpandableListView) {
                    ExpandableListAdapter expandableAdapter = ((ExpandableListView) mList).getExpandableListAdapter();
                    // Wrapper adapters, such as the one a ListView adds for headers and footers,
                    // are unwrapped so that callers get back the adapter given to setAdapter. A
                    // framework adapter that is not a ListAdapter yields null.
                    adapter = (expandableAdapter instanceof WrapperListAdapter) ? ((WrapperListAdapter) expandableAdapter).getWrappedAdapter() : (ListAdapter) expandableAdapter;
                } else {
                    Adapter viewAdapter = ((AdapterView) mList).getAdapter();
                    if (viewAdapter != null) {
                        adapter = (viewAdapter instanceof WrapperListAdapter) ? ((WrapperListAdapter) viewAdapter).getWrappedAdapter() : (viewAdapter instanceof ListAdapter) ? (ListAdapter) viewAdapter : null;
                    }
                }
            } else if (mList instanceof HListView) {
                ListAdapter viewAdapter = ((HListView) mList).getAdapter();
                // Unwraps the library's header wrapper in the same way.
                adapter = (viewAdapter instanceof HeaderViewListAdapter) ? ((HeaderViewListAdapter) viewAdapter).getWrappedAdapter() : viewAdapter;
            } else if (mList instanceof ListLayoutViewInterface) {
                adapter = ((ListLayoutViewInterface) mList).getAdapter();
            } else {
                throwNotImplemented();
            }
            return (ListAdapter) adapter;
        }

        public void setAdapter(ListAdapter listAdapter) {
            if (mList instanceof AdapterView) {
                // For an ExpandableListView the adapter must also implement ExpandableListAdapter,
                // or the cast throws ClassCastException; null passes through.
                if (mList instanceof ExpandableListView) {
                    ((ExpandableListView) mList).setAdapter((ExpandableListAdapter) listAdapter);
                } else {
                    ((AdapterView) mList).setAdapter(listAdapter);
                }
            } else if (mList instanceof HListView) {
                ((HListView) mList).setAdapter(listAdapter);
            } else if (mList instanceof ListLayoutViewInterface) {
                ((ListLayoutViewInterface) mList).setAdapter(listAdapter);
            } else {
                throwNotImplemented();
            }
        }

        public void setPosition(int position) {
            // Every failure is caught and printed, including the unsupported-type exception, so
            // setPosition never throws, unlike the other operations.
            try {
                if (mList instanceof AdapterView) {
                    ((AdapterView) mList).setSelection(position);
                } else if (mList instanceof HListView) {
                    ((HListView) mList).setSelection(position);
                } else if (mList instanceof ListLayoutViewInterface) {
                    ((ListLayoutViewInterface) mList).setSelection(position);
                } else {
                    throwNotImplemented();
                }
            } catch (Throwable tr) {
                tr.printStackTrace();
            }
        }

        public void smoothScrollToPosition(int position) {
            // Checks AbsListView rather than AdapterView because smoothScrollToPosition is
            // declared there.
            if (mList instanceof AbsListView) {
                ((AbsListView) mList).smoothScrollToPosition(position);
            } else if (mList instanceof HListView) {
                ((HListView) mList).smoothScrollToPosition(position);
            } else if (mList instanceof ListLayoutViewInterface) {
                ((ListLayoutViewInterface) mList).smoothScrollToPosition(position);
            } else {
                throwNotImplemented();
            }
        }

        public void setSelector(int resId) {
            if (mList instanceof AbsListView) {
                ((AbsListView) mList).setSelector(resId);
            } else if (mList instanceof HListView) {
                ((HListView) mList).setSelector(resId);
            } else if (mList instanceof ListLayoutViewInterface) {
                ((ListLayoutViewInterface) mList).setSelector(resId);
            } else {
                throwNotImplemented();
            }
        }

        public void setFastScrollEnabled(boolean enabled) {
            if (mList instanceof AbsListView) {
                ((AbsListView) mList).setFastScrollEnabled(enabled);
            }
            // TODO: add it for other types
        }
    }

    /**
     * Lets a custom list view that is not an AdapterView or HListView be driven by ListLayout
     * through these calls.
     */
    public interface ListLayoutViewInterface {
        void setSelection(int position);

        void setSelector(int resId);

        void setAdapter(ListAdapter listAdapter);

        ListAdapter getAdapter();

        void setOnItemClickListener(AdapterView.OnItemClickListener listener);

        int getFirstVisiblePosition();

        void smoothScrollToPosition(int position);
    }

    private final DummyAdapterView mDummyAdapter = new DummyAdapterView();

    // Passed as the parent view to item click listeners of lists that are not AdapterViews
    private class DummyAdapterView extends AdapterView {
        /**
         * Its adapter calls forward to the enclosing layout, so a click listener that calls
         * parent.getAdapter() gets the same unwrapped adapter as ListLayout.getAdapter.
         */
        public DummyAdapterView() {
            super(ListLayout.this.getContext());
        }

        @Override
        public Adapter getAdapter() {
            return ListLayout.this.getAdapter();
        }

        @Override
        public void setAdapter(Adapter adapter) {
            ListLayout.this.setAdapter((ListAdapter) adapter);
        }

        @Override
        public View getSelectedView() {
            throw new RuntimeException("Not implemented");
        }

        @Override
        public void setSelection(int position) {
            throw new RuntimeException("Not implemented");
        }
    }
}
