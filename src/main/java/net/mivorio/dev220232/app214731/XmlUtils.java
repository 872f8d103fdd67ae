/*
 * Helpers over an XmlPullParser: one reads an element's text, and one looks up an attribute value
 * by name, ignoring case.
 */
package net.mivorio.dev220232.app214731;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class XmlUtils {
    public static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String text = parser.nextText();
        // If nextText did not stop at an end tag, nextTag advances to the next tag.
        if (parser.getEventType() != XmlPullParser.END_TAG) {
            parser.nextTag();
        }
        return text;
    }

    public static String readAttribute(XmlPullParser parser, String attributeName) {
        // A null or empty name, or a name that is not found, yields the empty string.
        if (attributeName == null || "".equals(attributeName)) {
            return "";
        }
        int count = parser.getAttributeCount();
        for (int i = 0; i < count; i++) {
            // The first case-insensitive match wins when names differ only by case.
            if (attributeName.equalsIgnoreCase(parser.getAttributeName(i))) {
                return parser.getAttributeValue(i);
            }
        }
        return "";
    }
}
