package com.evsanor.pressreader.android.core.layout;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.StartElementListener;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.xml.sax.Attributes;

/**
 * An image region of an article, identified by its region GUID, with an optional caption and
 * byline.
 */
public class Image {
    private Article mArticle;
    private UUID mRegionGuid;
    private LayoutRect mRect;
    private TextBlock mCaption;
    private TextBlock mByline;

    private Image() {
    }

    public Article getArticle() {
        return mArticle;
    }

    public Page getPage() {
        return mArticle.getPage();
    }

    public UUID getRegionGuid() {
        return mRegionGuid;
    }

    public LayoutRect getRect() {
        return mRect;
    }

    public TextBlock getCaption() {
        return mCaption;
    }

    public TextBlock getByline() {
        return mByline;
    }

    /**
     * Collects the {@code <image region-id="GUID">} elements of an article, each with a
     * {@code <rect>x y w h</rect>} child and optional {@code <caption>} and {@code <byline>} text
     * blocks. The article must be set before its images are parsed.
     */
    public static class Loader {
        private List<Image> mImages = null;
        private Image mImage;
        private Article mArticle;

        public Loader(Element imageE) {
            final TextBlock.Loader captionLoader = new TextBlock.Loader(imageE.getChild("caption"));
            final TextBlock.Loader bylineLoader = new TextBlock.Loader(imageE.getChild("byline"));

            imageE.setStartElementListener(new StartElementListener() {
                @Override
                public void start(Attributes attributes) {
                    mImage = new Image();
                    mImage.mArticle = mArticle;
                    // UUID.fromString throws if region-id is missing or malformed, and that
                    // aborts the parse.
                    mImage.mRegionGuid = UUID.fromString(attributes.getValue("region-id"));
                }
            });

            imageE.getChild("rect").setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String body) {
                    LayoutRect rect = LayoutRect.create(body);

                    if (rect != null) {
                        mImage.mRect = rect;
                    }
                }
            });

            imageE.setEndElementListener(new EndElementListener() {
                @Override
                public void end() {
                    // The text loaders are read and reset per image, so one image's caption does
                    // not carry over to the next.
                    mImage.mCaption = captionLoader.getTextBlock();
                    captionLoader.reset();
                    mImage.mByline = bylineLoader.getTextBlock();
                    bylineLoader.reset();

                    if (mImages == null) {
                        mImages = new ArrayList<>();
                    }

                    mImages.add(mImage);
                }
            });
        }

        public void setArticle(Article article) {
            mArticle = article;
        }

        /**
         * Null when no image was parsed since the last reset.
         */
        public List<Image> getImages() {
            return mImages;
        }

        public void reset() {
            mImages = null;
        }
    }
}
