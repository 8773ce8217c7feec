/*
 * Decides whether a Source passes a set of optional criteria: a regular expression on its name
 * and, optionally, its aliases; forbidden and required user-defined keys and values; a
 * sky-position filter; and brightness filters on its central subsource. Setters and clear methods
 * only change the stored criteria. blocks applies the checks in the order name, user-defined
 * values, position, brightness, and stops at the first one that fails. A null name pattern or
 * position filter skips that check, and a null query time makes each evaluation read the current
 * clock. The position and brightness filters are handed the query time before each use, so
 * filtering changes their state.
 */
package edu.lorvero.sss.model.source;

import edu.lorvero.sss.astronomy.CelestialCoordinateSystem;
import edu.lorvero.sss.astronomy.CoordinateConversionException;
import edu.lorvero.sss.astronomy.Epoch;
import edu.lorvero.sss.astronomy.SkyPosition;
import edu.lorvero.sss.astronomy.SkyPositionFilter;
import edu.lorvero.sss.geom.EarthPosition;
import edu.lorvero.sss.measure.LocalSiderealTime;
import edu.lorvero.sss.model.resource.TelescopeType;
import edu.lorvero.sss.util.Filter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.log4j.Logger;

/**
 * A <code>Filter</code> that is capable of filtering
 * <code>Source</code>s on name (or alias), position,
 * brightness, and user-defined values.
 *
 */
public class SourceFilter implements Filter<Source> {

	private static final Logger log = Logger.getLogger(
			                               SourceFilter.class);

	/**
	 * Null in namePattern means any name matches, so blocksName skips matching.
	 */
	private static final Pattern ANY_NAME = null;
	/**
	 * Null as a required-value set means the key must be present but may hold any value.
	 */
	private static final Set<String> ANY_UDV = null;

    /**
     * Null query time means each call to blocks reads a fresh current Date.
     */
    public static final Date CURRENT_TIME = null;

	public static final boolean INCLUDE_ALIASES = true;
	public static final boolean EXCLUDE_ALIASES = false;

	private Pattern namePattern;
	private boolean includeAliases = true;

	private Set<String> forbiddenUdvKeys = new HashSet<String>();
	private Map<String, Set<String>> requiredUdvs =
	    new HashMap<String, Set<String>>();

	private SkyPositionFilter positionFilter;
	private boolean convertPositions;
    private CelestialCoordinateSystem coordSys;
    private Epoch epoch;

	private Set<SourceBrightnessFilter> brightnessFilters =
	    new HashSet<SourceBrightnessFilter>();

	private Date queryTime;

	public SourceFilter() {
		clearAll();
	}

	/**
	 * Defaults are no name, value, position or brightness criteria, equatorial J2000 coordinates
	 * with conversion on, and the current time.
	 */
	public void clearAll() {
		clearNamePattern();
		clearUserDefinedValues();
		clearPositionFilter();
		clearCoordSysAndEpoch();
		turnOnPositionConversion();
		clearBrightnessFilters();
		clearQueryTime();
	}

	public void clearPositionFilter() {
		positionFilter = null;
	}

	public void clearBrightnessFilters() {
		brightnessFilters.clear();
	}

	public void clearNamePattern() {
		namePattern = ANY_NAME;
	}

	public void clearUserDefinedValues() {
		forbiddenUdvKeys.clear();
		requiredUdvs.clear();
	}

    public void clearCoordSysAndEpoch() {
        coordSys = CelestialCoordinateSystem.EQUATORIAL;
        epoch = Epoch.J2000;
    }

	public void turnOffPositionConversion() {
		convertPositions = false;
	}

	public void turnOnPositionConversion() {
		convertPositions = true;
	}

	public void clearQueryTime() {
		queryTime = CURRENT_TIME;
	}

	public void setNamePattern(String regex, boolean includeAliases)
	        throws PatternSyntaxException {

	    this.includeAliases = includeAliases;
		namePattern = (regex == null) ? ANY_NAME : Pattern.compile(regex);
	}

	public void setNamePattern(Pattern regex, boolean includeAliases) {

	    this.includeAliases = includeAliases;
		namePattern = (regex == null) ? ANY_NAME : regex;
	}

	public void setPositionFilter(SkyPositionFilter posFilter) {
		positionFilter = posFilter;
	}

	public void setCoordSysAndEpoch(CelestialCoordinateSystem newSys, 
			                        Epoch             newEpoch) 
	{
		if (newSys == null) {
			throw new IllegalArgumentException(
			              "Cannot set NULL coord system.");
		}
		coordSys = newSys;
		// A null epoch is stored as UNKNOWN rather than rejected; only the coordinate system is
		// required.
		epoch = (newEpoch == null) ? Epoch.UNKNOWN : newEpoch;
	}

	public void addBrightnessFilter(SourceBrightnessFilter sbFilter) {
		if (sbFilter == null) { return; }
		brightnessFilters.add(sbFilter);
	}

	public void setQueryTime(Date time) {
		queryTime = (time == null) ? CURRENT_TIME : time;
	}

	public void addRequiredUserDefinedKey(String udKey) {
		addRequiredUserDefinedValues(udKey, ANY_UDV);
	}

	public void addRequiredUserDefinedValues(String udKey, 
	                                          Set<String> additionalUdvs)
	{
		if (udKey == null) { return; }

		if (additionalUdvs == null) {
			// Null replaces any existing value set, so the key from now on accepts any value.
			requiredUdvs.put(udKey, additionalUdvs);
		}
		else if (! requiredUdvs.containsKey(udKey)) {
			requiredUdvs.put(udKey,
			                 new HashSet<String>(additionalUdvs));
		}
		else {
			Set<String> currValues = requiredUdvs.get(udKey);
			// If the stored set is null the key already accepts any value, so adding specific
			// values does not narrow it.
			if (currValues != null) { currValues.addAll(additionalUdvs); }
		}

		// A key cannot be both required and forbidden, so requiring it lifts any ban.
		forbiddenUdvKeys.remove(udKey);
	}

	public void replaceRequiredUserDefinedValues(
	                String udKey, Set<String> replacementUdvs)
	{
		if (udKey != null) {
			// Removing first makes the new set replace the old one instead of being merged into it
			// by addRequiredUserDefinedValues.
			requiredUdvs.remove(udKey);
			addRequiredUserDefinedValues(
			              udKey, replacementUdvs);
		}
	}

	public void removeRequiredUserDefinedValue(String udKey) {

		if (udKey != null) {
			// Drops the whole requirement for the key, whatever value set it held.
			requiredUdvs.remove(udKey);
		}
	}

	/**
	 * <b>NOTE:</b> this method will REMOVE the given key from the "required"
	 * set, if it is there.
	 */
	public void addForbiddenUserDefinedKey(String udKey) {

		if (udKey != null) {
			forbiddenUdvKeys.add(udKey);
			requiredUdvs.remove(udKey);
		}
	}

	public void removeForbiddenUserDefinedKey(String udKey) {

		if (udKey != null) {
			forbiddenUdvKeys.remove(udKey);
		}
	}

	/*
	 * ----------------------------------------------------------
	 *  Implementation of Filter<Source>.
	 * ----------------------------------------------------------
	 */

	@Override
	public boolean blocks(Source src) {
		// A null source, or one without a central subsource, is always blocked, since position and
		// brightness are read from that subsource.
		if (src == null) { return true; }

		Subsource sub = src.getCentralSubsource();
		if (sub == null) { return true; }

        if (blocksName(src))              { return true; }
        if (blocksUdv(src))               { return true; }
        if (blocksPosition(src, sub))     { return true; }
        if (blocksBrightness(sub))        { return true; }

        return false;
    }

	private boolean blocksName(Source src) {
        boolean filterBlocksName = false;

        if (namePattern != ANY_NAME) {
            boolean matchesOne = namePattern.matcher(src.getName()).matches();
            // The primary name is tried first, and aliases are scanned only when it fails and
            // aliases are included; the pattern must match a whole name, not part of it.
            if (includeAliases && (! matchesOne)) {
                for (String name : src.getAliases()) {
                    if (namePattern.matcher(name).matches()) {
                        matchesOne = true;
                        break;
                    }
                }
                if (! matchesOne) { filterBlocksName = true; }
            }
            else if (! matchesOne) {
                filterBlocksName = true;
            }
        }

        return filterBlocksName;
    }

	private boolean blocksUdv(Source src) {
        Map<String, String> udvs = src.getUserDefinedValues();
        return hasForbiddenUdvs(udvs) || isMissingRequiredUdvs(udvs);
    }

    private boolean hasForbiddenUdvs(Map<String, String> udvs) {
        for (String udKey : udvs.keySet()) {
            if (forbiddenUdvKeys.contains(udKey)) { return true; }
        }
        return false;
    }

    private boolean isMissingRequiredUdvs(Map<String, String> udvs) {
        Set<String> udKeys = udvs.keySet();

        for (String reqdKey : requiredUdvs.keySet()) {
            // Example: with band required to be one of {L, C}, a source with band X is blocked,
            // and so is one with no band key; with band required as any value, only a missing key
            // blocks.
            if (! udKeys.contains(reqdKey)) { return true; }

            Set<String> reqdValues = requiredUdvs.get(reqdKey);
            if (reqdValues != null) {
                String udv = udvs.get(reqdKey);
                if (! reqdValues.contains(udv)) { return true; }
            }
        }
        return false;
    }

    private boolean blocksPosition(Source src, Subsource sub) {
        boolean filterBlocksPosition = false;

        if (positionFilter != null) {
            SkyPosition srcPos = sub.getPosition();
            // One timestamp is used for both the sidereal time and the position filter, so both
            // see the same instant.
            Date qt = (queryTime == CURRENT_TIME) ? new Date() : queryTime;

            if (convertPositions) {
                try {
                    LocalSiderealTime lst = new LocalSiderealTime(qt);
                    // The conversion is done for the EVLA telescope location at the local sidereal
                    // time of the query time.
                    EarthPosition observer =
                                   TelescopeType.EVLA.getLocation();
                    srcPos = srcPos.toPosition(coordSys, epoch,
                                               observer, lst);
                }
                catch (CoordinateConversionException ex) {
                    // When conversion fails, the warning is logged and the unconverted position is
                    // passed to the position filter, so the source is not blocked by the failure
                    // alone.
                    log.warn("Failed to convert position of source "
                           + src.getName() + " to " + coordSys + ", " + epoch,
                             ex);
                }
            }

            positionFilter.setQueryTime(qt);
            if (positionFilter.blocks(srcPos)) {
                filterBlocksPosition = true;
            }
        }

        return filterBlocksPosition;
    }

    private boolean blocksBrightness(Subsource sub) {
        boolean filterBlocksAll = false;

        // With the current time, each brightness filter has its time cleared rather than set to a
        // fixed instant.
        boolean setTheTime = (queryTime != CURRENT_TIME);

        for (SourceBrightnessFilter sbf : brightnessFilters) {
            // The source is blocked as soon as one filter allows none of the subsource's
            // brightnesses. A subsource with no brightnesses is therefore blocked by any filter,
            // while an empty filter set blocks nothing.
            filterBlocksAll = true;

            if (setTheTime) { sbf.setTime(queryTime); }
            else            { sbf.clearTime();        }

            for (SourceBrightness brightness : sub.getBrightnesses()) {
                if (sbf.allows(brightness)) {
                    filterBlocksAll = false;
                    break;
                }
            }

            if (filterBlocksAll) { break; }
        }

        return filterBlocksAll;
    }

	@Override
	public boolean allows(Source src) {
		return (! blocks(src));
	}

	public Collection<Source> selectFrom(Collection<?> bag) {
		Collection<Source> selection = new ArrayList<Source>();

		// Elements that are not Sources are skipped, and accepted sources keep the bag's iteration
		// order.
		for (Object candidate : bag) {
			if (candidate instanceof Source) {
				Source source = (Source) candidate;
				if (allows(source)) { selection.add(source); }
			}
		}

		return selection;
	}
}
