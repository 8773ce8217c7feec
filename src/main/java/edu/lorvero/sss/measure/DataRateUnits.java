package edu.lorvero.sss.measure;

import edu.lorvero.sss.math.MathUtil;
import edu.lorvero.sss.util.Symbolic;

import java.math.BigDecimal;

/**
 * Units of data rate: an amount of data per unit of time, such as MB/s. Two units are equal when
 * their symbols are.
 *
 * @see DataSizeUnits
 * @see TimeUnits
 */
public class DataRateUnits implements Symbolic {

    /**
     * Retrieves the data rate units of the given amount of data per the given time.
     */
    public static DataRateUnits from(DataSizeUnits sizeUnits, TimeUnits timeUnits) {
        return new DataRateUnits(sizeUnits, timeUnits);
    }

    public static final DataRateUnits MEGABYTES_PER_SECOND = from(DataSizeUnits.MEGABYTE, TimeUnits.SECOND);

    private final DataSizeUnits sizeUnits;
    private final TimeUnits timeUnits;

    private DataRateUnits(DataSizeUnits sizeUnits, TimeUnits timeUnits) {
        this.sizeUnits = sizeUnits;
        this.timeUnits = timeUnits;
    }

    /** True if either the size or the time symbols are case sensitive. */
    @Override
    public boolean symbolsAreCaseSensitive() {
        return sizeUnits.symbolsAreCaseSensitive() || timeUnits.symbolsAreCaseSensitive();
    }

    /** @return the size symbol, '/' and the time symbol, e.g. MB/s */
    @Override
    public String getSymbol() {
        return sizeUnits.getSymbol() + '/' + timeUnits.getSymbol();
    }

    /** Converts a value in these units to otherUnits: 1e6 B/s gives 1 MB/s, and 1 MB/s 3600 MB/h. */
    BigDecimal convertTo(DataRateUnits otherUnits, BigDecimal value) {
        BigDecimal size = sizeUnits.convertTo(otherUnits.sizeUnits, value);
        BigDecimal time = timeUnits.convertTo(otherUnits.timeUnits, BigDecimal.ONE);
        return size.divide(time, MathUtil.MC_FINAL_CALC);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DataRateUnits && ((DataRateUnits) o).getSymbol().equals(getSymbol());
    }

    @Override
    public int hashCode() {
        return getSymbol().hashCode();
    }
}
