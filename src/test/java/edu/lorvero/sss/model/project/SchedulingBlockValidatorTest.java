/*
 * Validates fixture blocks through a ValidationManager for the CERTIFY_READY_TO_USE purpose and
 * compares the display messages, in order, with the expected texts. Each case starts from
 * goodBlock, which passes, and breaks it in one way: a default name, a missing source and
 * resource, a fixed start combined with LST ranges, a setup scan that ends before the fixed start,
 * faulty scans inside nested loops, or a first scan that is not a lone setup scan. Most checks
 * compare whole ordered lists, so the order in which failures are reported is part of what is
 * tested.
 */
package edu.lorvero.sss.model.project;

import static edu.lorvero.sss.model.project.ScheduleFixtures.goodBlock;
import static edu.lorvero.sss.model.project.ScheduleFixtures.scan;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import edu.lorvero.sss.measure.TimeDuration;
import edu.lorvero.sss.measure.TimeOfDay;
import edu.lorvero.sss.measure.TimeOfDayInterval;
import edu.lorvero.sss.measure.TimeUnits;
import edu.lorvero.sss.model.project.scan.Scan;
import edu.lorvero.sss.model.project.scan.ScanIntent;
import edu.lorvero.sss.model.project.scan.ScanLoop;
import edu.lorvero.sss.model.project.scan.ScanMode;
import edu.lorvero.sss.model.project.scan.ScanTimeType;
import edu.lorvero.sss.validation.ValidationFailure;
import edu.lorvero.sss.validation.ValidationManager;
import edu.lorvero.sss.validation.ValidationPurpose;

import edu.lorvero.sss.model.ModelUtility;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Validating scheduling blocks, their scan loops and scans through a ValidationManager, which
 * finds SchedulingBlockValidator and the scan validators by their names.
 */
public class SchedulingBlockValidatorTest {

    /**
     * Uses a new manager on each call so no failures carry over from earlier validations; the list
     * keeps the manager's order.
     */
    private static List<String> messages(SchedulingBlock sb) {
        ValidationManager mgr = new ValidationManager();
        mgr.validate(sb, ValidationPurpose.CERTIFY_READY_TO_USE);
        List<String> result = new ArrayList<String>();
        for (ValidationFailure f : mgr.getFailures()) {
            result.add(f.getDisplayMessage());
        }
        return result;
    }

    @Test
    public void goodBlockPassesAndFaultyBlocksFailWithTheirMessages() throws Exception {
        // validate returns true for goodBlock, the baseline that every other case changes.
        assertTrue(new ValidationManager().validate(goodBlock(), ValidationPurpose.CERTIFY_READY_TO_USE));

        NormalSchedBlock unnamed = goodBlock();
        // The default name is reported as a suggestion, yet it is still the one failure in the
        // list.
        unnamed.setName(SchedulingBlock.DEFAULT_NAME);
        assertEquals(Arrays.asList("No name has been entered for one or more scheduling blocks. While this will"
            + " not prevent you from using these items, we suggest entering descriptive names."), messages(unnamed));

        NormalSchedBlock bare = goodBlock();
        Scan fluxScan = (Scan) bare.getScanLoop().getElement(1);
        // With both source and resource gone, the flux scan yields three messages. The block's
        // "has no source" note with the scan's position (2 of 2) comes first, then the scan's
        // missing resource, then its missing source.
        fluxScan.setSourceCatalogEntry(null);
        fluxScan.setResource(null);
        assertEquals(Arrays.asList("Scheduling block 'Good SB' of project '': The current scan, 3C286, has no source."
            + " (scan 2 of 2, '3C286')", "No resource has been entered for the scan '3C286'.",
            "No source has been entered for the scan '3C286'."), messages(bare));
        // A scan without a resource reports no tuning specs.
        assertTrue(fluxScan.getTuningSpecs(null).isEmpty());

        NormalSchedBlock fixed = goodBlock();
        fixed.setFixedStartTime(ScheduleFixtures.START);
        fixed.getLstStartRanges().add(new TimeOfDayInterval(TimeOfDay.parse("01:00:00"), TimeOfDay.parse("02:00:00")));
        // A fixed start date together with an LST start range gives exactly one failure, and its
        // text opens with that conflict.
        List<String> fixedMessages = messages(fixed);
        assertEquals(1, fixedMessages.size());
        assertTrue(fixedMessages.get(0).startsWith("Scheduling block 'Good SB' of project '' has a fixed date but"
            + " also has one or more LST start ranges specified."));

        // A setup scan that stops before the block's fixed start is one failure on the block.
        String xml = fixed.toXml().replaceFirst("(?s)<timeSpec timeType=\"DURATION_UT\">.*?</timeSpec>",
            "<timeSpec timeType=\"STOP_UT\"><time>2010-01-01T11:50:00Z</time></timeSpec>");
        // The (?s) flag lets . match newlines, and .*? stops at the first </timeSpec>, so only the
        // first scan's UT duration is replaced. The new stop time is 11:50 UT, ten minutes before
        // START. Reading the edited XML back gives a copy of fixed that carries this one change.
        NormalSchedBlock stopsEarly = ModelUtility.getSharedInstance().getJaxbUtility().readObjectAsXmlFrom(
            new StringReader(xml), NormalSchedBlock.class, null);
        // Clearing the LST ranges removes the fixed-date conflict, so the early stop is the only
        // failure left.
        stopsEarly.getLstStartRanges().clear();
        List<String> stopMessages = messages(stopsEarly);
        assertEquals(1, stopMessages.size());
        // The expected ending is START printed in Date.toString form with the UTC zone.
        assertTrue(stopMessages.get(0).endsWith("is before the start Fri Jan 01 12:00:00 UTC 2010."));
    }

    @Test
    public void scansAreCheckedByTheValidatorOfTheirClassInsideNestedLoops() {
        NormalSchedBlock sb = goodBlock();
        ScanLoop loop = new ScanLoop();
        // reuse has no resource of its own but takes the prior scan's, so it yields no resource
        // failure.
        Scan reuse = scan("J0137+3309", ScanIntent.OBSERVE_TARGET, 60);
        reuse.setResource(null);
        reuse.setUseResourceOfPriorScan(true);
        loop.add(reuse);
        // park is stationary and has no source, azimuth or elevation. Its number, 4 of 5, counts
        // the two top-level scans, then reuse, then park, with idle as the fifth.
        Scan park = sb.createScan(ScanMode.STATIONARY);
        park.setName("Park");
        park.setUseResourceOfPriorScan(true);
        park.getTimeSpec().set(ScanTimeType.DURATION_UT, new TimeDuration("60", TimeUnits.SECOND));
        loop.add(park);
        Scan idle = scan("J0319+4130", ScanIntent.OBSERVE_TARGET, 0);
        // With no intents and a zero duration, idle gives two failures.
        idle.getIntents().clear();
        loop.add(idle);
        ScanLoop empty = new ScanLoop();
        empty.setName("Empty");
        loop.add(empty);
        sb.getScanLoop().add(loop);

        // The failures follow the order of the scans, with park's block-level note first, and the
        // empty nested loop is reported by its name.
        assertEquals(Arrays.asList("Scheduling block 'Good SB' of project '': The current scan, Park, has no source."
            + " (scan 4 of 5, 'Park')", "Stationary scan: Park has no azimuth.", "Stationary scan: Park has no elevation.",
            "No intent has been entered for the scan 'J0319+4130'.",
            "No duration or time has been entered for the scan 'J0319+4130'.",
            "No scan has been entered for the scan loop 'Empty'."), messages(sb));
    }

    @Test
    public void firstScanMustBeASetupScanAtAnyDepth() {
        NormalSchedBlock nested = goodBlock();
        ScanLoop loop = new ScanLoop();
        // The first element is now a loop that starts with the setup scan, and the block still
        // passes, so the first-scan check looks inside loops.
        loop.add(nested.getScanLoop().getElement(0));
        nested.getScanLoop().add(0, loop);
        assertEquals(new ArrayList<String>(), messages(nested));

        NormalSchedBlock twoIntents = goodBlock();
        ((Scan) twoIntents.getScanLoop().getElement(0)).getIntents().add(ScanIntent.OBSERVE_TARGET);
        // A second intent on the setup scan gives only the multiple-intents failure.
        assertEquals(Arrays.asList("Scheduling block 'Good SB' of project '' has multiple intents.  Please use only"
            + " the 'setup intent' on the first scan."), messages(twoIntents));

        // A block with no scans fails both as having none and as lacking a setup first scan. No
        // scan-loop message appears, so its empty top-level loop is not reported the way the
        // nested "Empty" loop is.
        NormalSchedBlock empty = new NormalSchedBlock();
        empty.setName("Empty SB");
        String emptyMessages = messages(empty).toString();
        assertTrue(emptyMessages.contains("Scheduling block 'Empty SB' of project '' has no scans."));
        assertTrue(emptyMessages.contains("the first scan is not of type 'setup intent'"));
        assertFalse(emptyMessages.contains("scan loop"));
    }
}
