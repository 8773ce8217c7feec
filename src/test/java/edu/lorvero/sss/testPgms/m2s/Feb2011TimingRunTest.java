/*
 * Seeds a temporary test database with ten scheduling blocks at fixed ids, then runs
 * Feb2011TimingTest.main with System.out redirected into a buffer and checks what it printed.
 * System properties and System.out are swapped before the run and put back in a finally block, so
 * later tests see the JVM as it was.
 */
package edu.lorvero.sss.testPgms.m2s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Feb2011TimingTest run against a test database (in a temp folder) that holds its ten scheduling
 * block ids: one line id;name;first time;repeat time per block.
 */
public class Feb2011TimingRunTest {

    @Rule
    public TemporaryFolder dbDir = new TemporaryFolder();

    @Test
    public void printsTheTimingsOfEachBlock() throws Exception {
        // setProperty returns the former value (null if unset), which the finally block uses to
        // restore or clear the property.
        String formerDbDir = System.setProperty("sss.db.dir", dbDir.getRoot().getPath());
        System.setProperty("cas.queryUrl", "https://localhost/secure/QueryFilter.htm");
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        List<Long> ids = Arrays.asList(327265L, 331359L, 335796L, 339846L, 344325L, 348758L, 351387L,
                                       352422L, 353504L, 354585L);
        try {
            long[] seeded = new long[ids.size()];
            for (int i = 0; i < seeded.length; i++)
                seeded[i] = ids.get(i);
            // Equality with the requested ids, in order, shows each block really got the id asked
            // for.
            assertEquals(ids, M2sDatabase.seed("test", seeded));
            System.setOut(new PrintStream(printed, true, "UTF-8"));
            Feb2011TimingTest.main("local");
        } finally {
            System.setOut(out);
            System.clearProperty("cas.queryUrl");
            if (formerDbDir == null)
                System.clearProperty("sss.db.dir");
            else
                System.setProperty("sss.db.dir", formerDbDir);
        }
        String[] lines = printed.toString("UTF-8").split("\n");
        assertEquals("Connecting to DB using /project_hibernate_test.cfg.xml...", lines[0]);
        // split drops trailing empty strings, so the final newline adds no element: one connection
        // line plus one line per block gives 11.
        assertEquals(11, lines.length);
        // Each number field accepts forms such as 12, 12. or 12.5, but not .5.
        for (int i = 0; i < ids.size(); i++)
            assertTrue(lines[i + 1], lines[i + 1].matches(ids.get(i) + ";SB " + ids.get(i) + ";\\d+\\.?\\d*;\\d+\\.?\\d*;"));
    }
}
