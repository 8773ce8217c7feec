package edu.lorvero.sss.model.resource.evla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import edu.lorvero.sss.electronics.DigitalSignal;
import edu.lorvero.sss.measure.Frequency;
import edu.lorvero.sss.measure.FrequencyRange;
import edu.lorvero.sss.model.resource.AntennaElectronics;
import edu.lorvero.sss.model.resource.ReceiverBand;
import edu.lorvero.sss.model.resource.TelescopeType;
import edu.lorvero.sss.model.resource.TuningSpecification;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

/**
 * Job: tuning an EVLA resource. The tuner of the band (direct for X, UX for K, 4P for P) sets the
 * oscillators so that each sampled baseband covers its requested sky frequencies; a frequency
 * outside the band is refused.
 */
public class EvlaTuningTest {

    private static TuningSpecification spec(String name, String ghz) {
        return new TuningSpecification(name, new Frequency(ghz));
    }

    /** @return the sky range of each sampled signal by name */
    private static Map<String, DigitalSignal> tune(ReceiverBand band, TuningSpecification... specs) {
        AntennaElectronics electronics = TelescopeType.EVLA.makeElectronics();
        assertTrue(electronics.configureFor(band));
        electronics.tuneTo(null, specs);
        Map<String, DigitalSignal> signals = new TreeMap<String, DigitalSignal>();
        for (List<DigitalSignal> pair : electronics.getSignalPairs()) {
            for (DigitalSignal signal : pair) {
                signals.put(signal.getName(), signal);
            }
        }
        return signals;
    }

    private static Frequency center(Map<String, DigitalSignal> signals, String name) {
        return signals.get(name).getProxiedRange().getCenterFrequency();
    }

    @Test
    public void directTuningCentersTheXBandBasebands() {
        Map<String, DigitalSignal> signals = tune(ReceiverBand.EVLA_X, spec("A1/C1", "9.0"), spec("A2/C2", "10.0"),
                                                  spec("B1/D1", "10.5"), spec("B2/D2", "11.0"));
        assertEquals("[A1, A2, B1, B2, C1, C2, D1, D2]", signals.keySet().toString());
        assertEquals(new Frequency("9.0"), center(signals, "C1"));
        assertEquals(new Frequency("10.0"), center(signals, "A2"));
        assertEquals(new Frequency("10.5"), center(signals, "D1"));
        assertEquals(new Frequency("2.048"), signals.get("B2").getProxiedRange().getWidth());
        assertEquals(3, signals.get("B2").getBitDepth());
    }

    @Test
    public void uxTuningConvertsKBandThroughTheUxConverter() {
        AntennaElectronics electronics = TelescopeType.EVLA.makeElectronics();
        electronics.configureFor(ReceiverBand.EVLA_K);
        electronics.tuneTo(null, spec("A0/C0", "24.0"), spec("B0/D0", "21.0"));
        List<List<DigitalSignal>> pairs = electronics.getSignalPairs();
        assertEquals(new Frequency("24.0"), pairs.get(0).get(1).getProxiedRange().getCenterFrequency());
        assertEquals(new Frequency("21.0"), pairs.get(1).get(0).getProxiedRange().getCenterFrequency());
        assertEquals(new Frequency("1.024"), pairs.get(1).get(1).getProxiedRange().getWidth());
        // BD lies too far from AC for one conversion: it takes the UX converter's LO2 path
        assertEquals(1, ((EvlaAntennaElectronics) electronics).getT303ParameterForLoIfSetup());
    }

    @Test
    public void fourPTuningStartsTheLowBandBasebandAtZero() {
        Map<String, DigitalSignal> signals = tune(ReceiverBand.EVLA_P, spec("A0/C0", "0.35"), spec("B0/D0", "0.4"));
        FrequencyRange expected = new FrequencyRange(new Frequency("0.0"), new Frequency("1.024"));
        assertEquals(expected, signals.get("A0").getProxiedRange());
        assertEquals(expected, signals.get("D0").getProxiedRange());
        assertEquals(expected, signals.get("A0").getCurrentRange());
    }

    @Test
    public void unreachableFrequencyIsRefused() {
        EvlaAntennaElectronics electronics = new EvlaAntennaElectronics();
        electronics.configureFor(ReceiverBand.EVLA_X);
        electronics.tuneTo(null, spec("A0/C0", "10.0"), spec("B0/D0", "9.0"));
        try {
            electronics.tuneTo(null, spec("A0/C0", "20.0"), spec("B0/D0", "9.0"));
            fail("20 GHz was tuned in X band");
        } catch (IllegalArgumentException expected) {
            assertEquals(new Frequency("10.0"), electronics.getTuningSpec("A0/C0").getFrequency());
            assertEquals(new Frequency("10.0"),
                         electronics.getSignalPairs().get(0).get(0).getProxiedRange().getCenterFrequency());
        }
    }

    @Test
    public void limitsAndMissingPairsFollowTheBand() {
        EvlaAntennaElectronics electronics = new EvlaAntennaElectronics();
        electronics.configureFor(ReceiverBand.EVLA_K);
        // K band AC pairs start where the first conversion reaches the direct path
        assertEquals(EvlaAntennaElectronics.K_AC_LOWER_LIMIT, electronics.getLowestFrequency("A1/C1"));
        assertEquals(new Frequency("17.8"), electronics.getLowestFrequency("B1/D1", true));
        assertEquals(new Frequency("18.0"), electronics.getLowestFrequency("B1/D1", false));
        assertEquals(new Frequency("25.676"), electronics.getHighestCenterFrequency("B1/D1", true));

        // a low band narrower than the baseband takes any center; the baseband starts at zero
        electronics.configureFor(ReceiverBand.EVLA_P);
        assertEquals(new Frequency("0.0"), electronics.getLowestCenterFrequency("A0/C0", true));
        assertEquals(new Frequency("0.5"), electronics.getHighestCenterFrequency("A0/C0", true));

        // a lone 3-bit pair is tuned for both pairs of its side and for the other side
        Map<String, DigitalSignal> signals = tune(ReceiverBand.EVLA_X, spec("A1/C1", "9.5"));
        assertEquals(8, signals.size());
        assertEquals(new Frequency("9.5"), center(signals, "D2"));
    }
}
