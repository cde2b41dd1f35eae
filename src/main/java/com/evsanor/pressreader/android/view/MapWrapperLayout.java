package com.evsanor.pressreader.android.view;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

/**
 * Wraps the map so the controls of a custom info window can be touched. The map shows an info
 * window only as a picture; while one is shown, each touch is first offered to the live info
 * window view, moved into its coordinates: the window stands centred above the marker's anchor,
 * raised by the marker's height. Touches it does not take go on to the map.
 */
public class MapWrapperLayout extends RelativeLayout {

    private GoogleMap mMap;
    private int mBottomOffsetPixels;
    private Marker mMarker;
    private View mInfoWindow;

    public MapWrapperLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * bottomOffsetPixels is the height of the marker icon, the gap between the marker's anchor
     * and the bottom of its info window.
     */
    public void init(GoogleMap map, int bottomOffsetPixels) {
        mMap = map;
        mBottomOffsetPixels = bottomOffsetPixels;
    }

    /**
     * Called from the info window adapter with the view it returns for the marker.
     */
    public void setMarkerWithInfoWindow(Marker marker, View infoWindow) {
        mMarker = marker;
        mInfoWindow = infoWindow;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean handled = false;
        // Touches go straight to the map unless a window is shown and both init and
        // setMarkerWithInfoWindow have run.
        if (mMarker != null && mMarker.isInfoWindowShown() && mMap != null && mInfoWindow != null) {
            final Point point = mMap.getProjection().toScreenLocation(mMarker.getPosition());
            // The offset is applied to a copy, so the map still receives the original coordinates;
            // the copy is recycled after use.
            final MotionEvent infoWindowEvent = MotionEvent.obtain(ev);
            // Example: anchor at (500, 800), window 200×100, offset 60: a touch at (450, 650)
            // becomes (50, 10), inside the window.
            infoWindowEvent.offsetLocation(-point.x + mInfoWindow.getWidth() / 2,
                    -point.y + mInfoWindow.getHeight() + mBottomOffsetPixels);
            handled = mInfoWindow.dispatchTouchEvent(infoWindowEvent);
            infoWindowEvent.recycle();
        }
        // A touch the window takes never reaches the map.
        return handled || super.dispatchTouchEvent(ev);
    }
}
