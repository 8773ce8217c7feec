package edu.lorvero.sss.measure;

import edu.lorvero.sss.math.RealInterval;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(propOrder = {"start", "end"})
public class TimeOfDayInterval implements Cloneable {

    // Uses the 34-digit width of DECIMAL128 but rounds HALF_UP rather than DECIMAL128's HALF_EVEN.
    private final static MathContext PRECISION = new MathContext(MathContext.DECIMAL128.getPrecision(), RoundingMode.HALF_UP);
    private final static BigDecimal BD_TWO = new BigDecimal("2.0", PRECISION);
    @XmlElement
    private TimeOfDay start;
    @XmlElement
    private TimeOfDay end;

    public TimeOfDayInterval() {
        start = new TimeOfDay();
        end = new TimeOfDay();
        end.setToEndOfDay();
    }

    public TimeOfDayInterval(TimeOfDay from, TimeOfDay to) {
        setInterval(from, to);
    }

    /* Resets this interval to represent the entire day.  The start
     * will be the first moment in the day and the end will be the last.
     */
    public void reset() {
        // With a standard day length the existing endpoint objects are reused, so references got
        // from getStart or getEnd follow the reset. Any other day length gets fresh default
        // endpoints.
        if (start.getLengthOfDay().toUnits(TimeUnits.SECOND).compareTo(TimeOfDay.STANDARD_DAY_LENGTH) == 0) {
            start.set("0.0");
        } else {
            start = new TimeOfDay();
            end = new TimeOfDay();
        }
        // Runs in both branches, so afterwards the end is always the last moment of the day.
        end.setToEndOfDay();
    }

    /* Sets the endpoints of this object to the TimeOfDay objects.  Use
     * one through which you do not plan to set any of the objects.
     */
    public void set(TimeOfDay from, TimeOfDay to) {
        setInterval(from, to);
    }

    /* Parses the intervalText string to find interval endpoints.
     * The endpoints are separated by the separator and should be
     * parseable by TimeOfDay.  A null or empty intervalText resets
     * this interval.
     */
    public void set(String intervalText, String separator) {
        // Only null and "" reset. Blank text such as " " still goes to the parser.
        if (intervalText == null || intervalText.equals("")) {
            reset();
        } else {
            try {
                parseInterval(intervalText, separator);
            } catch (IllegalArgumentException ex) {
                throw ex;
            }
        }
    }

    /* Set the interval according to the string.  The endpoints are
     * separated by "/".
     */
    public void set(String intervalText) {
        set(intervalText, "/");
    }

    // Stores the given objects themselves, so later changes to them move this interval. The fields
    // are assigned only after both checks pass, so a rejected call leaves the interval unchanged.
    private void setInterval(TimeOfDay startTime, TimeOfDay endTime) {
        if (startTime != null && endTime != null) {
            if (!startTime.getLengthOfDay().equals(endTime.getLengthOfDay())) {
                throw new IllegalArgumentException("The endpoints must both have the "
                        + "same length of day.  Found start="
                        + startTime.getLengthOfDay() + ", end="
                        + endTime.getLengthOfDay());
            }
        } else {
            throw new IllegalArgumentException("Cannot configure TimeOfDayInterval "
                    + "with null TimeOfDay.");
        }
        start = startTime;
        end = endTime;

    }

    /*
     * This swaps the endpoints of this interval, producing the
     * complement.
     */
    public void switchEndpoints() {
        // After a swap the start is usually after the end, which contains treats as a span
        // wrapping past midnight.
        TimeOfDay temp = start;
        start = end;
        end = temp;
    }

    /*
    * Returns a complemented interval based on this interval.  The start
    * endopint will be this interval's end and the end point will be this
    * interval's start point.
    */
    public TimeOfDayInterval toComplement() {
        TimeOfDayInterval result = this.clone();
        result.switchEndpoints();
        return result;
    }

    /* Returns an array with two elements that represent his interval, split
     * at the point split.  The point of split may be outside the bounds of
     * the interval.
     */
    public TimeOfDayInterval[] split(TimeOfDay pointOfSplit) {
        // Both halves share this interval's endpoint objects. Only the split point is copied, once
        // per half, so editing one half's split point cannot move the other's.
        TimeOfDayInterval[] result = new TimeOfDayInterval[2];
        result[0] = new TimeOfDayInterval();
        result[1] = new TimeOfDayInterval();
        // contains is start-inclusive and end-exclusive. Splitting at start gives an empty first
        // half, and splitting at end falls to the else branch.
        if (contains(pointOfSplit)) {
            result[0].set(start, pointOfSplit.clone());
            result[1].set(pointOfSplit.clone(), end);
        } else {
            result[0].set(start, end);
            // A point outside the interval yields the whole interval plus a zero-length interval
            // at that point.
            result[1].set(pointOfSplit.clone(), pointOfSplit.clone());
        }
        return result;
    }

    /* Splits the interval at midnight.  If the interval contains midnight
     * it is split into two intervals; the first ends at the end of the day
     * and the second starts at midnight.  If not, the first element of the
     * array has the endpoints of this interval and the second is a
     * zero-length interval at midnight.
     */
    public TimeOfDayInterval[] splitAtMidnight() {
        // Midnight
        TimeOfDay midnight = new TimeOfDay();
        // Through contains, this throws IllegalArgumentException when this interval's length of
        // day differs from that of a new TimeOfDay.
        TimeOfDayInterval[] result = split(midnight);
        if (contains(midnight)) {
            // This depends on split having cloned the midnight point for each half. Moving this
            // end to end of day leaves the second half still starting at midnight.
            result[0].getEnd().setToEndOfDay();
        }
        return result;
    }

    /*
    * Returns the start time.
    */
    public TimeOfDay getStart() {
        return start;
    }

    /*
    * Returns the end time.
    */
    public TimeOfDay getEnd() {
        return end;
    }

    /* Returns the center moment of the interval.
     */
    public TimeOfDay getCenterTime() {
        TimeOfDay center = start.clone();
        // Example: 10:00 to 14:00 lasts 14400 s. Half is 7200 s, so the center is 12:00.
        BigDecimal halfDurationSeconds = getDuration().toUnits(TimeUnits.SECOND).divide(BD_TWO, PRECISION);
        center.add(halfDurationSeconds, TimeUnits.SECOND);
        return center;
    }

    /* Returns the duration of this interval.
     */
    public TimeDuration getDuration() {
        return start.timeUntil(end);
    }

    /**
     *  Returns true if the specified timeOfDay is contained within this interval.  Containment
     *  here is consistent with timeOfDay being between start (inclusive) and end (exclusive)
     * @param timeOfDay - Time to check for containment within this interval.
     * @return True if timeOfDay lies within this interval, False otherwise.
     */
    public boolean contains(TimeOfDay timeOfDay) {
        if (!timeOfDay.getLengthOfDay().equals(start.getLengthOfDay())) {
            throw new IllegalArgumentException("The tested time must have the same "
                    + "length of day as the endpoints.");
        }
        boolean result;
        // There are three cases. If start is before end, this is an ordinary half-open span. If
        // start is after end, the span wraps midnight, covering start to the end of day and the
        // day's beginning up to end. If the endpoints are equal, nothing is contained.
        if (this.start.isBefore(this.end)) {
            result = (this.start.equals(timeOfDay) || this.start.isBefore(timeOfDay)) && timeOfDay.isBefore(this.end);
        } else if (this.start.isAfter(this.end)) {
            result = this.start.equals(timeOfDay) || this.start.isBefore(timeOfDay) || timeOfDay.isBefore(this.end);
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Like contains(TimeOfDay), but the type says which endpoints are inside; null means
     * LOW_CLOSED_HIGH_OPEN, as in RealInterval.
     */
    public boolean contains(TimeOfDay timeOfDay, RealInterval.IntervalType type) {
        if (timeOfDay.equals(start)) {
            return type != RealInterval.IntervalType.OPEN && type != RealInterval.IntervalType.LOW_OPEN_HIGH_CLOSED;
        } else if (timeOfDay.equals(end)) {
            return type == RealInterval.IntervalType.CLOSED || type == RealInterval.IntervalType.LOW_OPEN_HIGH_CLOSED;
        }
        return contains(timeOfDay);
    }

    /*
    * Returns true if this interval contains all of the other interval.
    * Note that if they overlap exactly, each will contain the other.
    */
    public boolean contains(TimeOfDayInterval other) {
        return contains(other.getStart()) && contains(other.getEnd(), RealInterval.IntervalType.CLOSED);
    }

    /*
    * Returns the result of other.contains(this).
    */
    public boolean isContainedBy(TimeOfDayInterval other) {
        return other.contains(this);
    }

    /* Returns true if this entire interval is before the other interva.
    */
    public boolean isBefore(TimeOfDayInterval other) {
        // These comparisons use plain time order and treat no interval as wrapping past midnight.
        // An end equal to the other's start still counts as before, which matches the exclusive
        // end.
        return isBefore(other.start);
    }

    /* Returnstrue if this interval starts after the everything in  other
    * interval.
    */
    public boolean isAfter(TimeOfDayInterval other) {
        // Starting exactly at the other's end counts as after.
        return this.start.isAfter(other.end) || this.start.equals(other.end);
    }

    /*
    * Returns true if this interval is before the time.
    */
    public boolean isBefore(TimeOfDay timeOfDay) {
        return this.end.isBefore(timeOfDay) || this.end.equals(timeOfDay);
    }

    /* Returns true if the interval is after the time.
    */
    public boolean isAfter(TimeOfDay timeOfDay) {
        return this.start.isAfter(timeOfDay);
    }

    /* Returns true if this interval is contiguous with the other interval in
     * the sense that one's start time is equal to the other's end time.
     */
    public boolean isContiguousWith(TimeOfDayInterval other) {
        // Either order counts.
        return this.start.equals(other.end) || this.end.equals(other.start);
    }

    /**
     * Returns true if this interval shares at least one point in time in common with the specified interval.
     * @param otherInterval The interval to check for containment within this interval, or for containment of this interval.
     * @return True if this interval shares at least one point in common with otherInterval, False otherwise.
     */
    public boolean overlaps(TimeOfDayInterval otherInterval) {
        return this.contains(otherInterval.start) || otherInterval.contains(this.start);
    }

    /*
     * Returns true if this interval lasts a whole day, e.g. 00:00 to 24:00. Equal endpoints
     * make an empty interval, not a whole day.
     */
    public boolean spansWholeDay() {
        return getDuration().equals(start.getLengthOfDay());
    }

    /*
     * Same as spansWholeDay.
     */
    public boolean isFullDay() {
        return spansWholeDay();
    }

    /*
     * Iterates from the start in steps of the given duration through every time whose offset
     * from the start is at most the duration of this interval, so the end is included when a
     * step lands on it and an empty interval yields its start alone.
     */
    public Iterator<TimeOfDay> iterator(final TimeDuration step) {
        final TimeDuration length = getDuration();
        return new Iterator<TimeOfDay>() {
            private final TimeDuration offset = new TimeDuration();
            private final TimeOfDay next = start.clone();

            public boolean hasNext() {
                return offset.compareTo(length) <= 0;
            }

            public TimeOfDay next() {
                if (!hasNext()) {
                    throw new java.util.NoSuchElementException();
                }
                TimeOfDay result = next.clone();
                next.add(step);
                offset.add(step);
                return result;
            }
        };
    }

    /*
     * Returns copies of the intervals, sorted by start, with overlapping or touching ones merged.
     * A range wrapping past midnight stays one range. When any interval spans the whole day, the
     * result is that interval alone.
     */
    public static List<TimeOfDayInterval> toSortedAndCompressed(List<TimeOfDayInterval> intervals) {
        // Wrapping ranges are cut at midnight, so every piece runs forward within the day.
        List<TimeOfDayInterval> pieces = new ArrayList<TimeOfDayInterval>();
        for (TimeOfDayInterval interval : intervals) {
            if (interval.spansWholeDay()) {
                List<TimeOfDayInterval> whole = new ArrayList<TimeOfDayInterval>();
                whole.add(interval.clone());
                return whole;
            } else if (interval.start.isAfter(interval.end)) {
                TimeOfDay endOfDay = interval.start.clone();
                endOfDay.setToEndOfDay();
                pieces.add(new TimeOfDayInterval(interval.start.clone(), endOfDay));
                pieces.add(new TimeOfDayInterval(new TimeOfDay(), interval.end.clone()));
            } else {
                pieces.add(interval.clone());
            }
        }
        Collections.sort(pieces, new Comparator<TimeOfDayInterval>() {
            public int compare(TimeOfDayInterval a, TimeOfDayInterval b) {
                return a.start.getTimeSinceMidnight().compareTo(b.start.getTimeSinceMidnight());
            }
        });
        List<TimeOfDayInterval> result = new ArrayList<TimeOfDayInterval>();
        for (TimeOfDayInterval piece : pieces) {
            TimeOfDayInterval last = result.isEmpty() ? null : result.get(result.size() - 1);
            if (last != null && !piece.start.isAfter(last.end)) {
                if (piece.end.isAfter(last.end)) {
                    last.end = piece.end;
                }
            } else {
                result.add(piece);
            }
        }
        // A piece ending at 24:00 and one starting at 00:00 join again across midnight.
        int lastIndex = result.size() - 1;
        if (lastIndex > 0 && result.get(0).start.getTimeSinceMidnight().toUnits(TimeUnits.SECOND).signum() == 0
                && result.get(lastIndex).end.getTimeUntilMidnight().toUnits(TimeUnits.SECOND).signum() == 0) {
            result.get(lastIndex).end = result.remove(0).end;
        }
        return result;
    }

    /*
     * Returns true if the start and end times have
     * fracitonOfDay 0 and 1, respectively.
     */
    public boolean isInDefaultState() {
        // compareTo ignores scale, so 0.00 matches 0. The day-length test is needed because
        // fractions 0 and 1 hold for any day length.
        return this.start.toFractionOfDay().compareTo(BigDecimal.ZERO) == 0
                && this.end.toFractionOfDay().compareTo(BigDecimal.ONE) == 0
                && this.end.getLengthOfDay().toUnits(TimeUnits.SECOND).compareTo(TimeOfDay.STANDARD_DAY_LENGTH) == 0;
    }

    /* Returns a string of the format start-time/end-time.
    */
    @Override
    public String toString() {
        return toString("/");
    }

    /* Returns a string of the format start-time -endPointSeparator- end-time.
    */
    public String toString(String endPointSeparator) {
        StringBuilder buff = new StringBuilder();
        buff.append(this.start.toString());
        buff.append(endPointSeparator);
        buff.append(this.end.toString());
        return buff.toString();
    }

    /* Returns an interval corresponding to the intervalText char sequence.
     * Start and end times will be separated by / characters.
     */
    public static TimeOfDayInterval parse(String intervalText) {
        return parse(intervalText, "/");
    }

    /* Returns an interval corresponding to the text String.
     */
    public static TimeOfDayInterval parse(String intervalText, String endPointSeparator) {
        TimeOfDayInterval newInterval = new TimeOfDayInterval();
        // Null or "" yields the default whole-day interval rather than an error.
        if (intervalText != null && !intervalText.equals("")) {
            try {
                newInterval.parseInterval(intervalText, endPointSeparator);
            } catch (IllegalArgumentException ex) {
                throw ex;
            }
        }
        return newInterval;
    }

    private void parseInterval(String intervalText, String endPointSeparator) {
        // String.split takes a regular expression, so a separator such as "." or "|" must be
        // escaped. The -1 limit keeps trailing empty pieces, so "a/" counts as two endpoints and
        // "a/b/" as three.
        String[] endPoints = intervalText.split(endPointSeparator, -1);
        if (endPoints.length != 2) {
            throw new IllegalArgumentException("Could not parse " + intervalText + " using "
                    + endPointSeparator + ".  Found " + endPoints.length + " endpoints. There should be 2.");
        }
        setInterval(TimeOfDay.parse(endPoints[0]), TimeOfDay.parse(endPoints[1]));
    }

    @Override
    public TimeOfDayInterval clone() {
        TimeOfDayInterval clone = null;
        try {
            clone = (TimeOfDayInterval) super.clone();
            // The endpoints are copied so the clone and this interval change independently.
            clone.start = this.start.clone();
            clone.end = this.end.clone();
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
        return clone;
    }

    @Override
    public boolean equals(Object o) {
        // Classes must match exactly, so an instance of a subclass never equals an instance of
        // this class.
        if (o == this) {
            return true;
        } else if (o == null) {
            return false;
        } else if (!o.getClass().equals(this.getClass())) {
            return false;
        }
        TimeOfDayInterval otherTime = (TimeOfDayInterval) o;
        return otherTime.start.equals(this.start) && otherTime.end.equals(this.end);
    }

    @Override
    public int hashCode() {
        // Built from the same two fields as equals, so equal intervals hash alike.
        int result = 17;
        result = 37 * result + start.hashCode();
        result = 37 * result + end.hashCode();
        return result;
    }

}
