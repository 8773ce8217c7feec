/*
 * Reads EVLA scripts from strings and checks the properties, ids, VCI files, line list and run
 * time the reader extracts. The first test reads a fixed-time script. The second reads a
 * relative-time script into the same reader, showing that each read replaces what the previous one
 * stored.
 */
package edu.lorvero.sss.model.resource.evla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import edu.lorvero.sss.measure.TimeUnits;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;

import org.junit.Test;

/**
 * Job: reading an EVLA observation script for its project, ids, VCI files and run time.
 */
public class EvlaScriptReaderTest {

    /**
     * Values may be in single or double quotes. schedBlockDbId is not a number and the second
     * scan's id is "?", and both come back as -1. The two vciFile lines resolve under
     * vciDirectory.
     */
    private static final String SCRIPT =
          "obsCode = 'AB123'\n"
        + "observerName = \"Jane Doe\"\n"
        + "projectDbId = 17\n"
        + "schedBlockDbId = 'x9'\n"
        + "vciDirectory = '/vci/AB123'\n"
        + "vciFile = 'scan1.xml'\n"
        + "vciFile = 'scan2.xml'\n"
        + "# Scan num 1, DB ID 301\n"
        + "subarray.execute(55000.25)\n"
        + "# Scan num 2, DB ID ?\n"
        + "subarray.execute(55000.5)\n";

    @Test
    public void readsPropertiesAndFixedRunTime() throws IOException {
        EvlaScriptReader reader = new EvlaScriptReader();
        reader.read(new StringReader(SCRIPT));
        assertEquals("AB123", reader.getProjectCode());
        assertEquals("Jane Doe", reader.getObserverName());
        assertEquals(Long.valueOf(17), reader.getProjectId());
        // The script sets no execution block id, and that reads as -1 too.
        assertEquals(Long.valueOf(-1), reader.getSchedulingBlockId());
        assertEquals(Long.valueOf(-1), reader.getExecutionBlockId());
        assertEquals(Arrays.asList(301L, -1L), reader.getScanIds());
        assertEquals(new File("/vci/AB123", "scan2.xml"), reader.getVciFiles().get(1));
        // Every line counts, comments included, giving 11.
        assertEquals(11, reader.getScript().size());
        assertTrue(reader.scriptIsInFixedTime());
        assertEquals("55000.25", reader.getStartTimeText());
        // The run spans 55000.5 - 55000.25 = 0.25 day, which is 6 hours, and starts at the first
        // execute argument.
        assertEquals(6.0, reader.getDuration().toUnits(TimeUnits.HOUR).doubleValue(), 1e-6);
    }

    @Test
    public void relativeRunTimeIsReadInDaysAndEachReadStartsAfresh() throws IOException {
        EvlaScriptReader reader = new EvlaScriptReader();
        reader.read(new StringReader(SCRIPT));
        // The "+" marks a relative time: 0.25 day is again 6 hours, but there is no start time.
        reader.read(new StringReader("subarray.execute(+0.25)\n"));
        assertFalse(reader.scriptIsInFixedTime());
        assertNull(reader.getStartTime());
        assertEquals(6.0, reader.getDuration().toUnits(TimeUnits.HOUR).doubleValue(), 1e-9);
        // After the second read, the project code and the VCI list are back to their empty
        // defaults.
        assertEquals("Not Specified", reader.getProjectCode());
        assertTrue(reader.getVciFiles().isEmpty());
    }
}
