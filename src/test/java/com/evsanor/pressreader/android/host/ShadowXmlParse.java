/*
 * Replays a pull parser's events as SAX callbacks, so the app's calls to Xml.parse work under
 * Robolectric. The string form wraps its text in a reader. The stream and reader forms each set up
 * a namespace-processing pull parser and pass it to run, which brackets the tags and text it reads
 * with startDocument and endDocument. Pull-parser errors reach the caller as SAXException, and so
 * does an IOException in the string form.
 */
package com.evsanor.pressreader.android.host;

import android.util.Xml;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;

/**
 * Part of the host (Robolectric) that a device has and Robolectric lacks: android.util.Xml.parse runs on
 * the native Expat parser, which Robolectric's native runtime doesn't carry. This shadow feeds the same
 * SAX events from the platform's own pull parser, namespace-aware as Expat is.
 */
@Implements(Xml.class)
public class ShadowXmlParse {

    /**
     * Reuses the reader form; its IOException is rethrown as a SAXException, the only checked
     * exception this form declares.
     */
    @Implementation
    protected static void parse(String xml, ContentHandler handler) throws SAXException {
        try {
            parse(new StringReader(xml), handler);
        } catch (IOException e) {
            throw new SAXException(e);
        }
    }

    @Implementation
    protected static void parse(InputStream in, Xml.Encoding encoding, ContentHandler handler)
            throws IOException, SAXException {
        XmlPullParser parser = Xml.newPullParser();
        try {
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            // The pull parser takes a charset name, so the enum's name is turned into one: UTF_8
            // becomes UTF-8 and ISO_8859_1 becomes ISO-8859-1.
            parser.setInput(in, encoding.name().replace('_', '-'));
        } catch (XmlPullParserException e) {
            throw new SAXException(e);
        }
        run(parser, handler);
    }

    @Implementation
    protected static void parse(Reader in, ContentHandler handler) throws IOException, SAXException {
        XmlPullParser parser = Xml.newPullParser();
        try {
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            parser.setInput(in);
        } catch (XmlPullParserException e) {
            throw new SAXException(e);
        }
        run(parser, handler);
    }

    private static void run(XmlPullParser parser, ContentHandler handler) throws IOException, SAXException {
        try {
            handler.startDocument();
            // startDocument is called by hand because the first next() already moves past the
            // document's start; only tags and text are forwarded, and each text event is passed
            // whole to characters.
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    AttributesImpl attributes = new AttributesImpl();
                    for (int i = 0; i < parser.getAttributeCount(); i++) {
                        String name = parser.getAttributeName(i);
                        String prefix = parser.getAttributePrefix(i);
                        // The pull parser gives no declared attribute types, so each attribute is
                        // typed CDATA; its qualified name is prefix:name when it has a prefix
                        // (xml:lang) and the bare name otherwise.
                        attributes.addAttribute(parser.getAttributeNamespace(i), name,
                                prefix == null ? name : prefix + ":" + name, "CDATA", parser.getAttributeValue(i));
                    }
                    handler.startElement(parser.getNamespace(), parser.getName(), qName(parser), attributes);
                } else if (event == XmlPullParser.TEXT) {
                    char[] text = parser.getText().toCharArray();
                    handler.characters(text, 0, text.length);
                } else if (event == XmlPullParser.END_TAG) {
                    handler.endElement(parser.getNamespace(), parser.getName(), qName(parser));
                }
            }
            handler.endDocument();
        } catch (XmlPullParserException e) {
            throw new SAXException(e);
        }
    }

    /**
     * Builds the element's qualified name the same way as for attributes, so startElement and
     * endElement receive matching names.
     */
    private static String qName(XmlPullParser parser) {
        return parser.getPrefix() == null ? parser.getName() : parser.getPrefix() + ":" + parser.getName();
    }
}
