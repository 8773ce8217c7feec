package edu.lorvero.sss.measure;

import edu.lorvero.sss.math.MathUtil;
import edu.lorvero.sss.util.EnumerationUtility;
import edu.lorvero.sss.util.Symbolic;

import java.math.BigDecimal;

/**
 * Units of length, each held as its number of meters.
 */
public enum DistanceUnits implements Symbolic {

    MILLIMETER("0.001", "mm"),
    METER("1.0", "m"),
    KILOMETER("1000.0", "km"),

    /** The IAU 2012 astronomical unit, exactly 149 597 870 700 m. */
    ASTRONOMICAL_UNIT("149597870700.0", "AU");

    private final BigDecimal meters;
    private final String symbol;

    DistanceUnits(String metersPerUnit, String symbol) {
        this.meters = new BigDecimal(metersPerUnit);
        this.symbol = symbol;
    }

    /** True: mm and Mm differ only in case. */
    @Override
    public boolean symbolsAreCaseSensitive() {
        return true;
    }

    @Override
    public String getSymbol() {
        return symbol;
    }

    /**
     * Gives how many otherUnits make one of this unit. KILOMETER.toUnits(METER) is 1000.
     */
    public BigDecimal toUnits(DistanceUnits otherUnits) {
        return convertTo(otherUnits, BigDecimal.ONE);
    }

    BigDecimal convertTo(DistanceUnits otherUnits, BigDecimal value) {
        if (otherUnits.equals(this)) {
            return value;
        }
        return value.multiply(meters).divide(otherUnits.meters, MathUtil.MC_FINAL_CALC);
    }

    public static DistanceUnits getDefault() {
        return KILOMETER;
    }

    @Override
    public String toString() {
        return EnumerationUtility.getSharedInstance().enumToString(this);
    }
}
