package edu.lorvero.sss.measure;

import edu.lorvero.sss.math.MathUtil;
import edu.lorvero.sss.util.EnumerationUtility;
import edu.lorvero.sss.util.Symbolic;

import java.math.BigDecimal;

/**
 * Units of arc.  Each unit is defined by how many of it make a full circle; HOUR, MINUTE and
 * SECOND are the hour-angle units (a full circle is 24 hours).
 */
public enum ArcUnits implements Symbolic {

    DEGREE("360", "d"),
    ARC_MINUTE("21600", "'"),
    ARC_SECOND("1296000", "\""),
    MILLI_ARC_SECOND("1296000000", "mas"),

    HOUR("24", "h"),
    MINUTE("1440", "m"),
    SECOND("86400", "s"),

    RADIAN("6.2831853071795864769252867665590057683943387987502", "rad");

    private final BigDecimal perCircle;
    private final String symbol;

    ArcUnits(String unitsPerFullCircle, String symbol) {
        this.perCircle = new BigDecimal(unitsPerFullCircle);
        this.symbol = symbol;
    }

    @Override
    public String getSymbol() {
        return symbol;
    }

    @Override
    public boolean symbolsAreCaseSensitive() {
        return false;
    }

    /** @return the number of these units in a full circle, e.g. 360 for DEGREE. */
    public BigDecimal toFullCircle() {
        return perCircle;
    }

    public BigDecimal toHalfCircle() {
        return perCircle.divide(BigDecimal.valueOf(2), MathUtil.MC_FINAL_CALC);
    }

    public BigDecimal toQuarterCircle() {
        return perCircle.divide(BigDecimal.valueOf(4), MathUtil.MC_FINAL_CALC);
    }

    /**
     * Gives how many otherUnits make one of this unit. DEGREE.toUnits(ARC_SECOND) is 3600.
     */
    public BigDecimal toUnits(ArcUnits otherUnits) {
        return convertTo(otherUnits, BigDecimal.ONE);
    }

    BigDecimal convertTo(ArcUnits otherUnits, BigDecimal value) {
        if (otherUnits == this) {
            return value;
        }
        // value * (other per circle) / (this per circle); exact for all but radians.
        return value.multiply(otherUnits.perCircle).divide(perCircle, MathUtil.MC_FINAL_CALC);
    }


    @Override
    public String toString() {
        return EnumerationUtility.getSharedInstance().enumToString(this);
    }

    public static ArcUnits fromString(String text) {
        return EnumerationUtility.getSharedInstance().enumFromString(ArcUnits.class, text);
    }
}
