/*
 * Models a wave by its speed, frequency and wavelength, kept consistent through speed = frequency
 * × wavelength. Setting frequency marks wavelength stale and setting wavelength marks frequency
 * stale; the stale one is computed from the other two only when a getter or toString reads it.
 * Changing the speed first settles a stale frequency and then marks the wavelength stale, so
 * frequency is the value held fixed across a speed change.
 */
package edu.lorvero.sss.measure;

import edu.lorvero.sss.math.MathUtil;

import java.math.BigDecimal;

public class Wave {
    private LinearVelocity velocity;
    private Frequency frequency;
    private Distance wavelength;
    private boolean needToUpdateFrequency;
    private boolean needToUpdateWavelength;
    public static final BigDecimal LIGHT_SPEED_VACUUM_KM_PER_SEC = new BigDecimal("2.99792458e5");

    /**
     * Defaults to the speed of light in vacuum.
     */
    public Wave() {
        this(new LinearVelocity(LIGHT_SPEED_VACUUM_KM_PER_SEC, LinearVelocityUnits.KILOMETERS_PER_SECOND));
    }

    public Wave(LinearVelocity speedOfWave) {
        this.validateVelocity(speedOfWave);
        this.velocity = speedOfWave.clone();
        // A new wave starts at 1 GHz with its wavelength marked stale, so the first read yields
        // 0.299792458 m at light speed.
        this.frequency = new Frequency("1.0", FrequencyUnits.GIGAHERTZ);
        this.wavelength = new Distance();
        this.needToUpdateFrequency = false;
        this.needToUpdateWavelength = true;
    }

    public Wave setVelocity(LinearVelocity newVelocity) {
        this.validateVelocity(newVelocity);
        // A pending frequency must be computed with the old speed before it is replaced; otherwise
        // the stored wavelength would end up paired with the new speed.
        if (this.needToUpdateFrequency) {
            this.updateFrequency();
            this.needToUpdateFrequency = false;
        }
        this.velocity = newVelocity.clone();
        this.needToUpdateWavelength = true;
        return this;
    }

    public LinearVelocity getVelocity() {
        return this.velocity.clone();
    }

    public BigDecimal getVelocityValueIn(LinearVelocityUnits units) {
        return this.velocity.toUnits(units);
    }

    private void validateVelocity(LinearVelocity v) {
        if (v == null) {
            throw new IllegalArgumentException("May not use NULL velocity.");
        }
        // Zero and negative speeds are rejected, as are zero or negative frequencies and
        // wavelengths below, so none of the divisions in the update methods divides by zero.
        if (v.getValue().signum() <= 0) {
            throw new IllegalArgumentException("Velocity must be positive.");
        }
    }

    public Wave setFrequency(Frequency newFrequency) {
        this.validateFrequency(newFrequency);
        this.frequency = newFrequency.clone();
        this.needToUpdateFrequency = false;
        this.needToUpdateWavelength = true;
        return this;
    }

    public Frequency getFrequency() {
        if (this.needToUpdateFrequency) {
            this.updateFrequency();
        }
        return this.frequency.clone();
    }

    public BigDecimal getFrequencyValueIn(FrequencyUnits units) {
        if (this.needToUpdateFrequency) {
            this.updateFrequency();
        }
        return this.frequency.toUnits(units);
    }

    private void validateFrequency(Frequency f) {
        if (f == null) {
            throw new IllegalArgumentException("May not use NULL frequency.");
        }
        if (f.getValue().compareTo(BigDecimal.ZERO) <= 0) {
            throw new IllegalArgumentException("Frequency must be positive.");
        }
    }

    /**
     * Dividing km/s by km leaves 1/s, which is hertz; a 0.3 m wavelength (0.0003 km) at 299792.458
     * km/s gives about 999308193 Hz. Only reached after setWavelength, so the wavelength used has
     * passed validation.
     */
    private void updateFrequency() {
        BigDecimal kms = this.velocity.toUnits(LinearVelocityUnits.KILOMETERS_PER_SECOND);
        BigDecimal km = this.wavelength.toUnits(DistanceUnits.KILOMETER);
        BigDecimal hertz = kms.divide(km, MathUtil.MC_INTERM_CALCS);
        this.frequency.set(hertz, FrequencyUnits.HERTZ);
    }

    public Wave setWavelength(Distance newWavelength) {
        this.validateWavelength(newWavelength);
        this.wavelength = newWavelength.clone();
        this.needToUpdateFrequency = true;
        this.needToUpdateWavelength = false;
        return this;
    }

    public Distance getWavelength() {
        if (this.needToUpdateWavelength) {
            this.updateWavelength();
        }
        return this.wavelength.clone();
    }

    public BigDecimal getWavelengthValueIn(DistanceUnits units) {
        if (this.needToUpdateWavelength) {
            this.updateWavelength();
        }
        return this.wavelength.toUnits(units);
    }

    private void validateWavelength(Distance d) {
        if (d == null) {
            throw new IllegalArgumentException("May not use NULL wavelength.");
        }
        if (d.getValue().signum() <= 0) {
            throw new IllegalArgumentException("Wavelength must be positive.");
        }
    }

    /**
     * Dividing km/s by kHz leaves meters, since km/s ÷ 1000/s = km/1000; 1 GHz is 1000000 kHz, so
     * light speed gives 0.299792458 m.
     */
    private void updateWavelength() {
        BigDecimal kms = this.velocity.toUnits(LinearVelocityUnits.KILOMETERS_PER_SECOND);
        BigDecimal kHz = this.frequency.toUnits(FrequencyUnits.KILOHERTZ);
        BigDecimal meters = kms.divide(kHz, MathUtil.MC_INTERM_CALCS);
        this.wavelength.set(meters, DistanceUnits.METER);
    }

    /**
     * Goes through the getters, so a stale frequency or wavelength is recomputed before it is
     * printed.
     */
    @Override
    public String toString() {
        StringBuilder buff = new StringBuilder();
        buff.append(this.getVelocity()).append(", ");
        buff.append(this.getFrequency().normalize()).append(", ");
        buff.append(this.getWavelength());
        return buff.toString();
    }
}
