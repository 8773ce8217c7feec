package edu.lorvero.sss.model.resource.evla;

import edu.lorvero.sss.measure.Frequency;

/**
 * The converter of the 4 and P band front ends, which raises their signals into the L band by
 * mixing them with its fixed internal local oscillator.
 */
final class T301
{
    private static final Frequency INTERNAL_LO_FREQ = new Frequency("1.0");

    private T301()
    {
    }

    static Frequency getInternalLoFrequency()
    {
        return INTERNAL_LO_FREQ.clone();
    }
}
