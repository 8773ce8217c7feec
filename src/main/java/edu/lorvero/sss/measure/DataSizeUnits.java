/*
 * Lists data size units, each with a decimal exponent of the byte and a symbol; convertTo shifts a
 * value by the exponents' difference, and DataRateUnits uses it for the size part of a rate.
 */
package edu.lorvero.sss.measure;

import edu.lorvero.sss.util.EnumerationUtility;
import edu.lorvero.sss.util.Symbolic;

import java.math.BigDecimal;

/**
 * Units of an amount of data, each a decimal (SI) power of ten of the byte.
 */
public enum DataSizeUnits implements Symbolic {

    BYTE(0, "B"),
    MEGABYTE(6, "MB");

    private final int powerOfTen;
    private final String symbol;

    DataSizeUnits(int powerOfTen, String symbol) {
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

    BigDecimal convertTo(DataSizeUnits otherUnits, BigDecimal value) {
        // Exact, since only the decimal scale changes: MEGABYTE to BYTE shifts by 6 - 0, so 2 MB
        // gives 2E+6 B.
        return value.scaleByPowerOfTen(powerOfTen - otherUnits.powerOfTen);
    }

    @Override
    public String toString() {
        return EnumerationUtility.getSharedInstance().enumToString(this);
    }
}
