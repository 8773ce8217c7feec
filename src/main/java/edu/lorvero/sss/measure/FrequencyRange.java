package edu.lorvero.sss.measure;

import edu.lorvero.sss.math.MathUtil;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A closed range of frequencies, from a low to a high frequency, both included. The low end is
 * never above the high end: the ends may be given in either order. A new range holds every
 * frequency, from zero to infinity. The getters return copies, so changing a returned frequency
 * leaves the range as it was.
 */
@XmlAccessorType(XmlAccessType.NONE)
@XmlType(propOrder = {"low", "high"})
public class FrequencyRange implements Cloneable, Comparable<FrequencyRange> {

    @XmlElement(name = "lowFrequency")
    private Frequency low;

    @XmlElement(name = "highFrequency")
    private Frequency high;

    /** Creates the range of all frequencies, from zero to infinity. */
    public FrequencyRange() {
        reset();
    }

    /** Creates a range of zero width at the given frequency. */
    public FrequencyRange(Frequency frequency) {
        this(frequency, frequency);
    }

    /** Creates the range between the two frequencies, which may be given in either order. */
    public FrequencyRange(Frequency end1, Frequency end2) {
        set(end1, end2);
    }

    /** Makes this the range of all frequencies, from zero to infinity. */
    public void reset() {
        set(new Frequency(), new Frequency(MathUtil.POSITIVE_INFINITY));
    }

    private void set(Frequency end1, Frequency end2) {
        boolean inOrder = end1.compareTo(end2) <= 0;
        low = (inOrder ? end1 : end2).clone();
        high = (inOrder ? end2 : end1).clone();
    }

    public Frequency getLowFrequency() {
        return low.clone();
    }

    public Frequency getHighFrequency() {
        return high.clone();
    }

    /** @return the high minus the low frequency */
    public Frequency getWidth() {
        return high.clone().subtract(low);
    }

    public Frequency getCenterFrequency() {
        return low.clone().add(getWidth().divideBy("2.0"));
    }

    /** Makes this the range of the given width around the given center. */
    public FrequencyRange setCenterAndWidth(Frequency center, Frequency width) {
        Frequency halfWidth = width.clone().divideBy("2.0");
        set(center.clone().subtract(halfWidth), center.clone().add(halfWidth));
        return this;
    }

    /** Changes the width and keeps the center. */
    public FrequencyRange changeWidthTo(Frequency width) {
        return setCenterAndWidth(getCenterFrequency(), width);
    }

    /** Moves both ends up by the given amount. */
    public FrequencyRange shiftUpBy(Frequency shift) {
        low.add(shift);
        high.add(shift);
        return this;
    }

    public boolean contains(Frequency frequency) {
        return low.compareTo(frequency) <= 0 && frequency.compareTo(high) <= 0;
    }

    public boolean contains(FrequencyRange other) {
        return low.compareTo(other.low) <= 0 && other.high.compareTo(high) <= 0;
    }

    /** @return true if the two ranges share at least one frequency; touching ends count */
    public boolean overlaps(FrequencyRange other) {
        return low.compareTo(other.high) <= 0 && other.low.compareTo(high) <= 0;
    }

    /** @return true if this range shares at least one frequency with a covered range */
    public boolean overlaps(FrequencySpectrum spectrum) {
        for (FrequencyRange r : spectrum.ranges) {
            if (overlaps(r)) {
                return true;
            }
        }
        return false;
    }

    /** @return the range that this and other share, or null if they do not overlap */
    public FrequencyRange getOverlapWith(FrequencyRange other) {
        return overlaps(other) ? clone().intersectWith(other) : null;
    }

    /** @return the part of the spectrum that lies in this range */
    public FrequencySpectrum getOverlapWith(FrequencySpectrum spectrum) {
        return spectrum.clone().intersectWith(this);
    }

    /**
     * Narrows this range to the part it shares with other. If they share nothing, this range
     * shrinks to zero width at its end nearest to other.
     */
    public FrequencyRange intersectWith(FrequencyRange other) {
        Frequency newLow = max(low, other.low);
        Frequency newHigh = min(high, other.high);
        if (newHigh.compareTo(newLow) < 0) {
            newLow = (other.low.compareTo(high) > 0) ? high : low;
            newHigh = newLow;
        }
        set(newLow, newHigh);
        return this;
    }

    /**
     * @return the range between this and other, from the high end of the lower one to the low
     *         end of the higher one; of zero width if they overlap
     */
    public FrequencyRange getGapBetween(FrequencyRange other) {
        if (overlaps(other)) {
            return new FrequencyRange(max(low, other.low));
        }
        return (high.compareTo(other.low) < 0) ? new FrequencyRange(high, other.low)
                                               : new FrequencyRange(other.high, low);
    }

    /**
     * @return the parts of other that lie outside this range, lowest first: none, one, or two if
     *         other sticks out on both sides
     */
    public List<FrequencyRange> getComplementIn(FrequencyRange other) {
        List<FrequencyRange> parts = new ArrayList<FrequencyRange>();
        if (!overlaps(other)) {
            parts.add(other.clone());
        } else {
            if (other.low.compareTo(low) < 0) {
                parts.add(new FrequencyRange(other.low, low));
            }
            if (other.high.compareTo(high) > 0) {
                parts.add(new FrequencyRange(high, other.high));
            }
        }
        return parts;
    }

    private static Frequency max(Frequency a, Frequency b) {
        return a.compareTo(b) >= 0 ? a : b;
    }

    private static Frequency min(Frequency a, Frequency b) {
        return a.compareTo(b) <= 0 ? a : b;
    }

    @Override
    public FrequencyRange clone() {
        try {
            FrequencyRange copy = (FrequencyRange) super.clone();
            copy.low = low.clone();
            copy.high = high.clone();
            return copy;
        } catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex);
        }
    }

    /** Orders by low frequency, then by high frequency. */
    @Override
    public int compareTo(FrequencyRange other) {
        int answer = low.compareTo(other.low);
        return (answer != 0) ? answer : high.compareTo(other.high);
    }

    /** Equal when both ends are, whatever their units. */
    @Override
    public boolean equals(Object o) {
        if (o == null || !o.getClass().equals(getClass())) {
            return false;
        }
        FrequencyRange other = (FrequencyRange) o;
        return low.equals(other.low) && high.equals(other.high);
    }

    @Override
    public int hashCode() {
        // The ends are hashed in hertz, so ranges that are equal in different units hash alike.
        return 37 * hashOf(low) + hashOf(high);
    }

    private static int hashOf(Frequency f) {
        return Double.valueOf(f.toUnits(FrequencyUnits.HERTZ).doubleValue()).hashCode();
    }

    /** @return the two ends, e.g. 1.0GHz - 2.0GHz */
    @Override
    public String toString() {
        return low + " - " + high;
    }
}
