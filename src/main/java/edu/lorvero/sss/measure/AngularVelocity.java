package edu.lorvero.sss.measure;

import java.math.BigDecimal;

/**
 * An angular velocity: a value and its units of arc per unit of time.
 *
 * @see AngularVelocityUnits
 */
public class AngularVelocity {

    private static final AngularVelocityUnits DEFAULT_UNITS =
        AngularVelocityUnits.from(ArcUnits.DEGREE, TimeUnits.SECOND);

    private BigDecimal value;
    private AngularVelocityUnits units;

    /** Zero degrees per second. */
    public AngularVelocity() {
        value = BigDecimal.ZERO;
        units = DEFAULT_UNITS;
    }

    public BigDecimal getValue() {
        return value;
    }

    public AngularVelocityUnits getUnits() {
        return units;
    }
}
