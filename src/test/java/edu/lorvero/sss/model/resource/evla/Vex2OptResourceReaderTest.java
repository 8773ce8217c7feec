/*
 * Tests Vex2OptResourceReader, which decides between the text and XML forms of vex2opt input and
 * turns the input into resources. describe flattens resources into comparable strings and is
 * reused by the text and XML reader tests. The same reader instance serves several reads, and each
 * read's assertions show that the errors and resources of the previous read are not kept.
 */
package edu.lorvero.sss.model.resource.evla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import edu.lorvero.sss.astronomy.StokesParameter;
import edu.lorvero.sss.measure.FrequencyRange;
import edu.lorvero.sss.measure.TimeUnits;
import edu.lorvero.sss.model.resource.CorrelatorName;
import edu.lorvero.sss.model.resource.Resource;

import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.junit.Test;

public class Vex2OptResourceReaderTest {

    /**
     * Describes each resource as its name and, per used baseband (by name), the sky span of its
     * subbands and their count per kind: bandwidth, baseline board pairs, products, integration time.
     */
    static List<String> describe(List<Resource> resources) {
        List<String> result = new ArrayList<String>();
        for (Resource r : resources) {
            StringBuilder s = new StringBuilder(r.getName());
            // A TreeMap orders the basebands by name, so the output does not depend on the order
            // getWidarBasebands returns.
            Map<String, WidarBaseband> bbs = new TreeMap<String, WidarBaseband>();
            for (WidarBaseband bb : ((EvlaWidarConfiguration) r.getBackend(CorrelatorName.WIDAR)).getWidarBasebands()) {
                bbs.put(bb.getName(), bb);
            }
            for (WidarBaseband bb : bbs.values()) {
                // A LinkedHashMap keeps the kinds in the order their subbands first appear.
                Map<String, Integer> kinds = new LinkedHashMap<String, Integer>();
                for (WidarSubband sb : bb.getWidarSubbands()) {
                    WidarCorrelationProductGroup pg =
                        (WidarCorrelationProductGroup) sb.getCorrelationProductGroups().get(0);
                    // An example key is "128.0MHz 1[RR, LL, RL, LR] 2s": the normalized bandwidth,
                    // the BlBP count with no separator, the products sorted by TreeSet, and the
                    // seconds with trailing zeros stripped. normalize works on a clone, so the
                    // subband's own value is left as it was.
                    String kind = sb.getBandwidth().clone().normalize() + " " + sb.getBlbpCount()
                        + new TreeSet<StokesParameter>(pg.getPolarizationProducts()) + " "
                        + pg.getTotalIntegrationTime().toUnits(TimeUnits.SECOND).stripTrailingZeros().toPlainString() + "s";
                    kinds.put(kind, kinds.containsKey(kind) ? kinds.get(kind) + 1 : 1);
                }
                // Basebands without subbands are left out of the description.
                if (!kinds.isEmpty()) {
                    // The span covers all the subbands. For example, 8 subbands of 128 MHz centred
                    // on 8.4 GHz give 8.4 ± 0.512, which is 7.888 to 8.912 GHz.
                    FrequencyRange span = bb.getProxiedSpectrum().getSpan();
                    s.append("; ").append(bb.getName()).append(' ').append(span.getLowFrequency().clone().normalize())
                     .append('-').append(span.getHighFrequency().clone().normalize()).append(": ").append(kinds);
                }
            }
            result.add(s.toString());
        }
        return result;
    }

    private static Reader open(String name) {
        // The file is looked up next to this test class and decoded as UTF-8.
        return new InputStreamReader(Vex2OptResourceReaderTest.class.getResourceAsStream(name), StandardCharsets.UTF_8);
    }

    @Test
    public void readsTextAndXmlFormsIntoResources() {
        Vex2OptResourceReader reader = new Vex2OptResourceReader();

        // Text form: the good line becomes a resource, the malformed one is reported with its line.
        assertFalse(reader.read(open("vex2opt.txt")));
        assertEquals(2, reader.getVersionRead());
        assertEquals(Arrays.asList("X8; A0/C0 7.888GHz-8.912GHz: {128.0MHz 1[RR, LL, RL, LR] 2s=8}"
                                   + "; B0/D0 8.644GHz-9.156GHz: {128.0MHz 2[RR, LL] 2s=4}"),
                     describe(reader.getResources()));
        assertTrue(reader.getErrors().get(0),
                   reader.getErrors().get(0).startsWith("Line 5: Expected the number of columns to be 5, 6, 7 or 8"));

        // XML form.
        assertTrue(reader.read(open("vex2opt.xml")));
        assertEquals(1, reader.getVersionRead());
        assertEquals(Arrays.asList("X8; A0/C0 8.272GHz-8.528GHz: {128.0MHz 2[RR, LL, RL, LR] 0.5s=1, 128.0MHz 1[RR, LL] 0.5s=1}"
                                   + "; B0/D0 8.9GHz-8.964GHz: {64.0MHz 1[RR] 0.5s=1}"),
                     describe(reader.getResources()));
        assertEquals(Arrays.asList(), reader.getErrors());
    }

    @Test
    public void choosesFormFromFirstKilobyteAndReadsWholeStream() {
        StringBuilder comments = new StringBuilder();
        // Each comment line is 53 characters long, so 30 of them take 1590 characters. That pushes
        // the VERSION line and the data past the 1024-character preview.
        for (int i = 0; i < 30; i++) {
            comments.append("# name; band; integration time; array summing; pairs\n");
        }
        // The pair gives 8 subbands of 128 MHz around 1.5 GHz with DUAL products, which gives a
        // span of 1.5 ± 0.512 GHz, or 988 MHz to 2.012 GHz.
        String line = "L8;L;1;N;A0/C0,1.5GHz,8,128,1,DUAL,0,1;\n";
        // replaceAll strips every ';' and '#' from the comment, so the XML preview holds no
        // semicolons.
        String xml = "<vex2opt version='1'><!-- " + comments.toString().replaceAll("[;#]", "") + " -->"
            + "<resource name='L8' band='L'><eightBit><A0C0 centerGHz='1.5'><subband centerGHz='1.564'/></A0C0>"
            + "<B0D0 centerGHz='1.5'/></eightBit></resource></vex2opt>";
        Vex2OptResourceReader reader = new Vex2OptResourceReader();

        // Semicolons outnumber angle brackets, and the data lie past the first 1024 characters.
        assertTrue(reader.getErrors().toString(), reader.read(new StringReader(comments + "VERSION;2;\n" + line)));
        assertEquals(Arrays.asList("L8; A0/C0 988.0MHz-2.012GHz: {128.0MHz 1[RR, LL] 1s=8}"), describe(reader.getResources()));
        // No prolog, and the root's end tag lies past the preview: angle brackets outnumber the rest.
        assertTrue(reader.getErrors().toString(), reader.read(new StringReader(xml)));
        // A single subband centred 64 MHz above 1.5 GHz spans 1.5 to 1.628 GHz. B0D0 has no
        // subband and is not listed.
        assertEquals(Arrays.asList("L8; A0/C0 1.5GHz-1.628GHz: {128.0MHz 1[RR, LL, RL, LR] 1s=1}"), describe(reader.getResources()));
    }
}
