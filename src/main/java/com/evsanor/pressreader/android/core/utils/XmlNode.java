package com.evsanor.pressreader.android.core.utils;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Element of a parsed XML document. Parsing fills this node with the document's root element: its
 * name, its attributes, its text and its child elements (text between child elements is not kept
 * as nodes, so getChild(0) is the first child element).
 */
public class XmlNode {

    private String mName;
    /**
     * Only "" or built text is ever assigned, so getValue never returns null.
     */
    private String mValue = "";
    private final HashMap<String, String> mAttributes = new HashMap<String, String>();
    private final ArrayList<XmlNode> mChildren = new ArrayList<XmlNode>();

    public XmlNode() {
    }

    /**
     * Reads the whole file as a document.
     */
    public XmlNode(File file) throws IOException, XmlPullParserException {
        final InputStream inputStream = new FileInputStream(file);
        try {
            parse(inputStream);
        } finally {
            FileUtil.closeStream(inputStream);
        }
    }

    public void parse(String xml) throws IOException, XmlPullParserException {
        final Reader reader = new StringReader(xml);
        final XmlPullParser parser = Xml.newPullParser();
        parser.setInput(reader);
        parse(parser);
    }

    /**
     * The encoding is taken from the XML declaration (UTF-8 when there is none). The stream is not
     * closed.
     */
    public void parse(InputStream inputStream) throws IOException, XmlPullParserException {
        final XmlPullParser parser = Xml.newPullParser();
        // A null encoding lets the parser detect it from the declaration.
        parser.setInput(inputStream, null);
        parse(parser);
    }

    private void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        // Clearing first stops a second parse from mixing old attributes and children into the new
        // tree.
        clear();
        int eventType = parser.getEventType();
        // Skips the declaration, comments and doctype before the root element. A document without
        // elements leaves the node empty, with a null name.
        while (eventType != XmlPullParser.START_TAG && eventType != XmlPullParser.END_DOCUMENT) {
            eventType = parser.next();
        }
        if (eventType == XmlPullParser.START_TAG) {
            readElement(parser);
        }
    }

    /**
     * Reads the element the parser stands on, up to and including its end tag.
     */
    private void readElement(XmlPullParser parser) throws IOException, XmlPullParserException {
        mName = parser.getName();
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            mAttributes.put(parser.getAttributeName(i), parser.getAttributeValue(i));
        }

        final StringBuilder text = new StringBuilder();
        int eventType = parser.next();
        // Each child consumes its own end tag in the recursive call, so the END_TAG that stops
        // this loop is this element's own.
        while (eventType != XmlPullParser.END_TAG && eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                final XmlNode child = new XmlNode();
                // Recursion depth equals the nesting depth of the document.
                child.readElement(parser);
                mChildren.add(child);
            } else if (eventType == XmlPullParser.TEXT) {
                // All text events are joined, including text on both sides of a child:
                // <a>x<b/>y</a> gives "xy". Whitespace is kept. With next(), CDATA also arrives as
                // TEXT.
                text.append(parser.getText());
            }
            eventType = parser.next();
        }
        // Set only after the children are read, so the whole element's text is collected.
        mValue = text.toString();
    }

    public String getName() {
        return mName;
    }

    /**
     * The element's own text, "" when it has none.
     */
    public String getValue() {
        return mValue;
    }

    /**
     * Null when the element has no such attribute.
     */
    public String getAttribute(String name) {
        return mAttributes.get(name);
    }

    public ArrayList<XmlNode> getChildren() {
        // This is the live list, and changes to it change this node.
        return mChildren;
    }

    /**
     * The first child element with this name, or null.
     */
    public XmlNode getChild(String name) {
        for (XmlNode child : mChildren) {
            // The name must not be null.
            if (name.equals(child.mName)) {
                return child;
            }
        }
        return null;
    }

    public XmlNode getChild(int index) {
        // Throws IndexOutOfBoundsException outside 0..size-1.
        return mChildren.get(index);
    }

    public boolean hasChild(String name) {
        return getChild(name) != null;
    }

    /**
     * Text of the first child element with this name, or null when there is no such child.
     */
    public String getChildValue(String name) {
        final XmlNode child = getChild(name);
        return child == null ? null : child.getValue();
    }

    /**
     * Drops the parsed content so the tree can be garbage collected.
     */
    public void clear() {
        // After clear, getName returns null until the next parse.
        mName = null;
        mValue = "";
        mAttributes.clear();
        mChildren.clear();
    }
}
