package edu.lorvero.sss.electronics;

/**
 * A connection into or out of a device. Reading a pipe pulls the signal through everything
 * upstream of it, so it always reflects the present settings of the chain.
 */
public class SignalPipe implements SignalSource {

    private final AbstractSignalProcessor owner;
    private SignalSource input;
    private SignalPipe output;

    /** Makes an input pipe of the owner (source null) or an output pipe fed by source. */
    SignalPipe(AbstractSignalProcessor owner, SignalSource source) {
        this.owner = owner;
        this.input = source;
    }

    /** Feeds this pipe from the given source; a pipe given here feeds this one from then on. */
    public void connectInputTo(SignalSource source) {
        input = source;
        if (source instanceof SignalPipe) {
            ((SignalPipe) source).output = this;
        }
    }

    /** Feeds the given pipe from this one. */
    public void connectOutputTo(SignalPipe downstream) {
        downstream.connectInputTo(this);
    }

    public Signal getSignal() {
        return (input == null) ? null : input.getSignal();
    }

    /** @return the device this pipe belongs to */
    AbstractSignalProcessor getOwner() {
        return owner;
    }

    /** @return the pipe feeding this one, or null if it is fed by a plain source or nothing */
    SignalPipe getUpstreamPipe() {
        return (input instanceof SignalPipe) ? (SignalPipe) input : null;
    }

    /** @return the pipe this one feeds, or null */
    SignalPipe getDownstreamPipe() {
        return output;
    }
}
