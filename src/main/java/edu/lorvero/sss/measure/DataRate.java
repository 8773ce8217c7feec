package edu.lorvero.sss.measure;

import java.math.BigDecimal;

/**
 * An amount of data per unit of time, such as a correlator's output rate, held as a value and its
 * units.
 *
 * @see DataRateUnits
 */
public class DataRate extends ScalarMeasure<DataRate, DataRateUnits> {

    /** Creates a data rate of zero megabytes per second. */
    public DataRate() {
        this(BigDecimal.ZERO, DataRateUnits.MEGABYTES_PER_SECOND);
    }

    public DataRate(String megabytesPerSecond) {
        this(new BigDecimal(megabytesPerSecond), DataRateUnits.MEGABYTES_PER_SECOND);
    }

    public DataRate(BigDecimal value, DataRateUnits units) {
        super(value, units);
    }

    @Override
    DataRateUnits getDefaultUnits() {
        return DataRateUnits.MEGABYTES_PER_SECOND;
    }

    @Override
    BigDecimal convert(BigDecimal value, DataRateUnits from, DataRateUnits to) {
        return from.convertTo(to, value);
    }
}
