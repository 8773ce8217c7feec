/*
 * Hands the signal on its one input to each of its outputs, which are picked by pipe index.
 */
package edu.lorvero.sss.electronics;

/**
 * Splits its input into several identical outputs.
 */
public class SignalManifold extends AbstractSignalProcessor {

    public SignalManifold(int outputCount) {
        super(null, 1, outputCount);
    }

    public SignalPipe getOutputPipe(int index) {
        return outputs.get(index);
    }

    @Override
    Signal process(int output) {
        Signal in = getInputPipe().getSignal();
        // Each read builds its own Signal from the input, so no two outputs return the same
        // object.
        return (in == null) ? null : new Signal(in);
    }
}
