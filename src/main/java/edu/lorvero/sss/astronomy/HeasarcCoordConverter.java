/*
 * Converts a sky position to another coordinate system, epoch or both by sending it to the HEASARC
 * conversion CGI script over HTTP and parsing one line of its batch reply. createFrom returns a
 * plain copy when system and epoch already match. Otherwise checkToFrom validates the source,
 * buildQuery encodes it into a URL, and makePosition validates the target and picks the matching
 * pair of fields from the reply. The failures it catches are rethrown as
 * CoordinateConversionException.
 */
package edu.lorvero.sss.astronomy;

import edu.lorvero.sss.geom.EarthPosition;
import edu.lorvero.sss.measure.Latitude;
import edu.lorvero.sss.measure.LocalSiderealTime;
import edu.lorvero.sss.measure.Longitude;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;

/**
 * Uses a Perl script on Heasarc's web site to convert celestial coordinates
 * between different systems, epochs, or both.
 * 
 * @see CelestialCoordinateSystem
 * @see Epoch
 */
public class HeasarcCoordConverter implements CelestialCoordinateConverter
{
	/** Base URL for Web interface. */
	private static final String CGI_SCRIPT = "http://heasarc.gsfc.nasa.gov"
	        + "/cgi-bin/Tools/convcoord/convcoord.pl";

	/** Constant parameters on the URL. */
	private static final String CONST_PARAMS = "?Resolver=GRB%2FSIMBAD%2FNED&"
	        + "NoCache=on&Epoch=&Output=Batch";
	/**
	 * The script location can be overridden with the heasarc.url system property, read once when
	 * the class loads; the constant parameters are always appended.
	 */
	private static final String QUERY_BASE = System.getProperty("heasarc.url", CGI_SCRIPT) + CONST_PARAMS;

	/** Delimiter used for multiple parameters in URL. */
	private static final char PARAM_DELIM = '&';

	/** Delimiter between longitude and latitude in the query. */
	private static final char POS_DELIM = ',';
	
	private static final String ENCODING = "UTF-8";

	public SkyPosition createFrom(SkyPosition position,
	        CelestialCoordinateSystem toSystem, Epoch toEpoch,
	        EarthPosition observer, LocalSiderealTime lst)
	        throws CoordinateConversionException
	{
		SkyPosition newPosition = null;
		String queryString = null;
		CelestialCoordinateSystem fromSystem = position.getCoordinateSystem();
		Epoch fromEpoch = position.getEpoch();

		// UnsupportedEncodingException and MalformedURLException are subclasses of IOException, so
		// their handlers must come before the IOException one.
		try
		{
			if (toSystem.equals(fromSystem) && toEpoch.equals(fromEpoch))
			{
				// No request is made in this case; the copy is taken at the sidereal time's
				// instant, or at the current time when lst is null.
				Date time = (lst == null) ? new Date() : lst.toDate();
				newPosition = SimpleSkyPosition.copy(position, time);
			}
			else
			{
				// Only the source is validated before the request; the target is checked by
				// makePosition after the reply is read.
				checkToFrom(fromSystem, fromEpoch);
				queryString = buildQuery(position, lst);

				URL heasarc = new URL(queryString);
				BufferedReader page = new BufferedReader(new InputStreamReader(
				        heasarc.openStream()));
				try
				{
					// The answer is on the second line; if the reply is shorter, readLine returns
					// null and the split in makePosition throws a NullPointerException handled
					// below.
					page.readLine(); // skip first line
					newPosition = makePosition(page.readLine(), toSystem, toEpoch);
				}
				finally
				{
					page.close();
				}
			}
		}
		catch (java.io.UnsupportedEncodingException uee)
		{
			throw new CoordinateConversionException(
			        "Problem encoding position data for use in URL.", uee);
		}
		catch (MalformedURLException mue)
		{
			throw new CoordinateConversionException(
			        "Problem with this URL: " + queryString, mue);
		}
		catch (IOException ioe)
		{
			throw new CoordinateConversionException(
			        "Problem opening, reading, or closing query results.", ioe);
		}
		catch (IllegalArgumentException iae)
		{
			// Besides parsing errors, this also receives the IllegalArgumentException thrown by
			// either checkToFrom call.
			throw new CoordinateConversionException(
			        "Problem creating position from query results.", iae);
		}
		catch (NullPointerException npe)
		{
			// A null argument shows up as a NullPointerException inside the try, so the parameters
			// are checked afterwards only to choose the message.
			if (position == null || toSystem == null || toEpoch == null)
			{
				throw new CoordinateConversionException(
				        "Make sure all parameters are non-null.", npe);
			}

			throw new CoordinateConversionException("Unexpected NPE.", npe);
		}

		return newPosition;
	}

	//
	// Private helper methods.
	//

	private String buildQuery(SkyPosition pos, LocalSiderealTime lst)
	        throws UnsupportedEncodingException
	{
		StringBuilder query = new StringBuilder(QUERY_BASE);

		query.append(PARAM_DELIM).append("CoordType=");

		// For equatorial input the CoordType value is the epoch's text; for other systems it is
		// the system's text.
		if (pos.getCoordinateSystem().equals(CelestialCoordinateSystem.EQUATORIAL))
		{
			query.append(URLEncoder.encode(pos.getEpoch().toString(), ENCODING));
		}
		else
		{
			query.append(URLEncoder.encode(pos.getCoordinateSystem().toString(), ENCODING));
		}

		Date time = (lst == null) ? new Date() : lst.toDate();
		// CoordVal is the longitude in hours-minutes-seconds, a comma, then the latitude in
		// degrees-minutes-seconds, URL-encoded as UTF-8.
		String posText = new StringBuilder(pos.getLongitude(time)
		        .toStringHms()).append(POS_DELIM).append(
		        pos.getLatitude(time).toStringDms()).toString();
		query.append(PARAM_DELIM).append("CoordVal=");
		query.append(URLEncoder.encode(posText, ENCODING));

		return query.toString();
	}

	private SkyPosition makePosition(String heasarcLine,
	        CelestialCoordinateSystem coordSys, Epoch epoch)
	        throws IllegalArgumentException
	{
		// After this check an equatorial epoch is B1950 or J2000, so every system that passes gets
		// a field pair below.
		checkToFrom(coordSys, epoch);
		SimpleSkyPosition newPos = new SimpleSkyPosition();
		newPos.setCoordinateSystem(coordSys);
		newPos.setEpoch(epoch);

		int lonIndex = -1;
		int latIndex = -1;

		// Field pairs in the '|'-separated reply: 0–1 equatorial J2000, 2–3 equatorial B1950, 4–5
		// galactic, 6–7 ecliptic; galactic and ecliptic use the same fields whatever the epoch.
		switch (coordSys)
		{
			case EQUATORIAL:
			{
				if (epoch.equals(Epoch.J2000))
				{
					lonIndex = 0;
					latIndex = 1;
				}
				else if (epoch.equals(Epoch.B1950))
				{
					lonIndex = 2;
					latIndex = 3;
				}

				break;
			}
			case GALACTIC:
			{
				lonIndex = 4;
				latIndex = 5;
				break;
			}
			case ECLIPTIC:
			{
				lonIndex = 6;
				latIndex = 7;
				break;
			}
		}

		if (lonIndex >= 0 && latIndex >= 0)
		{
			// split takes a regular expression, so the pipe is escaped; unescaped it would be an
			// empty alternation splitting between every character.
			String[] tokens = heasarcLine.split("\\|");
			newPos.setLongitude(Longitude.parse(tokens[lonIndex]));
			newPos.setLatitude(Latitude.parse(tokens[latIndex]));
		}
		else
		{
			throw new IllegalArgumentException(
			        "PROGRAMMER ERROR: makePosition is unprepared for coordSys="
			                + coordSys + ", epoch=" + epoch +
			                ", or both.");
		}

		return newPos;
	}

	/**
	 * Accepts only equatorial, galactic or ecliptic systems paired with B1950 or J2000; anything
	 * else throws IllegalArgumentException.
	 */
	private void checkToFrom(CelestialCoordinateSystem system, Epoch epoch)
	{
		switch (system)
		{
			case EQUATORIAL:
			case GALACTIC:
			case ECLIPTIC:
			{
				if (!epoch.equals(Epoch.B1950) && !epoch.equals(Epoch.J2000))
				{
					throw new IllegalArgumentException(
					        "HEASARC cannot convert to or from epoch" + epoch);
				}
				break;
			}
			default:
				throw new IllegalArgumentException(
				        "HEASARC cannot convert to or from celestial coordinate"
				                + " system " + system);
		}
	}
}
