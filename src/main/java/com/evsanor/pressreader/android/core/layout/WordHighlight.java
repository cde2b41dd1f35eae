package com.evsanor.pressreader.android.core.layout;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

/**
 * One word of a page's word index with every rectangle where it appears.
 */
public class WordHighlight {
    private final String mWord;
    private final List<Rect> mRects = new ArrayList<>();

    public WordHighlight(String word) {
        mWord = word;
    }

    public void addRectList(Rect rect) {
        mRects.add(rect);
    }

    public List<Rect> getRects() {
        return mRects;
    }

    /**
     * The word matches text that equals it ignoring case.
     */
    public boolean matched(String text) {
        return mWord != null && mWord.equalsIgnoreCase(text);
    }
}
