package edu.lorvero.sss.model.parameter;

import edu.lorvero.sss.util.Filter;

import java.util.regex.Pattern;

/**
 * As its name suggests, this class can be used to filter parameters according
 * to given criteria.
 * <p>
 * The details of how the filter works are captured in the "blocks" method.
 * Access to the filter is <i>not</i> synchronized.
 */

public class ParameterFilter
implements Filter<Parameter> {

    /**
     * A null pattern means "no constraint". Every check compares against this with != rather than
     * calling the pattern, so the getters return null for a field that is not filtered.
     */
    private static final Pattern ANY_PATTERN = null;
    /**
     * The band check compares with equals, and Pattern keeps Object's identity equals. So only
     * this exact instance selects "no band only". A separately compiled "" is an ordinary regex:
     * it allows only an empty band and blocks a null one.
     */
    public static final Pattern BLANK_PATTERN = Pattern.compile("");

	private Pattern bandPattern;
	private Pattern entityPattern;
	private Pattern modifiedByPattern;
	private Pattern parameterPattern;
	private Pattern valuePattern;

    /**
     * Assembles a filter that allows anything.
     *
     */

    public ParameterFilter() {
        // Every pattern starts as ANY_PATTERN, so a new filter allows any non-null parameter.
        this.clearAll();
    }

    /**
     * This is just the negation of the block method. See the comments that
     * accompany the "blocks" method for more information.
     *
     * @param parameter the parameter to be filtered
     * @return true if the parameter isn't blocked, otherwise false
     *
     */

    @Override
    public boolean allows(Parameter parameter) {
        return (!this.blocks(parameter));
    }

    /**
     * Given a specific parameter, this method, will determine whether the
     * parameter is allowed by the filter or not.
     * <p>
     * A null parameter is always blocked.
     * <p>
     * If a pattern is non null, a determination is made as to whether or not
     * the the field associated with the pattern <i>matches</i> the pattern.
     * If it doesn't, the parameter is blocked. If it does, then a check is
     * made for the next pattern.
     * <p>
     * Care must be taken with patterns. A pattern of ".*ABC" (without the
     * quotes), requests that every target that has "ABC" as the last three
     * characters of a field  be allowed. A pattern of ".*R(3|4|6|8)" makes
     * clear that a number of separate patterns are being OR'ed together.
     *
     * @param parameter the parameter to be filtered
     * @return true if the parameter is removed and false if the parameter is
     * not removed.
     *
     */

    @Override
    public boolean blocks(Parameter parameter) {

        // Checked first, before any getter on the parameter is called.
        if (parameter == null) {
            return true;
        }

        // At this point parameter isn't null, so we can consult its members.

        if ((this.entityPattern != ANY_PATTERN) &&
                        !this.entityPattern.matcher(parameter.getEntity()).matches()) {
                return true;
        }

        // The checks are and'ed, so the first pattern that fails blocks and later ones are not
        // consulted. matches() must cover the whole field, so a pattern "ABC" does not allow
        // "XABC".
        if ((this.modifiedByPattern != ANY_PATTERN) &&
                !this.modifiedByPattern.matcher(parameter.getModifiedBy()).matches()) {
                    return true;
        }

        if ((this.parameterPattern != ANY_PATTERN) &&
                !this.parameterPattern.matcher(parameter.getParameterName()).matches()) {
                    return true;
        }

        if ((this.valuePattern != ANY_PATTERN) &&
                !this.valuePattern.matcher(parameter.getValue()).matches()) {
                    return true;
        }

        // A band has three modes: ANY_PATTERN skips the check and BLANK_PATTERN allows only a null
        // band. Any other pattern blocks a null band rather than matching it.
        if (this.bandPattern != ANY_PATTERN) {

            if (this.bandPattern.equals(ParameterFilter.BLANK_PATTERN)) {

                // Only null counts as no band here, so a band of "" is blocked under
                // BLANK_PATTERN.
                if  (parameter.getBand() != null) {
                    return true;
                }
            } else if ((parameter.getBand() == null) ||
                            !this.bandPattern.matcher(parameter.getBand()).matches()) {
                return true;
            }
        }

        // The parameter passed all the hoops, so we'll let it by.

        return false;

    }

    /**
     * Clear all patterns.
     *
     */

    public void clearAll() {
        // Resetting all five patterns makes the filter allow every non-null parameter again.
        this.clearBandPattern();
        this.clearEntityPattern();
        this.clearModifiedByPattern();
        this.clearParameterPattern();
        this.clearValuePattern();
    }

    /**
     * Clear the band pattern.
     *
     */

    public void clearBandPattern() {
        this.bandPattern = ANY_PATTERN;
    }

    /**
     * Clear the entity pattern.
     *
     */

    public void clearEntityPattern() {
        this.entityPattern = ANY_PATTERN;
    }

    /**
     * Clear the modified by pattern.
     *
     */

    public void clearModifiedByPattern() {
        this.modifiedByPattern = ANY_PATTERN;
    }

    /**
     * Clear the parameter pattern.
     *
     */

    public void clearParameterPattern() {
        this.parameterPattern = ANY_PATTERN;
    }

    /**
     * Clear the value pattern.
     *
     */

    public void clearValuePattern() {
        this.valuePattern = ANY_PATTERN;
    }

    /**
     * A regex that defines a set of strings for bands.
     *
     * @param regex the pattern to use. A null implies ".*" and BLANK_PATTERN
     * implies that only parameters without a band match
     */

    public void setBandPattern(Pattern regex) {
        // Pass BLANK_PATTERN itself, not a copy, to select parameters without a band.
        this.bandPattern = (regex == null) ? ANY_PATTERN : regex;
    }

    /**
     * A regex that defines a set of strings for entities.
     *
     * @param regex the pattern to use. null implies ".*"
     */

    public void setEntityPattern(Pattern regex) {
        this.entityPattern = (regex == null) ? ANY_PATTERN : regex;
    }

    /**
     * A regex that defines a set of strings for the names of the people who
     * last modified a parameter.
     *
     * @param regex the pattern to use. null implies ".*"
     */

    public void setModifiedByPattern(Pattern regex) {
        this.modifiedByPattern = (regex == null) ? ANY_PATTERN : regex;
    }

    /**
     * A regex that defines a set of strings for parameter names like DCS, and such like.
     *
     * @param regex the pattern to use. null implies ".*"
     */

    public void setParameterPattern(Pattern regex) {
        this.parameterPattern = (regex == null) ? ANY_PATTERN : regex;
    }

    /**
     * A regex that defines a set of strings for values like floating point values for a
     * tilt, an integral value for a channel, and such like.
     *
     * @param regex the pattern to use. null implies ".*"
     */

    public void setValuePattern(Pattern regex) {
        this.valuePattern = (regex == null) ? ANY_PATTERN : regex;
    }

    /**
     * Get the current band pattern.
     *
     * @return the current band pattern. null implies ".*"
     */

    public Pattern getBandPattern() {
        // Callers must handle null, which means this field is not filtered.
        return this.bandPattern;
    }

    /**
     * Get the current entity pattern.
     *
     * @return the current entity pattern. null implies ".*"
     */

    public Pattern getEntityPattern() {
        return this.entityPattern;
    }

    /**
     * Get the current modified by pattern.
     *
     * @return the current modified by pattern. null implies ".*"
     */

    public Pattern getModifiedByPattern() {
        return this.modifiedByPattern;
    }

    /**
     * Get the current parameter pattern.
     *
     * @return the current parameter pattern. null implies ".*"
     */

    public Pattern getParameterPattern() {
        return this.parameterPattern;
    }

    /**
     * Get the current value pattern.
     *
     * @return the current value pattern. null implies ".*"
     */

    public Pattern getValuePattern() {
        return this.valuePattern;
    }
}
