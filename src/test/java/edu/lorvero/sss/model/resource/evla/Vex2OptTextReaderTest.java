/*
 * Tests the text form of vex2opt input. One document holds a line that breaks each rule, and the
 * test checks that each bad line is reported by number and yields no resource. Other tests cover
 * the pair width that depends on the version, a pair with too few values, and a blank flag read
 * through ParsingHelper. errorLines reduces the messages to the set of line numbers they name.
 */
package edu.lorvero.sss.model.resource.evla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import edu.lorvero.sss.model.ParsingHelper;

import org.junit.Test;

public class Vex2OptTextReaderTest {

    private static final String PAIR = "A0/C0,8.4GHz,8,128,1,FULL,0,1;";

    /** @return the numbers of the lines that errors were reported for */
    private static Set<Integer> errorLines(List<String> errors) {
        Set<Integer> lines = new TreeSet<Integer>();
        for (String e : errors) {
            if (e.startsWith("Line ")) {
                // The line number is the text between "Line " and the first colon. Messages
                // without that prefix are ignored.
                lines.add(Integer.valueOf(e.substring(5, e.indexOf(':'))));
            }
        }
        return lines;
    }

    @Test
    public void eachMalformedLineIsReportedAndYieldsNoResource() {
        String text = "VERSION;2;\n"
            + "good;X;1;N;" + PAIR + "\n"
            + "good;X;1;N;" + PAIR + "\n"                                          // 3: name repeated
            + "band;Z;1;N;" + PAIR + "\n"                                          // 4
            + "time;X;0;N;" + PAIR + "\n"                                          // 5
            + "sum;X;1;maybe;" + PAIR + "\n"                                       // 6
            + "pair;X;1;N;A3/C3,8.4GHz,8,128,1,FULL,0,1;\n"                        // 7
            + "twice;X;1;N;" + PAIR + PAIR + "\n"                                  // 8
            + "threebit;X;1;N;A1/C1,8.4GHz,8,128,1,FULL,0,1;\n"                    // 9
            + "count;X;1;N;A0/C0,8.4GHz,17,128,1,FULL,0,1;\n"                      // 10
            + "bw;X;1;N;A0/C0,8.4GHz,8,100,1,FULL,0,1;\n"                          // 11
            + "blbp;X;1;N;A0/C0,8.4GHz,8,128,65,FULL,0,1;\n"                       // 12
            + "prod;X;1;N;A0/C0,8.4GHz,8,128,1,LR,0,1;\n"                          // 13
            + "vdif;X;1;Y;A0/C0,8.4GHz,8,128,1,FULL,1024,1;\n"                     // 14
            + "outside;X;1;N;A0/C0,20GHz,8,128,1,FULL,0,1;\n"                      // 15
            + "blbps;X;1;N;A0/C0,8.4GHz,8,8,8,FULL,0,1;B0/D0,8.9GHz,1,128,1,FULL,0,1;\n" // 16: 65 in all
            + "wide;X;1;N;A0/C0,8.4GHz,16,128,1,FULL,0,1;\n"                       // 17: 2 GHz of subbands
            + "# an odd count is centred on the given frequency too\n"
            + "seven;X;3;Y;A0/C0,8.4GHz,7,128,1,ll,3,4;\n";
        Vex2OptTextReader reader = new Vex2OptTextReader();
        // read returns false because at least one line failed, but the valid lines still become
        // resources.
        assertFalse(reader.read(new StringReader(text)));
        Set<Integer> expected = new TreeSet<Integer>();
        for (int i = 3; i <= 17; i++) {
            expected.add(i);
        }
        assertEquals(reader.getErrors().toString(), expected, errorLines(reader.getErrors()));
        // The first "good" is kept once. "seven" gives 7 × 128 MHz = 896 MHz, centred on 8.4 GHz,
        // which is 7.952 to 8.848 GHz. Its lowercase "ll" is read as LL, with an integration time
        // of 3 s.
        assertEquals(Arrays.asList("good; A0/C0 7.888GHz-8.912GHz: {128.0MHz 1[RR, LL, RL, LR] 1s=8}",
                                   "seven; A0/C0 7.952GHz-8.848GHz: {128.0MHz 1[LL] 3s=7}"),
                     Vex2OptResourceReaderTest.describe(reader.getResources()));
    }

    @Test
    public void versionOnePairsHaveSixValues() {
        Vex2OptTextReader reader = new Vex2OptTextReader();
        // Under VERSION 1 a pair has six values and no trailing pair fields.
        reader.read(new StringReader("VERSION;1;\nv1;X;1;N;A0/C0,8.4GHz,8,128,1,DUAL;\n"));
        assertEquals(Arrays.asList(), reader.getErrors());
        assertEquals(1, reader.getResources().size());
        assertFalse(reader.read(new StringReader("VERSION;1;\nv1;X;1;N;" + PAIR + "\n")));
        assertEquals(Collections.singleton(2), errorLines(reader.getErrors()));
    }

    @Test
    public void pairWithTooFewValuesYieldsNoResource() {
        Vex2OptTextReader reader = new Vex2OptTextReader();
        // A pair with only three values fails the read and produces no resource.
        assertFalse(reader.read(new StringReader("VERSION;2;\nfew;X;1;N;A0/C0,8.4GHz,8;\n")));
        assertEquals(0, reader.getResources().size());
    }

    @Test
    public void blankOptionalFlagWithoutDefaultReadsAsFalse() {
        // ParsingHelper reports through the reader it wraps. A blank optional flag with no default
        // gives false and is not counted as a problem.
        ParsingHelper ph = new ParsingHelper(new Vex2OptTextReader());
        assertFalse(ph.textToBoolean("", 1, "flag", ParsingHelper.BOOL_OPTIONAL, ParsingHelper.BOOL_NO_DEFAULT));
        assertFalse(ph.hadProblemParsingMostRecentValue());
    }
}
