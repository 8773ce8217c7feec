package edu.lorvero.sss.astronomy;

import edu.lorvero.sss.measure.ArcUnits;
import edu.lorvero.sss.measure.Latitude;
import edu.lorvero.sss.measure.Longitude;
import edu.lorvero.sss.util.SourceNotFoundException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.apache.commons.io.IOUtils;

/**
 * Asks a remote web service for a body's position and builds an equatorial J2000 position holding
 * only RA and Dec. Distance and uncertainties keep their defaults.
 */
public class SkyBotResolver implements SourceLocator {
    private static final String CGI_SCRIPT = "http://www.imcce.fr/webservices/skybot/skybotresolver_query.php";
    private static final String CONST_PARAMS = "?-out=object&-mime=text";
    private static final String QUERY_BASE = System.getProperty("skybot.url", CGI_SCRIPT) + CONST_PARAMS;
    private static final char PARAM_DELIM = '&';
    private static final String ENCODING = "UTF-8";
    private static final String COMMENT_TOKEN = "#";
    /**
     * Carries no zone, so times are formatted in UTC, the service's time scale.
     */
    private static final SimpleDateFormat DATE_FORMATTER = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    static {
        DATE_FORMATTER.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Zero-based indices into the '|'-split data line. They must agree with the columns
     * confirmColumnHeadings checks.
     */
    private static final int RA_POS = 2;
    private static final int DEC_POS = 3;

    @Override
    public SkyPosition findPosition(String sourceName, Date time)
    throws SourceNotFoundException {
        String skybotQuery = buildQuery(sourceName, time);
        BufferedReader page = getPageReader(skybotQuery);
        return getPositionFrom(page);
    }

    @Override
    public SkyPosition findPosition(String sourceName)
    throws SourceNotFoundException {
        String skybotQuery = buildQuery(sourceName);
        BufferedReader page = getPageReader(skybotQuery);
        return getPositionFrom(page);
    }

    private String buildQuery(String bodyName) throws SourceNotFoundException {
        // The literal "now" is sent as the epoch.
        return buildQuery(bodyName, "now");
    }

    private String buildQuery(String bodyName, Date time)
    throws SourceNotFoundException {
        String dateText;
        synchronized (DATE_FORMATTER) {
            dateText = DATE_FORMATTER.format(time);
        }
        return buildQuery(bodyName, dateText);
    }

    private String buildQuery(String bodyName, String dateText)
    throws SourceNotFoundException {
        StringBuilder query = new StringBuilder(QUERY_BASE);
        try {
            // Both values are URL-encoded. UTF-8 must be supported by every Java platform, so the
            // catch below is not expected to run.
            query.append(PARAM_DELIM).append("-ep=").append(URLEncoder.encode(dateText, ENCODING));
            query.append(PARAM_DELIM).append("-obj=").append(URLEncoder.encode(bodyName, ENCODING));
        }
        catch (UnsupportedEncodingException uee) {
            // This really should not be possible...
            throw new SourceNotFoundException(
                "Problem encoding date and/or name parameters for use in URL.",
                uee);
        }
        return query.toString();
    }

    private BufferedReader getPageReader(String skybotAddress)
    throws SourceNotFoundException {
        try {
            URL skybot = new URL(skybotAddress);
            // The reply is decoded with the platform default charset.
            return new BufferedReader(new InputStreamReader(skybot.openStream()));
        }
        catch (MalformedURLException mue) {
            throw new SourceNotFoundException("Problem with this URL: " + skybotAddress, mue);
        }
        catch (IOException ioe) {
            throw new SourceNotFoundException("Problem opening query results.", ioe);
        }
    }

    private SkyPosition getPositionFrom(BufferedReader page)
    throws SourceNotFoundException {
        // Expects a fixed layout: flag line, count line, heading line, then data. Only the first
        // data row is read and any later rows are ignored.
        try {
            // The first line is of the form:
            // # flag: 1
            String line = page.readLine();
            confirmFlagLine(line, page);
            // The next line should be saying how many data points there are.
            line = page.readLine();
            // The next line is the heading line for the columns.  Make sure we
            // start where we think we do.
            line = page.readLine();
            confirmColumnHeadings(line);
            // Finally the line we want!
            line = page.readLine();
            return makePosition(line);
        }
        catch (IOException ioe) {
            throw new SourceNotFoundException("Problem reading query results.", ioe);
        }
        catch (IllegalArgumentException iae) {
            throw new SourceNotFoundException("Unexpected results format.", iae);
        }
        finally {
            IOUtils.closeQuietly(page);
        }
    }

    // This confirms that the flag is greater than 0 (i.e., something was found);
    // otherwise it throws with the next non-comment line as the explanation.
    private void confirmFlagLine(String line, BufferedReader page)
    throws SourceNotFoundException {
        // First line should say "# flag: 1" or if it didn't work "# flag: 0".
        if (line == null || !line.contains("flag")) {
            throw new IllegalArgumentException("First line did not contain 'flag'.");
        }
        // Reads the number after the first ": ", e.g. "# flag: 1" gives 1.
        int flag = Integer.parseInt(line.substring(line.indexOf(": ") + 2));
        if (flag < 1) {
            // We need a line to complain about.  Just get the first non-comment
            // line (or an empty explanation at EOF).
            String explanation = "";
            // Skips comment lines. The first non-comment line, or "" at end of input, becomes the
            // exception message, which getPositionFrom wraps.
            while (true) {
                try {
                    line = page.readLine();
                }
                catch (IOException ex) {
                    throw new SourceNotFoundException("Problem reading query results.", ex);
                }
                if (line != null) {
                    if (line.startsWith(COMMENT_TOKEN)) {
                        continue;
                    }
                    explanation = line;
                }
                throw new IllegalArgumentException(explanation);
            }
        }
    }

    // This is informative and it allows us to confirm what we think are the
    // column numbers are the correct ones.
    private void confirmColumnHeadings(String line) {
        // Column 2 should have the RA and column 3 should have the DEC.
        if (line == null) {
            throw new IllegalArgumentException("No column headings.");
        }
        String[] columns = line.split(",");
        // The heading is split on commas, while data lines are split on '|'.
        if (!columns[2].contains("RA(h)")) {
            throw new IllegalArgumentException("Expected RA, in hours, in column 2 of " + line);
        }
        if (!columns[3].contains("DE(deg)")) {
            throw new IllegalArgumentException("Expected DEC, in degrees, in column 3 of " + line);
        }
    }

    private SkyPosition makePosition(String skyBotLine) {
        SimpleSkyPosition position = new SimpleSkyPosition(
            CelestialCoordinateSystem.EQUATORIAL,
            Epoch.J2000
        );
        if (skyBotLine == null) {
            throw new IllegalArgumentException("No data line.");
        }
        String[] tokens = skyBotLine.split("\\|");
        // Exactly seven '|'-separated fields are expected.
        if (tokens.length != 7) {
            // This should never happen, but we want to know if it does.
            throw new IllegalArgumentException(skyBotLine);
        }
        // The unit symbol is appended so RA is parsed as hours and Dec as degrees.
        position.setLongitude(Longitude.parse(tokens[RA_POS] + ArcUnits.HOUR.getSymbol()));
        position.setLatitude(Latitude.parse(tokens[DEC_POS] + ArcUnits.DEGREE.getSymbol()));
        return position;
    }
}
