package edu.lorvero.sss.model.project.scan;

import edu.lorvero.sss.measure.TimeDuration;
import edu.lorvero.sss.measure.TimeOfDay;
import edu.lorvero.sss.util.ObjectUtility;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * The timing of a scan: its {@link ScanTimeType} with the duration, the UT time or the LST that
 * the type calls for.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ScanTimeSpecification implements Cloneable {

    @XmlAttribute(required = true)
    private ScanTimeType timeType;
    @XmlElement
    private TimeDuration duration;
    @XmlElement
    private Date time;
    @XmlElement
    private TimeOfDay lst;

    public ScanTimeSpecification() {
        reset();
    }

    /**
     * Restores the default type with a zero duration.
     */
    public void reset() {
        set(ScanTimeType.getDefault(), null);
    }

    /**
     * Sets a duration type and its duration; a null duration becomes a zero one.
     * @throws IllegalArgumentException if the type is not a duration type.
     */
    public void set(ScanTimeType newType, TimeDuration newDuration) {
        if (!newType.isDuration()) {
            throw new IllegalArgumentException("'" + newType + "' is not a duration type.");
        }
        timeType = newType;
        duration = newDuration == null ? new TimeDuration() : newDuration;
        time = null;
        lst = null;
    }

    public ScanTimeType getTimeType() { return timeType; }

    public TimeDuration getDuration() { return duration; }

    /** The UT start or stop time; null unless the type is a UT start or stop. */
    public Date getTime() { return time; }

    /** The start or stop LST; null unless the type is an LST start or stop. */
    public TimeOfDay getLst() { return lst; }

    public boolean isSiderealTime() { return timeType.isSidereal(); }

    public boolean isUniversalTime() { return !timeType.isSidereal(); }

    public boolean isStopTime() { return timeType.isStopTime(); }

    public boolean isTotalDuration() { return timeType.isTotalDuration(); }

    @Override
    public ScanTimeSpecification clone() {
        try {
            ScanTimeSpecification clone = (ScanTimeSpecification) super.clone();
            clone.duration = duration == null ? null : duration.clone();
            clone.time = time == null ? null : (Date) time.clone();
            clone.lst = lst == null ? null : lst.clone();
            return clone;
        }
        catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) { return true; }
        if (!(o instanceof ScanTimeSpecification)) { return false; }
        ScanTimeSpecification other = (ScanTimeSpecification) o;
        return timeType == other.timeType && ObjectUtility.objectsAreEqual(duration, other.duration)
                && ObjectUtility.objectsAreEqual(time, other.time) && ObjectUtility.objectsAreEqual(lst, other.lst);
    }

    @Override
    public int hashCode() {
        int result = timeType.hashCode();
        result = 37 * result + ObjectUtility.hashCode(duration);
        result = 37 * result + ObjectUtility.hashCode(time);
        return 37 * result + ObjectUtility.hashCode(lst);
    }
}
