package edu.lorvero.sss.measure;

import java.math.BigDecimal;

/**
 * An absolute temperature, such as a brightness temperature, held as a value and its units.
 *
 * @see TemperatureUnits
 */
public class Temperature extends ScalarMeasure<Temperature, TemperatureUnits> {

    /** Creates a temperature of zero kelvin. */
    public Temperature() {
        this(BigDecimal.ZERO, TemperatureUnits.KELVIN);
    }

    public Temperature(String value, TemperatureUnits units) {
        this(new BigDecimal(value), units);
    }

    public Temperature(BigDecimal value, TemperatureUnits units) {
        super(value, units);
    }

    @Override
    TemperatureUnits getDefaultUnits() {
        return TemperatureUnits.KELVIN;
    }

    @Override
    BigDecimal convert(BigDecimal value, TemperatureUnits from, TemperatureUnits to) {
        return from.convertTo(to, value);
    }
}
