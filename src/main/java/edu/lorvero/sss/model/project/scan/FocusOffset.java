package edu.lorvero.sss.model.project.scan;

import edu.lorvero.sss.measure.Distance;
import edu.lorvero.sss.measure.DistanceUnits;
import edu.lorvero.sss.measure.TimeDuration;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Defines the location and duration of a focus offset.
 * <p>
 * Offsets are specified as a length away from an initial default position.
 * If the offset is negative, the motion is along the minus Z axis in relation
 * to the subreflector.
 * </p>
 */
public class FocusOffset implements Cloneable, Comparable<FocusOffset> {

    /**
     * The default type must be a duration type, because setDurationType substitutes it for null
     * and then checks isDuration. A non-duration default would make setDurationType(null) throw.
     */
    private static final ScanTimeType DEFAULT_TYPE   = ScanTimeType.ON_SOURCE_SIDEREAL;
    /**
     * All three fields are never null, which compareTo, equals and hashCode rely on. Only the
     * default is in millimetres; setters may supply any unit.
     */
    private   Distance                offsetLength   = new Distance("0.0", DistanceUnits.MILLIMETER);
    private   TimeDuration            timeAtOffset   = new TimeDuration();
    private   ScanTimeType            durationType   = DEFAULT_TYPE;

    /**
     * Sets the length of the offset from the initial default position of
     * the subreflector. If negative, the motion is assumed to be along
     * the minus z axis in relation to the subreflector.
     * 
     * @param offset a linear distance away from the start position
     *     if there is no value entered, the value is zero
     */
    public void setOffsetLength(Distance offset) {
        // The caller's Distance instance is stored as given, so later changes to it alter this
        // offset, its ordering and its hash.
        offsetLength = (offset == null) ? new Distance("0.0", DistanceUnits.MILLIMETER) : offset;
    }

    /**
     * Gets the length of the offset from the initial default position of
     * the subreflector.
     * 
     * @return the offset with distance away from the start position
     *     and a direction (positive(away from-) or negative(towards)
     */
    public Distance getOffsetLength() {
        return offsetLength;
    }

    /**
     * Sets the length of time the subreflector is scheduled to remain
     * at this offset position. This length of time does not include 
     * the time it takes to move to the offset position.
     * 
     * @param duration the duration of time
     *     if the value is null, the value is zero for this field.
     */
    public void setTimeAtOffset(TimeDuration duration) {
        // The argument is stored as given. Null becomes a fresh empty duration rather than a
        // shared instance.
        timeAtOffset = (duration == null) ? new TimeDuration() : duration;
    }

    /**
     * Gets the duration of time the subreflector is scheduled to remain
     * at this offset position.
     * 
     * @return the duration
     */
    public TimeDuration getTimeAtOffset() {
        return timeAtOffset;
    }

    /**
     * Sets the type of time for duration for the time that the 
     * subreflector is scheduled to remain at the offset position.
     * 
     * @param newType the type of time; if there is no value entered, ON_SOURCE_SIDEREAL is the default.
     * @throws IllegalArgumentException if newType is not a duration type
     */
    @XmlAttribute(required=true)
    public void setDurationType(ScanTimeType newType) {
        // Null is replaced before the duration check, so null never throws.
        if (newType == null) {
            newType = DEFAULT_TYPE;
        }
        // On rejection durationType keeps its previous value.
        if (!newType.isDuration()) {
            throw new IllegalArgumentException("newType '" + newType + "' must be a duration type.");
        }
        durationType = newType;
    }

    /**
     * Gets the type of time for the duration the subreflector is scheduled
     * to remain at this offset position.
     * 
     * @return the duration type
     */
    public ScanTimeType getDurationType() {
        return durationType;
    }

    /**
     * Sets the duration type and time at offset from the given spec.
     * 
     * @param newSpec a time specification from which this field values are set
     */
    @XmlTransient
    public void setTimeSpec(ScanTimeSpecification newSpec) {
        // The type is set first, so if it throws, timeAtOffset is left unchanged. newSpec must not
        // be null.
        setDurationType(newSpec.getTimeType());
        setTimeAtOffset(newSpec.getDuration());
    }

    /**
     * Gets a time specification built from the duration type and the
     * time the subreflector is scheduled to remain at this offset position.
     * 
     * @return the time specification
     */
    public ScanTimeSpecification getTimeSpec() {
        ScanTimeSpecification spec = new ScanTimeSpecification();
        // A new specification is built on every call from the current field values.
        spec.set(durationType, timeAtOffset);
        return spec;
    }

    /**
     * Provides a string that represents all of the values in this focus offset object.
     * 
     * @return the various values of an offset as a delimited string
     */
    @Override
    public String toString() {
        // The fields are joined by commas in the order length, time, type.
        StringBuilder buff = new StringBuilder();
        buff.append(offsetLength);
        buff.append(',').append(timeAtOffset);
        buff.append(',').append(durationType);

        return buff.toString();
    }

    /**
     * Provides whether this focus offset should be ordered before, after, or
     * as equal to another offset.
     * 
     * @param other another focus offset to compare.
     * @return a negative integer, zero or a positive integer as this focus offset
     *     is less than, equal to, or greater than the specified object
     */
    @Override
    public int compareTo(FocusOffset other) {
        int result;

        // Note: ordering is by offset length, duration, then type.
        // if undefined or equal, try the next one.
        result = offsetLength.compareTo(other.offsetLength);

        if (result != 0) {
            return result;
        }

        result = timeAtOffset.compareTo(other.timeAtOffset);
        if (result != 0) {
            return result;
        }

        // Enum compareTo follows the declaration order of ScanTimeType.
        return durationType.compareTo(other.durationType);
    }

    /**
     * Creates a separate copy of a given FocusOffset object that may be changed.
     * Note that changes in the original are not reflected in any clone and
     * vice-versa.
     * 
     * @return a separate copy
     */
    @Override
    public FocusOffset clone() {
        FocusOffset clone = null;
        try {
            clone = (FocusOffset)super.clone();
            // The mutable measures are cloned so the copy shares none of them. durationType is an
            // enum constant and is shared.
            clone.offsetLength = offsetLength.clone();
            clone.timeAtOffset = timeAtOffset.clone();

            return clone;
        } catch (Exception ex) {
            // This class implements Cloneable, so super.clone does not throw here. Any failure is
            // rethrown unchecked.
            throw new RuntimeException(ex);
        }
    }
    
    /**
     * Determines if two FocusOffset objects are considered to be logically equal.
     * 
     * @param o an object to be tested for equality
     * @return true if all properties of two objects, o and this, are logically equal.
     *     false otherwise including the particular situation where
     *     o is null.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }

        if (o == this) {
            return true;
        }

        // An exact class match keeps equals symmetric with any subclass.
        if (!o.getClass().equals(this.getClass())) {
            return false;
        }

        FocusOffset other = (FocusOffset)o;
        return (other.durationType.equals(this.durationType) &&
                other.offsetLength.equals(this.offsetLength) &&
                other.timeAtOffset.equals(this.timeAtOffset));
    }

    /**
     * Generates a hash code for this object that is used in hashing to determine uniqueness.
     * The values in each property involved in equality are used to 
     * generate the result.
     * 
     * @return an integer for use in hash tables
     */
    @Override
    public int hashCode() {
        int result = 17;

        // The fields are combined in a different order than equals lists them, but it is the same
        // three fields, which is what keeps equal offsets hashing alike.
        result = result*37 + offsetLength.hashCode();
        result = result*37 + durationType.hashCode();
        result = result*37 + timeAtOffset.hashCode();

        return result;
    }
}
