/*
 * Exercises source groups, lookup tables, catalogs, brightness and velocity selection, filters and
 * name validation. Sources are built by one helper that puts the position and an optional point
 * brightness on the central subsource. Dates come from a second helper as midnight UTC on 1
 * January of a year, so table keys and validity intervals line up exactly. Each test shows how one
 * container or selector reacts to later changes to the objects it holds.
 */
package edu.lorvero.sss.model.source;

import static org.junit.Assert.*;

import edu.lorvero.sss.astronomy.SimpleSkyPosition;
import edu.lorvero.sss.astronomy.StokesParameter;
import edu.lorvero.sss.astronomy.VelocityConvention;
import edu.lorvero.sss.measure.FluxDensity;
import edu.lorvero.sss.measure.Frequency;
import edu.lorvero.sss.measure.FrequencyRange;
import edu.lorvero.sss.measure.FrequencyUnits;
import edu.lorvero.sss.measure.Latitude;
import edu.lorvero.sss.measure.LinearVelocity;
import edu.lorvero.sss.measure.Longitude;
import edu.lorvero.sss.measure.TimeInterval;
import edu.lorvero.sss.model.source.sort.SourceFluxSortKey;
import edu.lorvero.sss.model.source.sort.SourceProximitySortKey;
import edu.lorvero.sss.sort.SortOrder;
import edu.lorvero.sss.validation.FailureSeverity;
import edu.lorvero.sss.validation.ValidationManager;
import edu.lorvero.sss.validation.ValidationPurpose;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;

public class SourcesTest {

    /** A source at the given J2000 position with, unless janskys is null, a point brightness. */
    static Source source(String name, String raDeg, String decDeg, String janskys) {
        Source s = new Source(name);
        SimpleSkyPosition position = new SimpleSkyPosition();
        position.setLongitude(new Longitude(raDeg));
        position.setLatitude(new Latitude(decDeg));
        // Position and brightness live on the central subsource, and the source's own getPosition,
        // used by the nearness key, reads them from there.
        s.getCentralSubsource().setPosition(position);
        if (janskys != null) {
            SourceBrightness brightness = new PointBrightness();
            brightness.setPeakFluxDensity(new FluxDensity(janskys));
            s.getCentralSubsource().getBrightnesses().add(brightness);
        }
        return s;
    }

    static Date year(int year) {
        // UTC keeps the instant independent of the machine's time zone.
        GregorianCalendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        // clear() zeroes the hour, minute, second and millisecond fields, so set leaves midnight.
        // Month 0 is January.
        calendar.clear();
        calendar.set(year, 0, 1);
        return calendar.getTime();
    }

    private static String names(List<Source> sources) {
        List<String> names = new ArrayList<String>();
        for (Source s : sources)
            names.add(s.getName());
        // List.toString gives the "[A, B]" form the assertions compare against.
        return names.toString();
    }

    private static double gigahertz(Frequency f) {
        return f.toUnits(FrequencyUnits.GIGAHERTZ).doubleValue();
    }

    /** Job: a group's sources sorted by flux and by nearness to a position, and shifted by their velocity. */
    @Test
    public void groupSortedByFluxAndNearnessAndShiftedByVelocity() throws Exception {
        SourceGroup group = new SourceGroup();
        group.add(source("A", "10", "20", "1.5"));
        group.add(source("B", "12", "21", "0.4"));
        group.add(source("C", "200", "-30", "3.0"));
        List<Source> sources = group.getSources();

        SourceProximitySortKey byNearness = new SourceProximitySortKey();
        // The reference point (11.8, 20.9) is nearest B at (12, 21), then A at (10, 20). C at
        // (200, −30) is far away.
        byNearness.setCentralPosition(source("Here", "11.8", "20.9", null).getPosition());
        Collections.sort(sources, byNearness);
        assertEquals("[B, A, C]", names(sources));

        SourceFluxSortKey byFlux = new SourceFluxSortKey();
        byFlux.setOrder(SortOrder.DESCENDING);
        // Descending flux orders 3.0, 1.5, 0.4 Jy, which is C, A, B.
        Collections.sort(sources, byFlux);
        assertEquals("[C, A, B]", names(sources));

        SourceVelocity velocity = new SourceVelocity();
        // This speed makes v/c equal 0.001 in the shift that follows.
        velocity.setRadialVelocity(new LinearVelocity("299.792458"));
        // The lowercase "a" still finds source A, so the lookup ignores case.
        Subsource a = group.findSourceByName("a").get(0).getCentralSubsource();
        a.getVelocities().add(velocity);
        Frequency hydrogen = new Frequency("1.42");
        // The default convention gives 1.42 × (1 − 0.001) = 1.41858 GHz.
        assertEquals(1.41858, gigahertz(a.getVelocity(hydrogen).calcShiftedFrequency(hydrogen)), 1e-9);
    }

    /** An orphan group takes in the sources of its tables, also those put in later; removing one empties it from the tables. */
    @Test
    public void orphanGroupFollowsItsTables() throws Exception {
        Source early = source("Early", "10", "20", null);
        Source late = source("Late", "11", "20", null);
        SourceLookupTable table = new SourceLookupTable();
        table.put(year(2010), early);
        SourceGroup group = new SourceGroup();
        // Adding the table makes its sources part of the group.
        group.add(table);
        assertEquals("[Early]", names(group.getSources()));

        // A source put into the table after it joined the group appears in the group too.
        table.put(year(2011), late);
        assertEquals("[Early, Late]", names(group.getSources()));
        // The table answers with the entry whose key is the latest one not after the time asked,
        // so before the first key it returns null.
        assertNull(table.get(year(2009)));
        // One millisecond before 2011 is still covered by the 2010 entry.
        assertSame(early, table.get(new Date(year(2011).getTime() - 1)));
        assertSame(late, table.get(year(2020)));

        // Removing the source from the group also drops it from the table, so 2020 falls back to
        // the 2010 entry.
        group.remove(late);
        assertSame(early, table.get(year(2020)));
    }

    /** In a catalog a table's sources are catalog items: an equal item replaces the table's copy, a source that differs only by name joins too. */
    @Test
    public void catalogSharesTheSourcesOfTables() throws Exception {
        SourceCatalog catalog = new SourceCatalog("Calibrators");
        // addItem returns the catalog's own instance, which the later assertSame relies on.
        Source a = (Source) catalog.addItem(source("A", "10", "20", null));
        SourceGroup group = new SourceGroup(catalog, "Tables");
        SourceLookupTable table = new SourceLookupTable();
        table.put(year(2010), source("A", "10", "20", null));
        group.add(table);
        // The table's equal but separate A was replaced by the catalog's instance when the table
        // joined the catalog group.
        assertSame(a, table.get(year(2010)));

        table.put(year(2011), source("B", "10", "20", null));
        // B has the same position under a new name and still becomes a second catalog source.
        assertEquals("[A, B]", names(catalog.getSources()));
        // The group's size stays 1 even though its table now holds two sources.
        assertEquals(1, group.size());
    }

    /** A cloned group holds copies, and its tables refer to those copies. */
    @Test
    public void clonedGroupsTablesUseTheClonedSources() throws Exception {
        Source a = source("A", "10", "20", null);
        SourceLookupTable table = new SourceLookupTable();
        table.put(year(2010), a);
        SourceGroup group = new SourceGroup();
        group.add(table);

        SourceGroup clone = group.clone();
        Source clonedA = clone.getSources().get(0);
        // Cloning copies the sources rather than sharing them.
        assertNotSame(a, clonedA);
        // The cloned table is rewired to the cloned A, not to the original.
        assertSame(clonedA, clone.getSourceTables().get(0).get(year(2010)));
        // The clone still compares equal to the group it came from.
        assertEquals(group, clone);
    }

    /** Brightnesses are chosen by frequency, polarization and time; a source filter tests them now unless given a time. */
    @Test
    public void brightnessChosenByFrequencyPolarizationAndTime() {
        Source s = source("S", "10", "20", null);
        Subsource center = s.getCentralSubsource();
        SourceBrightness past = new PointBrightness();
        past.setValidFrequency(new FrequencyRange(new Frequency("8"), new Frequency("9")));
        past.setValidTime(new TimeInterval(year(2000), year(2001)));
        center.getBrightnesses().add(past);

        Frequency xBand = new Frequency("8.4");
        Date then = new Date(year(2000).getTime() + 1000L);
        assertSame(past, center.getBrightness(xBand, then, StokesParameter.I));
        // The current time lies outside 2000–2001.
        assertNull(center.getBrightness(xBand, new Date(), StokesParameter.I));
        assertNull(center.getBrightness(new Frequency("5"), then, StokesParameter.I));
        // The same brightness is not returned for Stokes V.
        assertNull(center.getBrightness(xBand, then, StokesParameter.V));

        SourceBrightnessFilter inXBand = new SourceBrightnessFilter();
        inXBand.setFrequency(xBand);
        SourceFilter filter = new SourceFilter();
        filter.addBrightnessFilter(inXBand);
        // Without a query time the filter checks the current time, when the only brightness has
        // expired.
        assertFalse(filter.allows(s));
        filter.setQueryTime(then);
        // Set to a moment in 2000, the filter lets the source through.
        assertTrue(filter.allows(s));
    }

    /** The velocity used at a frequency is the first whose range holds it, and it shifts by its own convention. */
    @Test
    public void velocityChosenByFrequency() {
        Subsource center = new Subsource("CENTER");
        SourceVelocity lowBand = new SourceVelocity();
        lowBand.setValidFrequency(new FrequencyRange(new Frequency("1"), new Frequency("2")));
        lowBand.setConvention(VelocityConvention.OPTICAL);
        lowBand.setRadialVelocity(new LinearVelocity("299.792458"));
        SourceVelocity anyBand = new SourceVelocity();
        center.getVelocities().add(lowBand);
        center.getVelocities().add(anyBand);

        // 8.4 GHz is outside 1–2 GHz, so the velocity with no range set is taken.
        assertSame(anyBand, center.getVelocity(new Frequency("8.4")));
        SourceVelocity used = center.getVelocity(new Frequency("1.5"));
        assertSame(lowBand, used);
        // The optical convention divides instead: 1.5 / (1 + 0.001).
        assertEquals(1.5 / 1.001, gigahertz(used.calcShiftedFrequency(new Frequency("1.5"))), 1e-9);
    }

    /** A blank name is an error and an over-long one a warning, also after the other was checked. */
    @Test
    public void nameCheckSeverityFollowsEachName() {
        ValidationManager manager = new ValidationManager();
        // A 23-character name gives a warning.
        manager.validate(source("A_very_long_source_name", "10", "20", null), ValidationPurpose.CERTIFY_READY_TO_USE);
        assertEquals(FailureSeverity.WARNING, manager.getFailures().get(0).getSeverity());
        manager.validate(source("", "10", "20", null), ValidationPurpose.CERTIFY_READY_TO_USE);
        // After the blank name is checked, the first failure is an error, so each run's severity
        // follows its own name.
        assertEquals(FailureSeverity.ERROR, manager.getFailures().get(0).getSeverity());
    }
}
