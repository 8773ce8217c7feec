/*
 * Runs scheduling blocks through an ObservationIterator whose listener is a
 * SchedulingBlockSubmissionValidator, then reads back the validator's failures. The validator
 * passes the scan callbacks on to the counting listener added in the instance initializer, so
 * scansHeard shows how far an iteration got. JUnit makes a new instance for each test, so the
 * validator and the count start fresh in each test; within one test, scansHeard is reset by hand
 * between checks. A warning lets the iteration finish, an error on a scan stops it at that scan,
 * and block errors stop it before any scan is passed on.
 */
package edu.lorvero.sss.model.project;

import static edu.lorvero.sss.model.project.ScheduleFixtures.START;
import static edu.lorvero.sss.model.project.ScheduleFixtures.goodBlock;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import edu.lorvero.sss.astronomy.SolarSystemBodyPosition;
import edu.lorvero.sss.geom.EarthPosition;
import edu.lorvero.sss.measure.TimeDuration;
import edu.lorvero.sss.measure.TimeUnits;
import edu.lorvero.sss.model.project.scan.Scan;
import edu.lorvero.sss.model.project.scan.ScanTimeType;
import edu.lorvero.sss.validation.FailureSeverity;
import edu.lorvero.sss.validation.ValidationFailure;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;

/**
 * A SchedulingBlockSubmissionValidator listening to an ObservationIterator, passing the
 * callbacks on to a listener that counts scans until a fatal failure stops it.
 */
public class SchedulingBlockSubmissionValidatorTest {

    /**
     * One validator serves every check within a test, and check reads its failure list after each
     * iteration.
     */
    private final SchedulingBlockSubmissionValidator validator = new SchedulingBlockSubmissionValidator();
    private int scansHeard;

    {
        // The adapter lets the test override only processScan; each scan the validator passes on
        // adds one to scansHeard.
        validator.addListener(new ScheduleIteratorListenerAdapter<ObservationIteratorState>() {
            public void processScan(ObservationIteratorState s) {
                scansHeard++;
            }
        });
    }

    private List<ValidationFailure> check(NormalSchedBlock sb) throws ScheduleIteratorException {
        return check(sb, START);
    }

    /**
     * go walks the block's scans from the given start and calls the validator for each one. A
     * block the validator rejects ends the walk with ScheduleIteratorException, as the second test
     * shows.
     */
    private List<ValidationFailure> check(NormalSchedBlock sb, Date start) throws ScheduleIteratorException {
        ObservationIterator<ObservationIteratorState> iter = new ObservationIterator<ObservationIteratorState>(validator);
        iter.setPerformAntennaTuning(false);
        iter.setIterationStart(start);
        iter.go(sb, new ObservationIteratorState());
        return validator.getValidationFailures();
    }

    private static Scan secondScan(NormalSchedBlock sb) {
        // In goodBlock, element 1 of the top-level loop is the 3C286 flux calibration scan; the
        // cast relies on that element being a Scan.
        return (Scan) sb.getScanLoop().getElement(1);
    }

    @Test
    public void acceptsAGoodBlockAndRefusesOneThatCannotBeSubmitted() throws Exception {
        assertEquals(new ArrayList<ValidationFailure>(), check(goodBlock()));
        // The good block gives an empty failure list, and both of its scans reach the listener.
        assertEquals(2, scansHeard);

        // The time per execution is known on first asking.
        assertTrue(goodBlock().getCachedTimePerExecution().toUnits(TimeUnits.SECOND).doubleValue() > 0);

        NormalSchedBlock sb = goodBlock();
        // Applying the last phase with no earlier autophase scan is an error found at the second
        // scan. Only the first scan is passed on, so scansHeard ends at 1.
        secondScan(sb).setApplyLastPhase(true);
        scansHeard = 0;
        List<ValidationFailure> failures = check(sb);
        assertEquals(1, failures.size());
        assertEquals(FailureSeverity.ERROR, failures.get(0).getSeverity());
        assertEquals("Scan '3C286' (2) wants to apply the last phase but no scan preceding it has the"
            + " DETERMINE AUTOPHASE intent checked.", failures.get(0).getDisplayMessage());
        assertEquals(1, scansHeard);
    }

    @Test
    public void warningsLetTheIterationGoOnButBlockErrorsStopIt() throws Exception {
        NormalSchedBlock mixed = goodBlock();
        // A sidereal duration on the second scan gives a single warning, and both scans are still
        // heard.
        secondScan(mixed).getTimeSpec().set(ScanTimeType.DURATION_SIDEREAL, new TimeDuration("60", TimeUnits.SECOND));
        List<ValidationFailure> failures = check(mixed);
        assertEquals(1, failures.size());
        assertEquals(FailureSeverity.WARNING, failures.get(0).getSeverity());
        assertEquals(2, scansHeard);

        NormalSchedBlock invalid = goodBlock();
        // A missing resource is an error on the block itself: go throws before any scan is passed
        // on, so scansHeard stays 0. The resource message is then found at index 1 of the
        // validator's failures.
        secondScan(invalid).setResource(null);
        scansHeard = 0;
        try {
            check(invalid);
            fail("A block with validation errors was iterated.");
        } catch (ScheduleIteratorException ex) {
            assertEquals("Scheduling Block has validation errors.", ex.getMessage());
        }
        assertEquals("No resource has been entered for the scan '3C286'.",
            validator.getValidationFailures().get(1).getDisplayMessage());
        assertEquals(0, scansHeard);
    }

    @Test
    public void aBlockStartingInsideTheSunriseOrSunsetWindowOverlapsIt() throws Exception {
        NormalSchedBlock sb = goodBlock();
        sb.getEnvironmentalConstraints().setAvoidSunriseAndSunset(true);
        SolarSystemBodyPosition sun = new SolarSystemBodyPosition("Sun");
        // Thirty minutes in milliseconds. Starting half an hour after the approximate sunrise, or
        // the approximate sunset, puts the block's start inside that window.
        long halfHour = 30 * 60 * 1000L;
        // Rise and set are computed for the VLA position from START, the same date the fixtures
        // use.
        Date rise = sun.getApproxTimeRise(EarthPosition.VLA(), START).toDate();
        List<ValidationFailure> failures = check(sb, new Date(rise.getTime() + halfHour));
        assertEquals(1, failures.size());
        assertEquals("Scheduling Block overlapped with sunrise.", failures.get(0).getDisplayMessage());
        Date set = sun.getApproxTimeSet(EarthPosition.VLA(), START).toDate();
        failures = check(sb, new Date(set.getTime() + halfHour));
        assertEquals(1, failures.size());
        assertEquals("Scheduling Block overlapped with sunset.", failures.get(0).getDisplayMessage());
    }
}
