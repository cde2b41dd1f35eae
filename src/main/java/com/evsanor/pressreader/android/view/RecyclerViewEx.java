/*
 * Drives endless loading for RecyclerView lists. The scroll listener asks an EndlessAdapter to
 * load more once the loaded items fall within reach of the visible window, and only while the
 * adapter reports that nothing is loading and more items exist. Separately, it counts scroll state
 * changes that arrive without any actual scrolling, and calls onDrawEdge 100 ms after the last of
 * three or more such changes. The listener casts the RecyclerView's layout manager to
 * LinearLayoutManager and its adapter to EndlessAdapter, so any other types throw
 * ClassCastException.
 */
package com.evsanor.pressreader.android.view;

import android.content.Context;
import android.os.Handler;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class RecyclerViewEx extends RecyclerView {

    public RecyclerViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static class EndlessLoadingHolder extends ViewHolder {

        public EndlessLoadingHolder(View itemView) {
            super(itemView);
        }
    }

    public static abstract class EndlessAdapter<VH extends ViewHolder> extends Adapter<VH> {
        public abstract int getTotalItemCount();
        public abstract int getLoadedItemCount();

        public abstract void loadMore();

        /**
         * Only subclasses write this flag, and onScrolled only reads it. It must be true while a
         * load is in flight, or every scroll event that meets the threshold calls loadMore again.
         */
        private boolean loading = false;

        public boolean isLoading () {
            return loading;
        }
        public void setIsLoading(boolean value) {
            loading = value;
        }
    }

    public static class EndlessRecyclerOnScrollListener extends OnScrollListener {
        /**
         * Counts scroll state changes since the last onScrolled call. onScrolled and the runnable
         * both reset it to zero.
         */
        private int states;
        private Runnable runnable = new Runnable() {

            @Override
            public void run() {
                if (states >= 3) {
                    states = 0;
                    onDrawEdge();
                }
            }
        };
        /**
         * The no-argument Handler binds to the Looper of the thread that creates the listener, so
         * that thread must have one.
         */
        private Handler handler = new Handler();

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            // Cancelling first restarts the 100 ms window. If a third change posts the runnable
            // and a fourth change follows, onDrawEdge fires only once, 100 ms after the fourth.
            handler.removeCallbacks(runnable);
            states++;
            // Several state changes without any scrolling mean the list hit its edge
            if (states >= 3) {
                handler.postDelayed(runnable, 100);
            }

            super.onScrollStateChanged(recyclerView, newState);
        }

        /**
         * This hook does nothing by default. Subclasses override it to react when the list is
         * pushed against an edge.
         */
        protected void onDrawEdge() {
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // Real movement cancels a pending edge callback and restarts the count.
            handler.removeCallbacks(runnable);
            states = 0;

            int visibleItemCount = recyclerView.getChildCount();
            int firstVisibleItem = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();

            EndlessAdapter adapter = (EndlessAdapter) recyclerView.getAdapter();
            int totalItemCount = adapter.getTotalItemCount();
            int loadedItemCount = adapter.getLoadedItemCount();

            if (!adapter.isLoading() && loadedItemCount < totalItemCount) {
                // Loading starts when fewer than two screens of loaded items remain past the first
                // visible one. For example, with 10 visible children, first visible position 15
                // and 30 loaded, 20 + 15 = 35 > 30, so loadMore runs.
                if (visibleItemCount * 2 + firstVisibleItem > loadedItemCount) {
                    adapter.loadMore();
                }
            }
        }
    }
}
