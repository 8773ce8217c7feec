package edu.lorvero.sss.electronics;

import edu.lorvero.sss.measure.Frequency;
import edu.lorvero.sss.measure.FrequencyRange;
import edu.lorvero.sss.measure.FrequencyUnits;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * A signal as a sampler delivers it. The sampler maps the Nyquist zone (a band half the sampling
 * rate wide, counted up from zero) that holds the current range onto the digital band from zero
 * to half the sampling rate.
 */
public class DigitalSignal extends Signal {

    private Frequency samplingRate;
    private int bitDepth;

    public DigitalSignal(Signal analog, Frequency samplingRate, int bitDepth) {
        super(analog);
        this.samplingRate = samplingRate.clone();
        this.bitDepth = bitDepth;
    }

    public Frequency getSamplingRate() {
        return samplingRate.clone();
    }

    public int getBitDepth() {
        return bitDepth;
    }

    /**
     * @return the proxied frequency that the sampler maps to zero: the low edge of the Nyquist zone
     *         carried over into the proxied range. For example, current range 1.3-1.5 standing for
     *         0.25-0.45 at 2.048 samples per nanosecond lies in the zone 1.024-2.048, so 0.25 -
     *         (1.3 - 1.024) = -0.026 maps to zero. The result may be negative.
     */
    public Frequency getMappingIntercept() {
        FrequencyUnits ghz = FrequencyUnits.GIGAHERTZ;
        BigDecimal zone = samplingRate.toUnits(ghz).divide(new BigDecimal(2));
        FrequencyRange current = getCurrentRange();
        BigDecimal low = current.getLowFrequency().toUnits(ghz);
        BigDecimal zoneLow = low.divide(zone, 0, RoundingMode.FLOOR).multiply(zone);
        BigDecimal offset = zoneLow.subtract(low);
        FrequencyRange proxied = getProxiedRange();
        BigDecimal intercept = proxiedRangeIsReversed()
            ? proxied.getHighFrequency().toUnits(ghz).subtract(offset)
            : proxied.getLowFrequency().toUnits(ghz).add(offset);
        return new Frequency(intercept);
    }
}
