/*
 * Runs ObservationIterator over small nested scan loops and checks the order and timing that its
 * listener callbacks report. Recorder overrides hooks of the adapter to log one line for each loop
 * iteration, bracket pass, loop end and scan. iterate wires the recorder in, turns antenna tuning
 * off and sets START before it calls go, then returns the log. scan and START come from
 * ScheduleFixtures, and the number given to scan is a duration in seconds, as the logged "+60"
 * shows.
 */
package edu.lorvero.sss.model.project;

import static edu.lorvero.sss.model.project.ScheduleFixtures.START;
import static edu.lorvero.sss.model.project.ScheduleFixtures.scan;
import static org.junit.Assert.assertEquals;

import edu.lorvero.sss.measure.TimeUnits;
import edu.lorvero.sss.model.project.scan.ScanIntent;
import edu.lorvero.sss.model.project.scan.ScanLoop;

import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Iterating the schedule of a block with an ObservationIterator and a listener that logs loops and
 * scans, each scan with its start (seconds after START) and duration.
 */
public class ObservationIteratorTest {

    /**
     * Each callback appends one line, so the log order is the order of the iterator's calls.
     */
    private static class Recorder extends ScheduleIteratorListenerAdapter<ObservationIteratorState> {
        final List<String> log = new ArrayList<String>();

        @Override
        public void beforeScanLoopIteration(ObservationIteratorState s) {
            // The current iteration is shown against the loop's total, as in "L 1/2".
            log.add(s.getCurrentLoop().getName() + " " + s.getCurrentScanLoopIteration() + "/"
                + s.getCurrentLoop().getIterationCount());
        }

        @Override
        public void beforeBracketedElement(ObservationIteratorState s) {
            log.add("bracket " + s.getCurrentLoop().getName());
        }

        @Override
        public void afterScanLoop(ObservationIteratorState s) {
            // Names the loop that has just finished, through getMostRecentlyCompletedLoop.
            log.add("end " + s.getMostRecentlyCompletedLoop().getName());
        }

        /**
         * The start is logged as whole seconds after START, from milliseconds divided by 1000 and
         * rounded; the duration is rounded half up to whole seconds, and "last" marks the final
         * scan.
         */
        public void processScan(ObservationIteratorState s) {
            log.add(s.getCurrentScan().getName() + " @" + Math.round((s.getScanStart().getTime() - START.getTime()) / 1000.0)
                + " +" + s.getScanDuration().toUnits(TimeUnits.SECOND).setScale(0, RoundingMode.HALF_UP)
                + (s.isOnLastScan() ? " last" : ""));
        }
    }

    private static List<String> iterate(NormalSchedBlock sb) throws ScheduleIteratorException {
        Recorder recorder = new Recorder();
        ObservationIterator<ObservationIteratorState> iter = new ObservationIterator<ObservationIteratorState>(recorder);
        // With tuning off and the start at START, the expected offsets are running sums of the
        // scan durations.
        iter.setPerformAntennaTuning(false);
        iter.setIterationStart(START);
        iter.go(sb, new ObservationIteratorState());
        return recorder.log;
    }

    private static ScanLoop loop(String name, int iterations) {
        ScanLoop loop = new ScanLoop();
        loop.setName(name);
        loop.setIterationCount(iterations);
        return loop;
    }

    @Test
    public void scansAndLoopsComeInOrderWithTheirTimes() throws Exception {
        NormalSchedBlock sb = new NormalSchedBlock();
        sb.getScanLoop().add(scan("A", ScanIntent.OBSERVE_TARGET, 60));
        ScanLoop loop = loop("L", 2);
        loop.add(scan("B", ScanIntent.OBSERVE_TARGET, 30));
        sb.getScanLoop().add(loop);

        // A runs from 0 for 60 s, then L runs B twice at 60 and 90; only the final B is marked
        // last, and "end L" follows it.
        assertEquals(Arrays.asList("A @0 +60", "L 1/2", "B @60 +30", "L 2/2", "B @90 +30 last", "end L"), iterate(sb));
    }

    @Test
    public void bracketedLoopsRunTheirFirstElementOnceMore() throws Exception {
        NormalSchedBlock sb = new NormalSchedBlock();
        // Bracketing the block's loop repeats A after everything else, and bracketing Outer
        // repeats its first element, Inner, once after both iterations, while C is not repeated.
        sb.getScanLoop().setBracketed(true);
        sb.getScanLoop().add(scan("A", ScanIntent.OBSERVE_TARGET, 10));
        ScanLoop outer = loop("Outer", 2);
        outer.setBracketed(true);
        ScanLoop inner = loop("Inner", 1);
        inner.add(scan("B", ScanIntent.OBSERVE_TARGET, 10));
        outer.add(inner);
        outer.add(scan("C", ScanIntent.OBSERVE_TARGET, 10));
        sb.getScanLoop().add(outer);

        // Every scan lasts 10 s, so the seven scans start at 0, 10, 20, 30, 40, 50 and 60 seconds.
        assertEquals(Arrays.asList("A @0 +10",
            "Outer 1/2", "Inner 1/1", "B @10 +10", "end Inner", "C @20 +10",
            "Outer 2/2", "Inner 1/1", "B @30 +10", "end Inner", "C @40 +10",
            "bracket Outer", "Inner 1/1", "B @50 +10", "end Inner", "end Outer",
            "A @60 +10 last"), iterate(sb));
    }
}
