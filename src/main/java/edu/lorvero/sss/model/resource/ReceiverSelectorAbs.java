package edu.lorvero.sss.model.resource;

import edu.lorvero.sss.measure.FrequencyRange;
import edu.lorvero.sss.measure.FrequencySpectrum;

import java.util.List;

/**
 * Base of the classes that choose, from the receivers of a provider, those to use for requested
 * sky frequencies.
 */
public abstract class ReceiverSelectorAbs {

    /** The receivers to choose from; null means there are none. */
    protected ReceiverProvider receiverProvider;

    /** The science specifications the selections are made for; null means they are built from the request. */
    protected ResourceSpecification originalSpecs;

    protected ReceiverSelectorAbs(ReceiverProvider receiverProvider) {
        this.receiverProvider = receiverProvider;
    }

    public abstract List<ReceiverSelection> selectReceivers(FrequencyRange freqRange);

    public abstract List<ReceiverSelection> selectReceivers(FrequencySpectrum freqSpec);

    /** The single receiver best suited to the range, or null if there are none. */
    public abstract ReceiverBand selectBestReceiverFor(FrequencyRange freqRange);
}
