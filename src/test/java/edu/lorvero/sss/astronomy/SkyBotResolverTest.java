package edu.lorvero.sss.astronomy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import edu.lorvero.sss.measure.ArcUnits;
import edu.lorvero.sss.util.SourceNotFoundException;

import java.util.Date;
import java.util.TimeZone;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.skybot.SkyBotServer;

/**
 * Locates bodies through the SkyBoT stand-in, started here on a free port. The machine's zone is
 * set far from UTC meanwhile: the epoch sent must not depend on it.
 */
public class SkyBotResolverTest {

    private static HttpServer server;
    private static TimeZone zone;

    @BeforeClass
    public static void startStandIn() throws Exception {
        server = SkyBotServer.start(0);
        System.setProperty("skybot.url", "http://localhost:" + server.getAddress().getPort()
                                         + "/webservices/skybot/skybotresolver_query.php");
        zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Pacific/Auckland"));
    }

    @AfterClass
    public static void stopStandIn() {
        TimeZone.setDefault(zone);
        server.stop(0);
        System.clearProperty("skybot.url");
    }

    /** Job: a solar-system body's position for a date; an unknown body is not found. */
    @Test
    public void bodyOnADate() throws Exception {
        SolarSystemBodyPosition sun = new SolarSystemBodyPosition("Sun");
        sun.setLocator(new SkyBotResolver());
        // June solstice, 2000-06-21 01:48 UTC: the Sun stands at RA 6 h, Dec +23.44 degrees.
        Date solstice = new Date(961552080000L);
        assertEquals(90.0, sun.getLongitude(solstice).toUnits(ArcUnits.DEGREE).doubleValue(), 0.02);
        assertEquals(23.44, sun.getLatitude(solstice).toUnits(ArcUnits.DEGREE).doubleValue(), 0.01);
        try {
            new SkyBotResolver().findPosition("Vulcan", solstice);
            fail("an unknown body must not be found");
        }
        catch (SourceNotFoundException e) {
            assertTrue(e.getCause().getMessage(), e.getCause().getMessage().contains("Vulcan"));
        }
    }
}
