package edu.lorvero.sss.model.resource.evla;

import edu.lorvero.sss.astronomy.PolarizationType;
import edu.lorvero.sss.electronics.DigitalSignal;
import edu.lorvero.sss.electronics.LocalOscillator;
import edu.lorvero.sss.electronics.LocalOscillatorPath;
import edu.lorvero.sss.electronics.Signal;
import edu.lorvero.sss.electronics.SignalManifold;
import edu.lorvero.sss.electronics.SignalMixer;
import edu.lorvero.sss.electronics.SignalPipe;
import edu.lorvero.sss.electronics.SignalSource;
import edu.lorvero.sss.electronics.SignalSwitch;
import edu.lorvero.sss.measure.Frequency;
import edu.lorvero.sss.measure.FrequencyRange;
import edu.lorvero.sss.model.resource.AntennaFrontEnd;
import edu.lorvero.sss.model.resource.ReceiverBand;
import edu.lorvero.sss.model.resource.TelescopeType;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * The signal path of one EVLA antenna. Each front end delivers its band in both polarizations.
 * Ku to Q bands are mixed down with L301-1 through the front end's oscillator path and pass the
 * UX converter (T303); 4 and P bands are raised by the T301, and they and the L, S and C bands by
 * the LSC converter; X band goes straight on. Every path ends in the T304 down converters A to D
 * (A and B taking R, C and D taking L polarization), whose outputs the samplers digitize: X0 at 8
 * bits, X1 and X2 at 3 bits.
 */
class EvlaAntennaElectronicsFull
{
    private static final Frequency RATE_3_BIT = new Frequency("4.096");
    private static final Frequency RATE_8_BIT = new Frequency("2.048");
    private static final String[] L302_LOS = { "L302-1", "L302-2", "L302-3", "L302-4" };

    private final SortedMap<String, LocalOscillator> localOscillators = new TreeMap<String, LocalOscillator>();
    private final Map<ReceiverBand, AntennaFrontEnd> frontEnds = new EnumMap<ReceiverBand, AntennaFrontEnd>(ReceiverBand.class);
    private final T303 uxConverter;
    private final SortedMap<Character, T304> downConverters = new TreeMap<Character, T304>();
    private final SortedMap<String, SignalSwitch> switches = new TreeMap<String, SignalSwitch>();
    private final EvlaLowBandCorrector lowBandCorrector = new EvlaLowBandCorrector();
    private final int[] quantization = { 8, 8, 8, 8 };
    private AntennaFrontEnd activeFrontEnd;
    private EvlaTuner tuner;

    EvlaAntennaElectronicsFull()
    {
        FrequencyRange l301Range = range("12.0", "20.0");
        localOscillators.put("L301-1", new LocalOscillator(l301Range, new Frequency("0.01")));
        localOscillators.put("L301-2", new LocalOscillator(l301Range, new Frequency("0.01")));
        for (String name : L302_LOS)
        {
            localOscillators.put(name, new LocalOscillator(range("10.0", "16.0"), new Frequency("0.000000001")));
        }
        localOscillators.put("LSC", new LocalOscillator(range("4.0", "8.0"), new Frequency("4.0")));

        for (ReceiverBand band : TelescopeType.EVLA.getReceivers())
        {
            frontEnds.put(band, new AntennaFrontEnd(band, makeLocalOscillatorPath(band)));
        }

        uxConverter = new T303(localOscillators.get("L301-1"), localOscillators.get("L301-2"));
        uxConverter.nameOutputPolesOfOutputSwitches("T304-A", "T304-B", "T304-C", "T304-D");
        uxConverter.addSwitchesTo(switches);
        for (char name = 'A'; name <= 'D'; name++)
        {
            // A and C share L302-1 and L302-3, B and D share L302-2 and L302-4
            int lo = (name == 'A' || name == 'C') ? 0 : 1;
            T304 t304 = new T304("T304-" + name, localOscillators.get(L302_LOS[lo]),
                                 localOscillators.get(L302_LOS[lo + 2]));
            t304.addSwitchesTo(switches);
            downConverters.put(name, t304);
        }
    }

    private static FrequencyRange range(String lowGHz, String highGHz)
    {
        return new FrequencyRange(new Frequency(lowGHz), new Frequency(highGHz));
    }

    /**
     * The front end oscillators of the UX bands: L301-1 times the multiplier, passed in the output
     * range. The low ends of these ranges set the AC lower limits of K, Ka and Q.
     */
    private LocalOscillatorPath makeLocalOscillatorPath(ReceiverBand band)
    {
        String[] path;
        switch (band)
        {
            case EVLA_Ku: path = new String[] { "2", "24.0", "32.0" }; break;
            case EVLA_K:  path = new String[] { "2", "32.0", "40.0" }; break;
            case EVLA_Ka: path = new String[] { "3", "40.0", "54.0" }; break;
            case EVLA_Q:  path = new String[] { "3", "48.0", "60.0" }; break;
            default:      return null;
        }
        return new LocalOscillatorPath(band.getDisplayName() + "-LO", localOscillators.get("L301-1"),
                                       new BigDecimal(path[0]), range(path[1], path[2]));
    }

    /** Connects the front end of the band to the down converters and picks the tuner for it. */
    void configureFor(final ReceiverBand band)
    {
        activeFrontEnd = frontEnds.get(band);
        boolean lowBand = (band == ReceiverBand.EVLA_4 || band == ReceiverBand.EVLA_P);
        for (final PolarizationType pol : PolarizationType.values())
        {
            SignalSource feed = new SignalSource() {
                public Signal getSignal()
                {
                    Signal sky = new Signal(band.getWidestRange(), pol);
                    sky.appendToDevicePath(band.getDisplayName() + "-" + pol);
                    return sky;
                }
            };
            boolean r = (pol == PolarizationType.R);
            T304 ac = downConverters.get(r ? 'A' : 'C');
            T304 bd = downConverters.get(r ? 'B' : 'D');
            if (activeFrontEnd.getLocalOscillatorPath() != null)
            {
                SignalMixer mixer = SignalMixer.makeSubtractiveMixer(band.getDisplayName() + "-" + pol + ".mixer");
                mixer.getInputPipe().connectInputTo(feed);
                mixer.getLocalOscillatorInputPipe().connectInputTo(activeFrontEnd.getLocalOscillatorPath());
                mixer.getOutputPipe().connectOutputTo(r ? uxConverter.getTopInputPipe() : uxConverter.getBottomInputPipe());
                List<SignalPipe> outputs = r ? uxConverter.getTopOutputPipes() : uxConverter.getBottomOutputPipes();
                outputs.get(0).connectOutputTo(ac.getInputPipe());
                outputs.get(1).connectOutputTo(bd.getInputPipe());
                continue;
            }
            if (lowBand)
            {
                final Frequency t301Lo = T301.getInternalLoFrequency();
                feed = raise(feed, "T301-" + pol, new SignalSource() {
                    public Signal getSignal()
                    {
                        return new Signal(t301Lo);
                    }
                });
            }
            if (band.compareTo(ReceiverBand.EVLA_C) <= 0)
            {
                feed = raise(feed, "LSC-" + pol, localOscillators.get("LSC"));
            }
            SignalManifold split = new SignalManifold(2);
            split.getInputPipe().connectInputTo(feed);
            split.getOutputPipe(0).connectOutputTo(ac.getInputPipe());
            split.getOutputPipe(1).connectOutputTo(bd.getInputPipe());
        }
        localOscillators.get("LSC").tuneTo(new Frequency(band == ReceiverBand.EVLA_C ? "4.0" : "8.0"));

        if (activeFrontEnd.getLocalOscillatorPath() != null)
        {
            tuner = new EvlaTunerUX(this);
        }
        else if (lowBand)
        {
            tuner = new EvlaTuner4P(this);
        }
        else
        {
            tuner = (band == ReceiverBand.EVLA_X) ? new EvlaTunerDirect(this) : new EvlaTunerLSC(this, false);
        }
    }

    private static SignalPipe raise(SignalSource feed, String name, SignalSource lo)
    {
        SignalMixer mixer = SignalMixer.makeAdditiveMixer(name);
        mixer.getInputPipe().connectInputTo(feed);
        mixer.getLocalOscillatorInputPipe().connectInputTo(lo);
        return mixer.getOutputPipe();
    }

    /** @return the tuner of the configured band, or null before configureFor */
    EvlaTuner getTuner()
    {
        return tuner;
    }

    /** Runs the signals of both polarizations through the chain. */
    void execute()
    {
        downConverters.get('A').executeFromStartOfChainUpTo(null);
        downConverters.get('C').executeFromStartOfChainUpTo(null);
    }

    List<AntennaFrontEnd> getActiveFrontEnds()
    {
        return (activeFrontEnd == null) ? new ArrayList<AntennaFrontEnd>() : Collections.singletonList(activeFrontEnd);
    }

    Map<String, LocalOscillator> getLocalOscillators()
    {
        return localOscillators;
    }

    SortedMap<String, SignalSwitch> getSwitches()
    {
        return switches;
    }

    T303 getUxConverter()
    {
        return uxConverter;
    }

    T304 getDownConverter(char name)
    {
        return downConverters.get(name);
    }

    /** Sets the bits of the samplers of T304s A to D; 8 selects the narrow output of the LO1 path. */
    void setQuantization(int a, int b, int c, int d)
    {
        int[] bits = { a, b, c, d };
        for (int i = 0; i < 4; i++)
        {
            quantization[i] = bits[i];
            downConverters.get((char) ('A' + i)).configureForWidestOutput(bits[i] != 8);
        }
    }

    /**
     * @return the sampled signals: A0/C0 and B0/D0 on an 8-bit side, A1/C1 and A2/C2 (or B1/D1 and
     *         B2/D2) on a 3-bit side. Pairs that carry no signal at all are left out.
     */
    List<List<DigitalSignal>> getSignalPairs()
    {
        List<List<DigitalSignal>> pairs = new ArrayList<List<DigitalSignal>>();
        for (int side = 0; side < 2; side++)
        {
            char first = (char) ('A' + side);
            char second = (char) ('C' + side);
            for (int output : (quantization[side] == 8) ? new int[] { 0 } : new int[] { 1, 2 })
            {
                DigitalSignal s1 = sample(first, output);
                DigitalSignal s2 = sample(second, output);
                if (s1 != null || s2 != null)
                {
                    pairs.add(Arrays.asList(s1, s2));
                }
            }
        }
        return pairs;
    }

    /** Output 0 and 1 are the narrow and wide outputs of the LO1 path, output 2 that of LO2. */
    private DigitalSignal sample(char converter, int output)
    {
        T304 t304 = downConverters.get(converter);
        Signal analog = ((output == 2) ? t304.getLO2OutputPipe() : t304.getLO1OutputPipe(output)).getSignal();
        if (analog == null)
        {
            return null;
        }
        analog.appendToDevicePath("" + converter + output);
        DigitalSignal digital = (output == 0) ? new DigitalSignal(analog, RATE_8_BIT, 8)
                                              : new DigitalSignal(analog, RATE_3_BIT, 3);
        // the narrow low bands fill only part of the baseband; it is mapped out in full
        ReceiverBand band = activeFrontEnd.getBand();
        boolean lowBand = (band == ReceiverBand.EVLA_4 || band == ReceiverBand.EVLA_P);
        return (lowBand && output == 0) ? lowBandCorrector.applyCorrection(digital) : digital;
    }
}
