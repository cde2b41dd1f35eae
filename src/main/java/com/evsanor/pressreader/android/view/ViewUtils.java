package com.evsanor.pressreader.android.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;
import com.evsanor.pressreader.android.R;

/**
 * Static helpers for views and the screen.
 */
public class ViewUtils {

    /**
     * 5% larger while pressed; both growing and shrinking take 100 ms.
     */
    private static final float ZOOM_IN_SCALE = 1.05f;
    private static final int ZOOM_IN_DURATION_MILLISECONDS = 100;

    private ViewUtils() {
    }

    /**
     * Fills screenFrame with the window's visible frame and viewLocation with the view's bounds,
     * both relative to the frame's top-left corner (the origin of a window laid out in that frame,
     * such as the tips dialog); screenFrame is moved to (0, 0).
     */
    public static void getViewAbsLocation(View view, Rect viewLocation, Rect screenFrame) {
        final int[] location = new int[2];
        view.getLocationOnScreen(location);
        view.getWindowVisibleDisplayFrame(screenFrame);
        // Example: a view at screen (40, 300) with the frame starting at (0, 75) gets viewLocation
        // (40, 225) plus its size.
        final int left = location[0] - screenFrame.left;
        final int top = location[1] - screenFrame.top;
        viewLocation.set(left, top, left + view.getWidth(), top + view.getHeight());
        // Keeps the frame's width and height.
        screenFrame.offsetTo(0, 0);
    }

    /**
     * The view grows slightly while pressed and returns to its size on release. The touch is not
     * consumed, so the view's own click and long click still fire.
     */
    public static void zoomInPerformAsClick(View view) {
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The masked action ignores the pointer index bits, so multi-touch events still
                // match. Moves leave the scale as it is.
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        v.animate().scaleX(ZOOM_IN_SCALE).scaleY(ZOOM_IN_SCALE).setDuration(ZOOM_IN_DURATION_MILLISECONDS).start();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        v.animate().scaleX(1f).scaleY(1f).setDuration(ZOOM_IN_DURATION_MILLISECONDS).start();
                        break;
                }
                // Returning false lets the view's onTouchEvent run, and that is what raises click
                // and long click.
                return false;
            }
        });
    }

    /**
     * Width and height of the display in pixels, in the current orientation.
     */
    public static Pair<Integer, Integer> getScreenSize() {
        final DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) GApp.sInstance.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
        return new Pair<Integer, Integer>(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * 0 in portrait (display not wider than high), 1 in landscape.
     */
    public static int getOrientation() {
        final Pair<Integer, Integer> size = getScreenSize();
        // A square display counts as portrait.
        return size.first <= size.second ? 0 : 1;
    }

    /**
     * Releases what a finished screen's view tree holds: drawable callbacks and images, and the
     * children of every group except adapter views, which manage their own children.
     */
    public static void destroy(View view) {
        if (view.getBackground() != null) {
            // Cuts the drawable's link back to the view, so it cannot keep the finished view tree
            // in memory.
            view.getBackground().setCallback(null);
        }
        if (view instanceof ImageView) {
            ((ImageView) view).setImageDrawable(null);
        }
        if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            // Children are released before they are removed. An adapter view's children are still
            // visited for drawables, but never removed, because AdapterView throws on
            // removeAllViews.
            for (int i = 0; i < group.getChildCount(); i++) {
                destroy(group.getChildAt(i));
            }
            if (!(view instanceof AdapterView)) {
                group.removeAllViews();
            }
        }
    }

    /**
     * A screen's content: the details frame (R.id.content_frame) alone, or with two panes the menu frame
     * (R.id.panel_1) beside it, a third of the width, behind a one-pixel divider.
     */
    public static View createPanesView(Context context, boolean twoPanes) {
        FrameLayout details = new FrameLayout(context);
        // Both layouts give the details frame the same id, so code that looks it up finds it
        // either way.
        details.setId(R.id.content_frame);
        if (!twoPanes) {
            // With one pane the frame is returned without layout params; the container it is added
            // to supplies them.
            return details;
        }

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.HORIZONTAL);

        FrameLayout menu = new FrameLayout(context);
        menu.setId(R.id.panel_1);
        // Zero widths with weights 1 and 2 split the width left after the divider. Example: 1081
        // px with a 1 px divider gives 360 and 720.
        root.addView(menu, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));

        View divider = new View(context);
        divider.setBackgroundColor(context.getResources().getColor(R.color.menu_item_splitter));
        root.addView(divider, new LinearLayout.LayoutParams(GlobalConfiguration.getDimensionSize(1), ViewGroup.LayoutParams.MATCH_PARENT));

        root.addView(details, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 2));
        return root;
    }
}
