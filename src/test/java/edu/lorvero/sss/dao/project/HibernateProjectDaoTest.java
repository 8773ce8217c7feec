/*
 * Runs HibernateProjectDao against a database under a temporary folder, selected through the
 * sss.db.dir system property while the class runs. One test takes a project with its authors and
 * blocks through several steps. It is saved, then looked up by id, by code and by user, then
 * updated concurrently by a second DAO, then refused on a stale commit, and finally deleted. The
 * other test checks the order of a user's projects. UpdateInterceptor stamps the creator and the
 * last updater from the user id it is built with.
 */
package edu.lorvero.sss.dao.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import edu.lorvero.sss.dao.DaoEvent;
import edu.lorvero.sss.dao.UpdateInterceptor;
import edu.lorvero.sss.model.RepositoryException;
import edu.lorvero.sss.model.author.ProjectAuthor;
import edu.lorvero.sss.model.project.ProgramBlock;
import edu.lorvero.sss.model.project.Project;

import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Job 1: a project with its blocks goes through HibernateProjectDao into a database in a temp folder. */
public class HibernateProjectDaoTest {

    /**
     * Every DAO below uses this configuration resource, so they all share one database.
     */
    private static final String CFG = "/project_hibernate_local.cfg.xml";

    /**
     * As a class rule, the folder exists before pointDatabaseAtTempFolder runs and is deleted
     * after restoreDatabaseFolder.
     */
    @ClassRule
    public static TemporaryFolder dbDir = new TemporaryFolder();
    private static String formerDbDir;

    @BeforeClass
    public static void pointDatabaseAtTempFolder() {
        // setProperty returns the former value, or null if there was none, and
        // restoreDatabaseFolder puts that value back.
        formerDbDir = System.setProperty("sss.db.dir", dbDir.getRoot().getPath());
    }

    @AfterClass
    public static void restoreDatabaseFolder() {
        if (formerDbDir == null)
            System.clearProperty("sss.db.dir");
        else
            System.setProperty("sss.db.dir", formerDbDir);
    }

    @Test
    public void savesFindsUpdatesAndDeletesAProject() throws Exception {
        HibernateProjectDao dao = new HibernateProjectDao(CFG, new UpdateInterceptor(7L));
        Project project = new Project();
        project.setProjectCode("13A-001");
        project.setProposalCode("VLA/13A-001");
        project.setTitle("Radio stars");
        project.setPrincipalInvestigator(new ProjectAuthor(42L, true));
        project.setContactAuthor(new ProjectAuthor(41L, true));
        project.addCoauthor(new ProjectAuthor(43L, true));
        ProgramBlock pb = new ProgramBlock();
        project.addProgramBlock(pb);
        pb.addSchedulingBlock(pb.createNormalSchedulingBlock());
        pb.addSchedulingBlock(pb.createManualSchedulingBlock());
        dao.save(project);
        dao.commitTransaction();
        // Committing and closing the session makes findById below load a new instance, as
        // assertNotSame checks.
        dao.closeSession();

        Project found = dao.findById(project.getId());
        assertNotSame(project, found);
        assertEquals("Radio stars", found.getTitle());
        assertEquals(2, found.getProgramBlocks().get(0).getSchedulingBlocks().size());
        assertEquals(Long.valueOf(7), found.getCreatedBy());
        assertEquals(project.getAuthors(), found.getAuthors());
        // Within one session, the project found by code is the very instance that was found by id.
        assertSame(found, dao.findByCode("13A-001"));
        // User 43 is only a coauthor, yet the project is found for that user.
        assertEquals(1, dao.findByUserId(43L).size());
        assertEquals(1, dao.findProjects(42L, "VLA/13A-001").size());
        assertTrue(dao.findByUserId(44L).isEmpty());

        // Another user's DAO updates the project; the interceptor stamps that user.
        HibernateProjectDao other = new HibernateProjectDao(CFG, new UpdateInterceptor(8L));
        Project copy = other.findById(project.getId());
        copy.setTitle("Radio stars, revised");
        other.save(copy);
        other.commitTransaction();
        // The interceptor sets the last updater to user 8 and leaves the creator at 7.
        assertEquals(Long.valueOf(8), copy.getLastUpdatedBy());
        assertEquals(Long.valueOf(7), copy.getCreatedBy());

        // The first DAO's copy is now stale: its commit is rolled back and its listeners hear so.
        final List<DaoEvent> events = new ArrayList<DaoEvent>();
        dao.addDaoListener(events::add);
        found.setTitle("Stale edit");
        // found still holds the state that was read before the other DAO's commit.
        dao.save(found);
        try {
            dao.commitTransaction();
            fail("stale update committed");
        } catch (RepositoryException expected) {
        }
        // The failed commit sends exactly one event, and its source is the DAO.
        assertEquals(1, events.size());
        assertSame(dao, events.get(0).getSource());
        // The other DAO's revised title remains in the database.
        assertEquals("Radio stars, revised", dao.findById(project.getId()).getTitle());

        dao.delete(dao.findById(project.getId()));
        dao.commitTransaction();
        assertNull(dao.findById(project.getId()));
        // Deleting the project removes its two scheduling blocks as well.
        assertTrue(new HibernateSchedulingBlockDao(CFG).getAllSchedBlocks().isEmpty());
    }

    @Test
    public void findsAUsersProjectsInTitleOrder() throws Exception {
        // This DAO has no interceptor.
        HibernateProjectDao dao = new HibernateProjectDao(CFG, null);
        // Titles are saved in reverse alphabetical order, so the result shows sorting by title
        // rather than save order.
        for (String title : new String[] {"Zodiacal light", "Asteroids"}) {
            Project project = new Project();
            project.setProjectCode(title);
            project.setTitle(title);
            project.setPrincipalInvestigator(new ProjectAuthor(45L, true));
            dao.save(project);
        }
        dao.commitTransaction();
        List<Project> found = dao.findByUserId(45L);
        assertEquals("Asteroids", found.get(0).getTitle());
        assertEquals("Zodiacal light", found.get(1).getTitle());
    }
}
