/*
 * Drives blocks made by ProjectTest.makeSchedBlock through submission, acceptance, execution and
 * their closing steps, checking which changes are refused and what counts and times are charged.
 * schedulable sets the authorized count before submitting, so each test chooses how many
 * iterations the block may run. run accepts, executes and stops one iteration over the first hour,
 * and leaves completing or failing it to the caller. The cases cover test projects, a queued
 * iteration blocking hold, a failed iteration freeing its slot, end times given at completion,
 * splitting on unsubmit, and status following changes to the authorized count.
 */
package edu.lorvero.sss.model.project;

import static edu.lorvero.sss.model.project.ProjectTest.HOUR;
import static edu.lorvero.sss.model.project.ProjectTest.assertRefused;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import edu.lorvero.sss.measure.TimeUnits;

import java.util.Date;

import org.junit.Test;

/**
 * The rules around scheduling and execution status changes that the status transitions rest on.
 */
public class SchedulingTransitionsTest {

    static NormalSchedBlock schedulable(int iterations) throws Exception {
        NormalSchedBlock sb = ProjectTest.makeSchedBlock();
        sb.setAuthorizedCount(iterations);
        sb.submit(7L);
        sb.approveAndBless(8L);
        return sb;
    }

    /**
     * Every call accepts and executes over 0 to HOUR and then stops. complete or fail must come
     * after stop, since fail is refused on a running execution block.
     */
    static ExecutionBlock run(NormalSchedBlock sb, boolean success) throws Exception {
        ExecutionBlock eb = sb.accept(new Date(0L), new Date(HOUR));
        eb.execute(new Date(0L), new Date(HOUR));
        eb.stop(success, new Date(HOUR));
        return eb;
    }

    @Test
    public void testBlocksStayNotSubmitted() {
        NormalSchedBlock sb = ProjectTest.makeSchedBlock();
        sb.getProject().setTest(true);
        // A test project's block cannot be submitted and stays NOT_SUBMITTED.
        assertRefused(() -> sb.submit(7L));
        assertEquals(SchedulingStatus.NOT_SUBMITTED, sb.getSchedulingStatus());
    }

    @Test
    public void queuedIterationKeepsBlockSchedulableUntilAborted() throws Exception {
        NormalSchedBlock sb = schedulable(1);
        ExecutionBlock eb = sb.accept(new Date(0L), new Date(HOUR));
        // While an iteration is queued, hold, unsubmit and expire are all refused. Once abort
        // returns true, hold is allowed and release returns the block to SCHEDULABLE.
        assertRefused(() -> sb.hold());
        assertRefused(() -> sb.unsubmit());
        assertRefused(() -> sb.expire());
        assertTrue(eb.abort());
        sb.hold();
        assertEquals(SchedulingStatus.ON_HOLD, sb.getSchedulingStatus());
        sb.release();
        assertEquals(SchedulingStatus.SCHEDULABLE, sb.getSchedulingStatus());
    }

    @Test
    public void failedIterationIsChargedAndFreesItsIteration() throws Exception {
        NormalSchedBlock sb = schedulable(1);
        ExecutionBlock eb = sb.accept(new Date(0L), new Date(HOUR));
        eb.execute(new Date(0L), new Date(HOUR));
        assertRefused(() -> eb.fail("no data"));
        eb.stop(false, new Date(HOUR));
        // The failure is charged the whole executed hour and counted as aborted. With an
        // authorized count of 1, the block stays SCHEDULABLE and accepts a new iteration.
        eb.fail("no data");

        assertEquals(1, sb.getAbortedCount());
        assertEquals(1.0, sb.getTimeUsedOnFailures().toUnits(TimeUnits.HOUR).doubleValue(), 1e-9);
        assertEquals(SchedulingStatus.SCHEDULABLE, sb.getSchedulingStatus());
        assertNotNull(sb.accept(new Date(2 * HOUR), new Date(3 * HOUR)));
    }

    @Test
    public void finalEndTimeIsCharged() throws Exception {
        NormalSchedBlock sb = schedulable(2);
        // Completing with an end of 2 × HOUR charges 0 to 2 h, which is 2.0 hours, not the 1 hour
        // at which the execution stopped. In the same way, the failure ending at 3 × HOUR is
        // charged 3.0 hours.
        run(sb, true).complete(new Date(2 * HOUR));
        assertEquals(2.0, sb.getTimeUsedOnSuccesses().toUnits(TimeUnits.HOUR).doubleValue(), 1e-9);
        run(sb, false).fail(new Date(3 * HOUR), "late");
        assertEquals(3.0, sb.getTimeUsedOnFailures().toUnits(TimeUnits.HOUR).doubleValue(), 1e-9);
    }

    @Test
    public void unsubmitAfterOneOfTwoIterationsSplitsTheBlock() throws Exception {
        NormalSchedBlock sb = schedulable(2);
        run(sb, true).complete();
        assertEquals(SchedulingStatus.SCHEDULABLE, sb.getSchedulingStatus());

        // After one of two iterations has completed, unsubmit splits the block. The original
        // closes as COMPLETED with its count cut to 1. The returned block holds the remaining
        // iteration, is not submitted, has no execution blocks, and has the original as its parent
        // and the same program block.
        SchedulingBlock rest = sb.unsubmit();

        assertEquals(SchedulingStatus.COMPLETED, sb.getSchedulingStatus());
        assertEquals(1, sb.getAuthorizedCount());
        assertEquals(SchedulingStatus.NOT_SUBMITTED, rest.getSchedulingStatus());
        assertEquals(1, rest.getAuthorizedCount());
        assertTrue(rest.getExecutionBlocks().isEmpty());
        assertSame(sb, rest.getParentBlock());
        assertSame(sb.getProgramBlock(), rest.getProgramBlock());
    }

    @Test
    public void completionAndExpiryFollowTheIterationCounts() throws Exception {
        NormalSchedBlock sb = schedulable(1);
        run(sb, true).complete();
        assertEquals(SchedulingStatus.COMPLETED, sb.getSchedulingStatus());
        // Raising the authorized count above the one completed iteration turns COMPLETED back into
        // SCHEDULABLE.
        sb.setAuthorizedCount(2);
        assertEquals(SchedulingStatus.SCHEDULABLE, sb.getSchedulingStatus());

        // expire moves the block to a final status, and unexpire returns it to SCHEDULABLE.
        sb.expire();
        assertTrue(sb.getSchedulingStatus().isFinal());
        sb.unexpire();
        assertEquals(SchedulingStatus.SCHEDULABLE, sb.getSchedulingStatus());
    }
}
