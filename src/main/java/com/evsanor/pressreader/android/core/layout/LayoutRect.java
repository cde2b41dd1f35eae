/*
 * Integer rectangle in page coordinates, stored as an origin plus a size. It can be built from a
 * space-separated string, four strings, four ints or a RectF, and converted back to an Android
 * Rect or a scaled RectF or Rect, where right = x + width and bottom = y + height.
 */
package com.evsanor.pressreader.android.core.layout;

import android.graphics.Rect;
import android.graphics.RectF;

public class LayoutRect {

    public int x;
    public int y;
    public int width;
    public int height;

    /**
     * Needs at least four tokens separated by single spaces; any extra tokens are ignored.
     */
    private LayoutRect(String s) {
        String[] p  = s.split(" ");
        init(p[0], p[1], p[2], p[3]);
    }

    public LayoutRect(String x, String y, String width, String height) {
        init(x, y, width, height);
    }

    public LayoutRect(RectF rect) {
        this.x = (int)rect.left;
        this.y = (int)rect.top;
        this.width = (int)rect.width();
        this.height = (int)rect.height();
    }

    public LayoutRect(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    private void init(String x, String y, String width, String height) {
        this.x = Integer.parseInt(x);
        this.y = Integer.parseInt(y);
        this.width = Integer.parseInt(width);
        this.height = Integer.parseInt(height);
    }

    public int getSize() {
        return width * height;
    }

    /**
     * Returns null instead of throwing: fewer than four tokens, a non-integer token (including the
     * empty token left by a double space), or null input all end here.
     */
    public static LayoutRect create(String s) {
        LayoutRect r = null;
        try {
            r = new LayoutRect(s);
        } catch (Exception e) {
        }
        return r;
    }

    public Rect getRect() {
        return new Rect(x, y, x + width, y + height);
    }

    public RectF getRectF(float scale) {
        return new RectF(x * scale, y * scale, (x + width) * scale, (y + height) * scale);
    }

    public Rect getRect(float scale) {
        return new Rect((int)(x * scale), (int) (y * scale), (int)((x + width) * scale), (int)((y + height) * scale));
    }

    /**
     * Both edges count as inside: rect (10, 20, 5, 5) contains (10, 20) and (15, 25).
     */
    public boolean contains(int x, int y) {
        return x >= this.x && x <= this.x + this.width && y >= this.y && y <= this.y + this.height;
    }
}
