package edu.lorvero.sss.electronics;

/**
 * Anything that hands out a signal on request: an oscillator, a receiver, the pipe leaving a
 * device.
 */
public interface SignalSource {

    /** @return the signal this source now delivers, or null if it delivers none. */
    Signal getSignal();
}
