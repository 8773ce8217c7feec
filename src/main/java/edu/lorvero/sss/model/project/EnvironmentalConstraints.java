package edu.lorvero.sss.model.project;

import edu.lorvero.sss.astronomy.SolarSystemBodyPosition;
import edu.lorvero.sss.geom.EarthPosition;
import edu.lorvero.sss.math.MathUtil;
import edu.lorvero.sss.measure.Angle;
import edu.lorvero.sss.measure.ArcUnits;
import edu.lorvero.sss.measure.LinearVelocity;
import edu.lorvero.sss.measure.LinearVelocityUnits;
import edu.lorvero.sss.measure.LocalSiderealTime;
import edu.lorvero.sss.measure.LocalSiderealTimeInterval;
import edu.lorvero.sss.measure.TimeDuration;
import edu.lorvero.sss.model.resource.ReceiverBand;
import edu.lorvero.sss.model.resource.TelescopeConfiguration;

import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

@XmlAccessorType(XmlAccessType.NONE)
public class EnvironmentalConstraints implements Cloneable {
	private static final Logger log = Logger.getLogger(EnvironmentalConstraints.class);

	/**
	 * Fallback phase limit for bands with no listed value. It sits below NO_MAX_PHASE, so a limit
	 * taken from getMaxApiForEvlaReceiver always counts as a constraint (175 < 180).
	 */
	public static final BigDecimal MAX_PHASE = new BigDecimal("175.0");
	/**
	 * Fallback wind limit for bands with no listed value. It sits below NO_MAX_WIND, so it still
	 * counts as a constraint (100 < 200 m/s).
	 */
	public static final BigDecimal MAX_WIND  = new BigDecimal("100.0");

	// The NO_ constants mark the absence of a constraint.
	private static final BigDecimal NO_MAX_PHASE = new BigDecimal("180.0"); 
	/**
	 * A wind limit of 200 m/s or more reads as "no limit", because hasWindSpeedConstraint tests
	 * strictly below this value.
	 */
	private static final BigDecimal NO_MAX_WIND  = new BigDecimal("200.0");
	/**
	 * Any separation of -1 degree or less reads as "no limit". A minimum of exactly 0 degrees is
	 * still a constraint.
	 */
	private static final BigDecimal NO_MIN_SOLAR_SEP = new BigDecimal("-1");
	/**
	 * Opacity has no limit while this stays infinite. setMaxAllowableOpacity cannot restore it, so
	 * use resetMaxAllowableOpacity.
	 */
	private static final BigDecimal NO_MAX_OPACITY   = MathUtil.POSITIVE_INFINITY;
	/**
	 * Elevation floor that is always in force. It is also the reset value, and it is never written
	 * out to XML.
	 */
	private static final BigDecimal ANTENNA_MIN_ELEV = new BigDecimal("8.0");

	/**
	 * The getters return these instances themselves, not copies, so a caller that changes a
	 * returned measure changes this object. clone copies each of them.
	 */
	private LinearVelocity windSpeedMax         = new LinearVelocity();
	private Angle          tropospherePhaseMax  = new Angle();
	private Angle          ionospherePhaseMax   = new Angle();
	private Angle          solarSepMin          = new Angle();
	private Angle          elevationMin         = new Angle();
	private BigDecimal     opacityMax;
	private boolean        avoidSunrise;
	private boolean        avoidSunset;

	/**
	 * The constructor calls privateReset rather than reset, so a subclass override of reset never
	 * runs on a partly built object.
	 */
	public EnvironmentalConstraints() {
		privateReset();
	}
	
	private void privateReset() {
		resetMaxAllowableWindSpeed();
		resetMaxAllowableApi();
		resetMaxAllowableIonospherePhase();
		resetMinAllowableSolarSeparation();
		resetMinAllowableElevation();
		resetMaxAllowableOpacity();
		resetAvoidSunrise();
		resetAvoidSunset();
	}
	
	public void reset() {
		privateReset();
	}

	//
	////////////////////////////////////////////////////////////////////////////
	// Wind speed, upper limit (inclusive)
	public LinearVelocity getMaxAllowableWindSpeed() {
		return windSpeedMax;
	}
	
	public final void resetMaxAllowableWindSpeed() {
		windSpeedMax.set(NO_MAX_WIND, LinearVelocityUnits.METERS_PER_SECOND);
	}

	public boolean hasWindSpeedConstraint() {
		// The comparison is done in m/s, so a limit stored in other units is still measured
		// against the 200 m/s sentinel. Exactly 200 m/s means no constraint.
		return windSpeedMax.toUnits(LinearVelocityUnits.METERS_PER_SECOND).compareTo(NO_MAX_WIND) < 0;
	}
	
	// Max wind constraints based on EVLA proposal ReceiverBands
	public static LinearVelocity getMaxWindForEvlaReceiver(String evlaBandCode) {
		LinearVelocityUnits u = LinearVelocityUnits.METERS_PER_SECOND;
		// Codes must match exactly, case included, and a null code throws NullPointerException.
		// Any other code gets MAX_WIND.
		if (evlaBandCode.equals("Q"))  return new LinearVelocity("5.0", u);
		if (evlaBandCode.equals("Ka")) return new LinearVelocity("6.0", u);
		if (evlaBandCode.equals("K"))  return new LinearVelocity("7.0", u);
		if (evlaBandCode.equals("Ku")) return new LinearVelocity("10.0", u);
		if (evlaBandCode.equals("X"))  return new LinearVelocity("15.0", u);
		return new LinearVelocity(MAX_WIND, u);
	}

	public static LinearVelocity getMaxWindForEvlaReceiver (ReceiverBand evlaReceiver) {
		// A null receiver maps to "Any", which matches no code, so it gets MAX_WIND. A non-null
		// band is matched by its display name.
		return getMaxWindForEvlaReceiver((evlaReceiver == null) ? "Any" : evlaReceiver.getDisplayName());
	}
	// End wind speed, upper limit
	
	//
	////////////////////////////////////////////////////////////////////////////
	// Upper limit on atmospheric phase (inclusive)
	public Angle getMaxAllowableApi() {
		return tropospherePhaseMax;
	}

	public final void resetMaxAllowableApi() {
		tropospherePhaseMax.set(NO_MAX_PHASE, ArcUnits.DEGREE);
	}

	public boolean hasApiConstraint() {
		// The angle is first converted to its positive normal form, and only a value strictly
		// below 180 degrees counts as a limit.
		return tropospherePhaseMax.convertToPositiveNormal().toUnits(ArcUnits.DEGREE).compareTo(NO_MAX_PHASE) < 0;
	}

	// Max atmospheric phase constraints based on EVLA proposal ReceiverBands
	public static Angle getMaxApiForEvlaReceiver(String evlaBandCode) {
		ArcUnits u = ArcUnits.DEGREE;
		if (evlaBandCode.equals("Q"))  return new Angle("5.0", u);
		if (evlaBandCode.equals("Ka")) return new Angle("7.0", u);
		if (evlaBandCode.equals("K"))  return new Angle("10.0", u);
		if (evlaBandCode.equals("Ku")) return new Angle("15.0", u);
		if (evlaBandCode.equals("X"))  return new Angle("30.0", u);
		if (evlaBandCode.equals("C"))  return new Angle("45.0", u);
		if (evlaBandCode.equals("S"))  return new Angle("60.0", u);
		return new Angle(MAX_PHASE, u);
	}

	public static Angle getMaxApiForEvlaReceiver(ReceiverBand evlaReceiver) {
		return getMaxApiForEvlaReceiver((evlaReceiver == null) ? "Any" : evlaReceiver.getDisplayName());
	}
	// End atmospheric phase, upper limit
	
	//
	////////////////////////////////////////////////////////////////////////////
	// Upper limit on ionospheric phase (inclusive)
	public Angle getMaxAllowableIonospherePhase() {
		return ionospherePhaseMax;
	}

	public final void resetMaxAllowableIonospherePhase() {
		ionospherePhaseMax.set(NO_MAX_PHASE, ArcUnits.DEGREE);
	}

	public boolean hasIonosphereConstraint() {
		return ionospherePhaseMax.convertToPositiveNormal().toUnits(ArcUnits.DEGREE).compareTo(NO_MAX_PHASE) < 0;
	}
	// End ionospheric phase, upper limit
	
	//
	////////////////////////////////////////////////////////////////////////////
	// Lower limit on solar separation (inclusive)
	public Angle getMinAllowableSolarSeparation() {
		return solarSepMin;
	}
	
	public final void resetMinAllowableSolarSeparation() {
		solarSepMin.set(NO_MIN_SOLAR_SEP, ArcUnits.DEGREE);
	}
	
	public boolean hasSolarSeparationConstraint() {
		// Only a value strictly above -1 degree counts, so 0 degrees is a real constraint.
		return solarSepMin.toUnits(ArcUnits.DEGREE).compareTo(NO_MIN_SOLAR_SEP) > 0;
	}
	// End solar separation, lower limit
	
	//
	////////////////////////////////////////////////////////////////////////////
	// Lower limit on elevation
	public Angle getMinAllowableElevation() {
		return elevationMin;
	}
	
	public final void resetMinAllowableElevation() {
		elevationMin.set(ANTENNA_MIN_ELEV, ArcUnits.DEGREE);
	}
	
	public boolean hasMinimumElevationConstraint() {
		return true;  // There's always a minimum elevation (see ANTENNA_MIN_ELEV)
	}
	// End elevation, lower limit
	
	//
	////////////////////////////////////////////////////////////////////////////
	// Upper limit on Opacity
	public double getMaxAllowableOpacity() {
		return opacityMax.doubleValue();
	}
	
	public void setMaxAllowableOpacity(double newMax) {
		// BigDecimal.valueOf throws NumberFormatException for NaN or infinity, so this setter
		// cannot clear the limit.
		opacityMax = BigDecimal.valueOf(newMax);
	}
	
	public void resetMaxAllowableOpacity() {
		opacityMax = NO_MAX_OPACITY;
	}
	
	public boolean hasOpacityConstraint() {
		return !MathUtil.doubleValueIsInfinite(opacityMax);
	}
	// End Opacity, upper limit
	
	//
	////////////////////////////////////////////////////////////////////////////
	// Sunrise
	/**
	 * @return true if this project should NOT be allowed to execute near sunrise.
	 */
	@XmlElement
	public boolean getAvoidSunrise() {
		return avoidSunrise;
	}

	/**
	 * Sets whether this project can execute during sunrise.
	 * @param avoid true if this project should NOT be allowed to execute near sunrise.
	 */
	public void setAvoidSunrise(boolean avoid) {
		avoidSunrise = avoid;
	}

	public final void resetAvoidSunrise() {
		avoidSunrise = false;
	}

	/**
	 * Checks whether the given interval overlaps with any time when the sun rises AND this project
	 * has a constraint to avoid sunrise.
	 * @param lstStartTime the beginning of the execution range you want to check
	 * @param lstEndTime the end of the execution range you want to check
	 * @return true if no part of the execution ranges overlap with sunrise, or false if there is
	 * some overlap
	 */
	public boolean avoidSunriseFits(LocalSiderealTime lstStartTime, LocalSiderealTime lstEndTime) {
		// well, no matter when the sun rises, we don't care, if the 
		// project doesn't want to avoid sunrise, anyway.
		if (!getAvoidSunrise())
			return true;

		// set up an interesting range of time
		SolarSystemBodyPosition sunPosition = new SolarSystemBodyPosition("Sun");
		LocalSiderealTimeInterval executionRange = new LocalSiderealTimeInterval(lstStartTime, lstEndTime);

		// get the approximate TIME the sun rises,
		// then compare the block interval to an approximation of the time interval around it.
		if (getAvoidSunrise()) {
			// Sunrise is worked out for the VLA site on the calendar date of the start time, not
			// the end time.
			LocalSiderealTime approxTimeRise = sunPosition.getApproxTimeRise(
					EarthPosition.VLA(), lstStartTime.toDate()
			);
			// The window runs from 10 minutes before to 60 minutes after the estimate. For
			// example, an estimate of 06:00 LST gives 05:50 to 07:00.
			LocalSiderealTimeInterval approxTimeRiseInterval = getApproxSunRiseOrSetInterval(approxTimeRise);
		
			// return false if blocks overlap.
			if (executionRange.overlaps(approxTimeRiseInterval)) {
				log.info(
						"This start time (" + lstStartTime + 
						") overlaps with sunrise (" + approxTimeRiseInterval + ")."
				);
				return false;
			}
		}
		
		// otherwise, the blocks won't overlap, allow the current session allocation.
		return true;
	}
	// End Sunrise

	//
	////////////////////////////////////////////////////////////////////////////
	// Sunset
	/**
	 * @return true if this project should NOT be allowed to execute near sunset.
	 */
	@XmlElement
	public boolean getAvoidSunset() {
		return avoidSunset;
	}

	/**
	 * Sets whether this project can execute during sunset.
	 * @param avoid true if this project should NOT be allowed to execute near sunset.
	 */
	public void setAvoidSunset(boolean avoid) {
		avoidSunset = avoid;
	}

	public final void resetAvoidSunset() {
		avoidSunset = false;
	}

	/**
	 * Checks whether the given interval overlaps with any time when the sun sets AND this project
	 * has a constraint to avoid sunset.
	 * @param lstStartTime the beginning of the execution range you want to check
	 * @param lstEndTime the end of the execution range you want to check
	 * @return true if no part of the execution ranges overlap with sunset, or false if there is
	 * some overlap
	 */
	public boolean avoidSunsetFits(LocalSiderealTime lstStartTime, LocalSiderealTime lstEndTime) {
		// well, no matter when the sun sets, we don't care, if the 
		// project doesn't want to avoid sunset, anyway.
		if (!getAvoidSunset())
			return true;

		// set up an interesting range of time
		SolarSystemBodyPosition sunPosition = new SolarSystemBodyPosition("Sun");
		LocalSiderealTimeInterval executionRange = new LocalSiderealTimeInterval(lstStartTime, lstEndTime);

		// get the approximate TIME the sun sets,
		// then compare the block interval to an approximation of the time interval around it.
		if (getAvoidSunset()) {
			// Sunset is worked out for the VLA site on the calendar date of the start time, not
			// the end time.
			LocalSiderealTime approxTimeSet = sunPosition.getApproxTimeSet(
					EarthPosition.VLA(), lstStartTime.toDate()
			);
			LocalSiderealTimeInterval approxTimeSetInterval = getApproxSunRiseOrSetInterval(approxTimeSet);
		
			// return false if blocks overlap.
			if (executionRange.overlaps(approxTimeSetInterval)) {
				log.info(
						"This start time (" + lstStartTime + 
						") overlaps with sunset (" + approxTimeSetInterval + ")."
				);
				return false;
			}
		}
		
		// otherwise, the blocks won't overlap, allow the current session allocation.
		return true;
	}
	// End Sunset

	//
	////////////////////////////////////////////////////////////////////////////
	// Sunrise and sunset methods
	
	/**
	 * Provides an interval within which the sunrise or sunset approx time falls.
	 * The interval starts from 10 min before the approximate time and ends 1 hour after.
	 * @param approxTime an approximate time for the sun to rise or set
	 * @return an interval of LSTs around the approximate time
	 */
	private LocalSiderealTimeInterval getApproxSunRiseOrSetInterval(LocalSiderealTime approxTime) {
		// Each bound is built from its own clone of approxTime, so the two bounds and the argument
		// stay separate.
		LocalSiderealTime earlyApproxTimeRise = approxTime.clone().subtractSidereal(TimeDuration.parse("10m"));
		LocalSiderealTime lateApproxTimeRise = approxTime.clone().addSidereal(TimeDuration.parse("60m"));

		// create a range in sidereal time
		// from ten minutes before to one hour after the approximate time
		return new LocalSiderealTimeInterval(earlyApproxTimeRise, lateApproxTimeRise);
	}

	// set both sunrise and sunset avoidances at the same time
	public void setAvoidSunriseAndSunset(boolean avoid) {
		// This writes the fields directly, with the same effect as calling both setters.
		avoidSunrise = avoid;
		avoidSunset = avoid;
	}
	// End Sunrise and Sunset
	
	//
	////////////////////////////////////////////////////////////////////////////
	// Suggested Minimum Solar Separations
	
	// Map of
	//     Map of
	//         TelescopeConfiguration -> Angle
	//     <- ReceiverBand
	private static Map<ReceiverBand, Map<TelescopeConfiguration, Angle>> MIN_SOLAR_SEPS = null;
	/**
	 * Only the loader sets this, after a parse completes with no exception. Until then, every
	 * lookup tries to load the table again into the same shared map.
	 */
	private static boolean successfulRead = false;

	public static Angle getSuggestedMinimumSolarSeparation(ReceiverBand receiver, TelescopeConfiguration arrayConfig) {
		if (!successfulRead) {
			// Read the table until it has been loaded successfully.
			if (MIN_SOLAR_SEPS == null) {
				MIN_SOLAR_SEPS = new HashMap<ReceiverBand, Map<TelescopeConfiguration, Angle>>();
			}
			// Loading runs inside the lookup call, so the first lookups may parse the XML
			// resource.
			new SolSepTableLoader().loadInto(MIN_SOLAR_SEPS);
			
		}
		Angle minSep = null;
		Map<TelescopeConfiguration, Angle> innerMap = MIN_SOLAR_SEPS.get(receiver);
		if (innerMap != null) {
			minSep = innerMap.get(arrayConfig);
		}
		// If there is no entry for the band, or no entry for the configuration within it, the
		// result falls back to new Angle(BigDecimal.TEN).
		return (minSep == null) ? new Angle(BigDecimal.TEN) : minSep;
	}

	static class SolSepTableLoader extends DefaultHandler {
		private Map<ReceiverBand, Map<TelescopeConfiguration, Angle>>
		                table;
		private Map<TelescopeConfiguration, Angle> bandMap;
		
		void loadInto(Map<ReceiverBand, Map<TelescopeConfiguration, Angle>> table) {
			this.table = table;
			// The resource name is resolved relative to this class's package.
			URL tableFile = EnvironmentalConstraints.class.getResource("SolarSeparationMinimums.xml");
			if (tableFile != null) {
				SolSepTableLoader callbackTarget = this;
				SAXParserFactory factory = SAXParserFactory.newInstance();
				try {
					SAXParser parser = factory.newSAXParser();
					InputStream tableStream = tableFile.openStream();
					try {
						parser.parse(tableStream, callbackTarget);
					} finally {
						tableStream.close();
					}
					// This is reached only when the whole document parsed. Any parse or I/O
					// failure leaves the flag false.
					successfulRead = true;
				} catch (Exception ex) {
					log.warn("Trouble loading SolarSeparationMinimums.xml:", ex);
				}
			}
			else {
				log.warn("URL for SolarSeparationMinimums.xml is null.");
			}
		}
		
		@Override
		public void
		startElement (String uri, String localName, String qName, Attributes attributes)
		throws SAXException {
			// Each band element starts a new inner map, and the config elements that follow fill
			// it. A config element before any band leaves bandMap null and throws
			// NullPointerException.
			if (qName.equals("band")) {
				bandMap = new HashMap<TelescopeConfiguration, Angle>();
				// The XML ids omit the "EVLA_" prefix that ReceiverBand.fromString expects.
				String bandName = "EVLA_" + attributes.getValue("id");
				ReceiverBand band = ReceiverBand.fromString(bandName);
				table.put(band, bandMap);
			}
			else if (qName.equals("config")) {
				// The XML ids omit the "VLA_" prefix that TelescopeConfiguration.fromString
				// expects.
				String cfgName = "VLA_" + attributes.getValue("id");
				TelescopeConfiguration cfg = TelescopeConfiguration.fromString(cfgName);
				// A missing or non-numeric degrees attribute throws. loadInto catches that and
				// logs it as a failed read.
				BigDecimal degrees = new BigDecimal(attributes.getValue("degrees"));
				Angle minAngle = new Angle(degrees);
				bandMap.put(cfg, minAngle);
			}
		}
	}

	// End Suggested Minimum Solar Separations

	//
	////////////////////////////////////////////////////////////////////////////
	// Members for JAXB Encoding
	// These private helper elements and methods encode each measure in
	// fixed units.

	@XmlElement private BigDecimal getMaxWindSpeedMetersPerSec() {
		// Returning null leaves the element out of the XML. The matching setter turns an absent
		// value back into the reset state, so "no constraint" round-trips.
		if (hasWindSpeedConstraint()) {
			return windSpeedMax.toUnits(LinearVelocityUnits.METERS_PER_SECOND).stripTrailingZeros();
		}
		return null;
	}
	
	private void setMaxWindSpeedMetersPerSec(BigDecimal value) {
		if (value != null) {
			windSpeedMax.set(value, LinearVelocityUnits.METERS_PER_SECOND);
		} 
		else {
			resetMaxAllowableWindSpeed();
		}
	}

	@XmlElement private BigDecimal getMaxApiDegrees() {
		if (hasApiConstraint()) {
			return tropospherePhaseMax.toUnits(ArcUnits.DEGREE).stripTrailingZeros();
		}
		return null;
	}
	
	private void setMaxApiDegrees(BigDecimal value) {
		if (value != null) {
			tropospherePhaseMax.set(value, ArcUnits.DEGREE);
		} 
		else {
			resetMaxAllowableApi();
		}
	}

	@XmlElement private BigDecimal getMaxIonosphereDegrees() {
		if (hasIonosphereConstraint()) {
			return ionospherePhaseMax.toUnits(ArcUnits.DEGREE).stripTrailingZeros();
		}
		return null;
	}
	
	private void setMaxIonosphereDegrees(BigDecimal value) {
		if (value != null) {
			ionospherePhaseMax.set(value, ArcUnits.DEGREE);
		} 
		else {
			resetMaxAllowableIonospherePhase();
		}
	}

	@XmlElement private BigDecimal getMinSolarSepDegrees() {
		if (hasSolarSeparationConstraint()) {
			return solarSepMin.toUnits(ArcUnits.DEGREE).stripTrailingZeros();
		}
		return null;
	}
	
	private void setMinSolarSepDegrees(BigDecimal value) {
		if (value != null) {
			solarSepMin.set(value, ArcUnits.DEGREE);
		} 
		else {
			resetMinAllowableSolarSeparation();
		}
	}

	// Only encode elevation min if it is above ANTENNA_MIN_ELEV.
	@XmlElement private BigDecimal getMinElevationDegrees() {
		BigDecimal elevMinDeg = elevationMin.toUnits(ArcUnits.DEGREE);
		// An elevation of exactly 8 degrees is not written out. On reading, an absent value resets
		// to 8, so the default round-trips.
		if (elevMinDeg.compareTo(ANTENNA_MIN_ELEV) > 0) {
			return elevMinDeg.stripTrailingZeros();
		}
		return null;
	}
	
	private void setMinElevationDegrees(BigDecimal value) {
		if (value != null) {
			elevationMin.set(value, ArcUnits.DEGREE);
		} 
		else {
			resetMinAllowableElevation();
		}
	}

	@XmlElement private BigDecimal getMaxOpacity() {
		if (hasOpacityConstraint()) {
			// The opacity is returned as stored, without stripTrailingZeros, unlike the other
			// measures.
			return opacityMax;
		}
		return null;
	}
	
	private void setMaxOpacity(BigDecimal value) {
		if (value != null) {
			opacityMax = value;
		} 
		else {
			resetMaxAllowableOpacity();
		}
	}

	// END JAXB Members
	//
	////////////////////////////////////////////////////////////////////////////

	public List<SchedulingConstraint> getBlockingConstraints (
		LinearVelocity windSpeed, Angle api, Angle ionosphericPhase,
		Angle solarSeparation, boolean nearSunrise, boolean nearSunset
	) {
		return testConstraints(false, windSpeed, api, ionosphericPhase, solarSeparation,
				nearSunrise, nearSunset);
	}

	public boolean hasBlockingConstraints (
		LinearVelocity windSpeed, Angle api, Angle ionosphericPhase,
		Angle solarSeparation, boolean nearSunrise, boolean nearSunset
	) {
		// Fail-fast mode stops at the first violated rule, so the list holds at most one entry.
		return (testConstraints(true, windSpeed, api, ionosphericPhase, solarSeparation,
				nearSunrise, nearSunset
		).size() > 0);
	}
	
	/**
	 * Rules are tested in this order: sunrise, sunset, wind, API, ionosphere, solar separation. In
	 * fail-fast mode only the first failure in that order is reported. A null measurement skips
	 * its test, and a value equal to its limit passes.
	 */
	private List<SchedulingConstraint> testConstraints (
		boolean failFast, LinearVelocity windSpeed, Angle api, Angle ionosphericPhase,
		Angle solarSeparation, boolean nearSunrise, boolean nearSunset
	) {
		List<SchedulingConstraint> blocks = new ArrayList<SchedulingConstraint>();
		// A sun flag blocks only when the caller reports the time as near the event and this
		// object asks to avoid it.
		if (nearSunrise && avoidSunrise) {
			blocks.add(SchedulingConstraint.NEAR_SUNRISE);
			if (failFast) {
				return blocks;
			}
		}

		if (nearSunset && avoidSunset) {
			blocks.add(SchedulingConstraint.NEAR_SUNSET);
			if (failFast) {
				return blocks;
			}
		}

		if (windSpeed != null && windSpeed.compareTo(windSpeedMax) > 0) {
			blocks.add(SchedulingConstraint.WIND_SPEED);
			if (failFast) {
				return blocks;
			}
		}

		if (api != null && api.compareTo(tropospherePhaseMax) > 0) {
			blocks.add(SchedulingConstraint.ATMOSPHERIC_PHASE);
			if (failFast) {
				return blocks;
			}
		}

		if (ionosphericPhase != null && ionosphericPhase.compareTo(ionospherePhaseMax) > 0) {
			blocks.add(SchedulingConstraint.IONOSPHERIC_PHASE);
			if (failFast) {
				return blocks;
			}
		}

		// Solar separation is a minimum, so only a value strictly below the limit blocks.
		if (solarSeparation != null && solarSeparation.compareTo(solarSepMin) < 0) {
			blocks.add(SchedulingConstraint.SOLAR_SEPARATION);
			if (failFast) {
				return blocks;
			}
		}

		return blocks;
	}
	
	@Override
	public EnvironmentalConstraints clone() {
		EnvironmentalConstraints clone = null;
		try {
			// opacityMax stays shared with the original, which is fine because BigDecimal is
			// immutable.
			clone = (EnvironmentalConstraints)super.clone();
			clone.windSpeedMax = windSpeedMax.clone();
			clone.tropospherePhaseMax = tropospherePhaseMax.clone();
			clone.ionospherePhaseMax = ionospherePhaseMax.clone();
			clone.solarSepMin = solarSepMin.clone();
			clone.elevationMin = elevationMin.clone();
		}
		catch (Exception ex) {
			throw new RuntimeException(ex);
		}
		return clone;
	}

	@Override
	public boolean equals (Object o) {
		if (o == this) {
			return true;
		}
		if (o == null) {
			return false;
		}
		// The classes must match exactly, so an instance of a subclass is never equal to an
		// instance of this class.
		if (!o.getClass().equals(getClass())) {
			return false;
		}
		EnvironmentalConstraints other = (EnvironmentalConstraints)o;
		// Opacity is compared with compareTo, so values that differ only in scale (1.0 and 1.00)
		// are equal.
		return (other.avoidSunrise == avoidSunrise &&
				other.avoidSunset == avoidSunset &&
				other.opacityMax.compareTo(opacityMax) == 0 &&
				other.windSpeedMax.equals(windSpeedMax) &&
				other.tropospherePhaseMax.equals(tropospherePhaseMax) &&
				other.ionospherePhaseMax.equals(ionospherePhaseMax) &&
				other.solarSepMin.equals(solarSepMin) &&
				other.elevationMin.equals(elevationMin));
	}
	
	@Override
	public int hashCode () {
		int result = 17;

		result = 37 * result  +  (avoidSunrise ? 17 : 3);
		result = 37 * result  +  (avoidSunset ? 17 : 3);
		result = 37 * result  +  Double.valueOf(opacityMax.doubleValue()).hashCode();
		result = 37 * result  +  windSpeedMax.hashCode();
		result = 37 * result  +  tropospherePhaseMax.hashCode();
		result = 37 * result  +  ionospherePhaseMax.hashCode();
		result = 37 * result  +  solarSepMin.hashCode();
		result = 37 * result  +  elevationMin.hashCode();

		return result;
	}
}
