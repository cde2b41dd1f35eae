package com.evsanor.pressreader.android.core.advertisement;

import android.view.Gravity;

/**
 * Screen edge a popup advertisement is attached to.
 */
public enum AlignmentEnum {
    LEFT,
    TOP,
    RIGHT,
    BOTTOM;

    /**
     * The popup gravity for the edge; a null alignment throws NullPointerException.
     */
    public static int parseGravity(AlignmentEnum alignment) {
        // Switching on a null enum throws NullPointerException.
        switch (alignment) {
            case LEFT:
                // LEFT and RIGHT are absolute gravities, so they do not flip in right-to-left
                // layouts.
                return Gravity.LEFT;
            case RIGHT:
                return Gravity.RIGHT;
            case TOP:
                return Gravity.TOP;
            case BOTTOM:
            default:
                return Gravity.BOTTOM;
        }
    }
}
