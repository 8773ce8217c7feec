package edu.lorvero.sss.measure;

import edu.lorvero.sss.util.EnumerationUtility;
import edu.lorvero.sss.util.Symbolic;

import java.math.BigDecimal;

/**
 * Units of frequency. Each unit is hertz times a power of ten, so conversions only move the
 * decimal point and are exact. Declared from the smallest unit to the largest.
 */
public enum FrequencyUnits implements Symbolic {

    MILLIHERTZ(-3, "mHz"),
    HERTZ(0, "Hz"),
    KILOHERTZ(3, "kHz"),
    MEGAHERTZ(6, "MHz"),
    GIGAHERTZ(9, "GHz"),
    TERAHERTZ(12, "THz");

    private final int powerOfTen;
    private final String symbol;

    FrequencyUnits(int powerOfTen, String symbol) {
        this.powerOfTen = powerOfTen;
        this.symbol = symbol;
    }

    /** True: mHz and MHz differ only in case. */
    @Override
    public boolean symbolsAreCaseSensitive() {
        return true;
    }

    @Override
    public String getSymbol() {
        return symbol;
    }

    /** @return the number of hertz in one of this unit, e.g. 1e6 for MEGAHERTZ */
    public BigDecimal toHertz() {
        return BigDecimal.ONE.scaleByPowerOfTen(powerOfTen);
    }

    /** Converts a value in these units to otherUnits: 1.4 GHz gives 1400 MHz. */
    BigDecimal convertTo(FrequencyUnits otherUnits, BigDecimal value) {
        return value.scaleByPowerOfTen(powerOfTen - otherUnits.powerOfTen);
    }

    /**
     * Returns the largest units whose power of ten is not above the given power, so 3 and 5 give
     * KILOHERTZ. A power below every unit gives the smallest unit.
     */
    public static FrequencyUnits getForMultipleOfThreePower(int power) {
        FrequencyUnits answer = MILLIHERTZ;
        for (FrequencyUnits u : values()) {
            if (u.powerOfTen <= power) {
                answer = u;
            }
        }
        return answer;
    }

    public static FrequencyUnits getDefault() {
        return GIGAHERTZ;
    }

    @Override
    public String toString() {
        return EnumerationUtility.getSharedInstance().enumToString(this);
    }

    public static FrequencyUnits fromString(String text) {
        return EnumerationUtility.getSharedInstance().enumFromString(FrequencyUnits.class, text);
    }
}
