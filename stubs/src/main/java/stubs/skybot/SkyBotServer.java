// Stands in for the SkyBoT solar-system object resolver (its HTTP query for one body at one
// epoch), which edu.lorvero.sss.astronomy.SkyBotResolver calls: a small HTTP server on this
// machine that computes the body's position for the requested date with the project's own
// internal ephemeris (SolarSystemSourceFinder) and answers in the text layout the caller reads.
package stubs.skybot;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import edu.lorvero.sss.astronomy.SkyPosition;
import edu.lorvero.sss.astronomy.SolarSystemSourceFinder;
import edu.lorvero.sss.measure.ArcUnits;
import edu.lorvero.sss.measure.DistanceUnits;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Usage: {@code SkyBotServer [PORT]} (8092 by default, on the loopback address), serving
 * {@code /webservices/skybot/skybotresolver_query.php}. Query parameters: {@code -obj} the body
 * (Sun, Moon, a planet or Pluto), {@code -ep} the epoch, "yyyy-MM-dd HH:mm:ss" UTC or "now".
 * The answer is "# flag: 1", a count line, the column headings and one '|'-separated data line
 * with the geocentric J2000 RA in hours and Dec in degrees; or "# flag: 0" and the reason.
 */
public class SkyBotServer {

    private static final String HEADINGS = "# Num, Name, RA(h), DE(deg), Dg(AU), Epoch(UTC), Epoch(JD)";

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8092;
        start(port);
        System.out.println("SkyBoT stand-in on http://localhost:" + port
                           + "/webservices/skybot/skybotresolver_query.php");
    }

    /** Starts the server on the loopback address; port 0 takes a free port. */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/webservices/skybot/skybotresolver_query.php", SkyBotServer::query);
        server.start();
        return server;
    }

    private static void query(HttpExchange ex) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : (raw == null ? "" : raw).split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        String body;
        try {
            String name = params.get("-obj");
            String epoch = params.get("-ep");
            Date time = (epoch == null || epoch.equals("now")) ? new Date() : utc.parse(epoch);
            SkyPosition pos = new SolarSystemSourceFinder().findPosition(name, time);
            body = "# flag: 1\n# count: 1\n" + HEADINGS + "\n" + String.format(Locale.ROOT,
                    "1 | %s | %.8f | %+.7f | %.9f | %s | %.6f\n", name,
                    pos.getLongitude(time).toUnits(ArcUnits.HOUR).doubleValue(),
                    pos.getLatitude(time).toUnits(ArcUnits.DEGREE).doubleValue(),
                    pos.getDistance(time).toUnits(DistanceUnits.ASTRONOMICAL_UNIT).doubleValue(),
                    utc.format(time), time.getTime() / 86400000.0 + 2440587.5);
        } catch (Exception e) {
            body = "# flag: 0\n" + e.getMessage() + "\n";
        }
        byte[] bytes = body.getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        ex.sendResponseHeaders(200, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }
}
