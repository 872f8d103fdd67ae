/*
 * Checks that XmlUtils.readAttribute matches attribute names regardless of case and yields an
 * empty string for an absent or null name.
 */
package net.mivorio.dev220232.app214731;

import static org.junit.Assert.assertEquals;

import android.util.Xml;

import java.io.StringReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;

@RunWith(RobolectricTestRunner.class)
public class XmlUtilsTest {
    @Test
    public void readAttributeIgnoresCaseAndGivesEmptyWhenAbsent() throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader("<enclosure URL=\"http://h/a.mp3\" type=\"audio/mpeg\"/>"));
        // nextTag positions the parser on the enclosure start tag, where its attributes can be
        // read.
        parser.nextTag();
        // The markup spells URL, so this passes only through case-insensitive matching.
        assertEquals("http://h/a.mp3", XmlUtils.readAttribute(parser, "url"));
        assertEquals("", XmlUtils.readAttribute(parser, "length"));
        assertEquals("", XmlUtils.readAttribute(parser, null));
    }
}
