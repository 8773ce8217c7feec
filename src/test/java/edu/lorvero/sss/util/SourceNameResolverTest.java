/*
 * Starts the SesameServer on a free port and points sesame.url at it for the class. The test then
 * resolves a known name and reads its position from the returned JAXB elements. It also checks
 * that an unknown name throws SourceNotFoundException. The server is stopped and the property
 * cleared after the class runs.
 */
package edu.lorvero.sss.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import edu.lorvero.sss.astronomy.sesame.Resolver;

import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.JAXBElement;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.sesame.SesameServer;

/** Resolves names through the Sesame stand-in, started here on a free port. */
public class SourceNameResolverTest {

    private static HttpServer server;

    @BeforeClass
    public static void startStandIn() throws Exception {
        // Port 0 lets the system pick any free port; the actual port is read back for the URL.
        server = SesameServer.start(0);
        System.setProperty("sesame.url",
                           "http://localhost:" + server.getAddress().getPort() + "/axis/services/Sesame");
    }

    @AfterClass
    public static void stopStandIn() {
        server.stop(0);
        System.clearProperty("sesame.url");
    }

    /** Job: a source name resolved to its J2000 position; an unknown name reported as not found. */
    @Test
    public void nameToPosition() throws Exception {
        // The first target and its first resolver hold the position.
        Resolver r = new SourceNameResolver("3c 286").getData().getTarget().get(0).getResolver().get(0);
        Map<String, Object> values = new HashMap<String, Object>();
        // Elements are keyed by local name, so the position fields can be read regardless of their
        // order in the list.
        for (JAXBElement<?> e : r.getINFOOrERROROrOtype()) {
            values.put(e.getName().getLocalPart(), e.getValue());
        }
        // Positions are in degrees and compared within 1e-6.
        assertEquals(202.784534, Double.parseDouble((String) values.get("jradeg")), 1e-6);
        assertEquals(30.509155, Double.parseDouble((String) values.get("jdedeg")), 1e-6);
        try {
            // A fresh resolver with no name is used; lookup takes the name directly.
            new SourceNameResolver().lookup("No Such Source");
            fail("an unknown name must not resolve");
        }
        catch (SourceNotFoundException e) {
            assertEquals("Could not find source: No Such Source", e.getMessage());
        }
    }
}
