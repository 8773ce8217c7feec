package edu.lorvero.sss.model.resource;

import edu.lorvero.sss.electronics.LocalOscillatorPath;

/**
 * The front end of an antenna for one receiver band, with the path that brings the local
 * oscillator signal to its mixer.
 */
public class AntennaFrontEnd {

    private final ReceiverBand band;
    private final LocalOscillatorPath localOscillatorPath;

    public AntennaFrontEnd(ReceiverBand band, LocalOscillatorPath loPath) {
        this.band = band;
        this.localOscillatorPath = loPath;
    }

    public ReceiverBand getBand() {
        return this.band;
    }

    public LocalOscillatorPath getLocalOscillatorPath() {
        return this.localOscillatorPath;
    }
}
