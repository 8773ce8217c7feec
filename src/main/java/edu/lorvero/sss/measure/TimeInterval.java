package edu.lorvero.sss.measure;

import edu.lorvero.sss.util.DateUtility;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A span of time between two dates. The start is inside the interval and the end is not. The
 * dates are copied in and out, so callers never share them with the interval.
 */
@XmlType(propOrder = {"start", "end"})
public class TimeInterval implements Cloneable, Comparable<TimeInterval> {

    private static final String SEPARATOR = "/";
    @XmlElement
    private Date start;
    @XmlElement
    private Date end;

    /**
     * The default interval runs from DateUtility's early date to its late date, so it holds every
     * date the application uses.
     */
    public TimeInterval() {
        reset();
    }

    public TimeInterval(Date from, Date to) {
        set(from, to);
    }

    public void reset() {
        start = DateUtility.createEarlyDate();
        end = DateUtility.createLateDate();
    }

    /**
     * Sets both endpoints. The end may equal the start but not precede it.
     */
    public void set(Date from, Date to) {
        if (from == null || to == null) {
            throw new IllegalArgumentException("Cannot configure TimeInterval with a null Date.");
        }
        if (to.before(from)) {
            throw new IllegalArgumentException("The end " + to + " is before the start " + from + ".");
        }
        start = (Date) from.clone();
        end = (Date) to.clone();
    }

    public Date getStart() {
        return (Date) start.clone();
    }

    public Date getEnd() {
        return (Date) end.clone();
    }

    public TimeDuration getDuration() {
        return new TimeDuration(BigDecimal.valueOf(end.getTime() - start.getTime()), TimeUnits.MILLISECOND);
    }

    /**
     * The midpoint, truncated to the millisecond.
     */
    public Date getCenterTime() {
        return new Date(start.getTime() + (end.getTime() - start.getTime()) / 2);
    }

    public boolean contains(Date time) {
        return !time.before(start) && time.before(end);
    }

    /**
     * Returns true if one interval ends exactly where the other starts, in either order.
     */
    public boolean isContiguousWith(TimeInterval other) {
        return start.equals(other.end) || end.equals(other.start);
    }

    /**
     * Returns start/end in ISO 8601 form, in UTC.
     */
    @Override
    public String toString() {
        DateFormat formatter = makeFormatter();
        return formatter.format(start) + SEPARATOR + formatter.format(end);
    }

    /**
     * Parses start/end text. Each endpoint is either in the form toString writes or a UTC date
     * such as 2010-03-31. Null or empty text gives the default interval.
     */
    public static TimeInterval parse(String intervalText) {
        TimeInterval newInterval = new TimeInterval();
        if (intervalText != null && !intervalText.equals("")) {
            String[] endPoints = intervalText.split(SEPARATOR, -1);
            if (endPoints.length != 2) {
                throw new IllegalArgumentException("Could not parse " + intervalText + " using "
                        + SEPARATOR + ".  Found " + endPoints.length + " endpoints. There should be 2.");
            }
            newInterval.set(parseDate(endPoints[0].trim()), parseDate(endPoints[1].trim()));
        }
        return newInterval;
    }

    private static Date parseDate(String text) {
        try {
            return makeFormatter().parse(text);
        } catch (ParseException ex) {
            SimpleDateFormat dayFormatter = new SimpleDateFormat("yyyy-MM-dd");
            dayFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                return dayFormatter.parse(text);
            } catch (ParseException dayEx) {
                throw new IllegalArgumentException("Could not parse the date " + text, dayEx);
            }
        }
    }

    private static DateFormat makeFormatter() {
        DateFormat formatter = DateUtility.makeIso8601Formatter();
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formatter;
    }

    /**
     * Orders by start, then by end.
     */
    @Override
    public int compareTo(TimeInterval other) {
        int answer = start.compareTo(other.start);
        return (answer != 0) ? answer : end.compareTo(other.end);
    }

    @Override
    public TimeInterval clone() {
        try {
            TimeInterval clone = (TimeInterval) super.clone();
            clone.start = (Date) start.clone();
            clone.end = (Date) end.clone();
            return clone;
        } catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else if (o == null || !o.getClass().equals(getClass())) {
            return false;
        }
        TimeInterval other = (TimeInterval) o;
        return other.start.equals(start) && other.end.equals(end);
    }

    @Override
    public int hashCode() {
        int result = 17;
        result = 37 * result + start.hashCode();
        result = 37 * result + end.hashCode();
        return result;
    }
}
