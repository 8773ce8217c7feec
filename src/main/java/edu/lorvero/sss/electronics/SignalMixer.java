package edu.lorvero.sss.electronics;

import edu.lorvero.sss.measure.Frequency;
import edu.lorvero.sss.measure.FrequencyRange;

/**
 * Mixes its input with the tone at its local oscillator input. An additive mixer delivers the sum
 * frequencies. A subtractive mixer delivers the difference frequencies: the band is turned over
 * when the oscillator lies above it, and when the oscillator lies inside the band the wider
 * sideband is kept.
 */
public class SignalMixer extends AbstractSignalProcessor {

    private final boolean additive;

    private SignalMixer(String name, boolean additive) {
        super(name, 2, 1);
        this.additive = additive;
    }

    public static SignalMixer makeAdditiveMixer(String name) {
        return new SignalMixer(name, true);
    }

    public static SignalMixer makeSubtractiveMixer(String name) {
        return new SignalMixer(name, false);
    }

    public SignalPipe getLocalOscillatorInputPipe() {
        return inputs.get(1);
    }

    /**
     * @return the input mixed with the signal now at the local oscillator input, or null if either
     *         is missing
     */
    public Signal mix(Signal input) {
        Signal lo = getLocalOscillatorInputPipe().getSignal();
        if (input == null || lo == null) {
            return null;
        }
        Frequency loFreq = lo.getCurrentRange().getLowFrequency();
        FrequencyRange range = input.getCurrentRange();
        if (additive) {
            return stamp(input.moveTo(range.getLowFrequency().add(loFreq), false));
        }
        if (range.getLowFrequency().compareTo(loFreq) < 0 && loFreq.compareTo(range.getHighFrequency()) < 0) {
            FrequencyRange below = new FrequencyRange(range.getLowFrequency(), loFreq);
            FrequencyRange above = new FrequencyRange(loFreq, range.getHighFrequency());
            input = input.limitTo(above.getWidth().compareTo(below.getWidth()) >= 0 ? above : below);
            range = input.getCurrentRange();
        }
        Signal output = (loFreq.compareTo(range.getHighFrequency()) >= 0)
            ? input.moveTo(loFreq.clone().subtract(range.getHighFrequency()), true)
            : input.moveTo(range.getLowFrequency().subtract(loFreq), false);
        return stamp(output);
    }

    @Override
    Signal process(int output) {
        return mix(getInputPipe().getSignal());
    }
}
