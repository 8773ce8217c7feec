package edu.lorvero.sss.model.resource;

import edu.lorvero.sss.measure.Frequency;

import java.util.SortedSet;

/**
 * Something with a bandwidth that is limited to a range, or to a set of discrete values.
 */
public interface HasBandwidth {

    public Frequency getBandwidth();

    public Frequency getMinimumBandwidth();

    public Frequency getMaximumBandwidth();

    /** True when only the values of getAllowableBandwidths may be used. */
    public boolean hasDiscreteBandwidths();

    /** The allowed bandwidths in ascending order. */
    public SortedSet<Frequency> getAllowableBandwidths();
}
