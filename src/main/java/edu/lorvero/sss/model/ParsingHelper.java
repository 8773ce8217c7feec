/*
 * Reads a semicolon-delimited text format line by line through a reader supplied by the client,
 * and turns column text into booleans, integers, reals and dates. The boolean, integer and real
 * converters do not throw on bad text; they add a message prefixed with the reader's current line
 * number to an error list and set a flag that hadProblemParsingMostRecentValue reports until the
 * next conversion. checkHeadAndCount and checkValueCount split a line into columns and a column
 * into comma-separated values while checking their counts. readVersion is meant to be called on
 * the first data line and sets the version that getVersion reports, which is the client's latest
 * version until then.
 */
package edu.lorvero.sss.model;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class ParsingHelper {

    public static final String DELIM = ";";
    public static final String MULTI_VALUE_DELIM = ",";
    public static final String COMMENT_MARKER = "#";
    /**
     * Named values for the optional and defaultValue arguments of the text converters.
     */
    public static final boolean BOOL_OPTIONAL = true;
    public static final boolean BOOL_REQUIRED = false;
    public static final Boolean BOOL_NO_DEFAULT = null;

    /**
     * Marks that readVersion has not set a version yet; getVersion then answers with the client's
     * latest version.
     */
    private static final int VERSION_NOT_READ = -1;

    private ParsingHelperClient client;

    public ParsingHelper(ParsingHelperClient parser) {
        if (parser == null)
            throw new IllegalArgumentException("PROGRAMMER ERROR: parser is NULL.");

        client = parser;
        TimeZone utc = TimeZone.getTimeZone("UTC");
        calendar = Calendar.getInstance(utc);
        dateParser = new SimpleDateFormat("yyyy-MM-dd");
        dateParser.setTimeZone(utc);
        errors = new ArrayList<String>();
        version = VERSION_NOT_READ;
    }

    private boolean parsingProblem = false;
    /**
     * The calendar and date parser are kept per instance and reused by every textToDate call,
     * which is why that method clears the calendar before setting it.
     */
    private Calendar calendar;
    private SimpleDateFormat dateParser;
    private List<String> errors;
    private int version;

    /**
     * Gets the next trimmed line that is not blank and does not start with the comment marker. If there are none,
     * then null is returned.
     * 
     * @return The next line of data.
     */
    public String getNextDataLine() {
        String line = getNextLine();
        while (line != null && ! lineLooksLikeData(line))
            line = getNextLine();

        return line;
    }

    private String getNextLine() {
        int attempt = 0;
        // Tries the read up to ten times, records only the first IOException's message in the
        // error list, and throws a RuntimeException if every attempt fails. A null from the reader
        // means end of input and is returned as is.
        while (++attempt <= 10) {
            try {
                String line = client.getLineNumberReader().readLine();
                if (line != null)
                    line = line.trim();

                return line;
            } catch (IOException ex) {
                if (attempt == 1)
                    putError("I/O Exception: " + ex.getMessage());
            }
        }

        throw new RuntimeException("Failed " + attempt + " times while attempting to read a line.");
    }

    private boolean lineLooksLikeData(String line) {
        return line != null && line.length() > 0 && ! line.startsWith(COMMENT_MARKER);
    }

    public boolean textToBoolean(String text, int colNum, String colName, boolean optional,
            Boolean defaultValue) {
        // Cleared on entry so that the flag describes this call only.
        parsingProblem = false;

        // Y and N match regardless of case, and equalsIgnoreCase returns false for a null text, so
        // null reaches the branch below.
        if ("Y".equalsIgnoreCase(text)) {
            return true;
        }
        else if ("N".equalsIgnoreCase(text)) {
            return false;
        }
        else {
            if (text == null) {
                text = "";
            }
            // Only an empty value may fall back to the default, and with BOOL_NO_DEFAULT it reads
            // as false; any other text that is not Y or N is an error even when optional.
            if (text.isEmpty() && optional) {
                return defaultValue != null && defaultValue;
            }
            else {
                parsingProblem = true;

                putLineError("Expected one of Y, y, N, or n in column " + colNum + " (" + colName + ") but found '" + text
                        + "'.");

                return false;
            }
        }
    }

    public Date textToDate(String text, int colNum, String colName) throws ParseException {
        // Rejects anything that is not exactly ten characters in three dash-separated parts, such
        // as 2024-1-5.
        String[] parts = text.split("-");
        if (parts.length != 3 || text.length() != 10)
            throw new ParseException("Expected date of form yyyy-mm-dd in column " + colNum + " (" + colName
                    + ") but found '" + text + "'.", 0);

        try {
            // The parsed result is discarded; this call only rejects text the pattern cannot read,
            // while the range checks below decide the date.
            dateParser.parse(text);
        } catch (ParseException ex) {
            throw new ParseException("Expected date of form yyyy-mm-dd in column " + colNum + " (" + colName
                    + ") but found '" + text + "'.", 0);
        }

        int year = Integer.parseInt(parts[0]);
        if (year > 2099)
            throw new ParseException("Please use a year prior to 2100 in column " + colNum + " (" + colName + ").", 0);

        int month = Integer.parseInt(parts[1]);
        if (month < 1 || month > 12)
            throw new ParseException("Please use a month between 01 and 12, inclusive, in column " + colNum + " (" + colName
                    + ").", 0);

        // Clearing drops the time fields and any earlier date, so the result is midnight UTC.
        // Setting the first of the month lets getActualMaximum give that month's length: for
        // 2024-02-30 the month is February 2024, dayMax is 29, and day 30 is rejected with a
        // message naming 29.
        calendar.clear();
        calendar.set(year, month - 1, 1);
        int dayMax = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        int day = Integer.parseInt(parts[2]);
        if (day < 1 || day > dayMax)
            throw new ParseException("Please use a day between 01 and " + dayMax + ", inclusive, in column " + colNum + " ("
                    + colName + ").", 0);
        calendar.set(Calendar.DAY_OF_MONTH, day);

        return calendar.getTime();
    }

    public int textToInteger(String text, int colNum, String colName, boolean optional, int defaultValue) {
        // Starts from the default, which is returned both for an empty optional value and, with an
        // error recorded, for text that is not an integer.
        int answer = defaultValue;
        parsingProblem = false;

        if (text == null) {
            text = "";
        }
        // An empty required value falls through to the parse below, fails, and is reported as an
        // error.
        if (text.isEmpty() && optional) {
            ;
        }
        else {
            try {
                // A leading plus sign is removed before parsing, so "+5" reads as 5.
                if (text.startsWith("+"))
                    answer = Integer.parseInt(text.substring(1));
                else
                    answer = Integer.parseInt(text);
            } catch (Exception ex) {
                parsingProblem = true;

                putLineError("Expected an integer in column " + colNum + " (" + colName + ") but found '" + text + "'.");
            }

        }

        return answer;
    }

    public double textToReal(String text, int colNum, String colName, boolean optional, double defaultValue) {
        // Same rules as textToInteger: the default is returned for an empty optional value and for
        // unreadable text, the latter with an error recorded.
        double answer = defaultValue;
        parsingProblem = false;

        if (text == null) {
            text = "";
        }
        if (text.isEmpty() && optional) {
            ;
        }
        else {
            try {
                answer = Double.parseDouble(text);
            } catch (Exception ex) {
                parsingProblem = true;

                putLineError("Expected a real number in column " + colNum + " (" + colName + ") but found '" + text + "'.");
            }
        }

        return answer;
    }

    // Refers to the most recent call of one of the textToXxx methods.
    public boolean hadProblemParsingMostRecentValue() {
        return parsingProblem;
    }

    public String[] checkHeadAndCount(String line, String expectedHead, Integer... expectedCount) {
        // The limit of -1 keeps trailing empty strings. For "VERSION;2;" the split gives
        // ["VERSION", "2", ""], so the count is 2; without it the trailing empty column would
        // vanish and the count would be 1.
        String[] columns = line.split(DELIM, -1); // <<<<<<<<<<<<<<<<<< DO NOT DELETE -1 <<<<<<<<<<<<<<<<<<<<<
        String actualHead = columns[0].trim();
        // A head mismatch is recorded as an error but the columns are still returned; a null
        // expectedHead skips the check.
        if (expectedHead != null && ! actualHead.equals(expectedHead))
            putLineError("PROGRAMMER ERROR: expected " + expectedHead + " but found " + actualHead + ".");

        // The count excludes the piece after the final delimiter, so a line is expected to end
        // with ";".
        int actualCount = columns.length - 1;

        // For expected counts 2, 3 and 4 and a line with one column, the message reads "Expected
        // the number of columns to be 2, 3 or 4 but found 1."; at least one expected count must be
        // passed, since the first is read unconditionally.
        if ( ! Arrays.asList(expectedCount).contains(actualCount)) {
            StringBuilder errMsg = new StringBuilder("Expected the number of columns to be ");
            errMsg.append(expectedCount[0]);
            int len = expectedCount.length;
            for (int i = 1; i < len - 1; i++)
                errMsg.append(", ").append(expectedCount[i]);
            if (len > 1)
                errMsg.append(" or ").append(expectedCount[len - 1]);
            errMsg.append(" but found ").append(actualCount).append('.');
            putLineError(errMsg.toString());
            if ( ! line.endsWith(DELIM))
                putLineError("Line must end with a '" + DELIM + "' character");
        }

        // The result holds the head at index 0 followed by the data columns, each trimmed, and
        // drops only the piece after the last delimiter; for "VERSION;2;" it is ["VERSION", "2"].
        String[] results = new String[columns.length - 1];
        for (int i = 0; i < results.length; i++)
            results[i] = columns[i].trim();

        return results;
    }

    public String[] checkValueCount(String column, int expectedCount, String colName, int colNum) {
        column = column.trim();

        // Keeping empty values lets a trailing comma be discounted below: "1,2," splits into ["1",
        // "2", ""] and counts as 2 values, while an empty column still counts as one empty value.
        String[] values = column.split(MULTI_VALUE_DELIM, -1); // Note: -1 is essential here.
        int actualCount = values.length;
        if (column.endsWith(MULTI_VALUE_DELIM)) {
            actualCount--;
        }

        if (actualCount != expectedCount) {
            putLineError("Expected " + expectedCount + " values in column " + colNum + " (" + colName + ") but found "
                    + actualCount + ".");
        }

        // The result is sized by the actual count, not the expected one, so callers must check its
        // length even after an error has been recorded.
        String[] results = new String[actualCount];
        for (int i = 0; i < results.length; i++) {
            results[i] = values[i].trim();
        }

        return results;
    }

    public void putLineError(String message) {
        // LineNumberReader's number is the count of lines read so far, which is the number of the
        // line most recently returned.
        errors.add("Line " + client.getLineNumberReader().getLineNumber() + ": " + message);
    }

    public void putError(String message) {
        errors.add(message);
    }

    public boolean foundError() {
        return ! errors.isEmpty();
    }

    public List<String> getErrors() {
        // Returns the live list, so later errors appear in it and changes made by the caller
        // affect foundError and getErrorCount.
        return errors;
    }

    public int getErrorCount() {
        return errors.size();
    }

    public String readVersion(boolean optional) {
        String line = getNextDataLine();
        int latestVersion = client.getVersionLatest();
        // Without a VERSION line the version becomes the client's latest and the line already read
        // is returned, so the caller still processes it rather than losing it; at end of input the
        // error message shows 'null'.
        if (line == null || ! line.startsWith("VERSION")) {
            if (! optional)
                putLineError("Expected to see VERSION line before '" + line + "'.");
            version = latestVersion;
            return line;
        }
        else {
            // A line such as VERSION;2; means version 2.
            String[] columns = checkHeadAndCount(line, "VERSION", 2);
            // A VERSION line with no delimiter yields fewer than two columns; the count error is
            // already recorded and the version is left unchanged.
            if (columns.length < 2) {
                ;
            }
            else {
                try {
                    version = Integer.parseInt(columns[1]);
                    // The version is clamped into the range from 1 to the client's latest version,
                    // with an error for each correction; a non-integer also falls back to the
                    // latest.
                    if (version < 1) {
                        putLineError("Version '" + version + "' is less than the minimum of '1'.");
                        version = 1;
                    }
                    else if (version > client.getVersionLatest()) {
                        putLineError("Version '" + version + "' is greater than the most recent version (" + latestVersion
                                + ").");
                        version = latestVersion;
                    }
                } catch (NumberFormatException ex) {
                    putLineError("Problem interpreting '" + columns[1] + "' as an integer version number.");
                    version = latestVersion;
                }
            }

            // After a VERSION line the next data line is returned, so both branches give the
            // caller the first line after any version header.
            return getNextDataLine();
        }
    }

    public int getVersion() {
        // Until readVersion sets a version, the client's latest version is assumed.
        return (version == VERSION_NOT_READ) ? client.getVersionLatest() : version;
    }
}
