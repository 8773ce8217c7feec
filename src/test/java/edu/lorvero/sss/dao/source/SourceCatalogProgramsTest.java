/*
 * Runs two command-line programs by calling their main methods through reflection and captures
 * what they print on System.out. One class-wide DAO over the temporary database then inspects what
 * they stored. Setup redirects sss.db.dir and sets JVM-wide HTTP proxy properties; teardown clears
 * the proxy properties and astro2007a.url and restores sss.db.dir. run closes the DAO session
 * after each program, so later lookups read what the program wrote. The updater test does a
 * replace and then an update; the other two tests check what the programs print for named
 * removals, removing everything, and bad arguments.
 */
package edu.lorvero.sss.dao.source;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.lorvero.sss.astronomy.SkyPositionType;
import edu.lorvero.sss.model.source.Source;
import edu.lorvero.sss.model.source.SourceCatalog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * VlbaCatalogUpdater and RemoveSourceCatalog run through their main methods against the source
 * database, made in a temporary folder. The updater's image lists are fetched over HTTP from its
 * fixed address; a proxy on a closed local port makes that fail at once, without a name lookup.
 */
public class SourceCatalogProgramsTest
{
    /**
     * A class rule: the folder and the DAO opened on it serve every test in the class.
     */
    @ClassRule
    public static TemporaryFolder db = new TemporaryFolder();

    private static String dbDir;
    private static HibernateSourceDao dao;

    @BeforeClass
    public static void useTemporaryDatabase()
    {
        // Former value, restored in restoreDatabaseFolder.
        dbDir = System.setProperty("sss.db.dir", db.getRoot().getPath());
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "9");
        dao = new HibernateSourceDao("/source_hibernate.cfg.xml", null);
    }

    @AfterClass
    public static void restoreDatabaseFolder()
    {
        System.clearProperty("astro2007a.url");
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        if (dbDir == null)
        {
            System.clearProperty("sss.db.dir");
        }
        else
        {
            System.setProperty("sss.db.dir", dbDir);
        }
    }

    /** Runs the program's main method and returns what it printed. */
    private static String run(Class<?> program, String... args) throws Exception
    {
        // Keeps the real stream so the finally block can put it back even if main throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush makes everything printed reach the buffer before it is read.
        System.setOut(new PrintStream(printed, true));
        try
        {
            // A null target calls the static main; the cast to Object passes args as the single
            // String[] argument instead of spreading it as invoke's varargs.
            program.getMethod("main", String[].class).invoke(null, (Object)args);
        }
        finally
        {
            System.setOut(out);
        }
        // Drops this DAO's cached objects so the next lookup reads what the program stored.
        dao.closeSession();
        return printed.toString();
    }

    private static String resource(String name)
    {
        // URL string of a file that sits next to this class on the classpath; a missing file gives
        // null here and a NullPointerException.
        return SourceCatalogProgramsTest.class.getResource(name).toString();
    }

    /**
     * Names in the catalog's own order, unsorted, so the assertions also check that order.
     */
    private static List<String> names(SourceCatalog catalog) throws Exception
    {
        List<String> names = new ArrayList<String>();
        for (Source source : catalog.getSources())
        {
            names.add(source.getName());
        }
        return names;
    }

    @Test
    public void updaterReplacesThenUpdatesTheVlbaCatalog() throws Exception
    {
        // Points the updater's 2007a table at a local resource before the run.
        System.setProperty("astro2007a.url", resource("astro2007a.html"));
        // -replace loads vlba1.txt. Its fifth line, with 3 of 11 fields, is reported while the
        // other lines still load.
        String printed = run(VlbaCatalogUpdater.class, "-replace", "-input", resource("vlba1.txt"));
        assertTrue(printed, printed.contains("Issues found while reading " + resource("vlba1.txt")));
        assertTrue(printed, printed.contains("Line 5: expected 11 fields, found 3"));

        SourceCatalog vlba = dao.findCatalogByName("VLBA").get(0);
        assertEquals(Arrays.asList("0003-066", "0048-097", "0059+581"), names(vlba));
        Source source = vlba.findSourceByName("0003-066").get(0);
        assertEquals(Arrays.asList("J0006-0623"), source.getAliases());
        // S and X band from the catalog text, and from the 2007a table with its two links
        assertEquals(4, source.getCentralSubsource().getBrightnesses().size());
        assertEquals(2, source.getLinks().size());
        assertEquals(2, vlba.getGroup("VCS1").size());
        // Besides VCS1, the updater also files the source into groups named RA 00h and Dec -10.
        assertTrue(vlba.getGroup("RA 00h").contains(source));
        assertTrue(vlba.getGroup("Dec -10").contains(source));

        // -update with vlba2.txt moves 0048-097 out into VLBA-ex, adds 0106+013, and changes
        // 0059+581 so that it has a polynomial-table position.
        printed = run(VlbaCatalogUpdater.class, "-update", "-input", resource("vlba2.txt"));
        assertTrue(printed, printed.contains("A modification to source  0059+581"));
        // Fetched again because run closed the session, so the earlier object is out of date.
        vlba = dao.findCatalogByName("VLBA").get(0);
        assertEquals(Arrays.asList("0003-066", "0059+581", "0106+013"), names(vlba));
        assertEquals(SkyPositionType.POLYNOMIAL_TABLE,
                     vlba.findSourceByName("0059+581").get(0).getPosition().getType());
        assertEquals(Arrays.asList("0048-097"), names(dao.findCatalogByName("VLBA-ex").get(0)));
    }

    @Test
    public void removerRemovesNamedCatalogsOrAll() throws Exception
    {
        dao.save(new SourceCatalog("A"));
        dao.save(new SourceCatalog("B"));
        // Committed so that the program, running separately, sees catalogs A and B.
        dao.commitTransaction();

        // A name with no catalog is reported and skipped; A is removed and B is left.
        String printed = run(RemoveSourceCatalog.class, "A", "C");
        assertTrue(printed, printed.contains("Found no catalogs named 'C'"));
        assertTrue(dao.findCatalogByName("A").isEmpty());
        assertEquals(1, dao.findCatalogByName("B").size());

        // -ALL removes every catalog, whatever its name.
        run(RemoveSourceCatalog.class, "-ALL");
        assertTrue(dao.getCatalogs().isEmpty());
    }

    @Test
    public void badArgumentsPrintTheUsage() throws Exception
    {
        // Conflicting flags print an error line followed by the usage text.
        String printed = run(VlbaCatalogUpdater.class, "-replace", "-update", "-input", "file:x");
        assertTrue(printed, printed.contains("May not specify both '-replace' and '-update'."));
        assertTrue(printed, printed.contains("java VlbaCatalogUpdater (-replace | -update [yyyy.mm.dd]) -input URL"));
        // No arguments at all also print the usage text.
        printed = run(RemoveSourceCatalog.class);
        assertTrue(printed, printed.contains("java RemoveSourceCatalog (-ALL | catalogName [catalogName]*)"));
    }
}
