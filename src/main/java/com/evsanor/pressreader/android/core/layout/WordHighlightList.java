/*
 * Loads word highlight boxes from an XML file of word elements with nested rect children into a
 * list of WordHighlight entries. findMatched answers searches and caches the last query and its
 * result until clear() is called.
 */
package com.evsanor.pressreader.android.core.layout;

import android.graphics.Rect;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.text.TextUtils;
import android.util.Xml;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

public class WordHighlightList extends ArrayList<WordHighlight> {
    private static final long serialVersionUID = 1L;
    private String foundedText;
    private List<WordHighlight> listFounded;

    @Override
    public void clear() {
        listFounded = null;
        foundedText = null;
        super.clear();
    }

    /**
     * A missing file leaves the list empty; a parse failure prints its stack trace, and the words
     * added before it are kept.
     */
    public WordHighlightList(File xml) {
        if (xml.exists()) {
            BufferedInputStream is = null;
            try {
                is = new BufferedInputStream(new FileInputStream(xml));
                RootElement root = new RootElement("words");

                root.getChild("word").setStartElementListener(new StartElementListener() {
                    @Override
                    public void start(Attributes attributes) {
                        add(new WordHighlight(attributes.getValue("text")));
                    }
                });

                // A rect is only matched inside a word, so its word's start event has already
                // added the last entry, which owns it. x, y, w and h become left, top, right and
                // bottom, e.g. x 10 and w 30 give right 40.
                root.getChild("word").getChild("rect").setStartElementListener(new StartElementListener() {
                    @Override
                    public void start(Attributes attributes) {
                        WordHighlight wh = get(size()-1);
                        int x = Integer.parseInt(attributes.getValue("x"));
                        int y = Integer.parseInt(attributes.getValue("y"));
                        int w = Integer.parseInt(attributes.getValue("w"));
                        int h = Integer.parseInt(attributes.getValue("h"));
                        wh.addRectList(new Rect(x,y,x+w,y+h));
                    }
                });

                Xml.parse(is, Xml.Encoding.UTF_8, root.getContentHandler());
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException ex) {
                    }
                }
            }
        }
    }

    /**
     * Empty text returns a new empty list and leaves the cache alone. A repeat query that is equal
     * ignoring case returns the same cached list, e.g. "Paris" after "paris". Only clear() drops
     * the cache; adding words does not.
     */
    public List<WordHighlight> findMatched(String text){
        if(TextUtils.isEmpty(text)) {
            return new ArrayList<>();
        } else if(listFounded != null && foundedText != null && foundedText.equalsIgnoreCase(text)){
            return listFounded;
        }
        foundedText = text;
        listFounded = new ArrayList<>();
        for (WordHighlight wh : this) {
            if(wh.matched(text)){
                listFounded.add(wh);
            }
        }
        return listFounded;
    }
}
