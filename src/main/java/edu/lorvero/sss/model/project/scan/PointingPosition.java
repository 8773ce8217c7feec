/*
 * Holds one scan position as a longitude and latitude offset from the target, plus how long to
 * stay there and the kind of duration that time is. Setters swap null for a fresh default, so
 * every field stays non-null and equals, hashCode and toString read them without checks.
 * getTimeSpec and setTimeSpec pack and unpack the duration pair as one ScanTimeSpecification, and
 * clone gives a copy whose angle and duration objects are its own.
 */
package edu.lorvero.sss.model.project.scan;

import edu.lorvero.sss.measure.Angle;
import edu.lorvero.sss.measure.TimeDuration;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Represents the offset of a scan from the center of its target.  
 * That offset is defined by <var>latitude</var> and <var>longitude</var> 
 * offsets in astronomical coordinates, NOT cartesian (xy) coordinates.
 */
public class PointingPosition implements Cloneable {

    /**
     * setDurationType falls back to this when given null.
     */
    private static final ScanTimeType DEFAULT_TYPE 
            = ScanTimeType.ON_SOURCE_SIDEREAL;

    private Angle longitude = new Angle();
    private Angle latitude = new Angle();
    /**
     * Stored by reference; PointingPattern.makeOffsets hands each position its own clone so they
     * do not share one duration.
     */
    private TimeDuration timeAtPosition = new TimeDuration();
    private ScanTimeType durationType = DEFAULT_TYPE;

    public void setLatitude(Angle latitude) {
        this.latitude = (latitude == null) ? new Angle() : latitude;
    }

    public Angle getLatitude() {
        return latitude;
    }

    public void setLongitude(Angle longitude) {
        this.longitude = (longitude == null) ? new Angle() : longitude;
    }

    public Angle getLongitude() {
        return longitude;
    }

    public void setTimeAtPosition(TimeDuration duration) {
        this.timeAtPosition = (duration == null) ? new TimeDuration() : duration;
    }

    public TimeDuration getTimeAtPosition() {
        return timeAtPosition;
    }

    /**
     * A non-duration type throws before assignment, leaving the previous type in place.
     */
    @XmlAttribute(required=true)
    public void setDurationType(ScanTimeType newType) {
        if (newType == null) {
            newType = DEFAULT_TYPE;
        }
        if (! newType.isDuration()) {
            throw new IllegalArgumentException("newType '" + newType + "'"
                                             + " must be a duration type.");
        }
        this.durationType = newType;
    }

    public ScanTimeType getDurationType() {
        return durationType;
    }

    @XmlTransient
    public void setTimeSpec(ScanTimeSpecification newSpec) {
        // Type is set first, so a spec with a non-duration type throws before the duration is
        // touched.
        setDurationType(newSpec.getTimeType());
        setTimeAtPosition(newSpec.getDuration());
    }

    /**
     * Builds a fresh spec on each call from the current fields.
     */
    public ScanTimeSpecification getTimeSpec() {
        ScanTimeSpecification spec
                = new ScanTimeSpecification();
        spec.set(durationType, timeAtPosition);
        return spec;
    }

    public String toString() {
        StringBuilder buff = new StringBuilder();
        buff.append(longitude);
        buff.append(',').append(latitude);
        buff.append(',').append(timeAtPosition);
        buff.append(',').append(durationType);
        return buff.toString();
    }

    /**
     * super.clone copies fields shallowly, so the two angles and the duration are cloned to keep
     * edits on the copy from reaching the original; durationType stays shared.
     */
    public PointingPosition clone() {
        PointingPosition clone = null;

        try {
            clone = (PointingPosition)super.clone();
            clone.latitude = latitude.clone();
            clone.longitude = longitude.clone();
            clone.timeAtPosition = timeAtPosition.clone();
        }
        catch (Exception ex) {
            //this should never happen
            throw new RuntimeException(ex);
        }

        return clone;
    }

    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }

        if (o == this) {
            return true;
        }

        // Exact class match, so a subclass instance never equals a plain PointingPosition.
        if (! o.getClass().equals(this.getClass())) {
            return false;
        }

        PointingPosition other = (PointingPosition)o;
        return this.durationType.equals(other.durationType)
            && this.latitude.equals(other.latitude)
            && this.longitude.equals(other.longitude)
            && this.timeAtPosition.equals(other.timeAtPosition);
    }

    /**
     * Uses the same four fields as equals, so equal positions give equal hashes.
     */
    public int hashCode() {
        int result = 17;
        result = 37 * result + latitude.hashCode();
        result = 37 * result + longitude.hashCode();
        result = 37 * result + durationType.hashCode();
        result = 37 * result + timeAtPosition.hashCode();
        return result;
    }
}
