package com.evsanor.pressreader.android.core.layout;

import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.StartElementListener;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

/**
 * A piece of article text (title, subtitle, byline, caption...) with the rectangles it occupies on
 * the page.
 */
public class TextBlock {
    private final List<LayoutRect> mRects = new ArrayList<>();
    private String mText;

    public TextBlock() {
    }

    public TextBlock(String text) {
        mText = text;
    }

    /**
     * Null for an empty block.
     */
    public String getText() {
        return mText;
    }

    /**
     * Never null; empty for a block built from text alone.
     */
    public List<LayoutRect> getRects() {
        return mRects;
    }

    /**
     * Collects one text element of the layout, e.g. {@code <title text="...">} with its
     * {@code <rect>x y w h</rect>} children. The block of the last element seen is kept until
     * reset.
     */
    public static class Loader {
        private TextBlock mTextBlock;

        public Loader(Element element) {
            element.setStartElementListener(new StartElementListener() {
                @Override
                public void start(Attributes attributes) {
                    mTextBlock = new TextBlock(attributes.getValue("text"));
                }
            });

            element.getChild("rect").setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String body) {
                    LayoutRect rect = LayoutRect.create(body);

                    // Unparsable rectangles are skipped.
                    if (rect != null) {
                        mTextBlock.mRects.add(rect);
                    }
                }
            });
        }

        /**
         * Null when no element was seen since the last reset.
         */
        public TextBlock getTextBlock() {
            return mTextBlock;
        }

        public void reset() {
            mTextBlock = null;
        }
    }
}
