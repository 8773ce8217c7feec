package edu.lorvero.sss.model.project;

import edu.lorvero.sss.measure.TimeDuration;
import edu.lorvero.sss.model.project.scan.ScanIntent;

import javax.xml.bind.annotation.XmlType;

/**
 * ServiceCalibration defines a type of calibration and the options associated
 * with when it should be performed in relation to a scheduling block.
 */
@XmlType(propOrder = {"type", "timing", "allowableSeparation"})
public class ServiceCalibration implements Cloneable {

    // None of these fields is ever null, because every setter substitutes a default for null.
    // equals and hashCode dereference all three without null checks and rely on this.
    private ScanIntent               type                  = ScanIntent.OTHER;
    private ServiceCalibrationTiming timing                = ServiceCalibrationTiming.getDefault();
    private TimeDuration             allowableSeparation   = new TimeDuration();

    /**
     * Sets the calibration type.
     * 
     * @param calibrationType the calibration type;
     *     if null, OTHER is used
     */
    public void setType(ScanIntent calibrationType) {
        // Null becomes OTHER, so getType never returns null.
        type = (calibrationType == null) ? ScanIntent.OTHER : calibrationType;
    }
    
    /**
     * Gets the calibration type.
     * 
     * @return the calibration type
     */
    public ScanIntent getType() {
        return type;
    }

    /**
     * Sets the timing of the calibration in respect to the scheduling block.
     * 
     * @param newTiming the timing;
     *     if null - EITHER_BEFORE_OR_AFTER_SCHEDULING_BLOCK is used
     */
    public void setTiming(ServiceCalibrationTiming newTiming) {
        timing = (newTiming == null) ? ServiceCalibrationTiming.getDefault() : newTiming;
    }

    /**
     * Gets the timing of the calibration in respect to the scheduling block.
     * 
     * @return the timing
     */
    public ServiceCalibrationTiming getTiming() {
        return timing;
    }

    /**
     * Sets the maximum amount of acceptable separation between 
     * the scheduling block for which a calibration is needed and 
     * the calibration block itself.
     * @param separation the amount of separation allowed;
     *     if null - setting to empty TimeDuration
     */
    public void setAllowableSeparation(TimeDuration separation) {
        // The caller's TimeDuration instance is stored as given. Later changes the caller makes to
        // it show up here and alter equals and hashCode.
        allowableSeparation = (separation == null) ? new TimeDuration() : separation;
    }
    
    /**
     * Gets the maximum amount of acceptable separation between 
     * the scheduling block for which a calibration is needed and 
     * the calibration block itself.
     * 
     * @return the amount of separation allowed
     */
    public TimeDuration getAllowableSeparation() {
        // This returns the held instance, so changing it changes this calibration and its hash
        // code.
        return allowableSeparation;
    }

    /**
     * Creates a separate copy of the specified ServiceCalibration.
     * Note that changes in the original are not reflected in any clone
     * and vice-versa.
     * 
     * @return a separate copy
     */
    @Override
    public ServiceCalibration clone() {
        ServiceCalibration clone = null;
        try {
            clone = (ServiceCalibration)super.clone();
            // super.clone shares the TimeDuration reference, so it is cloned explicitly. type and
            // timing are enum constants and can safely be shared.
            clone.allowableSeparation = allowableSeparation.clone();
            return clone;
        } catch (Exception ex) {
            // This class implements Cloneable, so super.clone does not throw here. Any failure is
            // rethrown unchecked to keep the signature free of checked exceptions.
            throw new RuntimeException(ex);
        }
    }
    
    /**
     * Determines if two ServiceCalibration objects are considered to be logically equal.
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

        // An exact class match, rather than instanceof, keeps equals symmetric between this class
        // and any subclass.
        if (!o.getClass().equals(this.getClass())) {
            return false;
        }

        ServiceCalibration other = (ServiceCalibration)o;
        return (other.type.equals(this.type) &&
                other.timing.equals(this.timing) &&
                other.allowableSeparation.equals(this.allowableSeparation));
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
        // The hash uses the same three fields as equals, so equal calibrations produce equal
        // hashes.
        int result = 17;
        
        result = result*37 + type.hashCode();
        result = result*37 + timing.hashCode();
        result = result*37 + allowableSeparation.hashCode();
 
        return result;
    }
}
