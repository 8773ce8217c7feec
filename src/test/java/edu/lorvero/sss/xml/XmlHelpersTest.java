package edu.lorvero.sss.xml;

import static org.junit.Assert.*;

import org.junit.Test;

public class XmlHelpersTest {

    /** Text that XML cannot carry survives encode and decode; plain text is left alone. */
    @Test
    public void transformRoundTrip() {
        String raw = "a\r\nb\u0001c\\d <e/> & \u00e9";
        String encoded = XMLTransform.encode(raw);
        assertEquals("a\\000D\nb\\0001c\\005Cd <e/> & \u00e9", encoded);
        assertEquals(raw, XMLTransform.decode(encoded));
        assertEquals("plain", XMLTransform.decode(XMLTransform.encode("plain")));
    }

    /** Documents that differ only in their ids compare equal once the ids are stripped. */
    @Test
    public void simplifiedXmlDropsIds() throws Exception {
        XmlUtility xu = XmlUtility.getSharedInstance();
        String one = xu.simplifyXml("<sb xmlId='x1' name='n'><id>4</id><scan/></sb>");
        String two = xu.simplifyXml("<sb name='n' xmlId='y7'><id>9</id><scan></scan></sb>");
        assertTrue(xu.compareCanonicalXml(one, two));
        assertFalse(one.contains("xmlId"));
        assertFalse(xu.compareCanonicalXml(one, xu.simplifyXml("<sb name='m'/>")));
    }
}
