/*
 * Feeds the T304 and T303 converters from fixed tone and band sources and checks the ranges of the
 * signals they put out. Each converter takes its oscillators as SignalSource objects at
 * construction, and its input is connected through an input pipe before any signal is read. The
 * T304 is run with execute() before getSignals() is read, while the T303's output pipes are read
 * directly. A current range is where a signal sits after conversion, a proxied range is the sky
 * range it carries, and the reversed flag marks a band turned over.
 */
package edu.lorvero.sss.model.resource.evla;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import edu.lorvero.sss.astronomy.PolarizationType;
import edu.lorvero.sss.electronics.Signal;
import edu.lorvero.sss.electronics.SignalPipe;
import edu.lorvero.sss.electronics.SignalSource;
import edu.lorvero.sss.measure.Frequency;
import edu.lorvero.sss.measure.FrequencyRange;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Jobs: the T304 down converter brings an 8-12 GHz IF to its wide (3-bit) or narrow (8-bit)
 * output and its LO2 output; the T303 UX converter passes its input on directly and through its
 * LO2 conversion, routed by its output switches.
 */
public class DownConverterTest {

    private static FrequencyRange ghz(String low, String high) {
        return new FrequencyRange(new Frequency(low), new Frequency(high));
    }

    /**
     * A single-frequency source used as a local oscillator; each call returns a new Signal.
     */
    private static SignalSource tone(final String ghz) {
        return new SignalSource() {
            public Signal getSignal() {
                return new Signal(new Frequency(ghz));
            }
        };
    }

    /**
     * An R-polarized source spanning a range, used as the converters' input.
     */
    private static SignalSource band(final String low, final String high) {
        return new SignalSource() {
            public Signal getSignal() {
                return new Signal(ghz(low, high), PolarizationType.R);
            }
        };
    }

    @Test
    public void t304ConvertsToWideNarrowAndLo2Outputs() {
        // With the LO above the sky, 13.072 - 8.976 = 4.096 and 13.072 - 11.024 = 2.048, so the
        // top of the output comes from the bottom of the sky band and the proxied range is
        // reversed.
        T304 t304 = new T304(null, tone("13.072"), tone("14.0"));
        t304.getInputPipe().connectInputTo(band("8.0", "12.0"));
        t304.execute();
        List<Signal> signals = new ArrayList<Signal>(t304.getSignals());
        // 13.072 - 10.0 puts the sky center at the middle of the 2.048-4.096 wide output
        assertEquals(ghz("2.048", "4.096"), signals.get(0).getCurrentRange());
        assertEquals(ghz("8.976", "11.024"), signals.get(0).getProxiedRange());
        assertTrue(signals.get(0).proxiedRangeIsReversed());
        // The second signal carries another 2.048 GHz of sky centered on 10.928, and its device
        // path shows it went through the input filter and then the LO2 mixer.
        assertEquals(ghz("9.904", "11.952"), signals.get(1).getProxiedRange());
        assertTrue(signals.get(1).getDevicePath().startsWith("T304.input-filter:T304.LO2-mixer"));

        // narrow: the internal 4.096 oscillator turns the band back over into 1.024-2.048
        T304 narrow = new T304("T304-A", tone("12.56"), tone("14.0"));
        narrow.getInputPipe().connectInputTo(band("8.0", "12.0"));
        // The narrow output is chosen before execute(), so that run produces the 1.024-2.048
        // range.
        narrow.configureForWidestOutput(false);
        narrow.execute();
        Signal out = narrow.getSignals().iterator().next();
        assertEquals(ghz("1.024", "2.048"), out.getCurrentRange());
        assertEquals(ghz("9.488", "10.512"), out.getProxiedRange());
        assertFalse(out.proxiedRangeIsReversed());
        // LO1 output pipe 0 repeats the output's range; pipe 1 carries no signal in this setup.
        assertEquals(out.getCurrentRange(), narrow.getLO1OutputPipe(0).getSignal().getCurrentRange());
        assertEquals(null, narrow.getLO1OutputPipe(1).getSignal());
    }

    @Test
    public void t303PassesDirectAndSecondConversionPaths() {
        // LO2 source 13.0 is doubled to 26.0, inside the 23-29 LO filter
        T303 t303 = new T303(tone("12.0"), tone("13.0"));
        t303.getTopInputPipe().connectInputTo(band("8.0", "18.0"));
        List<Signal> top = new ArrayList<Signal>();
        for (SignalPipe pipe : t303.getTopOutputPipes()) {
            top.add(pipe.getSignal());
        }
        assertEquals(ghz("8.0", "12.5"), top.get(0).getCurrentRange());
        assertEquals(ghz("8.0", "14.5"), top.get(1).getCurrentRange());
        assertEquals(ghz("11.5", "18.0"), top.get(1).getProxiedRange());
        assertTrue(top.get(1).proxiedRangeIsReversed());

        // The lower-case "direct" is accepted. Output 2 set to DIRECT then carries the same
        // 8.0-12.5 as the direct path.
        t303.setOutputSwitches("direct", "DIRECT");
        assertArrayEquals(new String[] {"DIRECT", "OUTPUT1"}, t303.getSelectedOutputs());
        assertEquals(ghz("8.0", "12.5"), t303.getTopOutputPipes().get(1).getSignal().getCurrentRange());
        // The refused combination throws, and the earlier selection stays in place.
        try {
            t303.setOutputSwitches("LO1", "DIRECT");
            fail("output 2 may not take the direct path while output 1 takes LO1");
        } catch (RuntimeException expected) {
            assertArrayEquals(new String[] {"DIRECT", "OUTPUT1"}, t303.getSelectedOutputs());
        }

        // an LO2 source outside 11.5-14.5 doubles outside the filter: nothing comes out
        T303 offBand = new T303(tone("12.0"), tone("15.0"));
        offBand.getTopInputPipe().connectInputTo(band("8.0", "18.0"));
        assertEquals(null, offBand.getTopOutputPipes().get(1).getSignal());
    }
}
