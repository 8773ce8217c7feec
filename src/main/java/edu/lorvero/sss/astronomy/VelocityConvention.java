package edu.lorvero.sss.astronomy;

import edu.lorvero.sss.measure.Frequency;
import edu.lorvero.sss.measure.FrequencyRange;
import edu.lorvero.sss.measure.LinearVelocity;
import edu.lorvero.sss.measure.LinearVelocityUnits;
import edu.lorvero.sss.measure.Wave;
import edu.lorvero.sss.util.EnumerationUtility;

import java.math.BigDecimal;

/**
 * The conventions that relate a Doppler velocity to the ratio of observed
 * to rest frequency.  A positive velocity is a receding source.
 */
public enum VelocityConvention {
    /** v = c (1 - f/f0) */
    RADIO,

    /** v = c (f0/f - 1) */
    OPTICAL,

    /** v = c (f0^2 - f^2) / (f0^2 + f^2) */
    RELATIVISTIC;

    private static final double C_KM_PER_SEC = Wave.LIGHT_SPEED_VACUUM_KM_PER_SEC.doubleValue();

    /** @return RADIO */
    public static VelocityConvention getDefault() {
        return RADIO;
    }

    /** @return the units in which velocities of this convention are usually given. */
    public LinearVelocityUnits getDefaultUnits() {
        return LinearVelocityUnits.KILOMETERS_PER_SECOND;
    }

    /** @return the ratio of observed to rest frequency for the velocity. */
    public BigDecimal getFrequencyShiftFactor(LinearVelocity velocity) {
        return getFrequencyShiftFactor(velocity.toUnits(getDefaultUnits()));
    }

    /**
     * @param velocity the velocity in this convention's default units.
     * @return the ratio of observed to rest frequency for the velocity.
     */
    public BigDecimal getFrequencyShiftFactor(BigDecimal velocity) {
        double beta = velocity.doubleValue() / C_KM_PER_SEC;
        switch (this) {
            case RADIO:
                return BigDecimal.valueOf(1.0 - beta);
            case OPTICAL:
                return BigDecimal.valueOf(1.0 / (1.0 + beta));
            default:
                return BigDecimal.valueOf(Math.sqrt((1.0 - beta) / (1.0 + beta)));
        }
    }

    /**
     * @return the width in frequency of a velocity span of the given width
     *         centered on zero velocity at the given frequency.
     */
    public Frequency getApproximateBandwidth(Frequency center, LinearVelocity velocityWidth) {
        double halfWidth = velocityWidth.toUnits(getDefaultUnits()).doubleValue() / 2.0;
        double low = getFrequencyShiftFactor(BigDecimal.valueOf(halfWidth)).doubleValue();
        double high = getFrequencyShiftFactor(BigDecimal.valueOf(-halfWidth)).doubleValue();
        return center.clone().multiplyBy(BigDecimal.valueOf(Math.abs(high - low)));
    }

    /**
     * @return the width in velocity of the frequency range, taking its center
     *         as the rest frequency.
     */
    public LinearVelocity getApproximateVelocityCoverage(FrequencyRange range) {
        Frequency center = range.getCenterFrequency();
        double low = range.getLowFrequency().dividedBy(center).doubleValue();
        double high = range.getHighFrequency().dividedBy(center).doubleValue();
        return new LinearVelocity(BigDecimal.valueOf(Math.abs(velocityFor(low) - velocityFor(high))),
                                  getDefaultUnits());
    }

    /** The velocity, in km/s, at which the observed frequency is ratio times the rest frequency. */
    private double velocityFor(double ratio) {
        switch (this) {
            case RADIO:
                return C_KM_PER_SEC * (1.0 - ratio);
            case OPTICAL:
                return C_KM_PER_SEC * (1.0 / ratio - 1.0);
            default:
                return C_KM_PER_SEC * (1.0 - ratio * ratio) / (1.0 + ratio * ratio);
        }
    }

    @Override
    public String toString() {
        return EnumerationUtility.getSharedInstance().enumToString(this);
    }

    public static VelocityConvention fromString(String text) {
        return EnumerationUtility.getSharedInstance().enumFromString(VelocityConvention.class, text);
    }
}
