/*
 * Builds a non-test project holding one program block and one normal scheduling block, whose two
 * scans sit in a loop run twice, and checks the block's status changes, its reset, its
 * prerequisites and its XML round trip. makeSchedBlock is the shared builder, and
 * SchedulingTransitionsTest uses it too; each test builds a fresh block, so no state passes
 * between tests. assertRefused counts an IllegalTransitionException as a pass and a change that
 * goes through as a failure. The status test moves the block through submit, approve and bless,
 * accept, execute, stop and complete, and it checks that steps taken out of that order are
 * refused.
 */
package edu.lorvero.sss.model.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import edu.lorvero.sss.measure.TimeDuration;
import edu.lorvero.sss.measure.TimeUnits;
import edu.lorvero.sss.model.author.ProjectAuthor;
import edu.lorvero.sss.model.project.scan.Scan;
import edu.lorvero.sss.model.project.scan.ScanLoop;
import edu.lorvero.sss.model.project.scan.ScanMode;
import edu.lorvero.sss.model.resource.Resource;
import edu.lorvero.sss.model.source.Source;
import edu.lorvero.sss.util.IllegalTransitionException;

import java.io.StringReader;
import java.util.Date;

import org.junit.Test;

/**
 * A project built from a program block and a normal scheduling block with sources, a resource
 * and a loop of scans: its status changes and its XML form.
 */
public class ProjectTest {

    /**
     * One hour in milliseconds, the unit java.util.Date takes, so a block accepted from new
     * Date(0) to new Date(HOUR) spans exactly one hour.
     */
    static final long HOUR = 3600000L;

    /** A non-test project with one program block holding one scheduling block. */
    static NormalSchedBlock makeSchedBlock() {
        Project project = Project.createProject(null);
        project.setProjectCode("TEST-01");
        // The project must not be a test project, because SchedulingTransitionsTest shows that a
        // test project's block refuses submit.
        project.setTest(false);
        project.setPrincipalInvestigator(new ProjectAuthor(42L, true));
        ProgramBlock pb = project.createProgramBlock();
        pb.setName("PB 1");
        pb.setTimeAllocated(new TimeDuration("1", TimeUnits.HOUR));
        project.addProgramBlock(pb);
        NormalSchedBlock sb = pb.createNormalSchedulingBlock();
        sb.setName("SB 1");
        // The tests later reach the program block and the project back through
        // sb.getProgramBlock() and sb.getProject().
        pb.addSchedulingBlock(sb);

        // Both scans share this one Resource object, so after syncing the block lists one resource
        // but two sources.
        Resource resource = new Resource("X band");
        ScanLoop loop = new ScanLoop();
        // Two iterations of a two-scan loop give the four scans that getScanCount reports (2 × 2 =
        // 4).
        loop.setIterationCount(2);
        for (String name : new String[] {"3C286", "J1331+3030"}) {
            Scan scan = sb.createScan(ScanMode.STATIONARY);
            scan.setSourceCatalogEntry(new Source(name));
            scan.setResource(resource);
            loop.add(scan);
        }
        sb.getScanLoop().add(loop);
        // This call fills the block's source and resource lists from its scans, and the first test
        // reads those lists.
        sb.syncSourcesAndResourcesWithScans();
        return sb;
    }

    /**
     * Lets a lambda that may throw IllegalTransitionException be handed to assertRefused.
     */
    interface Change { void run() throws IllegalTransitionException; }

    /**
     * Passes only if the change throws IllegalTransitionException. A change that returns normally
     * reaches fail, and the AssertionError from fail is not caught here.
     */
    static void assertRefused(Change change) {
        try {
            change.run();
            fail("transition was allowed");
        }
        catch (IllegalTransitionException expected) {
        }
    }

    @Test
    public void blocksFollowTheirStatusTransitions() throws Exception {
        NormalSchedBlock sb = makeSchedBlock();
        ProgramBlock pb = sb.getProgramBlock();
        Project project = sb.getProject();
        assertEquals(2, sb.getSources().size());
        assertEquals(1, sb.getResources().size());
        assertEquals(4, sb.getScanCount());

        sb.submit(7L);
        assertTrue(project.hasSubmittedSchedulingBlock());
        // bless is refused while the block is only SUBMITTED, and the status is unchanged
        // afterwards. approveAndBless is the step that makes the block SCHEDULABLE.
        assertRefused(() -> sb.bless(8L));
        assertEquals(SchedulingStatus.SUBMITTED, sb.getSchedulingStatus());
        sb.approveAndBless(8L);
        assertEquals(SchedulingStatus.SCHEDULABLE, sb.getSchedulingStatus());

        Date start = new Date(0L);
        Date end = new Date(HOUR);
        ExecutionBlock eb = sb.accept(start, end);
        assertEquals(ExecutionStatus.QUEUED, eb.getExecutionStatus());
        // complete is refused while the execution block is QUEUED; it must be executed and stopped
        // first.
        assertRefused(() -> eb.complete(end));
        eb.execute(start, end);
        eb.stop(true, end);
        eb.complete(end);

        assertEquals(SchedulingStatus.COMPLETED, sb.getSchedulingStatus());
        // The accepted span runs from 0 to HOUR, so exactly 1.0 hour is charged to successes; the
        // 1e-9 delta only absorbs rounding in the unit conversion.
        assertEquals(1.0, project.getTimeUsedOnSuccesses().toUnits(TimeUnits.HOUR).doubleValue(), 1e-9);
        assertTrue(pb.isCompleted() && project.isCompleted());
        // Once the block is completed, neither failing the execution block nor holding the
        // scheduling block is allowed.
        assertRefused(() -> eb.fail("too late"));
        assertRefused(() -> sb.hold());
    }

    @Test
    public void resetDropsTheSources() {
        NormalSchedBlock sb = makeSchedBlock();
        sb.reset();
        assertTrue(sb.getSources().isEmpty());
    }

    @Test
    public void projectWrittenAsXmlReadsBackEqual() throws Exception {
        NormalSchedBlock sb = makeSchedBlock();
        sb.submit(7L);
        sb.approveAndBless(8L);
        sb.accept(new Date(0L), new Date(HOUR));
        Project project = sb.getProject();

        Project copy = Project.fromXml(new StringReader(project.toXml()));

        assertEquals(project, copy);
        NormalSchedBlock sbCopy = (NormalSchedBlock) copy.getProgramBlocks().get(0).getSchedulingBlocks().get(0);
        assertEquals(sb.getSources(), sbCopy.getSources());
        // The single QUEUED execution block made by accept is read back from the XML as well.
        assertEquals(1, sbCopy.getExecutionBlocks(ExecutionStatus.QUEUED, null).size());
    }

    @Test
    public void blocksAreNotTheirOwnPrerequisites() {
        NormalSchedBlock sb = makeSchedBlock();
        // Naming a block as its own prerequisite returns false rather than throwing, for program
        // blocks and scheduling blocks alike.
        assertFalse(sb.getProgramBlock().addPrerequisite(sb.getProgramBlock()));
        assertFalse(sb.addPrerequisite(sb));
    }
}
