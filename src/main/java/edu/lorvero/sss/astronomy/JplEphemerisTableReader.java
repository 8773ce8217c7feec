/*
 * Reads a HORIZONS ephemeris text listing from a file or stream into an EphemerisTable, one entry
 * per data line. Reading is a single forward pass over one BufferedReader in fixed order:
 * findFormats scans the header for the angle and time formats, fillTable parses the lines between
 * $$SOE and $$EOE, and confirmUnits checks the units paragraph after the table. The reader, the
 * angle-format flag, the target table and the date formatter are instance fields reset or reused
 * on each read, so one instance serves one read at a time.
 */
package edu.lorvero.sss.astronomy;

import edu.lorvero.sss.measure.ArcUnits;
import edu.lorvero.sss.measure.Distance;
import edu.lorvero.sss.measure.DistanceUnits;
import edu.lorvero.sss.measure.Latitude;
import edu.lorvero.sss.measure.LinearVelocity;
import edu.lorvero.sss.measure.LinearVelocityUnits;
import edu.lorvero.sss.measure.Longitude;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Reads tables in the format returned by the Jet Propulsion Laboratory's
 * HORIZONS system.
 * 
 * @see <a
 *      href='http://ssd.jpl.nasa.gov/horizons.cgi#top'>http://ssd.jpl.nasa.gov/horizons.cgi#top</a>
 */
public class JplEphemerisTableReader implements EphemerisTableReader
{
	//
	// Static constants.
	//
	private static final String START_OF_ENTRIES_MARKER = "$$SOE";
	private static final String END_OF_ENTRIES_MARKER = "$$EOE";
	private static final String DATE_FORMAT_SHORT = "yyyy-MMM-dd_HH:mmZ";
	private static final String DATE_FORMAT_MEDIUM = "yyyy-MMM-dd_HH:mm:ssZ";
	private static final String DATE_FORMAT_LONG = "yyyy-MMM-dd_HH:mm:ss.SSSZ";
	/**
	 * Date patterns keyed by their own length; parseTimeStamp chooses one by the length of the
	 * text it assembled.
	 */
	private static final Map<Integer, String> DATE_FORMATS = new HashMap<Integer, String>();

	//
	// Member fields.
	//
	private BufferedReader dataReader;
	/**
	 * True when right ascension and declination are each one decimal-degree value, false when each
	 * spans three sexagesimal fields.
	 */
	private boolean angleAsDegrees;
	private EphemerisTable ephemerisTable;
	/**
	 * Locale.ENGLISH makes month abbreviations parse regardless of the default locale; the empty
	 * pattern is replaced before each parse.
	 */
	private SimpleDateFormat dateFormatter = new SimpleDateFormat("", Locale.ENGLISH);

	//
	// Static initialization.
	//
	static
	{
		DATE_FORMATS.put(DATE_FORMAT_SHORT.length(), DATE_FORMAT_SHORT);
		DATE_FORMATS.put(DATE_FORMAT_MEDIUM.length(), DATE_FORMAT_MEDIUM);
		DATE_FORMATS.put(DATE_FORMAT_LONG.length(), DATE_FORMAT_LONG);
	}

	//
	// Package-level constructor.
	//

	/**
	 * Constructs an instance.
	 */
	JplEphemerisTableReader()
	{
	}

	//
	// Private methods.
	//

	/**
	 * Resets fields in preparation for reading a new table.
	 */
	private void reset()
	{
		dataReader = null;
		// Degrees stays the default when the header has no RA format line.
		angleAsDegrees = true;
		ephemerisTable = null;
	}

	//
	// Public methods.
	//

	/*
	 * (non-Javadoc)
	 * @see
	 * edu.lorvero.sss.astronomy.EphemerisTableReader#read(java.lang.String)
	 */
	public EphemerisTable read(String fileName) throws IOException
	{
		return read(fileName, null);
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * edu.lorvero.sss.astronomy.EphemerisTableReader#read(java.lang.String,
	 * edu.lorvero.sss.astronomy.EphemerisTable)
	 */
	public EphemerisTable read(String fileName, EphemerisTable destination)
	        throws IOException
	{
		// The file stream is closed through the reader wrapping it at the end of the stream-based
		// read.
		return read(new FileInputStream(fileName), destination);
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * edu.lorvero.sss.astronomy.EphemerisTableReader#read(java.io.InputStream)
	 */
	public EphemerisTable read(InputStream in) throws IOException
	{
		return read(in, null);
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * edu.lorvero.sss.astronomy.EphemerisTableReader#read(java.io.InputStream,
	 * edu.lorvero.sss.astronomy.EphemerisTable)
	 */
	public EphemerisTable read(InputStream in, EphemerisTable destination)
	        throws IOException
	{
		reset();
		// A caller-supplied table is filled in place; if a later step throws, entries already
		// added remain in it.
		ephemerisTable = (destination == null) ? new EphemerisTable()
		        : destination;

		try
		{
			dataReader = new BufferedReader(new InputStreamReader(in));
			// Order matters: each step continues from the line where the previous one stopped,
			// matching the header, data and footer order of the listing.
			findFormats();
			fillTable();
			confirmUnits();
		}
		finally
		{
			dataReader.close();
		}

		return ephemerisTable;
	}

	/**
	 * Reads a few lines of the input source to find the table's coordinate and
	 * time formats.
	 */
	private void findFormats() throws IOException
	{
		boolean foundRA = false;
		boolean foundTime = false;
		String line;

		// Stops once both format lines are seen or input ends; at end of input the loop breaks and
		// seekTableStart then fails for lack of $$SOE.
		while (!foundRA || !foundTime)
		{
			line = dataReader.readLine();

			if (line == null)
			{ // end of input
				break;
			}

			if (line.startsWith("RA format"))
			{
				line = line.replaceAll("\\s", "");
				// Whitespace is removed before the suffix test, so trailing spaces do not hide
				// DEG.
				angleAsDegrees = line.endsWith("DEG");
				foundRA = true;
			}

			if (line.startsWith("Time format"))
			{
				line = line.replaceAll("\\s", "");

				// Only calendar timestamps are accepted, since parseTimeStamp expects a date field
				// and a time field.
				if (!line.endsWith("CAL"))
				{
					throw new IOException("Expected this line to end with 'CAL':\n" +
					        line);
				}

				foundTime = true;
			}
		}
	}

	/**
	 * Reads the table's data into the object's table. Throws an IOException if
	 * something goes wrong.
	 */
	private void fillTable() throws IOException
	{
		seekTableStart(); // throws IO exception if problem

		String line = dataReader.readLine();

		// Each data line is parsed left to right, every parser starting at the index the previous
		// one returned; the end marker is matched with all whitespace removed.
		while (line != null && !line.replaceAll("\\s", "").equals(END_OF_ENTRIES_MARKER))
		{
			EphemerisTableEntry entry = new EphemerisTableEntry();
			int charPosition = 0;
			charPosition = parseTimeStamp(entry, line, charPosition);
			charPosition = parseRightAscension(entry, line, charPosition);
			charPosition = parseDeclination(entry, line, charPosition);
			charPosition = parseDistance(entry, line, charPosition);
			charPosition = parseVelocity(entry, line, charPosition);
			ephemerisTable.add(entry);
			line = dataReader.readLine();
		}

		// A null line means input ended before $$EOE; the entries read so far are already in the
		// table.
		if (line == null)
		{
			throw new IOException("Did not find end-of-table marker ($$EOE)");
		}
	}

	/**
	 * Double-checks that the units of distance and velocity are what we expect.
	 * Currently this only works if they happen to be in the same place in
	 * HORIZONS' output.
	 * 
	 * @throws IOException
	 *             if the formats are not what were expected
	 */
	private void confirmUnits() throws IOException
	{
		String line = dataReader.readLine();
		boolean foundParagraph = false;

		while (line != null)
		{
			line = line.trim();

			if (!foundParagraph)
			{
				// The units line is looked for only after a line starting with the delta deldot
				// column headings.
				foundParagraph = line.startsWith("delta  deldot");
			}
			else if (line.contains("Units:"))
			{
				int index = line.indexOf("Units:") + "Units:".length();
				String endOfLine = line.substring(index).trim();
				// Splitting on a single space makes the distance unit the first token and the
				// velocity unit the third after Units:.
				String[] units = endOfLine.split(" ");

				if (!units[0].equalsIgnoreCase("AU"))
				{
					throw new IOException("Expected distance units of 'AU', found '" +
					        units[0] + "'.");
				}

				if (!units[2].equalsIgnoreCase("KM/S"))
				{
					throw new IOException("Expected velocity units of 'KM/S', found '" +
					        units[2] + "'.");
				}

				break; // done if found units
			}

			line = dataReader.readLine();
		}
	}

	/**
	 * @throws IOException
	 *             if start-of-entries marker ("$$SOE") not found
	 */
	private void seekTableStart() throws IOException
	{
		// Starting from an empty string makes the loop read at least one line.
		String line = "";

		while (!line.equals(START_OF_ENTRIES_MARKER))
		{
			line = dataReader.readLine();

			if (line == null)
			{
				throw new IOException(
				        "Did not find start-of-table marker ($$SOE)");
			}

			line = line.replaceAll("\\s", "");
		}
	}

	//
	// Helper methods for scanning through and parsing data lines.
	//

	/**
	 * @throws IOException
	 *             if unable to parse the Date format
	 */
	private int parseTimeStamp(EphemerisTableEntry entry, String line,
	        int startPos) throws IOException
	{
		int pos = skipWhiteSpace(line, startPos);
		StringBuilder timeStamp = new StringBuilder();
		pos = appendNonWhiteSpaceTo(timeStamp, line, pos);
		pos = skipWhiteSpace(line, pos);
		timeStamp.append('_'); // converts format to SimpleDateFormat-compatible
		pos = appendNonWhiteSpaceTo(timeStamp, line, pos);
		// The pattern is one character longer than the text because of its trailing Z, which
		// matches the +0000 appended below so the time is read as UTC. Example: '2009-Jan-01
		// 12:30' becomes '2009-Jan-01_12:30', 17 characters, and 18 selects yyyy-MMM-dd_HH:mmZ;
		// with seconds the text has 20 and the medium pattern 21, with milliseconds 24 and 25.
		dateFormatter.applyPattern(DATE_FORMATS.get(timeStamp.length() + 1));

		try
		{
			entry.setTime(dateFormatter.parse(timeStamp.toString() + "+0000"));
		}
		catch (ParseException ex)
		{
			// Only the text that failed is reported; the ParseException is not attached.
			throw new IOException("Trouble parsing date '" +
			        timeStamp.toString() + "'.");
		}

		return pos;
	}

	private int parseRightAscension(EphemerisTableEntry entry, String line,
	        int startPos) throws IOException
	{
		StringBuilder raText = new StringBuilder();
		String[] symbols = {ArcUnits.HOUR.getSymbol(),
		        ArcUnits.MINUTE.getSymbol(), ArcUnits.SECOND.getSymbol()};
		int pos = parseAngle(raText, line, startPos, symbols);
		entry.setLongitude(Longitude.parse(raText.toString()));
		return pos;
	}

	private int parseDeclination(EphemerisTableEntry entry, String line,
	        int startPos) throws IOException
	{
		StringBuilder decText = new StringBuilder();
		String[] symbols = {ArcUnits.DEGREE.getSymbol(),
		        ArcUnits.ARC_MINUTE.getSymbol(), ArcUnits.ARC_SECOND.getSymbol()};
		int pos = parseAngle(decText, line, startPos, symbols);
		entry.setLatitude(Latitude.parse(decText.toString()));
		return pos;
	}

	/**
	 * In sexagesimal mode reads three tokens and appends a unit symbol after each, so tokens 12,
	 * 34 and 56.7 become 12, hour symbol, 34, minute symbol, 56.7, second symbol; in degree mode
	 * one token gets the degree symbol. Returns the index where the next column starts.
	 */
	private int parseAngle(StringBuilder buff, String line, int startPos,
	        String[] symbols) throws IOException
	{
		int pos = skipWhiteSpace(line, startPos);
		pos = appendNonWhiteSpaceTo(buff, line, pos);

		if (!angleAsDegrees)
		{
			buff.append(symbols[0]); // symbol for hours or degrees
			pos = skipWhiteSpace(line, pos);
			pos = appendNonWhiteSpaceTo(buff, line, pos);
			buff.append(symbols[1]); // symbol for minutes or arcminutes
			pos = skipWhiteSpace(line, pos);
			pos = appendNonWhiteSpaceTo(buff, line, pos);
			buff.append(symbols[2]); // symbol for seconds or arcseconds
		}
		else
		{ // assume value is in degrees
			// Degree mode uses the degree symbol for right ascension as well, so Longitude.parse
			// receives degrees there.
			buff.append(ArcUnits.DEGREE.getSymbol());
		}

		return pos;
	}

	private int parseDistance(EphemerisTableEntry entry, String line,
	        int startPos) throws IOException
	{
		int pos = skipWhiteSpace(line, startPos);
		StringBuilder distance = new StringBuilder();
		pos = appendNonWhiteSpaceTo(distance, line, pos);
		// The unit is assumed here and only verified later by confirmUnits, after all entries are
		// added.
		distance.append(DistanceUnits.ASTRONOMICAL_UNIT.getSymbol());
		entry.setDistance(Distance.parse(distance.toString()));
		return pos;
	}

	private int parseVelocity(EphemerisTableEntry entry, String line,
	        int startPos) throws IOException
	{
		int pos = skipWhiteSpace(line, startPos);
		StringBuilder velocity = new StringBuilder();
		pos = appendNonWhiteSpaceTo(velocity, line, pos);
		velocity.append(LinearVelocityUnits.KILOMETERS_PER_SECOND.getSymbol());
		entry.setVelocity(LinearVelocity.parse(velocity.toString()));
		return pos;
	}

	//
	// Helper methods.
	//

	private int skipWhiteSpace(String text, int startPos)
	{
		int pos = startPos;
		int lastPos = text.length();

		// isSpaceChar is true for Unicode space separators but not for tabs, so a tab does not end
		// or skip a column.
		while (pos < lastPos && Character.isSpaceChar(text.charAt(pos)))
		{
			pos++;
		}

		return pos;
	}

	private int appendNonWhiteSpaceTo(StringBuilder buff, String text,
	        int startPos)
	{
		int pos = startPos;
		int lastPos = text.length();

		// Copies characters until the first space character or the end of the text and returns the
		// index where it stopped.
		while (pos < lastPos)
		{
			char character = text.charAt(pos);

			if (Character.isSpaceChar(character))
			{
				break;
			}

			buff.append(character);
			pos++;
		}

		return pos;
	}
}
