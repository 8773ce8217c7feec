// Stands in for HEASARC's coordinate conversion service (convcoord, batch output), which
// edu.lorvero.sss.astronomy.HeasarcCoordConverter calls: a small HTTP server on this machine
// that converts the given position with Starlink PAL into J2000 and B1950 equatorial, galactic
// and ecliptic coordinates.
package stubs.heasarc;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import uk.ac.starlink.pal.AngleDR;
import uk.ac.starlink.pal.Galactic;
import uk.ac.starlink.pal.Pal;

/**
 * Usage: {@code ConvCoordServer [PORT]} (8093 by default, on the loopback address), serving
 * {@code /cgi-bin/Tools/convcoord/convcoord.pl}. Query parameters: {@code CoordType} J2000 or
 * B1950 (equatorial), Galactic or Ecliptic (J2000 ecliptic); {@code CoordVal} "longitude,latitude",
 * the longitude in h m s, the latitude in d m s (any separators). The answer is a heading line
 * and one '|'-separated line of J2000 RA, Dec, B1950 RA, Dec, galactic l, b and ecliptic
 * longitude, latitude, all in degrees.
 */
public class ConvCoordServer {

    private static final Pal PAL = new Pal();
    private static final double MJD_J2000 = 51544.5;
    private static final Pattern NUMBER = Pattern.compile("\\d+(\\.\\d*)?");

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8093;
        start(port);
        System.out.println("HEASARC convcoord stand-in on http://localhost:" + port
                           + "/cgi-bin/Tools/convcoord/convcoord.pl");
    }

    /** Starts the server on the loopback address; port 0 takes a free port. */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/cgi-bin/Tools/convcoord/convcoord.pl", ConvCoordServer::convert);
        server.start();
        return server;
    }

    private static void convert(HttpExchange ex) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : (raw == null ? "" : raw).split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        int status = 200;
        String body;
        try {
            String type = params.get("CoordType");
            String[] value = params.get("CoordVal").split(",");
            double lon = Math.toRadians(15 * sexagesimal(value[0]));
            double lat = Math.toRadians(sexagesimal(value[1]));
            AngleDR j2000;
            if ("J2000".equalsIgnoreCase(type)) {
                j2000 = new AngleDR(lon, lat);
            } else if ("B1950".equalsIgnoreCase(type)) {
                j2000 = PAL.Fk45z(new AngleDR(lon, lat), 1950.0);
            } else if ("Galactic".equalsIgnoreCase(type)) {
                j2000 = PAL.Galeq(new Galactic(lon, lat));
            } else if ("Ecliptic".equalsIgnoreCase(type)) {
                j2000 = PAL.Ecleq(new AngleDR(lon, lat), MJD_J2000);
            } else {
                throw new IllegalArgumentException("Unknown CoordType " + type);
            }
            AngleDR b1950 = PAL.Fk54z(j2000, 1950.0).getAngle();
            Galactic gal = PAL.Eqgal(j2000);
            AngleDR ecl = PAL.Eqecl(j2000, MJD_J2000);
            body = "J2000 RA|J2000 Dec|B1950 RA|B1950 Dec|Gal l|Gal b|Ecl lon|Ecl lat\n"
                   + degrees(j2000.getAlpha(), j2000.getDelta()) + "|"
                   + degrees(b1950.getAlpha(), b1950.getDelta()) + "|"
                   + degrees(gal.getLongitude(), gal.getLatitude()) + "|"
                   + degrees(ecl.getAlpha(), ecl.getDelta()) + "\n";
        } catch (Exception e) {
            status = 400;
            body = e + "\n";
        }
        byte[] bytes = body.getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    /** Reads "a b c" with any separators as a + b/60 + c/3600, negative if the text starts with '-'. */
    private static double sexagesimal(String text) {
        Matcher m = NUMBER.matcher(text);
        double value = 0;
        for (double unit = 1; m.find(); unit /= 60) {
            value += Double.parseDouble(m.group()) * unit;
        }
        return text.trim().startsWith("-") ? -value : value;
    }

    /** Longitude (0 to 360) and latitude in degrees, '|'-separated. */
    private static String degrees(double lon, double lat) {
        return String.format(Locale.ROOT, "%.7f|%+.7f",
                             (Math.toDegrees(lon) % 360 + 360) % 360, Math.toDegrees(lat));
    }
}
