package edu.lorvero.sss.electronics;

import edu.lorvero.sss.astronomy.PolarizationType;
import edu.lorvero.sss.measure.Frequency;
import edu.lorvero.sss.measure.FrequencyRange;

import java.math.BigDecimal;

/**
 * A band of frequencies travelling through a chain of devices. The current range is where the band
 * lies now; the proxied range is the band at the input of the chain (the sky) that the current
 * range stands for. A mix whose oscillator lies above the band turns the band over, so the high
 * end of the current range then stands for the low end of the proxied range.
 */
public class Signal {

    private FrequencyRange currentRange;
    private FrequencyRange proxiedRange;
    private boolean reversed;
    private PolarizationType polarization;
    private String devicePath;

    public Signal(FrequencyRange range, PolarizationType polarization) {
        currentRange = range.clone();
        proxiedRange = range.clone();
        this.polarization = polarization;
        devicePath = "";
    }

    /** Makes the single tone that an oscillator delivers. */
    public Signal(Frequency tone) {
        this(new FrequencyRange(tone), null);
    }

    /** Copies the given signal. */
    protected Signal(Signal other) {
        currentRange = other.currentRange.clone();
        proxiedRange = other.proxiedRange.clone();
        reversed = other.reversed;
        polarization = other.polarization;
        devicePath = other.devicePath;
    }

    public FrequencyRange getCurrentRange() {
        return currentRange.clone();
    }

    public FrequencyRange getProxiedRange() {
        return proxiedRange.clone();
    }

    /** @return true if the current range runs opposite to the proxied range */
    public boolean proxiedRangeIsReversed() {
        return reversed;
    }

    public PolarizationType getPolarization() {
        return polarization;
    }

    /** @return the names of the devices passed so far, separated by colons */
    public String getDevicePath() {
        return devicePath;
    }

    public void appendToDevicePath(String deviceName) {
        devicePath = devicePath.isEmpty() ? deviceName : devicePath + ":" + deviceName;
    }

    /** @return the last name of the device path */
    public String getName() {
        return devicePath.substring(devicePath.lastIndexOf(':') + 1);
    }

    /**
     * @return the part of this signal whose current range lies in the band, with its proxied range
     *         cut to match; null if none does. A tone may pass at a band edge, a band must keep some
     *         width.
     */
    Signal limitTo(FrequencyRange band) {
        FrequencyRange part = currentRange.getOverlapWith(band);
        if (part == null || (!part.getWidth().isPositive() && currentRange.getWidth().isPositive())) {
            return null;
        }
        Frequency cutBelow = part.getLowFrequency().subtract(currentRange.getLowFrequency());
        Frequency cutAbove = currentRange.getHighFrequency().subtract(part.getHighFrequency());
        Signal result = new Signal(this);
        result.currentRange = part;
        result.proxiedRange = new FrequencyRange(
            proxiedRange.getLowFrequency().add(reversed ? cutAbove : cutBelow),
            proxiedRange.getHighFrequency().subtract(reversed ? cutBelow : cutAbove));
        return result;
    }

    /** @return a copy moved to start at newLow, turned over if flip is true */
    Signal moveTo(Frequency newLow, boolean flip) {
        Signal result = new Signal(this);
        result.currentRange = new FrequencyRange(newLow, newLow.clone().add(currentRange.getWidth()));
        result.reversed = reversed ^ flip;
        return result;
    }

    /** @return a copy whose current range is multiplied by the factor */
    Signal scaleBy(BigDecimal factor) {
        Signal result = new Signal(this);
        result.currentRange = new FrequencyRange(currentRange.getLowFrequency().multiplyBy(factor),
                                                 currentRange.getHighFrequency().multiplyBy(factor));
        return result;
    }
}
