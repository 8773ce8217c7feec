/*
 * Builds small signal chains from the electronics classes and checks the frequency ranges they
 * report. The helpers make fixed sources, either a single tone or an R-polarized band in GHz, and
 * return a new Signal on every getSignal call. Pipes connect the devices. Reading an output pipe
 * gives the signal computed from whatever is connected at that moment, so reconnecting an
 * oscillator changes the next read. The tests cover mixing sidebands, oscillator tuning limits,
 * named switches, manifolds and sampler intercepts.
 */
package edu.lorvero.sss.electronics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import edu.lorvero.sss.astronomy.PolarizationType;
import edu.lorvero.sss.measure.Frequency;
import edu.lorvero.sss.measure.FrequencyRange;

import org.junit.Test;

/**
 * The signal arithmetic the EVLA converters and tuners rest on: sidebands of mixing, filters
 * cutting turned-over bands, oscillator steps, switches, and where a sampler maps zero.
 */
public class SignalArithmeticTest {

    /**
     * Both ends are GHz strings.
     */
    private static FrequencyRange ghz(String low, String high) {
        return new FrequencyRange(new Frequency(low), new Frequency(high));
    }

    /**
     * Anonymous source; the Signal is created anew on each call, not cached.
     */
    private static SignalSource tone(final String ghz) {
        return new SignalSource() {
            public Signal getSignal() {
                return new Signal(new Frequency(ghz));
            }
        };
    }

    private static SignalSource band(final String low, final String high) {
        return new SignalSource() {
            public Signal getSignal() {
                return new Signal(ghz(low, high), PolarizationType.R);
            }
        };
    }

    @Test
    public void mixingKeepsTrackOfTheSkyBand() {
        // An oscillator above the band turns it over; a filter then cuts the matching sky end.
        SignalMixer mixer = SignalMixer.makeSubtractiveMixer("mix");
        SignalFilter filter = SignalFilter.make("filter", "3.0", "4.0");
        // 14 minus 8–12 gives 2–6 GHz, turned over. The filter keeps 3–4, which maps back to the
        // sky as 14−4 to 14−3, that is 10–11.
        mixer.getInputPipe().connectInputTo(band("8.0", "12.0"));
        mixer.getLocalOscillatorInputPipe().connectInputTo(tone("14.0"));
        mixer.getOutputPipe().connectOutputTo(filter.getInputPipe());
        Signal out = filter.getOutputPipe().getSignal();
        assertEquals(ghz("3.0", "4.0"), out.getCurrentRange());
        assertEquals(ghz("10.0", "11.0"), out.getProxiedRange());
        assertTrue(out.proxiedRangeIsReversed());
        assertEquals("filter", out.getName());
        // The device path joins the device names with a colon, from the mixer down to the filter.
        assertEquals("mix:filter", out.getDevicePath());

        // An oscillator inside the band keeps the wider sideband: here the one below it.
        mixer.getLocalOscillatorInputPipe().connectInputTo(tone("10.5"));
        Signal inside = mixer.getOutputPipe().getSignal();
        assertEquals(ghz("0.0", "2.5"), inside.getCurrentRange());
        assertEquals(ghz("8.0", "10.5"), inside.getProxiedRange());
        assertTrue(inside.proxiedRangeIsReversed());
        // 0–2.5 GHz does not reach the 3–4 GHz filter, so nothing comes out of it.
        assertNull(filter.getOutputPipe().getSignal());

        // Sums shift the band up; a multiplied oscillator feeds the mixer through pipes.
        SignalMixer adder = SignalMixer.makeAdditiveMixer(null);
        // 2.0 × the 4.0 tone makes an 8.0 oscillator; the 1–2 band moves up to 9–10 and is not
        // turned over.
        SignalMultiplier doubler = new SignalMultiplier("x2", "2.0");
        doubler.getInputPipe().connectInputTo(tone("4.0"));
        adder.getLocalOscillatorInputPipe().connectInputTo(doubler.getOutputPipe());
        Signal sum = adder.mix(new Signal(ghz("1.0", "2.0"), null));
        assertEquals(ghz("9.0", "10.0"), sum.getCurrentRange());
        assertEquals(ghz("1.0", "2.0"), sum.getProxiedRange());
        assertFalse(sum.proxiedRangeIsReversed());
    }

    @Test
    public void oscillatorsSwitchesAndManifoldsFollowTheirSettings() {
        LocalOscillator lo = new LocalOscillator(ghz("12.0", "20.0"), new Frequency("0.01"));
        // 12.346 falls on the 0.01 step grid at 12.35; requests below or above 12–20 are held at
        // the nearest end.
        assertEquals(new Frequency("12.35"), lo.tuneTo(new Frequency("12.346")));
        assertEquals(new Frequency("12.0"), lo.getClosestTunableFrequency(new Frequency("3.0")));
        assertEquals(new Frequency("20.0"), lo.tuneTo(new Frequency("25.0")));
        // An oscillator's signal is a range of zero width at its tuned frequency.
        assertEquals(ghz("20.0", "20.0"), lo.getSignal().getCurrentRange());

        SignalSwitch in = SignalSwitch.makeMultiInputSwitch("in", 2);
        in.nameInputs(new String[] {"ONE", "TWO"});
        in.getInputPipe(0).connectInputTo(band("1.0", "2.0"));
        in.getInputPipe(1).connectInputTo(band("3.0", "4.0"));
        in.selectInput("TWO");
        assertEquals(ghz("3.0", "4.0"), in.getSignal().getCurrentRange());
        try {
            // An unknown name throws and leaves the earlier selection in place.
            in.selectInput("THREE");
            fail("an unknown input was selected");
        } catch (IllegalArgumentException expected) {
            assertEquals("TWO", in.getNameOfSelectedInput());
        }

        SignalSwitch out = SignalSwitch.makeMultiOutputSwitch("out", 2);
        out.nameOutputs(new String[] {"NARROW", "WIDE"});
        SignalManifold split = new SignalManifold(2);
        split.getInputPipe().connectInputTo(band("1.0", "2.0"));
        // Manifold output 1 feeds the switch; output 0 is left unconnected.
        split.getOutputPipe(1).connectOutputTo(out.getInputPipe());
        out.selectOutput("WIDE");
        // Only the selected output carries the signal; the other one gives null.
        assertNull(out.getOutputPipe(0).getSignal());
        assertEquals(ghz("1.0", "2.0"), out.getOutputPipe(1).getSignal().getCurrentRange());

        // Executing from a downstream device starts at the head of the chain and records outputs.
        out.executeFromStartOfChainUpTo(null);
        assertEquals(ghz("1.0", "2.0"), split.getMostRecentOutput().getCurrentRange());
    }

    @Test
    public void samplerMapsTheEdgeOfItsNyquistZoneToZero() {
        Signal upright = new Signal(ghz("0.25", "0.45"), null).moveTo(new Frequency("1.3"), false);
        // The expected value agrees with 0.25 − (1.3 − 1.024) = −0.026, where 1.024 is half the
        // 2.048 GHz sample rate.
        assertEquals(new Frequency("-0.026"), new DigitalSignal(upright, new Frequency("2.048"), 8).getMappingIntercept());
        Signal reversed = new Signal(ghz("9.0", "11.0"), null).moveTo(new Frequency("2.1"), true);
        // The expected value agrees with 11 + (2.1 − 2.048) = 11.052, where 2.048 is half the
        // 4.096 GHz rate and the band is turned over.
        assertEquals(new Frequency("11.052"), new DigitalSignal(reversed, new Frequency("4.096"), 3).getMappingIntercept());
    }
}
