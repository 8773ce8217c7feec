package edu.lorvero.sss.electronics;

/**
 * A device in a signal chain. Executing a device processes the signals now at its inputs and
 * passes the results on to the devices connected downstream.
 */
public interface SignalProcessor {

    /** Processes the current inputs and executes everything downstream. */
    void execute();

    /**
     * Like {@link #execute()}, but stops at the given device, which is not executed; null runs to
     * the end of the chain.
     */
    void executeUpTo(SignalProcessor firstUnexecutedDevice);

    /**
     * Executes the chain from its first device upstream of this one, stopping at the given
     * device.
     */
    void executeFromStartOfChainUpTo(SignalProcessor firstUnexecutedDevice);
}
