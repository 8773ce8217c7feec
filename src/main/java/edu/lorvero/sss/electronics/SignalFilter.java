package edu.lorvero.sss.electronics;

import edu.lorvero.sss.measure.Frequency;
import edu.lorvero.sss.measure.FrequencyRange;

/**
 * Passes the part of its input that lies in its pass band.
 */
public class SignalFilter extends AbstractSignalProcessor {

    private final FrequencyRange passBand;

    SignalFilter(String name, FrequencyRange passBand) {
        super(name, 1, 1);
        this.passBand = passBand;
    }

    /** Makes a band-pass filter; the edges are in gigahertz. */
    public static SignalFilter make(String name, String lowGHz, String highGHz) {
        return new SignalFilter(name, new FrequencyRange(new Frequency(lowGHz), new Frequency(highGHz)));
    }

    /** Makes a filter passing everything from zero up to the edge, in gigahertz. */
    public static SignalFilter makeLowPass(String name, String highGHz) {
        return new SignalFilter(name, new FrequencyRange(new Frequency(), new Frequency(highGHz)));
    }

    public FrequencyRange getPassBand() {
        return passBand.clone();
    }

    @Override
    Signal process(int output) {
        Signal in = getInputPipe().getSignal();
        return (in == null) ? null : stamp(in.limitTo(passBand));
    }
}
