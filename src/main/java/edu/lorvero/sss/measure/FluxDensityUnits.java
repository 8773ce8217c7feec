package edu.lorvero.sss.measure;

import edu.lorvero.sss.util.EnumerationUtility;
import edu.lorvero.sss.util.Symbolic;

import java.math.BigDecimal;

/**
 * Units of flux density, each a power of ten of the jansky (1 Jy = 1e-26 W m^-2 Hz^-1). Declared
 * from the smallest unit to the largest.
 */
public enum FluxDensityUnits implements Symbolic {

    FEMTOJANSKY(-15, "fJy"),
    MICROJANSKY(-6, "\u00b5Jy"),
    MILLIJANSKY(-3, "mJy"),
    JANSKY(0, "Jy");

    private final int powerOfTen;
    private final String symbol;

    FluxDensityUnits(int powerOfTen, String symbol) {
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

    /** @return the number of janskys in one of this unit, e.g. 0.001 for MILLIJANSKY */
    public BigDecimal toJanskies() {
        return BigDecimal.ONE.scaleByPowerOfTen(powerOfTen);
    }

    BigDecimal convertTo(FluxDensityUnits otherUnits, BigDecimal value) {
        return value.scaleByPowerOfTen(powerOfTen - otherUnits.powerOfTen);
    }

    @Override
    public String toString() {
        return EnumerationUtility.getSharedInstance().enumToString(this);
    }

    public static FluxDensityUnits fromString(String text) {
        return EnumerationUtility.getSharedInstance().enumFromString(FluxDensityUnits.class, text);
    }
}
