/*
 * Converts one position through HeasarcCoordConverter against a local HTTP server that
 * ConvCoordServer starts: first from equatorial J2000 to galactic, then from galactic to
 * equatorial B1950, comparing degrees within 1e-3. The heasarc.url system property points the
 * converter at that server while the class runs, and it is cleared afterwards.
 */
package edu.lorvero.sss.astronomy;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import edu.lorvero.sss.measure.ArcUnits;
import edu.lorvero.sss.measure.Latitude;
import edu.lorvero.sss.measure.Longitude;

import java.math.BigDecimal;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.heasarc.ConvCoordServer;

/** Converts positions through the HEASARC convcoord stand-in, started here on a free port. */
public class HeasarcCoordConverterTest {

    private static HttpServer server;

    @BeforeClass
    public static void startStandIn() throws Exception {
        // Port 0 lets the system pick a free port; the port actually bound is read back from
        // getAddress to build the URL.
        server = ConvCoordServer.start(0);
        System.setProperty("heasarc.url", "http://localhost:" + server.getAddress().getPort()
                                          + "/cgi-bin/Tools/convcoord/convcoord.pl");
    }

    @AfterClass
    public static void stopStandIn() {
        server.stop(0);
        // Clearing the property keeps later tests in the same JVM from calling a server that has
        // been stopped.
        System.clearProperty("heasarc.url");
    }

    /**
     * Index 0 holds the longitude and index 1 the latitude, both in degrees.
     */
    private static double[] degrees(SkyPosition p) {
        return new double[] {p.getLongitude().toUnits(ArcUnits.DEGREE).doubleValue(),
                             p.getLatitude().toUnits(ArcUnits.DEGREE).doubleValue()};
    }

    /** Job: 3C 273 from equatorial J2000 to galactic, and from galactic to equatorial B1950. */
    @Test
    public void convertsBetweenSystems() throws Exception {
        SimpleSkyPosition j2000 = new SimpleSkyPosition(CelestialCoordinateSystem.EQUATORIAL, Epoch.J2000);
        j2000.setLongitude(new Longitude(new BigDecimal("187.277915")));
        j2000.setLatitude(new Latitude(new BigDecimal("2.052388")));
        HeasarcCoordConverter heasarc = new HeasarcCoordConverter();
        // Site and sidereal time are null because neither the equatorial nor the galactic system
        // depends on the observer.
        SkyPosition galactic = j2000.toPosition(CelestialCoordinateSystem.GALACTIC, Epoch.J2000, null, null, heasarc);
        assertEquals(CelestialCoordinateSystem.GALACTIC, galactic.getCoordinateSystem());
        assertEquals(289.9510, degrees(galactic)[0], 1e-3);
        assertEquals(64.3600, degrees(galactic)[1], 1e-3);

        // B1950: 12h26m33.25s +02d19'43.3"
        SkyPosition b1950 = heasarc.createFrom(galactic, CelestialCoordinateSystem.EQUATORIAL, Epoch.B1950, null, null);
        assertEquals(Epoch.B1950, b1950.getEpoch());
        // 12h26m33.25s = 12.4425694 h, and 12.4425694 × 15 = 186.63854 degrees.
        assertEquals(186.63854, degrees(b1950)[0], 1e-3);
        assertEquals(2.32869, degrees(b1950)[1], 1e-3);
    }
}
