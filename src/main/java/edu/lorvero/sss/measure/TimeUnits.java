/*
 * Converts between time units by storing how many seconds one of each unit lasts, so any pair
 * converts with one multiply and one divide through seconds. Symbols match without regard to case,
 * and text conversion goes through the shared EnumerationUtility.
 */
package edu.lorvero.sss.measure;

import edu.lorvero.sss.math.MathUtil;
import edu.lorvero.sss.util.EnumerationUtility;
import edu.lorvero.sss.util.Symbolic;

import java.math.BigDecimal;
import java.math.RoundingMode;

public enum TimeUnits implements Symbolic {

    @Deprecated
    TROPICAL_YEAR("31556925.18748800", "ty"),

    YEAR("31556925.2522016", "y"),

    WEEK("604800.0", "w"),
    DAY("86400.0", "d"),

    HOUR("3600.0", "h"),
    MINUTE("60.0", "m"),

    SECOND("1.0", "s"),

    MILLISECOND("0.001", "ms"),
    MICROSECOND("1e-6", "\u00b5s"),
    NANOSECOND("1e-9", "ns");
    private final static int PRECISION = MathUtil.MC_FINAL_CALC.getPrecision();
    private BigDecimal seconds;
    private String symbol;

    /**
     * The seconds-per-unit text is parsed exactly, then its scale is set to as many decimal places
     * as MC_FINAL_CALC has digits of precision.
     */
    TimeUnits(String secondsPerUnit, String symbol) {
        this.symbol = symbol;
        seconds = new BigDecimal(secondsPerUnit);
        seconds = seconds.setScale(MathUtil.MC_FINAL_CALC.getPrecision(), RoundingMode.HALF_UP);
    }

    @Override
    public boolean symbolsAreCaseSensitive() {
        return false;
    }

    @Override
    public String getSymbol() {
        return symbol;
    }

    public BigDecimal toSeconds() {
        return this.seconds;
    }

    public BigDecimal toUnits(TimeUnits otherUnits) {
        return convertTo(otherUnits, BigDecimal.ONE);
    }

    /**
     * Multiplies value by this unit's seconds and divides by the target unit's seconds; for
     * example 2 HOUR to MINUTE gives 2 × 3600 / 60 = 120. Equal units skip the arithmetic but are
     * still rounded to MC_FINAL_CALC.
     */
    BigDecimal convertTo(TimeUnits otherUnits, BigDecimal value) {
        BigDecimal answer = value;
        if (!otherUnits.equals(this)) {
            try {
                // Only ever widens the scale before multiplying, so small values keep their
                // digits.
                if (value.scale() < PRECISION) {
                    value = value.setScale(PRECISION);
                }
                BigDecimal dividend = this.seconds.multiply(value);
                answer = dividend.divide(otherUnits.seconds, MathUtil.MC_FINAL_CALC);
            } catch (ArithmeticException ex) {
                double ratio = this.seconds.doubleValue() / otherUnits.seconds.doubleValue();
                answer = BigDecimal.valueOf(value.doubleValue() * ratio);
            }
        }
        return answer.round(MathUtil.MC_FINAL_CALC);
    }

    public static TimeUnits getDefault() {
        return HOUR;
    }

    @Override
    public String toString() {
        return EnumerationUtility.getSharedInstance().enumToString(this);
    }

    public static TimeUnits fromString(String text) {
        return EnumerationUtility.getSharedInstance().enumFromString(TimeUnits.class, text);
    }

}
