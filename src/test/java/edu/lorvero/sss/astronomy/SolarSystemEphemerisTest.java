/*
 * Tests the sky-position types whose values change with time: SolarSystemBodyPosition from the
 * internal ephemeris, PolynomialPosition and a table of them, Orbit's eccentricity check, and an
 * EphemerisTable read by JplEphemerisTableReader from HORIZONS-format text. Each test builds
 * positions at fixed instants and compares degrees, astronomical units or entry times with known
 * values. The HORIZONS text is written to a file in a temporary folder, which JUnit deletes after
 * each test.
 */
package edu.lorvero.sss.astronomy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import edu.lorvero.sss.math.Polynomial;
import edu.lorvero.sss.measure.AngularVelocityUnits;
import edu.lorvero.sss.measure.ArcUnits;
import edu.lorvero.sss.measure.DistanceUnits;
import edu.lorvero.sss.measure.Latitude;
import edu.lorvero.sss.measure.Longitude;
import edu.lorvero.sss.measure.TimeInterval;
import edu.lorvero.sss.measure.TimeUnits;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.Date;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SolarSystemEphemerisTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * One hour in milliseconds, the unit of Date.getTime.
     */
    private static final long HOUR = 3600000L;

    /** 2000-03-20 07:35 UTC, the March equinox. */
    private static final Date EQUINOX = new Date(953537700000L);

    private static double deg(Longitude lon) {
        return lon.toUnits(ArcUnits.DEGREE).doubleValue();
    }

    private static double deg(Latitude lat) {
        return lat.toUnits(ArcUnits.DEGREE).doubleValue();
    }

    /** Job: the Sun and the Moon on a date from the internal ephemeris. */
    @Test
    public void sunAndMoonOnADate() {
        SolarSystemBodyPosition sun = new SolarSystemBodyPosition("Sun");
        // At the equinox the Sun crosses the equator at right ascension zero.
        assertEquals(0.0, (deg(sun.getLongitude(EQUINOX)) + 180.0) % 360.0 - 180.0, 0.05);
        assertEquals(0.0, deg(sun.getLatitude(EQUINOX)), 0.05);
        assertEquals(0.996, sun.getDistance(EQUINOX).toUnits(DistanceUnits.ASTRONOMICAL_UNIT).doubleValue(), 0.002);

        // Total lunar eclipse of 2000-01-21 04:44 UTC: the Moon stands opposite the Sun.
        Date eclipse = new Date(948429840000L);
        // The lowercase name still resolves to the Moon.
        SolarSystemBodyPosition moon = new SolarSystemBodyPosition("moon");
        double separation = moon.getAngularSeparation(sun, eclipse).toUnits(ArcUnits.DEGREE).doubleValue();
        // The tolerance is one degree.
        assertEquals(180.0, separation, 1.0);
        try {
            new SolarSystemBodyPosition("Vulcan").getLongitude(EQUINOX);
            fail("an unknown body has no position");
        }
        catch (IllegalArgumentException expected) {
        }
    }

    /** Job: polynomial motion, a table of polynomial positions and an orbit's elements. */
    @Test
    public void polynomialPositionsAndOrbit() {
        PolynomialPosition first = new PolynomialPosition();
        first.setReferenceTime(EQUINOX);
        first.setValidTime(new TimeInterval(EQUINOX, new Date(EQUINOX.getTime() + 2 * HOUR)));
        first.setLongitudeAtTimeZero(new Longitude(new BigDecimal("10")));
        first.setLatitudeAtTimeZero(new Latitude(new BigDecimal("20")));
        AngularVelocityUnits degreesPerHour = AngularVelocityUnits.from(ArcUnits.DEGREE, TimeUnits.HOUR);
        first.setLongitudeVelocityUnits(degreesPerHour);
        first.setLatitudeVelocityUnits(degreesPerHour);
        // With velocities in degrees per hour and t in hours, at 1.5 h the longitude is 10 + 2 ×
        // 1.5 = 13 and the latitude is 20 − 0.5 × 1.5² = 18.875.
        first.setLongitudeMotion(Polynomial.parse("2t"));
        first.setLatitudeMotion(Polynomial.parse("-0.5t^2"));
        Date later = new Date(EQUINOX.getTime() + HOUR + HOUR / 2);
        assertEquals(13.0, deg(first.getLongitude(later)), 1e-9);
        assertEquals(18.875, deg(first.getLatitude(later)), 1e-9);

        // The clone keeps EQUINOX as its reference time, so at +3 h it gives 100 + 2 × 3 = 106:
        // time counts from the reference time, not from the start of the valid time.
        PolynomialPosition second = first.clonePosition();
        second.setValidTime(new TimeInterval(new Date(EQUINOX.getTime() + 2 * HOUR),
                                             new Date(EQUINOX.getTime() + 4 * HOUR)));
        second.setLongitudeAtTimeZero(new Longitude(new BigDecimal("100")));
        PolynomialPositionTable table = new PolynomialPositionTable();
        table.add(first);
        table.add(second);
        Date inSecond = new Date(EQUINOX.getTime() + 3 * HOUR);
        // The table returns the entry whose valid time contains the date.
        assertSame(second, table.get(inSecond));
        assertEquals(106.0, deg(table.getLongitude(inSecond)), 1e-9);
        assertEquals(true, table.isWellFormed());
        // No entry covers anything past +4 h.
        assertEquals(false, table.isValidFor(new Date(EQUINOX.getTime() + 5 * HOUR)));
        PolynomialPositionTable copy = table.clone();
        // Changing the copy's first entry leaves the original's at 10 (13 at 1.5 h), so clone
        // copies the entries as well as the list.
        copy.get(0).setLongitudeAtTimeZero(new Longitude(new BigDecimal("50")));
        assertEquals(13.0, deg(table.getLongitude(later)), 1e-9);

        Orbit orbit = new Orbit();
        try {
            // An eccentricity of 1 is refused.
            orbit.setEccentricity(1.0);
            fail("a closed orbit has e < 1");
        }
        catch (IllegalArgumentException expected) {
        }
    }

    /**
     * Three rows lie between $$SOE and $$EOE, the third with seconds in its time; the units line
     * states that distances are in AU.
     */
    private static final String HORIZONS =
        "*******************************************************************************\n" +
        "Target body name: Test body\n" +
        "RA format       : HMS\n" +
        "Time format     : CAL\n" +
        "*******************************************************************************\n" +
        " Date__(UT)__HR:MN     R.A._(ICRF)_DEC    delta      deldot\n" +
        "$$SOE\n" +
        " 2008-Jan-01 00:00     10 00 00.00 +10 00 00.0  1.00000000  10.0000000\n" +
        " 2008-Jan-01 12:00     10 04 00.00 +11 00 00.0  1.10000000  -2.0000000\n" +
        " 2008-Jan-02 00:00:30  10 08 00.00 +12 00 00.0  1.20000000   3.5000000\n" +
        "$$EOE\n" +
        " Column meaning:\n" +
        "   delta  deldot\n" +
        "   Units: AU and KM/S\n";

    /** Job: a HORIZONS table read from a file into an ephemeris table and interpolated. */
    @Test
    public void jplTableFromFile() throws IOException {
        File file = folder.newFile("horizons.txt");
        FileWriter writer = new FileWriter(file);
        writer.write(HORIZONS);
        writer.close();

        EphemerisTable table = new JplEphemerisTableReader().read(file.getPath());
        assertEquals(3, table.size());
        assertEquals(1199145600000L, table.getEntries().get(0).getTime().getTime());
        // 1199232030000 is the first row's time plus 86430 s, one day and 30 s, which shows the
        // seconds were read.
        assertEquals(1199232030000L, table.getEntries().get(2).getTime().getTime());
        // 06:00 is halfway between the first two rows: 10h02m = 150.5 degrees, Dec 10.5, 1.05 AU.
        Date six = new Date(1199145600000L + 6 * HOUR);
        assertEquals(150.5, deg(table.getLongitude(six)), 1e-6);
        assertEquals(10.5, deg(table.getLatitude(six)), 1e-6);
        // Distance is interpolated the same way: halfway between 1.0 and 1.1 AU gives 1.05.
        assertEquals(1.05, table.getDistance(six).toUnits(DistanceUnits.ASTRONOMICAL_UNIT).doubleValue(), 1e-9);
        // One hour before the first row lies outside the table.
        assertEquals(false, table.isValidFor(new Date(1199145600000L - HOUR)));
        // The last row's own time gives that row.
        assertEquals(12.0, deg(table.getLatitude(new Date(1199232030000L))), 1e-6);

        try {
            // The same text with "Units: KM" must make the reader throw an IOException.
            new JplEphemerisTableReader().read(new ByteArrayInputStream(
                HORIZONS.replace("Units: AU", "Units: KM").getBytes("UTF-8")));
            fail("distances in other units than AU are refused");
        }
        catch (IOException expected) {
        }
        // English month names are read on a machine of another language too.
        Locale locale = Locale.getDefault();
        // Under a French default locale, a date parser tied to the default locale could not read
        // English month abbreviations such as "Jan"; the finally block restores the locale for the
        // tests that follow.
        Locale.setDefault(Locale.FRANCE);
        try {
            assertEquals(3, new JplEphemerisTableReader().read(file.getPath()).size());
        }
        finally {
            Locale.setDefault(locale);
        }
    }
}
