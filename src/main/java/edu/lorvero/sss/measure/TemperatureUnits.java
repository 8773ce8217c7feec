/*
 * Lists the units of absolute temperature and converts values between them by moving the decimal
 * point by the difference of their powers of ten, so conversions are exact; text goes in and out
 * through the shared enumeration utility.
 */
package edu.lorvero.sss.measure;

import edu.lorvero.sss.util.EnumerationUtility;
import edu.lorvero.sss.util.Symbolic;

import java.math.BigDecimal;

/**
 * Units of absolute temperature, each a power of ten of the kelvin.
 */
public enum TemperatureUnits implements Symbolic {

    MILLI_KELVIN(-3, "mK"),
    KELVIN(0, "K");

    private final int powerOfTen;
    private final String symbol;

    TemperatureUnits(int powerOfTen, String symbol) {
        this.powerOfTen = powerOfTen;
        this.symbol = symbol;
    }

    @Override
    public boolean symbolsAreCaseSensitive() {
        return true;
    }

    @Override
    public String getSymbol() {
        return symbol;
    }

    /**
     * Scales by this power minus the other's: 2.5 K to MILLI_KELVIN scales by 10^3, giving 2500
     * mK.
     */
    BigDecimal convertTo(TemperatureUnits otherUnits, BigDecimal value) {
        return value.scaleByPowerOfTen(powerOfTen - otherUnits.powerOfTen);
    }

    @Override
    public String toString() {
        return EnumerationUtility.getSharedInstance().enumToString(this);
    }

    public static TemperatureUnits fromString(String text) {
        return EnumerationUtility.getSharedInstance().enumFromString(TemperatureUnits.class, text);
    }
}
