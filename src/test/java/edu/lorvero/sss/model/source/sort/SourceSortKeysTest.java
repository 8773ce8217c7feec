/*
 * Tests the source sort keys for flux, sky separation and coordinates against sources and lookup
 * tables. Sources are built with a position on the central subsource, and brightnesses are added
 * with a 1 GHz validity window. Sorting goes through Collections.sort, so each key's compare and
 * its getter for the raw value are exercised together. The last test checks that changing a key's
 * settings takes effect on its next use.
 */
package edu.lorvero.sss.model.source.sort;

import static org.junit.Assert.*;

import edu.lorvero.sss.astronomy.CelestialCoordinateSystem;
import edu.lorvero.sss.astronomy.Epoch;
import edu.lorvero.sss.astronomy.SimpleSkyPosition;
import edu.lorvero.sss.measure.FluxDensityUnits;
import edu.lorvero.sss.measure.Frequency;
import edu.lorvero.sss.measure.Latitude;
import edu.lorvero.sss.measure.Longitude;
import edu.lorvero.sss.model.source.PointBrightness;
import edu.lorvero.sss.model.source.Source;
import edu.lorvero.sss.model.source.SourceBrightness;
import edu.lorvero.sss.model.source.SourceCatalogEntry;
import edu.lorvero.sss.model.source.SourceLookupTable;
import edu.lorvero.sss.model.source.Subsource;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Test;

public class SourceSortKeysTest {

    private static Source source(String name, String raDeg, String decDeg) {
        Source s = new Source(name);
        SimpleSkyPosition position = new SimpleSkyPosition();
        position.setLongitude(new Longitude(raDeg));
        position.setLatitude(new Latitude(decDeg));
        s.getCentralSubsource().setPosition(position);
        return s;
    }

    /** Adds a brightness valid from 0.5 GHz below to 0.5 GHz above the given frequency. */
    private static void addBrightness(Subsource ss, String value, FluxDensityUnits units, String centerGhz) {
        SourceBrightness b = new PointBrightness();
        b.getPeakFluxDensity().set(new BigDecimal(value), units);
        // A width of 1 GHz around the centre gives, for 8.5 GHz, validity from 8.0 to 9.0 GHz.
        b.getValidFrequency().setCenterAndWidth(new Frequency(centerGhz), new Frequency("1"));
        ss.getBrightnesses().add(b);
    }

    /** The flux key is the brightest in-band peak of all subsources, in janskys; out-of-band or no source keys as 0. */
    @Test
    public void fluxKeyTakesBrightestInBandPeakInJanskys() {
        Source milli = source("Milli", "10", "20");
        addBrightness(milli.getCentralSubsource(), "500", FluxDensityUnits.MILLIJANSKY, "8.5");
        Subsource second = new Subsource("EXTRA");
        addBrightness(second, "0.7", FluxDensityUnits.JANSKY, "8.5");
        // This 5 Jy brightness is valid only from 1 to 2 GHz and is left out of the key below, so
        // the key's default frequency lies outside that range.
        addBrightness(second, "5", FluxDensityUnits.JANSKY, "1.5");
        milli.getSubsources().add(second);
        Source jansky = source("Jansky", "10", "20");
        addBrightness(jansky.getCentralSubsource(), "0.6", FluxDensityUnits.JANSKY, "8.5");
        SourceLookupTable empty = new SourceLookupTable();
        empty.setName("Empty");

        SourceFluxSortKey byFlux = new SourceFluxSortKey();
        // The fixed-size list from Arrays.asList can still be sorted, because sorting only sets
        // elements in place.
        List<SourceCatalogEntry> entries = Arrays.<SourceCatalogEntry>asList(milli, jansky, empty);
        Collections.sort(entries, byFlux);
        // Ascending keys are: the empty table 0, Jansky 0.6 Jy, Milli 0.7 Jy. Milli's 500 mJy
        // counts only as 0.5 Jy, below its second subsource's 0.7.
        assertEquals(Arrays.<SourceCatalogEntry>asList(empty, jansky, milli), entries);
        assertEquals(0.7, byFlux.getFluxDensity(milli).toUnits(FluxDensityUnits.JANSKY).doubleValue(), 1e-12);
    }

    /** Separations are in degrees; an entry with no source is farthest; two entries of one name keep their own values. */
    @Test
    public void proximityKeyMeasuresEachEntry() {
        SourceProximitySortKey byNearness = new SourceProximitySortKey();
        byNearness.setCentralPosition(source("Here", "30", "0").getPosition());
        SourceLookupTable empty = new SourceLookupTable();
        // An entry with no source takes 180 degrees, the largest separation possible, so it sorts
        // last.
        assertEquals(180.0, byNearness.getSeparationInDegrees(empty), 0.0);
        // Both sources are named Twin, yet each gets its own distance, so values are not shared by
        // name.
        assertEquals(5.0, byNearness.getSeparationInDegrees(source("Twin", "30", "5")), 1e-6);
        // On the equator a 7-degree difference in right ascension is a 7-degree separation.
        assertEquals(7.0, byNearness.getSeparationInDegrees(source("Twin", "37", "0")), 1e-6);
    }

    /** The coordinate keys order sources by declination and by right ascension. */
    @Test
    public void coordinateKeysOrderByDeclinationAndRightAscension() {
        Source north = source("North", "100", "40");
        Source south = source("South", "200", "-40");
        List<Source> sources = Arrays.asList(south, north);
        Collections.sort(sources, new SourceLatitudeSortKey());
        // Declination ascending puts −40 before +40.
        assertEquals(Arrays.asList(south, north), sources);
        Collections.sort(sources, new SourceLongitudeSortKey());
        // Right ascension 100 sorts before 200.
        assertEquals(Arrays.asList(north, south), sources);
    }

    /** New conversion parameters apply to entries sorted before, at a fixed query time too. */
    @Test
    public void coordinateKeyFollowsNewConversionParameters() {
        // These coordinates lie close to the north galactic pole.
        Source pole = source("Pole", "192.86", "27.13");
        Source plane = source("Plane", "12.86", "60");
        List<Source> sources = Arrays.asList(plane, pole);
        SourceLatitudeSortKey byLatitude = new SourceLatitudeSortKey();
        byLatitude.setQueryTime(new Date());
        Collections.sort(sources, byLatitude);
        // In equatorial coordinates declination 27.13 sorts before 60.
        assertEquals(Arrays.asList(pole, plane), sources);
        byLatitude.setConversionParameters(CelestialCoordinateSystem.GALACTIC, Epoch.J2000);
        Collections.sort(sources, byLatitude);
        // After switching to galactic coordinates the pole's latitude near 90 degrees sorts it
        // last, even though the query time was fixed earlier.
        assertEquals(Arrays.asList(plane, pole), sources);
    }
}
