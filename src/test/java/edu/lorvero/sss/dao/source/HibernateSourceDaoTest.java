/*
 * Drives HibernateSourceDao through one long test. It points sss.db.dir at a per-test temporary
 * folder, saves a catalog of two fixed sources and one moving source plus an empty catalog with an
 * owner, and commits and closes the session. It then checks lookups by name and owner, three kinds
 * of HibernateSourceSearchCriteria, a position filter, and finally deletion. The helpers build sky
 * positions in degrees and X-band point sources, and sort names so that comparisons do not depend
 * on the order the database returns rows in.
 */
package edu.lorvero.sss.dao.source;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.lorvero.sss.astronomy.PolynomialPosition;
import edu.lorvero.sss.astronomy.PolynomialPositionTable;
import edu.lorvero.sss.astronomy.SimpleSkyPosition;
import edu.lorvero.sss.astronomy.SkyPositionFilter;
import edu.lorvero.sss.measure.Angle;
import edu.lorvero.sss.measure.FluxDensityUnits;
import edu.lorvero.sss.measure.Frequency;
import edu.lorvero.sss.measure.Latitude;
import edu.lorvero.sss.measure.Longitude;
import edu.lorvero.sss.measure.TimeInterval;
import edu.lorvero.sss.model.resource.ReceiverBand;
import edu.lorvero.sss.model.source.BrightnessDistribution;
import edu.lorvero.sss.model.source.Source;
import edu.lorvero.sss.model.source.SourceBrightness;
import edu.lorvero.sss.model.source.SourceCatalog;
import edu.lorvero.sss.util.DateUtility;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * HibernateSourceDao on the source database: a catalog saved is found by name, or by owner,
 * public without one; its sources by name or alias, position and radius, and flux, and it is
 * deleted with its sources.
 */
public class HibernateSourceDaoTest
{
    @Rule
    public TemporaryFolder db = new TemporaryFolder();

    /**
     * BigDecimal.valueOf uses the double's shortest decimal string, so 24.42 stays 24.42 instead
     * of its binary expansion.
     */
    private static SimpleSkyPosition position(double raDeg, double decDeg)
    {
        SimpleSkyPosition position = new SimpleSkyPosition();
        position.setLongitude(new Longitude(BigDecimal.valueOf(raDeg)));
        position.setLatitude(new Latitude(BigDecimal.valueOf(decDeg)));
        return position;
    }

    /**
     * One alias, a central position and one point brightness of xBandJy Jansky, valid from 8.2 to
     * 8.6 GHz (center 8.4, width 0.4); the flux search below depends on this brightness.
     */
    private static Source source(String name, String alias, double raDeg, double decDeg, String xBandJy)
    {
        Source source = new Source(name);
        source.getAliases().add(alias);
        source.getCentralSubsource().setPosition(position(raDeg, decDeg));
        SourceBrightness brightness = SourceBrightness.createBrightness(BrightnessDistribution.POINT);
        brightness.getPeakFluxDensity().set(new BigDecimal(xBandJy), FluxDensityUnits.JANSKY);
        brightness.getValidFrequency().setCenterAndWidth(new Frequency("8.4"), new Frequency("0.4"));
        source.getCentralSubsource().getBrightnesses().add(brightness);
        return source;
    }

    /**
     * Sorted copy of the names; for example "3C 147" sorts before "3C 48" because '1' comes before
     * '4'.
     */
    private static List<String> names(List<Source> sources)
    {
        List<String> names = new ArrayList<String>();
        for (Source source : sources)
        {
            names.add(source.getName());
        }
        Collections.sort(names);
        return names;
    }

    @Test
    public void savesFindsSearchesAndDeletesACatalog() throws Exception
    {
        // Keeps the former value for the finally block; it must be set before the DAO below is
        // created.
        String dbDir = System.setProperty("sss.db.dir", db.getRoot().getPath());
        try
        {
            HibernateSourceDao dao = new HibernateSourceDao("/source_hibernate.cfg.xml", null);
            SourceCatalog catalog = new SourceCatalog("Calibrators");
            catalog.addItem(source("3C 48", "J0137+3309", 24.42, 33.16, "3.2"));
            catalog.addItem(source("3C 147", "J0542+4951", 85.65, 49.85, "4.8"));
            // A moving source: its position table switches entries now, so no RA and Dec are stored.
            Source comet = source("Comet", "C/2011", 24.5, 33.0, "0.1");
            PolynomialPositionTable table = new PolynomialPositionTable();
            Date now = new Date();
            // The two table entries meet at now: before runs from the early date up to now, and
            // after from now to the late date.
            PolynomialPosition before = position(24.5, 33.0).toPolynomialPosition();
            before.setValidTime(new TimeInterval(DateUtility.createEarlyDate(), now));
            PolynomialPosition after = position(24.6, 33.1).toPolynomialPosition();
            after.setValidTime(new TimeInterval(now, DateUtility.createLateDate()));
            table.add(before);
            table.add(after);
            comet.getCentralSubsource().setPosition(table);
            catalog.addItem(comet);
            // Saving the catalog also stores its sources; the lookups by source name below depend
            // on that.
            dao.save(catalog);
            SourceCatalog mine = new SourceCatalog("Mine");
            mine.setOwner(9101L);
            dao.save(mine);
            // Commit and close the session so the finds below read from the database, not from the
            // objects in memory.
            dao.commitTransaction();
            dao.closeSession();

            List<SourceCatalog> found = dao.findCatalogByName("Calibrators");
            assertEquals(1, found.size());
            assertEquals(Arrays.asList("3C 147", "3C 48", "Comet"), names(found.get(0).getSources()));
            assertEquals(Arrays.asList("3C 48"), names(dao.findSourceByName("3C 48")));
            // Calibrators has no owner, so it is public; Mine is user 9101's only.
            assertEquals(Collections.singletonMap(mine.getId(), "Mine"), dao.findInfoForCatalogsOwnedBy(9101));
            assertEquals(1, dao.findCatalogsOwnedBy(9101).size());
            assertEquals(1, dao.findCatalogByName("Mine", 9101).size());
            // Only Calibrators has no owner, so the public list equals the list found by name.
            assertEquals(found, dao.findPublicCatalogs());

            HibernateSourceSearchCriteria byAlias = new HibernateSourceSearchCriteria();
            // The lower-case pattern still matches the alias J0542+4951, and the result is
            // reported under the source name 3C 147.
            byAlias.restrictNameWithGlob(Arrays.asList("j0542*"), true);
            assertEquals(Arrays.asList("3C 147"), names(dao.findSources(byAlias)));

            HibernateSourceSearchCriteria cone = new HibernateSourceSearchCriteria();
            // 3C 48 at 24.42, 33.16 is about 0.04 degrees from 24.4, 33.2 (0.04 in Dec, 0.02 × cos
            // 33.2° ≈ 0.017 in RA), well inside 1.0; 3C 147 at 85.65 is about 60 degrees away in
            // RA.
            cone.restrictToCone(24.4, 33.2, 1.0);
            assertEquals(Arrays.asList("3C 48", "Comet"), names(dao.findSources(cone)));

            HibernateSourceSearchCriteria bright = new HibernateSourceSearchCriteria();
            // With 4.0 as the lower limit and null as the upper limit, only 3C 147's 4.8 Jy
            // passes; 3C 48 has 3.2 and Comet has 0.1.
            bright.restrictFluxDensity(4.0, null, Collections.singleton(ReceiverBand.EVLA_X));
            assertEquals(Arrays.asList("3C 147"), names(dao.findSources(bright)));

            SkyPositionFilter near3C147 = new SkyPositionFilter();
            // 3C 147 lies about 0.06 degrees from 85.6, 49.9 (0.05 in Dec, 0.05 × cos 49.9° ≈ 0.03
            // in RA), inside the 0.5 degree cone; the search is also limited to the Calibrators
            // catalog id.
            near3C147.setCone(position(85.6, 49.9), new Angle(new BigDecimal("0.5")));
            assertEquals(Arrays.asList("3C 147"),
                         names(dao.findSourceByPosition(near3C147, Arrays.asList(found.get(0).getId()))));

            // Deleting the catalog removes its sources too, so getSources is empty after the
            // commit.
            dao.delete(found.get(0));
            dao.commitTransaction();
            assertTrue(dao.findCatalogByName("Calibrators").isEmpty());
            assertTrue(dao.getSources().isEmpty());
        }
        finally
        {
            // Restores the property whatever the assertions did, clearing it if it had no earlier
            // value.
            if (dbDir == null)
            {
                System.clearProperty("sss.db.dir");
            }
            else
            {
                System.setProperty("sss.db.dir", dbDir);
            }
        }
    }
}
