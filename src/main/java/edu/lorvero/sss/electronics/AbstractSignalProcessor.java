package edu.lorvero.sss.electronics;

import java.util.ArrayList;
import java.util.List;

/**
 * The common part of the devices: their pipes, their name, which is added to the device path of
 * every signal they deliver, and the passing of execution down the chain.
 */
abstract class AbstractSignalProcessor implements SignalProcessor {

    private final String name;
    final List<SignalPipe> inputs = new ArrayList<SignalPipe>();
    final List<SignalPipe> outputs = new ArrayList<SignalPipe>();
    private final Signal[] mostRecent;

    AbstractSignalProcessor(String name, int inputCount, int outputCount) {
        this.name = name;
        for (int i = 0; i < inputCount; i++) {
            inputs.add(new SignalPipe(this, null));
        }
        for (int i = 0; i < outputCount; i++) {
            final int index = i;
            outputs.add(new SignalPipe(this, new SignalSource() {
                public Signal getSignal() {
                    return process(index);
                }
            }));
        }
        mostRecent = new Signal[outputCount];
    }

    /** @return the signal leaving the given output for the signals now at the inputs, or null */
    abstract Signal process(int output);

    /** Adds this device's name, if it has one, to the path of the signal, which may be null. */
    Signal stamp(Signal signal) {
        if (signal != null && name != null) {
            signal.appendToDevicePath(name);
        }
        return signal;
    }

    /** @return the input through which this device is fed from the start of its chain */
    SignalPipe getMainInput() {
        return inputs.get(0);
    }

    public String getName() {
        return name;
    }

    public SignalPipe getInputPipe() {
        return inputs.get(0);
    }

    public SignalPipe getOutputPipe() {
        return outputs.get(0);
    }

    /** @return the signal now leaving the first output */
    public Signal getSignal() {
        return outputs.get(0).getSignal();
    }

    /** @return the signal the first output delivered when this device was last executed */
    public Signal getMostRecentOutput() {
        return mostRecent[0];
    }

    public void execute() {
        executeUpTo(null);
    }

    public void executeUpTo(SignalProcessor firstUnexecutedDevice) {
        if (firstUnexecutedDevice == this) {
            return;
        }
        for (int i = 0; i < outputs.size(); i++) {
            mostRecent[i] = outputs.get(i).getSignal();
            SignalPipe next = outputs.get(i).getDownstreamPipe();
            if (next != null) {
                next.getOwner().executeUpTo(firstUnexecutedDevice);
            }
        }
    }

    public void executeFromStartOfChainUpTo(SignalProcessor firstUnexecutedDevice) {
        AbstractSignalProcessor start = this;
        SignalPipe upstream = start.getMainInput().getUpstreamPipe();
        while (upstream != null) {
            start = upstream.getOwner();
            upstream = start.getMainInput().getUpstreamPipe();
        }
        start.executeUpTo(firstUnexecutedDevice);
    }
}
