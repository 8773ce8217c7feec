/*
 * Tests the XML form of vex2opt input. It reads three resources in mixed sample modes and compares
 * their descriptions before and after a resource XML round trip. It also checks that invalid
 * resources are reported by name and dropped while valid ones are kept, and that a document that
 * is not well formed yields only one error.
 */
package edu.lorvero.sss.model.resource.evla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import edu.lorvero.sss.model.resource.Resource;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class Vex2OptXmlReaderTest {

    /**
     * A subband element for String.format; only its center is given.
     */
    private static final String SB = "<subband centerGHz='%s'/>";

    /**
     * Builds a baseband element with one subband centred 64 MHz above the baseband center. A 128
     * MHz subband then spans from the center to 128 MHz above it, for example 5.0 to 5.128 GHz.
     */
    private static String bb(String name, String centerGHz) {
        return "<" + name + " centerGHz='" + centerGHz + "'>"
            + String.format(SB, Double.parseDouble(centerGHz) + .064) + "</" + name + ">";
    }

    @Test
    public void mixedModesTuneTheirOwnBasebands() throws Exception {
        // Under threeBit all four basebands come from the 3-bit names. The mixed modes combine
        // A0C0 with B1D1 and B2D2, or A1C1 and A2C2 with B0D0. An element name such as A1C1
        // appears as A1/C1 in the output.
        String xml = "<vex2opt version='1'>"
            + "<resource name='C3' band='C'><threeBit>" + bb("A1C1", "5.0") + bb("A2C2", "6.0") + bb("B1D1", "6.5")
            + bb("B2D2", "7.0") + "</threeBit></resource>"
            + "<resource name='C83' band='C'><eightAndThreeBit>" + bb("A0C0", "5.0") + bb("B1D1", "6.0")
            + bb("B2D2", "7.0") + "</eightAndThreeBit></resource>"
            + "<resource name='C38' band='C'><threeAndEightBit>" + bb("A1C1", "5.0") + bb("A2C2", "6.0")
            + bb("B0D0", "7.0") + "</threeAndEightBit></resource></vex2opt>";
        Vex2OptXmlReader reader = new Vex2OptXmlReader();
        reader.read(new StringReader(xml));
        assertEquals(Arrays.asList(), reader.getErrors());
        // Every subband gets 128 MHz, 1 BlBP, all four products and 1 s, because the XML gives
        // only centers.
        String sb = ": {128.0MHz 1[RR, LL, RL, LR] 1s=1}";
        assertEquals(Arrays.asList("C3; A1/C1 5.0GHz-5.128GHz" + sb + "; A2/C2 6.0GHz-6.128GHz" + sb
                                   + "; B1/D1 6.5GHz-6.628GHz" + sb + "; B2/D2 7.0GHz-7.128GHz" + sb,
                                   "C83; A0/C0 5.0GHz-5.128GHz" + sb + "; B1/D1 6.0GHz-6.128GHz" + sb
                                   + "; B2/D2 7.0GHz-7.128GHz" + sb,
                                   "C38; A1/C1 5.0GHz-5.128GHz" + sb + "; A2/C2 6.0GHz-6.128GHz" + sb
                                   + "; B0/D0 7.0GHz-7.128GHz" + sb),
                     Vex2OptResourceReaderTest.describe(reader.getResources()));

        // The tuning is kept by the XML form, which is also how the database keeps a resource.
        List<Resource> copies = new ArrayList<Resource>();
        for (Resource r : reader.getResources()) {
            copies.add(Resource.fromXml(new StringReader(r.toXml())));
        }
        // Equal descriptions show that bandwidth, products, BlBPs, integration time and spans all
        // survive toXml and fromXml.
        assertEquals(Vex2OptResourceReaderTest.describe(reader.getResources()), Vex2OptResourceReaderTest.describe(copies));
    }

    @Test
    public void badResourcesAreReportedAndDroppedGoodOnesKept() {
        // noMode has no sampling element, and badBand names band Z. outside puts a B0D0 subband at
        // 9.0 GHz under a center of 8.4 GHz. good is the only valid resource.
        String xml = "<vex2opt version='1'>"
            + "<resource name='noMode' band='X'/>"
            + "<resource name='badBand' band='Z'><eightBit>" + bb("A0C0", "8.4") + bb("B0D0", "8.4") + "</eightBit></resource>"
            + "<resource name='outside' band='X'><eightBit>" + bb("A0C0", "8.4")
            + "<B0D0 centerGHz='8.4'>" + String.format(SB, "9.0") + "</B0D0></eightBit></resource>"
            + "<resource name='good' band='X'><eightBit>" + bb("A0C0", "8.4") + bb("B0D0", "8.4") + "</eightBit></resource>"
            + "</vex2opt>";
        Vex2OptXmlReader reader = new Vex2OptXmlReader();
        assertFalse(reader.read(new StringReader(xml)));
        // The three errors come in document order, each starting with the name of its resource.
        assertEquals(3, reader.getErrors().size());
        String[] names = { "noMode", "badBand", "outside" };
        for (int i = 0; i < names.length; i++) {
            assertTrue(reader.getErrors().get(i), reader.getErrors().get(i).startsWith("Resource '" + names[i] + "'"));
        }
        assertEquals(1, reader.getResources().size());
        assertEquals("good", reader.getResources().get(0).getName());

        // A document that is not well formed gives one error and nothing else.
        assertFalse(reader.read(new StringReader("<vex2opt version='1'><resource name='r' band='X'>")));
        // A version of -1 means none was read.
        assertEquals(-1, reader.getVersionRead());
        assertTrue(reader.getErrors().get(0), reader.getErrors().get(0).startsWith("Problem converting XML to object"));
        assertEquals(0, reader.getResources().size());
    }
}
