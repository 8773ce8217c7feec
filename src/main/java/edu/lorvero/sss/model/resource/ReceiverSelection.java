package edu.lorvero.sss.model.resource;

import edu.lorvero.sss.measure.Frequency;

import java.util.ArrayList;
import java.util.List;

/**
 * One choice of receivers, with the science specifications as requested and as narrowed to what
 * those receivers cover.
 */
public class ReceiverSelection {

    private final List<ReceiverBand> receivers;
    private final ResourceSpecification originalSpecs;
    private final ResourceSpecification modifiedSpecs;

    public ReceiverSelection(List<ReceiverBand> receivers, ResourceSpecification originalSpecs,
                             ResourceSpecification modifiedSpecs) {
        this.receivers = new ArrayList<ReceiverBand>(receivers);
        this.originalSpecs = originalSpecs;
        this.modifiedSpecs = modifiedSpecs;
    }

    public List<ReceiverBand> getReceivers() {
        return new ArrayList<ReceiverBand>(this.receivers);
    }

    /**
     * The part of the requested sky bandwidth that the narrowed specifications keep, from 0 to 1;
     * 0 when nothing was requested.
     */
    public double getFractionalBandwidthCoverage() {
        final Frequency wanted = this.originalSpecs.getSpectrum().getAmountCovered();
        if (! wanted.isPositive())
            return 0.0;

        return this.modifiedSpecs.getSpectrum().getAmountCovered().dividedBy(wanted).doubleValue();
    }
}
