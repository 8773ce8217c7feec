/*
 * Scales the frequencies of the signal at its one input by a fixed factor and stamps the result,
 * giving null when no input signal is present.
 */
package edu.lorvero.sss.electronics;

import java.math.BigDecimal;

/**
 * Multiplies the frequencies of its input by a fixed factor.
 */
public class SignalMultiplier extends AbstractSignalProcessor {

    private final BigDecimal factor;

    public SignalMultiplier(String name, BigDecimal factor) {
        super(name, 1, 1);
        this.factor = factor;
    }

    public SignalMultiplier(String name, String factor) {
        // The text must parse as a BigDecimal, such as "2.5"; otherwise a NumberFormatException is
        // thrown.
        this(name, new BigDecimal(factor));
    }

    public BigDecimal getMultiplicationFactor() {
        return factor;
    }

    @Override
    Signal process(int output) {
        Signal in = getInputPipe().getSignal();
        return (in == null) ? null : stamp(in.scaleBy(factor));
    }
}
