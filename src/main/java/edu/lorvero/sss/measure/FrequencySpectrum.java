package edu.lorvero.sss.measure;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The frequencies covered by a set of ranges, such as the sky frequencies of several subbands
 * or receivers. Ranges that overlap or touch are merged when added, so the covered ranges are
 * always disjoint and sorted from low to high.
 */
public class FrequencySpectrum implements Cloneable {

    List<FrequencyRange> ranges = new ArrayList<FrequencyRange>();

    /** Adds a copy of the range to the covered ranges, merging it with those it touches. */
    public FrequencySpectrum addCoveredRange(FrequencyRange range) {
        List<FrequencyRange> sorted = getCoveredRanges();
        sorted.add(range.clone());
        Collections.sort(sorted);
        ranges.clear();
        for (FrequencyRange r : sorted) {
            int last = ranges.size() - 1;
            // Sorted by low end, so r starts inside the last range or above it.
            if (last >= 0 && ranges.get(last).overlaps(r)) {
                FrequencyRange prev = ranges.get(last);
                if (!prev.contains(r)) {
                    ranges.set(last, new FrequencyRange(prev.getLowFrequency(), r.getHighFrequency()));
                }
            } else {
                ranges.add(r);
            }
        }
        return this;
    }

    public void clear() {
        ranges.clear();
    }

    /** @return copies of the covered ranges, lowest first */
    public List<FrequencyRange> getCoveredRanges() {
        List<FrequencyRange> copies = new ArrayList<FrequencyRange>();
        for (FrequencyRange r : ranges) {
            copies.add(r.clone());
        }
        return copies;
    }

    /** @return the range from the lowest to the highest covered frequency, or null if none */
    public FrequencyRange getSpan() {
        return ranges.isEmpty() ? null
            : new FrequencyRange(ranges.get(0).getLowFrequency(), ranges.get(ranges.size() - 1).getHighFrequency());
    }

    /** @return the total width of the covered ranges */
    public Frequency getAmountCovered() {
        Frequency total = new Frequency();
        for (FrequencyRange r : ranges) {
            total.add(r.getWidth());
        }
        return total;
    }

    /** @return the covered part of the span, from 0 to 1; 1 means no gaps. Zero if none. */
    public double getFractionCovered() {
        return ranges.isEmpty() ? 0.0 : getAmountCovered().dividedBy(getSpan().getWidth()).doubleValue();
    }

    /** @return the part of the given range that this spectrum covers, from 0 to 1 */
    public double getAmountCoveredAsFractionOf(FrequencyRange range) {
        return clone().intersectWith(range).getAmountCovered().dividedBy(range.getWidth()).doubleValue();
    }

    /** Keeps only the parts of the covered ranges that lie in the given range. */
    public FrequencySpectrum intersectWith(FrequencyRange range) {
        List<FrequencyRange> kept = new ArrayList<FrequencyRange>();
        for (FrequencyRange r : ranges) {
            FrequencyRange overlap = r.getOverlapWith(range);
            if (overlap != null) {
                kept.add(overlap);
            }
        }
        ranges = kept;
        return this;
    }

    /**
     * @return the smallest gap between a covered range and the given range, of zero width if they
     *         overlap; with nothing covered, the infinitely wide range of all frequencies
     */
    public FrequencyRange getSmallestGapTo(FrequencyRange range) {
        FrequencyRange smallest = new FrequencyRange();
        for (FrequencyRange r : ranges) {
            FrequencyRange gap = r.getGapBetween(range);
            if (gap.getWidth().compareTo(smallest.getWidth()) < 0) {
                smallest = gap;
            }
        }
        return smallest;
    }

    @Override
    public FrequencySpectrum clone() {
        try {
            FrequencySpectrum copy = (FrequencySpectrum) super.clone();
            copy.ranges = getCoveredRanges();
            return copy;
        } catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex);
        }
    }
}
