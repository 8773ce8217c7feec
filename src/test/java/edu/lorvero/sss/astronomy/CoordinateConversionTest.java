package edu.lorvero.sss.astronomy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import edu.lorvero.sss.geom.EarthPosition;
import edu.lorvero.sss.measure.ArcUnits;
import edu.lorvero.sss.measure.Latitude;
import edu.lorvero.sss.measure.LocalSiderealTime;
import edu.lorvero.sss.measure.Longitude;

import java.math.BigDecimal;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;

public class CoordinateConversionTest {

    private static final EarthPosition SITE =
        new EarthPosition(new Longitude(new BigDecimal("-107.6")), new Latitude(new BigDecimal("34.0")));

    static SimpleSkyPosition position(CelestialCoordinateSystem system, double lonDeg, double latDeg) {
        SimpleSkyPosition p = new SimpleSkyPosition(system, Epoch.J2000);
        p.setLongitude(new Longitude(BigDecimal.valueOf(lonDeg)));
        p.setLatitude(new Latitude(BigDecimal.valueOf(latDeg)));
        return p;
    }

    static double deg(SkyPosition p, boolean lon, Date t) {
        return (lon ? p.getLongitude(t).toUnits(ArcUnits.DEGREE) : p.getLatitude(t).toUnits(ArcUnits.DEGREE)).doubleValue();
    }

    /** Job: equatorial (J2000 and B1950) to galactic and back through Starlink PAL. */
    @Test
    public void equatorialGalacticThroughPal() throws Exception {
        Date now = new Date();
        LocalSiderealTime lst = new LocalSiderealTime(now);
        // The north galactic pole (IAU, J2000) is at RA 192.85948, Dec +27.12825.
        SkyPosition pole = new StarlinkPalConverter().createFrom(
            position(CelestialCoordinateSystem.EQUATORIAL, 192.85948, 27.12825),
            CelestialCoordinateSystem.GALACTIC, Epoch.J2000, null, lst);
        assertEquals(CelestialCoordinateSystem.GALACTIC, pole.getCoordinateSystem());
        assertEquals(90.0, deg(pole, false, now), 1e-3);

        SkyPosition center = position(CelestialCoordinateSystem.GALACTIC, 0.0, 0.0)
            .toPosition(CelestialCoordinateSystem.EQUATORIAL, Epoch.J2000, null, lst);
        assertEquals(266.405, deg(center, true, now), 1e-2);
        assertEquals(-28.936, deg(center, false, now), 1e-2);
        // B1950: the galactic centre is at 17h42m26.6s -28d55'00" (FK4), and 3C 273 at B1950
        // 12h26m33.25s +02d19'43.3" lies at l=289.951, b=64.360.
        SkyPosition centerB = new StarlinkPalConverter().createFrom(
            position(CelestialCoordinateSystem.GALACTIC, 0.0, 0.0),
            CelestialCoordinateSystem.EQUATORIAL, Epoch.B1950, null, lst);
        assertEquals(Epoch.B1950, centerB.getEpoch());
        assertEquals(265.6108, deg(centerB, true, now), 1e-3);
        assertEquals(-28.9168, deg(centerB, false, now), 1e-3);
        SimpleSkyPosition b1950 = position(CelestialCoordinateSystem.EQUATORIAL, 186.638542, 2.328694);
        b1950.setEpoch(Epoch.B1950);
        SkyPosition gal = new StarlinkPalConverter().createFrom(
            b1950, CelestialCoordinateSystem.GALACTIC, Epoch.J2000, null, lst);
        assertEquals(289.951, deg(gal, true, now), 1e-3);
        assertEquals(64.360, deg(gal, false, now), 1e-3);
        // PAL alone gives no horizontal coordinates; the default converter adds them.
        assertNull(new StarlinkPalConverter().createFrom(center, CelestialCoordinateSystem.HORIZONTAL,
                                                         Epoch.J2000, SITE, lst));
    }

    /** Job: equatorial to azimuth/elevation for a site and back. */
    @Test
    public void equatorialHorizontalForSite() throws Exception {
        Date now = new Date();
        LocalSiderealTime lst = new LocalSiderealTime(now, SITE.getLongitude(), TimeZone.getTimeZone("UTC"));
        double lstDeg = lst.toTimeOfDay().toFractionOfDay().doubleValue() * 360.0;
        // On the meridian at declination 0 a source is due south at 90 - 34 degrees.
        SkyPosition eq = position(CelestialCoordinateSystem.EQUATORIAL, lstDeg, 0.0);
        SkyPosition hor = new EquatorialHorizontalConverter().createFrom(
            eq, CelestialCoordinateSystem.HORIZONTAL, Epoch.J2000, SITE, lst);
        assertEquals(180.0, deg(hor, true, now), 1e-3);
        assertEquals(56.0, deg(hor, false, now), 1e-3);

        SkyPosition back = new EquatorialHorizontalConverter().createFrom(
            hor, CelestialCoordinateSystem.EQUATORIAL, Epoch.J2000, SITE, lst);
        assertEquals(0.0, ((deg(back, true, now) - lstDeg) % 360.0 + 540.0) % 360.0 - 180.0, 1e-3);
        assertEquals(0.0, deg(back, false, now), 1e-3);
    }

    /** Job: a fixed position at a time, taken to the horizon by the default converter. */
    @Test
    public void simplePositionAtTimeToHorizontal() throws Exception {
        // The galactic center, given in galactic coordinates, reaches at most 90 - |34 + 28.94| degrees.
        SkyPosition center = position(CelestialCoordinateSystem.GALACTIC, 0.0, 0.0);
        Date now = new Date();
        LocalSiderealTime transit = center.getApproxTimeTransit(SITE, now);
        assertEquals(27.064, center.getMaximumElevation(SITE, now).toUnits(ArcUnits.DEGREE).doubleValue(), 1e-2);

        Date t = transit.toDate();
        SkyPosition hor = center.toPosition(CelestialCoordinateSystem.HORIZONTAL, Epoch.J2000, SITE,
            new LocalSiderealTime(t, SITE.getLongitude(), TimeZone.getTimeZone("UTC")));
        assertEquals(CelestialCoordinateSystem.HORIZONTAL, hor.getCoordinateSystem());
        assertEquals(180.0, deg(hor, true, t), 0.05);
        assertEquals(27.064, deg(hor, false, t), 0.05);
        // A circumpolar declination never sets, and one far south never rises.
        assertNull(position(CelestialCoordinateSystem.EQUATORIAL, 10.0, 80.0).getApproxTimeRise(SITE, now));
        assertEquals(true, position(CelestialCoordinateSystem.EQUATORIAL, 10.0, -70.0).isNeverVisible(SITE, now));
    }
}
