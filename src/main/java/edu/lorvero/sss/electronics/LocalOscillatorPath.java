package edu.lorvero.sss.electronics;

import edu.lorvero.sss.measure.FrequencyRange;

import java.math.BigDecimal;

/**
 * The oscillator feed of a front end: an oscillator multiplied by a fixed factor, passed on only
 * while the product lies in the output range that the front end accepts.
 */
public class LocalOscillatorPath implements SignalSource {

    private final SignalMultiplier multiplier;
    private final SignalFilter filter;

    public LocalOscillatorPath(String name, SignalSource oscillator, BigDecimal multiplier,
                               FrequencyRange outputRange) {
        this.multiplier = new SignalMultiplier(name + ".multiplier", multiplier);
        filter = new SignalFilter(name + ".filter", outputRange);
        this.multiplier.getInputPipe().connectInputTo(oscillator);
        this.multiplier.getOutputPipe().connectOutputTo(filter.getInputPipe());
    }

    public BigDecimal getMultiplier() {
        return multiplier.getMultiplicationFactor();
    }

    public FrequencyRange getOutputRange() {
        return filter.getPassBand();
    }

    public Signal getSignal() {
        return filter.getOutputPipe().getSignal();
    }
}
