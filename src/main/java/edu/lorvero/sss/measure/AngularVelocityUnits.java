package edu.lorvero.sss.measure;

import edu.lorvero.sss.util.EnumerationUtility;
import edu.lorvero.sss.util.Symbolic;

/**
 * Units of angular velocity: units of arc per unit of time, e.g. rad/d.
 *
 * @see ArcUnits
 * @see TimeUnits
 */
public class AngularVelocityUnits implements Symbolic {

    private final ArcUnits arcUnits;
    private final TimeUnits timeUnits;

    private AngularVelocityUnits(ArcUnits arcUnits, TimeUnits timeUnits) {
        this.arcUnits = arcUnits;
        this.timeUnits = timeUnits;
    }

    /**
     * @return the units of the given arc per the given time; neither may be null.
     */
    public static AngularVelocityUnits from(ArcUnits arcUnits, TimeUnits timeUnits) {
        if (arcUnits == null || timeUnits == null) {
            throw new IllegalArgumentException("Neither arc nor time units may be null.");
        }
        return new AngularVelocityUnits(arcUnits, timeUnits);
    }

    public ArcUnits getQuantityUnits() {
        return arcUnits;
    }

    public TimeUnits getTimeUnits() {
        return timeUnits;
    }

    /** @return the arc symbol, '/', then the time symbol, e.g. d/s. */
    @Override
    public String getSymbol() {
        return arcUnits.getSymbol() + '/' + timeUnits.getSymbol();
    }

    @Override
    public boolean symbolsAreCaseSensitive() {
        return arcUnits.symbolsAreCaseSensitive() || timeUnits.symbolsAreCaseSensitive();
    }

    /** @return e.g. "Degree Per Second". */
    @Override
    public String toString() {
        EnumerationUtility eu = EnumerationUtility.getSharedInstance();
        return eu.enumToString(arcUnits) + " Per " + eu.enumToString(timeUnits);
    }

    /**
     * Reads units written as arc and time units (symbols or names) separated by '/' or " per ",
     * e.g. rad/d or "Degree Per Second".
     * @throws IllegalArgumentException if the text is not a unit of angular velocity.
     */
    public static AngularVelocityUnits fromString(String text) {
        String[] tokens = text.trim().split("/|(?i)\\s+per\\s+");
        ArcUnits arc = (tokens.length == 2) ? ArcUnits.fromString(tokens[0]) : null;
        TimeUnits time = (tokens.length == 2) ? TimeUnits.fromString(tokens[1]) : null;
        if (arc == null || time == null) {
            throw new IllegalArgumentException("Text '" + text +
                                               "' could not be recognized as a unit of angular velocity.");
        }
        return from(arc, time);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o == null || !o.getClass().equals(getClass())) {
            return false;
        }
        AngularVelocityUnits other = (AngularVelocityUnits) o;
        return other.arcUnits == arcUnits && other.timeUnits == timeUnits;
    }

    @Override
    public int hashCode() {
        return 37 * arcUnits.hashCode() + timeUnits.hashCode();
    }
}
