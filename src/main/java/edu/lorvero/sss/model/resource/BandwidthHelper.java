package edu.lorvero.sss.model.resource;

import edu.lorvero.sss.measure.Frequency;

/**
 * BandwidthHelper is used as a helper type for getting bandwidth values from
 * HasBandwidth implementers.
 */
class BandwidthHelper 
{
    private HasBandwidth client;

    /**
     * BandwidthHelper is used as a helper type for getting bandwidth values from
     * HasBandwidth implementers.
     *
     * @param    client    HasBandwidth object that is using this helper
     *                     in getting bandwidth values. 
     */
    BandwidthHelper(HasBandwidth client)
    {
        this.client = client;
    }

    /**
     * Get the nearest allowable bandwidth, greater or equal to a given value.
     *
     * @param    frequency    Frequency to use in finding the smallest
     *                        allowable bandwidth value >= this value.
     * @return                A bandwidth value that is allowable and >=
     *                        the given value, or the maximum bandwidth if
     *                        there is none.
     */
    Frequency getAllowableBandwidthFor(Frequency frequency)
    {
        Frequency answer = null;
        // Takes the first allowable value at or above the request, in the order the client lists
        // them; an ascending list thus yields the smallest such value. With none, the maximum is
        // returned.
        if (this.client.hasDiscreteBandwidths()) {
            answer = this.client.getMaximumBandwidth();
            for (Frequency allowable : this.client.getAllowableBandwidths()) {
                if (allowable.compareTo(frequency) >= 0) {
                    answer = allowable;
                    break;
                }
            }
        }
        else {
            answer = getBwContinuous(frequency);
        }

        return answer;
    } // getAllowableBandwidthFor

    /**
     * Best allowable bandwidth to a given value.
     *
     * @param    frequency    Requested frequency to find in the list.
     * @return                The allowable bandwidth closest to the 
     *                        requested value, limited to the minimum and
     *                        maximum bandwidths.
     */
    Frequency getAllowableBandwidthClosestTo(Frequency frequency)
    {
        return this.client.hasDiscreteBandwidths() ? 
            getBwDiscrete(frequency) : 
            getBwContinuous(frequency);
    } // getAllowableBandwidthClosestTo

    private Frequency getBwContinuous(Frequency f)
    {
        Frequency minimum = this.client.getMinimumBandwidth();
        // Null or below-minimum requests get the client's minimum and above-maximum requests its
        // maximum. An in-range request comes back as a clone.
        if (f == null || f.compareTo(minimum) < 0) {
            return minimum;
        }

        Frequency maximum = this.client.getMaximumBandwidth();
        return f.compareTo(maximum) > 0 ? maximum : f.clone();
    }

    private Frequency getBwDiscrete(Frequency f)
    {
        Frequency minimum = this.client.getMinimumBandwidth();
        // The loop keeps the last value not above f. At the first value above f it keeps whichever
        // is nearer, with ties going to the lower. Example with 1, 2, 4 MHz: 3 MHz gives 2 (both 1
        // MHz away) and 3.5 MHz gives 4. Above every entry, the last one is returned. The list is
        // taken to be ascending.
        if (f == null || f.compareTo(minimum) <= 0) {
            return minimum;
        }

        for (Frequency allowable : this.client.getAllowableBandwidths()) {

            int comparison = f.compareTo(allowable);
            if (comparison == 0) {
                // Found in list.
                minimum = allowable;
                break;
            }

            if (comparison >= 0) {
                // Still below the requested value; remember it and keep
                // looking.
                minimum = allowable;
                continue;
            }

            // Requested value falls between items on the list.
            Frequency diffPrev = f.clone().
                                              subtract(minimum);
            // Differences are taken on clones, so neither f nor the client's entries are
            // subtracted from.
            Frequency diffCurr = allowable.clone().
                                              subtract(f);
            if (diffCurr.compareTo(diffPrev) < 0)
                minimum = allowable;
            break;
        }

        return minimum;
    }
} // class BandwidthHelper
