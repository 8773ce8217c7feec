package edu.lorvero.sss.model.resource.evla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import edu.lorvero.sss.astronomy.PolarizationType;
import edu.lorvero.sss.electronics.DigitalSignal;
import edu.lorvero.sss.electronics.Signal;
import edu.lorvero.sss.electronics.SignalMixer;
import edu.lorvero.sss.electronics.SignalSource;
import edu.lorvero.sss.measure.Frequency;
import edu.lorvero.sss.measure.FrequencyRange;

import org.junit.Test;

/**
 * Job: the low band corrector maps a sampled signal that fills only part of its baseband onto the
 * whole baseband, from zero, starting in the sky where the sampler maps zero.
 */
public class EvlaLowBandCorrectorTest {

    private static FrequencyRange ghz(String low, String high) {
        return new FrequencyRange(new Frequency(low), new Frequency(high));
    }

    private static DigitalSignal sampled(String skyLow, String skyHigh, String rate, int bits) {
        // the receiver's band, raised by 1.05 GHz on its way to the sampler
        Signal sky = new Signal(ghz(skyLow, skyHigh), PolarizationType.L);
        sky.appendToDevicePath("P-L");
        SignalMixer raise = SignalMixer.makeAdditiveMixer("raise");
        raise.getLocalOscillatorInputPipe().connectInputTo(new SignalSource() {
            public Signal getSignal() {
                return new Signal(new Frequency("1.05"));
            }
        });
        Signal analog = raise.mix(sky);
        analog.appendToDevicePath("C0");
        return new DigitalSignal(analog, new Frequency(rate), bits);
    }

    @Test
    public void mapsThePartialBandOntoTheWholeBaseband() {
        DigitalSignal corrected = new EvlaLowBandCorrector().applyCorrection(sampled("0.25", "0.45", "2.048", 8));
        assertEquals(ghz("0.0", "1.024"), corrected.getCurrentRange());
        // 1.3-1.5 lies in the Nyquist zone from 1.024, which stands for 0.25 - 0.276
        assertEquals(ghz("-0.026", "0.998"), corrected.getProxiedRange());
        assertFalse(corrected.proxiedRangeIsReversed());
        assertEquals("C0", corrected.getName());
        assertEquals("P-L:raise:fudger:C0", corrected.getDevicePath());
        assertEquals(PolarizationType.L, corrected.getPolarization());
        assertEquals(8, corrected.getBitDepth());

        // a 3-bit signal takes the 3-bit width
        DigitalSignal wide = new EvlaLowBandCorrector().applyCorrection(sampled("0.25", "0.45", "4.096", 3));
        assertEquals(ghz("0.0", "2.048"), wide.getCurrentRange());
        assertEquals(new Frequency("2.048"), wide.getProxiedRange().getWidth());
    }
}
