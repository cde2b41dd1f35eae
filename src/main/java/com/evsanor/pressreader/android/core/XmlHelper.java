package com.evsanor.pressreader.android.core;

/**
 * Escaping for values placed into hand-built XML request bodies.
 */
public class XmlHelper {

    /**
     * Replaces the five XML special characters with their entities, so the value can be used as
     * element text or as a quoted attribute value. A null value gives an empty string.
     */
    public static String XmlEncode(String value) {
        if (value == null) {
            return "";
        }

        // Each escape adds 3 to 5 characters; for example "a&b" (3) becomes "a&amp;b" (7). The 16
        // extra are headroom for a few of them.
        final StringBuilder builder = new StringBuilder(value.length() + 16);
        for (int i = 0; i < value.length(); i++) {
            // Works per UTF-16 unit; halves of a surrogate pair match no case and are copied
            // unchanged.
            final char ch = value.charAt(i);
            switch (ch) {
                case '&':
                    builder.append("&amp;");
                    break;
                case '<':
                    builder.append("&lt;");
                    break;
                case '>':
                    builder.append("&gt;");
                    break;
                case '"':
                    builder.append("&quot;");
                    break;
                case '\'':
                    builder.append("&apos;");
                    break;
                default:
                    builder.append(ch);
                    break;
            }
        }
        return builder.toString();
    }
}
