/*
 * Stores one project with three scheduling blocks once per class. It then checks lookups through
 * the scheduling, program and execution block DAOs, and checks the project tree. check runs each
 * filter twice, as a query through getSchedulingBlocks and in memory through allows on every
 * stored block, and requires both runs to give the expected names. The database sits in a
 * temporary folder selected through the sss.db.dir system property, which is restored after the
 * class.
 */
package edu.lorvero.sss.dao.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import edu.lorvero.sss.dao.UpdateInterceptor;
import edu.lorvero.sss.dao.filter.CompositeFilter;
import edu.lorvero.sss.dao.filter.ConfigurationFilter;
import edu.lorvero.sss.dao.filter.DateFilter;
import edu.lorvero.sss.dao.filter.EbExecutionStatusFilter;
import edu.lorvero.sss.dao.filter.ExecutionStatusFilter;
import edu.lorvero.sss.dao.filter.ExternalDataFilter;
import edu.lorvero.sss.dao.filter.LstFilter;
import edu.lorvero.sss.dao.filter.PbIdFilter;
import edu.lorvero.sss.dao.filter.ProjCodeFilter;
import edu.lorvero.sss.dao.filter.PropCodeFilter;
import edu.lorvero.sss.dao.filter.SbIdFilter;
import edu.lorvero.sss.dao.filter.SchedulingBlockTypeFilter;
import edu.lorvero.sss.dao.filter.SchedulingStatusFilter;
import edu.lorvero.sss.dao.filter.SchedulingTypeFilter;
import edu.lorvero.sss.dao.filter.TimeRemainingFilter;
import edu.lorvero.sss.dao.project.HibernateProgBlockSearchCriteria.CompletionType;
import edu.lorvero.sss.dao.util.DataModelNode;
import edu.lorvero.sss.dao.util.HierarchicalResults;
import edu.lorvero.sss.measure.TimeDuration;
import edu.lorvero.sss.measure.TimeInterval;
import edu.lorvero.sss.measure.TimeOfDayInterval;
import edu.lorvero.sss.model.author.ProjectAuthor;
import edu.lorvero.sss.model.project.ExecutionBlock;
import edu.lorvero.sss.model.project.ExecutionStatus;
import edu.lorvero.sss.model.project.ManualSchedBlock;
import edu.lorvero.sss.model.project.ProgramBlock;
import edu.lorvero.sss.model.project.Project;
import edu.lorvero.sss.model.project.SchedulingBlock;
import edu.lorvero.sss.model.project.SchedulingStatus;
import edu.lorvero.sss.model.project.SchedulingType;
import edu.lorvero.sss.model.resource.TelescopeConfiguration;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Job 2: scheduling, program and execution blocks found through the DAOs by id, by the filters
 * of dao.filter and as trees. Blocks: A dynamic, LST 02-04 h, submitted, one queued execution;
 * B dynamic, LST 22-01 h, preferred from June; C manual, fixed on 2013-03-10, in a forced
 * complete program block that accepts any configuration. A and B, in a program block with time
 * left, accept configuration B only.
 */
public class SchedulingBlockDaosTest {

    private static final String CFG = "/project_hibernate_local.cfg.xml";

    @ClassRule
    public static TemporaryFolder dbDir = new TemporaryFolder();
    private static String formerDbDir;
    /**
     * Shared by the tests and built only after the project has been committed.
     */
    private static HibernateSchedulingBlockDao dao;
    /**
     * Kept so the tests can compare the ids assigned when the project is saved.
     */
    private static ProgramBlock pb1, pb2;
    private static SchedulingBlock a, c;
    private static ExecutionBlock eb;

    @BeforeClass
    public static void storeBlocks() throws Exception {
        // Set before any DAO is built, so every DAO below uses the temporary folder.
        formerDbDir = System.setProperty("sss.db.dir", dbDir.getRoot().getPath());
        Project project = new Project();
        // Marks the project as official, which restrictProjectType(OFFICIAL_PROJECT) selects.
        project.setTest(false);
        project.setProjectCode("13A-002");
        project.setProposalCode("VLA/13A-002");
        project.setPrincipalInvestigator(new ProjectAuthor(42L, true));
        pb1 = new ProgramBlock();
        pb1.setAcceptableConfigurations(Arrays.asList(TelescopeConfiguration.VLA_B));
        // The allocated time gives pb1 time left, so TimeRemainingFilter selects A and B.
        pb1.setTimeAllocated(new TimeDuration("10"));
        pb2 = new ProgramBlock();
        pb2.setAcceptableConfigurations(Arrays.asList(TelescopeConfiguration.ANY));
        project.addProgramBlock(pb1);
        project.addProgramBlock(pb2);

        a = dynamicBlock(pb1, "A", "02:00:00/04:00:00", "2013-01-01/2013-12-31");
        // User 42 submits A, the block that SchedulingStatusFilter selects for SUBMITTED.
        a.submit(42L);
        TimeInterval march1 = TimeInterval.parse("2013-03-01/2013-03-02");
        // Accepting A for March 1 to 2 creates the queued execution block that
        // countExecutionBlocks(QUEUED) counts and findIds finds.
        eb = a.accept(march1.getStart(), march1.getEnd());
        dynamicBlock(pb1, "B", "22:00:00/01:00:00", "2013-06-01/2013-12-31");
        c = pb2.createManualSchedulingBlock();
        c.setName("C");
        c.setFixedStartTime(TimeInterval.parse("2013-03-10/2013-03-11").getStart());
        pb2.addSchedulingBlock(c);
        // Marks pb2 complete, so only pb1 passes the NOT_COMPLETE criterion.
        pb2.forceCompletion();

        HibernateProjectDao projectDao = new HibernateProjectDao(CFG, new UpdateInterceptor(7L));
        // Saving through the project DAO stores the program, scheduling and execution blocks along
        // with the project.
        projectDao.save(project);
        projectDao.commitTransaction();
        projectDao.closeSession();
        // Built as the m2s DatabaseSelector builds it.
        dao = new HibernateSchedulingBlockDao(CFG, new UpdateInterceptor(1L));
    }

    /**
     * Builds a normal block with one LST start range and a preferred date range, and adds it to pb
     * before returning it.
     */
    private static SchedulingBlock dynamicBlock(ProgramBlock pb, String name, String lst, String dates) {
        SchedulingBlock sb = pb.createNormalSchedulingBlock();
        sb.setName(name);
        sb.setLstStartRanges(Arrays.asList(TimeOfDayInterval.parse(lst)));
        sb.setPreferredDateRange(TimeInterval.parse(dates));
        pb.addSchedulingBlock(sb);
        return sb;
    }

    @AfterClass
    public static void restoreDatabaseFolder() {
        if (formerDbDir == null)
            System.clearProperty("sss.db.dir");
        else
            System.setProperty("sss.db.dir", formerDbDir);
    }

    @Test
    public void findsBlocksByIdByCriteriaAndAsTrees() throws Exception {
        assertEquals("A", dao.findById(a.getId()).getName());
        // A block read through HibernateSchedBlockDao keeps its class, which for C is
        // ManualSchedBlock.
        assertSame(ManualSchedBlock.class, new HibernateSchedBlockDao(CFG, null).findById(c.getId()).getClass());
        // From January 1, the next fixed-start block is C, the only block with a fixed time.
        assertEquals("C", dao.findNextFixedSB(TimeInterval.parse("2013-01-01/2013-01-02").getStart()).getName());
        assertEquals(1, dao.countExecutionBlocks(ExecutionStatus.QUEUED));

        HibernateProgBlockDao pbDao = new HibernateProgBlockDao(CFG, null);
        // The criteria require not complete, accepts VLA_B and official: pb1 passes, while pb2
        // fails on completion.
        Collection<ProgramBlock> pbs = pbDao.findProgBlocks(new HibernateProgBlockSearchCriteria()
                .restrictCompletionStatus(CompletionType.NOT_COMPLETE)
                .restrictArrayConfiguration(TelescopeConfiguration.VLA_B)
                .restrictProjectType(HibernateProgBlockSearchCriteria.OFFICIAL_PROJECT));
        assertEquals(pb1.getId(), pbs.iterator().next().getId());
        assertEquals(1, pbs.size());

        HibernateExecBlockDao ebDao = new HibernateExecBlockDao(CFG, null);
        EbExecutionStatusFilter queued = new EbExecutionStatusFilter();
        queued.setValue(ExecutionStatus.QUEUED);
        assertEquals(eb.getId(), ebDao.getExecutionBlocks(queued).get(0).getId());
        // March 1 to 5 overlaps the execution's span of March 1 to 2; March 3 to 5 does not, so
        // the second list is empty.
        assertEquals(Arrays.asList(eb.getId()), ebDao.findIds(TimeInterval.parse("2013-03-01/2013-03-05")));
        assertEquals(Collections.emptyList(), ebDao.findIds(TimeInterval.parse("2013-03-03/2013-03-05")));

        // The top level of user 42's tree is the project node, named by its code. Its children are
        // titled by block kind: MANUAL for C, NORMAL for A and B.
        Collection<? extends HierarchicalResults.Node<String>> tree =
            new HibernateProjectDao(CFG, null).getProjectTreeIDs(42L);
        DataModelNode projectNode = (DataModelNode) tree.iterator().next();
        assertEquals("13A-002", projectNode.getName());
        Set<String> containers = new TreeSet<String>();
        for (HierarchicalResults.Node<String> n : projectNode.getChildren())
            containers.add(((DataModelNode) n).getTitle());
        assertEquals(new TreeSet<String>(Arrays.asList("MANUAL", "NORMAL")), containers);
    }

    @Test
    public void filtersSelectTheSameBlocksInSqlAsInMemory() throws Exception {
        SchedulingTypeFilter fixed = new SchedulingTypeFilter();
        fixed.addSchedulingType(SchedulingType.FIXED_DATE);
        check(fixed, "C");
        SchedulingStatusFilter submitted = new SchedulingStatusFilter();
        submitted.setValue(SchedulingStatus.SUBMITTED);
        check(submitted, "A");
        // 00:30 to 01:30 overlaps B's range, which wraps past midnight from 22:00 to 01:00, but
        // not A's 02:00 to 04:00. C has a fixed date and passes every LST filter used here.
        check(new LstFilter(Collections.singleton(TimeOfDayInterval.parse("00:30:00/01:30:00"))), "B", "C");
        // This range also wraps past midnight, and it overlaps both A and B.
        check(new LstFilter(Collections.singleton(TimeOfDayInterval.parse("23:00:00/03:00:00"))), "A", "B", "C");
        check(new LstFilter(Collections.singleton(TimeOfDayInterval.parse("05:00:00/06:00:00"))), "C");
        // March 9 to 10 lies within A's preferred dates and contains C's fixed start; B's dates
        // begin in June.
        check(new DateFilter(TimeInterval.parse("2013-03-09/2013-03-10")), "A", "C");
        check(new DateFilter(TimeInterval.parse("2013-03-12/2013-03-20")), "A");
        check(new DateFilter(), "A", "B", "C");
        // Only C's program block accepts any configuration; A and B accept VLA_B alone.
        check(new ConfigurationFilter(TelescopeConfiguration.VLA_A), "C");
        check(new ConfigurationFilter(TelescopeConfiguration.VLA_B), "A", "B", "C");
        ExecutionStatusFilter hasQueued = new ExecutionStatusFilter();
        hasQueued.setValue(ExecutionStatus.QUEUED);
        check(hasQueued, "A");
        hasQueued.setStringValue("");
        check(hasQueued, "A", "B", "C");
        check(new SchedulingBlockTypeFilter(ManualSchedBlock.class), "C");
        // The base class also selects manual blocks.
        check(new SchedulingBlockTypeFilter(SchedulingBlock.class), "A", "B", "C");
        ProjCodeFilter project = new ProjCodeFilter();
        project.setValue("13A-002");
        check(project, "A", "B", "C");
        PropCodeFilter proposal = new PropCodeFilter();
        proposal.setValue("VLA/13A-003");
        // No block has this proposal code, so both sets must be empty.
        check(proposal);
        PbIdFilter pb = new PbIdFilter();
        pb.setValue(pb2.getId());
        check(pb, "C");
        SbIdFilter sb = new SbIdFilter();
        sb.setValue(a.getId());
        check(sb, "A");
        // Only pb1 has time allocated.
        check(new TimeRemainingFilter(), "A", "B");
        // Built with false, the composite selects a block that passes either filter: C because it
        // is fixed, A because it is submitted.
        CompositeFilter<SchedulingBlock> either = new CompositeFilter<SchedulingBlock>(false);
        either.addFilter(fixed);
        either.addFilter(submitted);
        check(either, "A", "C");
        submitted.setStringValue("");
        check(submitted, "A", "B", "C");
    }

    @Test
    public void lstFilterWorksInALocaleWithDecimalCommas() throws Exception {
        Locale locale = Locale.getDefault();
        // The German locale writes decimals with a comma, and the LST filter must still select B
        // and C.
        Locale.setDefault(Locale.GERMANY);
        try {
            check(new LstFilter(Collections.singleton(TimeOfDayInterval.parse("00:30:00/01:30:00"))), "B", "C");
        } finally {
            // Restored in finally so the other tests keep the original locale.
            Locale.setDefault(locale);
        }
    }

    /**
     * Compares sets of names, so order and duplicates do not count; a filter given no expected
     * names must select nothing both ways.
     */
    private static void check(ExternalDataFilter<SchedulingBlock, ?> filter, String... expected) throws Exception {
        Set<String> inSql = new TreeSet<String>();
        for (SchedulingBlock sb : dao.getSchedulingBlocks(filter))
            inSql.add(sb.getName());
        Set<String> inMemory = new TreeSet<String>();
        for (SchedulingBlock sb : dao.getAllSchedBlocks())
            if (filter.allows(sb))
                inMemory.add(sb.getName());
        String name = filter.getClass().getSimpleName();
        assertEquals(name + " in SQL", new TreeSet<String>(Arrays.asList(expected)), inSql);
        assertEquals(name + " in memory", inSql, inMemory);
    }
}
