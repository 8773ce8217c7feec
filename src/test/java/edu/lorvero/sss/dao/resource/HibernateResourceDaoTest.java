/*
 * Exercises HibernateResourceDao against a database whose folder is redirected to a class-wide
 * temporary folder through the sss.db.dir system property. openDatabase sets the property before
 * the DAO is constructed from its configuration file, and restoreDatabaseFolder puts the former
 * value back afterwards. Both tests share one DAO and one database. Each test saves, commits and
 * closes the session before reading back, so the lookups load fresh objects rather than returning
 * the ones just saved. Owner ids 7 and 8 keep the two tests' catalogs apart.
 */
package edu.lorvero.sss.dao.resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import edu.lorvero.sss.dao.util.DataModelNode;
import edu.lorvero.sss.dao.util.HierarchicalResults;
import edu.lorvero.sss.measure.Frequency;
import edu.lorvero.sss.model.resource.CorrelatorName;
import edu.lorvero.sss.model.resource.ReceiverBand;
import edu.lorvero.sss.model.resource.Resource;
import edu.lorvero.sss.model.resource.ResourceCatalog;
import edu.lorvero.sss.model.resource.ResourceGroup;
import edu.lorvero.sss.model.resource.TuningSpecification;

import java.util.Arrays;
import java.util.Collections;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * HibernateResourceDao on the HSQLDB file database of project_hibernate_test.cfg.xml, in a folder
 * of this test.
 */
public class HibernateResourceDaoTest {

    /**
     * A class rule, so one folder lasts for the whole class and the shared DAO can use it in both
     * tests.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static HibernateResourceDao dao;
    /**
     * Former value of sss.db.dir as returned by System.setProperty, or null when it was unset.
     */
    private static String dbDir;

    @BeforeClass
    public static void openDatabase() {
        dbDir = System.setProperty("sss.db.dir", tmp.getRoot().getPath());
        dao = new HibernateResourceDao("/project_hibernate_test.cfg.xml", null);
    }

    @AfterClass
    public static void restoreDatabaseFolder() {
        // System.setProperty rejects a null value, so an unset property has to be cleared instead.
        if (dbDir == null) {
            System.clearProperty("sss.db.dir");
        } else {
            System.setProperty("sss.db.dir", dbDir);
        }
    }

    @Test
    public void catalogsAreSavedAndSearched() throws Exception {
        Resource x = new Resource("X continuum");
        x.getBackend(CorrelatorName.WIDAR);
        x.getAntennaElectronics().configureFor(ReceiverBand.EVLA_X);
        x.getAntennaElectronics().tuneTo(null, new TuningSpecification("A0/C0", new Frequency("9.0")));
        ResourceCatalog mine = new ResourceCatalog("Mine");
        mine.setOwner(7L);
        mine.addItem(x);
        new ResourceGroup(mine, "Lines").add(new Resource("L line"));
        // Commit and close the session so the finds below run in a new session.
        dao.save(mine);
        dao.commitTransaction();
        dao.closeSession();

        ResourceCatalog found = dao.findCatalogByName("Mine", 7L).get(0);
        // A different instance proves the catalog was loaded again, so valueEquals compares
        // contents rather than identity.
        assertNotSame(mine, found);
        assertTrue(x.valueEquals(found.getItem(0)));
        // The group was stored only through the catalog, yet its resource is found on its own by
        // name.
        assertEquals(dao.findResourceByName("L line"), found.getGroup("Lines").getAll());
        assertEquals(Collections.singletonMap(found.getId(), "Mine"), dao.findInfoForCatalogsOwnedBy(7L));
        // The tree's children come back in a fixed order: the catalog's item first, then the
        // resource of its group.
        HierarchicalResults.Node<String> tree = dao.getCatalogTreeIDs(7L).iterator().next();
        assertEquals("Mine", ((DataModelNode) tree).getName());
        assertEquals(Arrays.asList("X continuum", "L line"),
                     Arrays.asList(((DataModelNode) tree.getChildren().toArray()[0]).getName(),
                                   ((DataModelNode) tree.getChildren().toArray()[1]).getName()));
    }

    @Test
    public void catalogsOfAnOwnerTradePriorities() throws Exception {
        ResourceCatalog first = new ResourceCatalog("First");
        ResourceCatalog second = new ResourceCatalog("Second");
        first.setOwner(8L);
        first.setOwnerPriority(0);
        second.setOwner(8L);
        second.setOwnerPriority(1);
        dao.save(first);
        dao.save(second);
        dao.save(new ResourceCatalog("Public"));
        // Priorities 0 and 1 swap, so first ends with 1 and second with 0, as asserted below.
        dao.moveCatalogDown(first);
        dao.commitTransaction();
        dao.closeSession();

        assertEquals(1, dao.findCatalogById(first.getId()).getOwnerPriority());
        assertEquals(0, dao.findCatalogById(second.getId()).getOwnerPriority());
        // The catalog saved with no owner is not counted among owner 8's catalogs.
        assertEquals(2, dao.findCatalogsOwnedBy(8L).size());
        assertEquals("Public", dao.findPublicCatalogs().get(0).getName());
    }
}
