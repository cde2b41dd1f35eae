/*
 * Models a labelled, bordered, filled overlay painted over rectangles on one page of a library
 * item, and moves it between XML, the database and the screen. LoaderFromLicenseXml attaches SAX
 * listeners that build overlays from Page, Expunge and Rect elements. When the enclosing element
 * ends, it replaces the item's stored rows through ExpungeDbAdapter, if any overlays were parsed.
 * loadFromDb reads those rows back for an issue, and draw paints each overlay's rectangles onto a
 * canvas at the caller's scale and offset.
 */
package com.evsanor.pressreader.android.core.layout;

import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.StartElementListener;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.NDWrapper;
import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;
import com.evsanor.pressreader.android.core.layout.trx.ExpungeDbAdapter;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

public class Expunge {
    
    public static enum BorderStyle {
        None,
        Solid
    }
    
    public static enum BorderThickness {
        Thin,
        Medium,
        Thick
    }
    
    /**
     * Collects overlays while the parser runs. The listeners must be attached before parsing
     * starts, and the collected list is only persisted when the enclosing element ends.
     */
    public static class LoaderFromLicenseXml {
        
        /**
         * Filled in document order by the Expunge start listener; getPages hands out this same
         * list.
         */
        private List<Expunge> mPages = new ArrayList<Expunge>();
		
        public LoaderFromLicenseXml(final MyLibraryItem item, final String uri, final Element expunges) {
        	expunges.setEndElementListener(new EndElementListener() {
				
				@Override
				public void end() {
					// Deleting first keeps rows from an earlier load from staying beside the new
					// ones. An empty parse leaves the stored rows untouched.
					if (!mPages.isEmpty()) {
                        ExpungeDbAdapter.delete(item);
                        ExpungeDbAdapter.insert(mPages);
                    }
				}
			});
            
        	// Mutable holders shared by the anonymous listeners, which can only capture final
        	// locals. The Page start sets the current page number, and each Expunge start sets the
        	// overlay that the following Rect texts attach to.
        	final NDWrapper<Integer> currentPage = new NDWrapper<Integer>();
        	final NDWrapper<Expunge> currentExpunge = new NDWrapper<Expunge>();
        	Element page = expunges.getChild(uri, "Page");
        	page.setStartElementListener(new StartElementListener() {
				
				@Override
				public void start(Attributes attributes) {
					// A missing or non-numeric PageNumber throws NumberFormatException out of the
					// parse.
					currentPage.value = Integer.valueOf(attributes.getValue("PageNumber"));
				}
			});
        	
            Element expunge = page.getChild(uri, "Expunge");
            expunge.setStartElementListener(new StartElementListener() {
				
				@Override
				public void start(Attributes attributes) {
					Expunge page = new Expunge();
                    page.mMyLibraryItemId = item.getId();
                    page.mPageNumber = currentPage.value;
                    
                    page.mLabel = attributes.getValue("Label");
                    // Every numeric attribute is required; parseInt throws on a missing or
                    // non-numeric value.
                    page.mOrientation = Integer.parseInt(attributes.getValue("LabelOrientation"));
                    page.mFontName = attributes.getValue("FontName");
                    page.mFontSize = Integer.parseInt(attributes.getValue("FontSize"));
                    // Forces full alpha on the parsed RGB value, so a FontColor of 255 (0x0000FF)
                    // becomes 0xFF0000FF, opaque blue. Border and fill colours are treated the
                    // same way below.
                    page.mFontColor = Integer.parseInt(attributes.getValue("FontColor")) | 0xFF000000;
                    // The attribute text must match an enum constant name exactly, such as
                    // "Solid"; any other value or a missing one makes valueOf throw.
                    page.mBorderStyle = BorderStyle.valueOf(attributes.getValue("BorderStyle"));
                    page.mBorderThickness = BorderThickness.valueOf(attributes.getValue("BorderThickness"));
                    page.mBorderColor = Integer.parseInt(attributes.getValue("BorderColor")) | 0xFF000000;
                    page.mFillColor = Integer.parseInt(attributes.getValue("FillColor")) | 0xFF000000;
                    
                    mPages.add(page);
                    currentExpunge.value = page;
				}
			});
            
            // The Rect element's text is turned into a LayoutRect by LayoutRect.create and added
            // to the overlay opened by the enclosing Expunge element.
            expunge.getChild(uri, "Rect").setEndTextElementListener(new EndTextElementListener() { 
				
                @Override
                public void end(String body) {
                	currentExpunge.value.mRects.add(LayoutRect.create(body));
                }
            });
        }
        
        public int getCount() {
            return mPages.size();
        }
        
        public List<Expunge> getPages() {
            return mPages;
        }
    }
    
    private long mMyLibraryItemId;
    private int mPageNumber;
    
    private String mLabel;
    private int mOrientation;
    private String mFontName;
    private int mFontSize;
    private int mFontColor;
    
    private BorderStyle mBorderStyle;
    private BorderThickness mBorderThickness;
    private int mBorderColor;
    
    /**
     * Starts empty, so an overlay with no Rect elements, or whose stored rectangles fail to parse,
     * draws nothing.
     */
    private List<LayoutRect> mRects = new ArrayList<LayoutRect>();
    private int mFillColor;
    
    public long getMyLibraryItemId() {
        return mMyLibraryItemId;
    }

    public int getPageNumber() {
        return mPageNumber;
    }

    public String getLabel() {
        return mLabel;
    }

    public int getOrientation() {
        return mOrientation;
    }

    public String getFontName() {
        return mFontName;
    }

    public int getFontSize() {
        return mFontSize;
    }

    public int getFontColor() {
        return mFontColor;
    }

    public BorderStyle getBorderStyle() {
        return mBorderStyle;
    }

    public BorderThickness getBorderThickness() {
        return mBorderThickness;
    }

    public int getBorderColor() {
        return mBorderColor;
    }

    public List<LayoutRect> getRects() {
        return mRects;
    }

    public int getFillColor() {
        return mFillColor;
    }
    
    /**
     * Returns null when there is no issue or no cursor. Otherwise it returns a list, possibly
     * empty, with one overlay per row the adapter gives for the issue's library item, and the
     * cursor is closed in every case.
     */
    public static List<Expunge> loadFromDb(Issue issue) {
        if (issue == null) {
            return null;
        }
        
        Cursor cursor = ExpungeDbAdapter.getExpunges(issue.getMyLibraryItem());
        if (cursor == null) {
            return null;
        }

        Type listType = new TypeToken<ArrayList<LayoutRect>>() {}.getType();
        List<Expunge> expunges = new ArrayList<Expunge>();
        try {
            int MY_LIBRARY_ITEM_ID = cursor.getColumnIndex("my_library_item_id"); 
            int PAGE_NUMBER = cursor.getColumnIndex("page_number");
            int LABEL = cursor.getColumnIndex("label"); 
            int LABEL_ORIENTATION = cursor.getColumnIndex("label_orientation"); 
            int FONTNAME = cursor.getColumnIndex("font_name"); 
            int FONTSIZE = cursor.getColumnIndex("font_size"); 
            int FONTCOLOR = cursor.getColumnIndex("font_color"); 
            int BORDER_STYLE = cursor.getColumnIndex("border_style"); 
            int BORDER_THICKNESS = cursor.getColumnIndex("border_thickness"); 
            int BORDER_COLOR = cursor.getColumnIndex("border_color"); 
            int FILL_COLOR = cursor.getColumnIndex("fill_color");
            int RECTS = cursor.getColumnIndex("rects");
            
            while (cursor.moveToNext()) {
                Expunge page = new Expunge();
                
                page.mMyLibraryItemId = cursor.getLong(MY_LIBRARY_ITEM_ID);
                page.mPageNumber = cursor.getInt(PAGE_NUMBER);
                page.mLabel = cursor.getString(LABEL);
                page.mOrientation = cursor.getInt(LABEL_ORIENTATION);
                page.mFontName = cursor.getString(FONTNAME);
                page.mFontSize = cursor.getInt(FONTSIZE);
                page.mFontColor = cursor.getInt(FONTCOLOR);
                // Style and thickness columns are read as enum ordinals, not names as in the XML;
                // an ordinal outside the enum's range throws ArrayIndexOutOfBoundsException.
                page.mBorderStyle = BorderStyle.values()[cursor.getInt(BORDER_STYLE)];
                page.mBorderThickness = BorderThickness.values()[cursor.getInt(BORDER_THICKNESS)];
                page.mBorderColor = cursor.getInt(BORDER_COLOR);
                page.mFillColor = cursor.getInt(FILL_COLOR); 
                
                try {
                    // Rectangles are stored as one JSON array string. If Gson fails, the exception
                    // is printed and the overlay keeps its empty rectangle list instead of the row
                    // being dropped.
                    page.mRects = new Gson().fromJson(cursor.getString(RECTS), listType);
                } catch (Exception e) {
                	e.printStackTrace();
                }
                expunges.add(page);
            }
        } finally {
            cursor.close();
        }
        
        return expunges;
    }
    
    /**
     * dx and dy are pixel offsets added after layout coordinates are multiplied by currentScale.
     */
    public void draw(Canvas canvas, float dx, float dy, float currentScale) {
        Paint fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(mFillColor);
        Paint borderPaint = new Paint();
        borderPaint.setStyle(Paint.Style.FILL);
        borderPaint.setColor(this.mBorderColor);
        TextPaint textPaint = new TextPaint();
        textPaint.setColor(mFontColor);
        // Font size is multiplied by the zoom, divided by the configured DPI, then converted from
        // sp to pixels with the device's display metrics.
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, mFontSize * currentScale / GlobalConfiguration.DPI, GApp.sInstance.getResources().getDisplayMetrics()));
        textPaint.setAntiAlias(true);
        for (LayoutRect lrect : this.getRects()) {
        	// Canvas bounds, used to skip rectangles lying wholly off screen.
        	RectF cRect = new RectF(0, 0, canvas.getWidth(), canvas.getHeight());
            RectF rect = new RectF(lrect.x * currentScale + dx
                    , lrect.y * currentScale + dy
                    , (lrect.x + lrect.width) * currentScale + dx
                    , (lrect.y + lrect.height) * currentScale + dy);
            
            if (RectF.intersects(rect, cRect)) {
                // The border is a full-size filled rectangle. The fill is then drawn over an inset
                // rectangle, so only a band of border colour remains.
                if (this.mBorderStyle == BorderStyle.Solid) {
                    canvas.drawRect(rect, borderPaint);
                    // Inset in layout units taken from the ordinal: Thin 1, Medium 2, Thick 3.
                    // Example: Medium, x 10, width 100, scale 2, dx 0 gives an outer span of 20 to
                    // 220 and an inner span of 24 to 216.
                    int borderOffset = this.mBorderThickness.ordinal() + 1;
                    rect.set((lrect.x + borderOffset) * currentScale + dx
                        , (lrect.y + borderOffset) * currentScale + dy
                        , (lrect.x + lrect.width - borderOffset) * currentScale + dx
                        , (lrect.y + lrect.height - borderOffset) * currentScale + dy);
                }
                
                canvas.drawRect(rect, fillPaint);
                if (!TextUtils.isEmpty(mLabel)) {
                	// The label wraps to the inner rectangle's width and is centred horizontally;
                	// it is not clipped to the rectangle's height.
                	final StaticLayout layout = new StaticLayout(mLabel, textPaint, (int)(rect.width()), Layout.Alignment.ALIGN_CENTER, 1, 0, false);
                    // save and restore undo the translation so the next rectangle is drawn in
                    // untranslated coordinates.
                    canvas.save();
                    canvas.translate(rect.left, rect.top);
                    layout.draw(canvas);
                    canvas.restore();
                }
            }
        }
    }

}
