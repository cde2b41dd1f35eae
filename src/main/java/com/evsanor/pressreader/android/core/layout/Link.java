package com.evsanor.pressreader.android.core.layout;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.StartElementListener;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

/**
 * A hot area of a page. The type is "Url", "Email", "Phone" or "Page", and the target is the
 * address, phone number or page number it leads to.
 */
public class Link {
    private final List<LayoutRect> mRects = new ArrayList<>();
    private String mType;
    private String mTarget;

    private Link() {
    }

    public String getType() {
        return mType;
    }

    public String getTarget() {
        return mTarget;
    }

    public List<LayoutRect> getRects() {
        return mRects;
    }

    /**
     * Collects the {@code <link type="..." target="...">} elements of a page, each with its
     * {@code <rect>x y w h</rect>} children.
     */
    public static class Loader {
        private List<Link> mLinks = null;
        private Link mLink;

        public Loader(Element linkE) {
            linkE.setStartElementListener(new StartElementListener() {
                @Override
                public void start(Attributes attributes) {
                    mLink = new Link();
                    mLink.mType = attributes.getValue("type");
                    mLink.mTarget = attributes.getValue("target");
                }
            });

            linkE.getChild("rect").setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String body) {
                    LayoutRect rect = LayoutRect.create(body);

                    if (rect != null) {
                        mLink.mRects.add(rect);
                    }
                }
            });

            linkE.setEndElementListener(new EndElementListener() {
                @Override
                public void end() {
                    if (mLinks == null) {
                        mLinks = new ArrayList<>();
                    }

                    mLinks.add(mLink);
                }
            });
        }

        /**
         * Null when no link was parsed since the last reset.
         */
        public List<Link> getLinks() {
            return mLinks;
        }

        public void reset() {
            mLinks = null;
        }
    }
}
