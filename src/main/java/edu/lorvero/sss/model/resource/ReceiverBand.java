package edu.lorvero.sss.model.resource;

import edu.lorvero.sss.measure.Frequency;
import edu.lorvero.sss.measure.FrequencyRange;
import edu.lorvero.sss.util.EnumerationUtility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The receiver bands of the EVLA front ends, declared from low to high frequency. Each band has a
 * nominal range and one extended range, which is also the range its local oscillators can tune
 * to. Frequencies are in GHz.
 */
public enum ReceiverBand {
    EVLA_4 ("4",  "4", "0.058", "0.084", "0.050", "0.090"),
    EVLA_P ("P",  "P", "0.224", "0.480", "0.200", "0.500"),
    EVLA_L ("L",  "L", "1.0",   "2.0",   "0.7",   "2.4"),
    EVLA_S ("S",  "S", "2.0",   "4.0",   "1.8",   "4.2"),
    EVLA_C ("C",  "C", "4.0",   "8.0",   "3.8",   "8.2"),
    EVLA_X ("X",  "X", "8.0",   "12.0",  "7.8",   "12.3"),
    EVLA_Ku("Ku", "U", "12.0",  "18.0",  "11.8",  "18.2"),
    EVLA_K ("K",  "K", "18.0",  "26.5",  "17.8",  "26.7"),
    EVLA_Ka("Ka", "A", "26.5",  "40.0",  "26.3",  "40.2"),
    EVLA_Q ("Q",  "Q", "40.0",  "50.0",  "38.0",  "50.5");

    /** Orders bands by the low end, then the high end, of their nominal ranges. */
    public static final Comparator<ReceiverBand> LOW_TO_HIGH_COMPARATOR = new Comparator<ReceiverBand>() {
        public int compare(ReceiverBand b1, ReceiverBand b2) {
            int result = b1.nominal.getLowFrequency().compareTo(b2.nominal.getLowFrequency());
            return (result != 0) ? result
                                 : b1.nominal.getHighFrequency().compareTo(b2.nominal.getHighFrequency());
        }
    };

    private static final String TUNABLE = "tunable";

    private final String displayName;
    private final String frequencyName;
    private final FrequencyRange nominal;
    private final FrequencyRange tunable;

    private ReceiverBand(String display, String freqName, String nomLow, String nomHigh, String extLow,
                         String extHigh) {
        this.displayName = display;
        this.frequencyName = freqName;
        this.nominal = new FrequencyRange(new Frequency(nomLow), new Frequency(nomHigh));
        this.tunable = new FrequencyRange(new Frequency(extLow), new Frequency(extHigh));
    }

    /** The short band code, e.g. "Ku". */
    public String getDisplayName() {
        return this.displayName;
    }

    /** The one-letter code of the band in the VLA's control system, e.g. "U" for Ku. */
    public String getFrequencyName() {
        return this.frequencyName;
    }

    public FrequencyRange getNominalRange() {
        return this.nominal.clone();
    }

    /**
     * The ranges beyond the nominal one, innermost first; each contains the one before it.
     */
    public List<NamedRange> getExtendedRanges() {
        List<NamedRange> ranges = new ArrayList<NamedRange>();
        ranges.add(new NamedRange(TUNABLE, this.tunable.clone()));
        return ranges;
    }

    /** The outermost range of this band. */
    public FrequencyRange getWidestRange() {
        List<NamedRange> ranges = getExtendedRanges();
        return ranges.isEmpty() ? getNominalRange() : ranges.get(ranges.size() - 1).getRange();
    }

    /** The sky frequencies this band's local oscillators can be tuned to. */
    public FrequencyRange getTuningLimits() {
        return this.tunable.clone();
    }

    public static List<ReceiverBand> sortByFrequencyLowToHigh(Collection<ReceiverBand> bands) {
        List<ReceiverBand> sorted = new ArrayList<ReceiverBand>(bands);
        Collections.sort(sorted, LOW_TO_HIGH_COMPARATOR);
        return sorted;
    }

    @Override
    public String toString() {
        return EnumerationUtility.getSharedInstance().enumToUpperString(this);
    }

    public static ReceiverBand fromString(String text) {
        return EnumerationUtility.getSharedInstance().enumFromString(ReceiverBand.class, text);
    }

    /**
     * A frequency range with a name, such as "tunable".
     */
    public static class NamedRange {
        private final String name;
        private final FrequencyRange range;

        private NamedRange(String name, FrequencyRange range) {
            this.name = name;
            this.range = range;
        }

        public String getName() {
            return this.name;
        }

        public FrequencyRange getRange() {
            return this.range;
        }
    }
}
