package edu.lorvero.sss.model.project.scan;

import edu.lorvero.sss.measure.Distance;
import edu.lorvero.sss.measure.DistanceUnits;
import edu.lorvero.sss.measure.TimeDuration;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A FocusScan contains a list of offsets to be cycled through.
 */
@XmlRootElement
public class FocusScan extends Scan {

	/**
	 * The list is never null, because setOffsets substitutes an empty list. toSummaryString,
	 * equals and hashCode rely on that.
	 */
	private List<FocusOffset> offsets = new ArrayList<FocusOffset>();

	/**
	 * The constructor is package-private, so code outside this package cannot create a FocusScan
	 * directly.
	 */
	FocusScan() {
		super();
	}

    /**
     * Sets the list of focus offsets.
     * 
     * @param replacementList the offsets that apply to this scan
     *     if null, an empty list is set
     */
	public void setOffsets(List<FocusOffset> replacementList) {
	    // The caller's list is stored as given, not copied. Later changes through either reference
	    // affect both.
	    offsets = (replacementList == null) ? new ArrayList<FocusOffset>() : replacementList;
	}
	
	/**
	 * Gets the list of focus offsets.
	 * Modifications to the returned list will directly effect this scan's set of offsets.
	 * 
	 * @return the list of current offsets.
	 */
	@XmlElementWrapper
	@XmlElement(name="focusOffset")
	public List<FocusOffset> getOffsets() {
		return offsets;
	}
	
    /**
     * Sorts the set of offsets smallest to largest by offset length.
     * Offsets with the same distance are sorted by time at offset and then by type.
     * This sorting changes the ordering of the offsets as a side-effect of a call.
     * The results reflect a modification of the contents of offsets.
     * 
     * @return the sorted set of offsets in this scan
     */
    public List<FocusOffset> sortOffsets() {
        // Sorting is in place using FocusOffset.compareTo. The same list is returned, not a copy.
        Collections.sort(offsets);
        return offsets;
    }

	/**
	 * Adds focus offsets symmetric around zero to the 
	 * subreflector focus stopping points.
	 * <p>
	 * <b>Note:</b> the number of offsets added is 2xnumberOfPositiveOffsets+1
	 * as the added offsets include zero plus positive and negative lengths.
	 * The lowest (most negative) offset is added first.
	 * The stopping points are negative integral multiples of
	 * incrementalOffset up through and including zero and 
	 * positive integral multiples of incrementalOffset from 1 through
	 * and including numberOfPositiveOffsets.
	 * The timeAtOffset is used for all focus offsets.
	 * </p> 	 
	 * @param numberOfPositiveOffsets the number of offsets beyond zero that are
	 *     requested to be added; if zero, only the offset at zero is added.
	 * @param incrementalOffset the size between the offset stopping points, must be 
	 *     greater than zero
	 * @param timeAtOffset the amount of time desired to be spent at each stopping point.
	 * @throws IllegalArgumentException if either numberOfPositiveOffsets is negative
	 *     or if incrementalOffset is less than or equal to zero
	 */
	public void addOffsets(
	        int numberOfPositiveOffsets, 
	        Distance incrementalOffset,
	        TimeDuration timeAtOffset) {
		
		// Arguments are checked before anything is added, so a rejected call leaves the offsets
		// unchanged.
		validateParameters(numberOfPositiveOffsets, incrementalOffset, timeAtOffset);

		BigDecimal increment = incrementalOffset.getValue();
		DistanceUnits units  = incrementalOffset.getUnits();
		
		FocusOffset offset;
		// The start is -n times the increment. For n = 2 and an increment of 0.5 mm this gives
		// -1.0, -0.5, 0.0, 0.5 and 1.0, which is 2n+1 offsets.
		BigDecimal length = increment.multiply(new BigDecimal(-numberOfPositiveOffsets));
		
		// i only counts the 2n+1 iterations; its value is not used.
		for (int i = 1 + 2*numberOfPositiveOffsets; i > 0; i--) {
		    offset = new FocusOffset();
		    offset.setOffsetLength(new Distance(length, units));
		    // The value is set into the offset's own TimeDuration instead of assigning the
		    // argument, so offsets do not share one instance.
		    offset.getTimeAtOffset().set(timeAtOffset);
		    
		    offsets.add(offset);
		    // BigDecimal addition is exact, so the middle point is exactly zero.
		    length = length.add(increment);
		}
	}
	
    /**
     * Adds numberOfOffsets focus offsets to the subreflector 
     * focus stopping points.
     * <p> 
     * <b>Note:</b> the number of offsets added equals numberOfOffsets and
     * the first and last added offsets are minimumOffset and maximumOffset,
     * respectively. The stopping points are values within the range where
     * the first offset equals the minimumOffset and additional intermediate offsets 
     * are successive (previous + incrementA), where incrementA = 
     * (maximumOffset - minimumOffset)/(numberOfOffsets - 1).
     * All offsets are at the supplied timeAtOffset.
     * <br />
     * <b>Note:</b>
     * The minimumOffset and maximumOffset may be negative. Negative values imply the 
     * focus point needs to be moved towards the subreflector as the value decreases.
     * Conversely, greater (and more positive) values of offset imply the focus point
     * needs to be moved away from the subreflector.
     * It is required that the minimumOffset be less than the maximumOffset. If this 
     * is not true, an IllegalArgumentException will be thrown.
     * </p>
     * 
     * @param minimumOffset the first stopping point (inclusive).
     * @param maximumOffset the last stopping point (inclusive).
     * @param numberOfOffsets the number of offsets to add;
     *     if less than one, no offsets are added.
     * @param timeAtOffset the amount of time desired to be spent at each stopping point.
     * 
     * @throws IllegalArgumentException if minimumOffset is greater than or equal to maximumOffset
     */
    public void addOffsets(
            Distance minimumOffset,
            Distance maximumOffset, 
            int numberOfOffsets,
            TimeDuration timeAtOffset) {
                
        // This runs before the count check, so min >= max throws even when numberOfOffsets is
        // below one.
        validateParameters(minimumOffset, maximumOffset, numberOfOffsets, timeAtOffset);
        
        if (numberOfOffsets < 1) {
            return;
        }
        
        // Counts of one and two skip the division by (n - 1), which would be zero for one. These
        // offsets keep the given Distance instances in their own units and share one timeAtOffset
        // instance.
        if (numberOfOffsets <= 2) {
            FocusOffset lowestOffset = new FocusOffset();
            lowestOffset.setOffsetLength(minimumOffset);
            lowestOffset.setTimeAtOffset(timeAtOffset);
            offsets.add(lowestOffset);
            
            if (numberOfOffsets == 2) {
                FocusOffset highestOffset = new FocusOffset();
                highestOffset.setOffsetLength(maximumOffset);
                highestOffset.setTimeAtOffset(timeAtOffset);
                offsets.add(highestOffset);
            }
            return;
        }
        
        FocusOffset offset;
        // All computed points use the maximum's units. The minimum is converted first so the
        // subtraction happens in a single unit.
        DistanceUnits units = maximumOffset.getUnits();
        BigDecimal length = minimumOffset.toUnits(units);
        // The quotient is computed to DECIMAL128 precision, not the scale of the difference. For
        // -1.0 to 1.0 with 5 offsets, 2.0/4 = 0.5 gives -1.0, -0.5, 0.0, 0.5, 1.0. The last point
        // is the maximum itself.
        BigDecimal increment = maximumOffset.getValue().subtract(length).divide(
                new BigDecimal(numberOfOffsets - 1), MathContext.DECIMAL128);
        
        for (int i = numberOfOffsets; i > 0; i--) {
            if (i == 1) {
                length = maximumOffset.getValue();
            }
            offset = new FocusOffset();
            offset.getTimeAtOffset().set(timeAtOffset);
            offset.setOffsetLength(new Distance(length, units));
            offsets.add(offset);
            
            length = length.add(increment);
        }
    }
    
    /**
     * Ensures the number of positive offsets is not negative and the increment
     * is positive.
     * 
     * @param numberOfPositiveOffsets must be zero or more
     * @param incrementalOffset must be positive
     * @throws IllegalArgumentException if numberOfPositiveOffsets is negative
     *     or if incrementalOffset is less than or equal to zero
     */
    private void validateParameters(
            int numberOfPositiveOffsets, 
            Distance incrementalOffset,
            TimeDuration timeAtOffset) {
        String errMsgStart = "Illegal value for ";
        if (numberOfPositiveOffsets < 0) {
            StringBuilder errMsg = new StringBuilder(errMsgStart);
            errMsg.append("numberOfPositiveOffsets (").append(numberOfPositiveOffsets).
                append("): value may not be negative.");
            throw new IllegalArgumentException(errMsg.toString());
        }
        
        // signum rejects both zero and negative increments. A null incrementalOffset throws
        // NullPointerException here.
        if (incrementalOffset.getValue().signum() <= 0) {
            StringBuilder errMsg = new StringBuilder(errMsgStart);
            errMsg.append("incrementalOffset (").append(incrementalOffset).
            append("): value must be positive.");
            throw new IllegalArgumentException(errMsg.toString());
        }
    }
    
    /**
     * Ensures minimumOffset is less than maximumOffset.
     * 
     * @param minimumOffset must be less than maximumOffset
     * @param maximumOffset must be greater than minimumOffset
     * @param numberOfOffsets not checked
     * @param timeAtOffset not checked
     * @throws IllegalArgumentException if minimumOffset is greater than or equal to maximumOffset
     */
    private void validateParameters(
            Distance minimumOffset,
            Distance maximumOffset, 
            int numberOfOffsets,
            TimeDuration timeAtOffset) {

        // Equal values are also rejected, so min == max throws even when only one offset is
        // requested.
        if (minimumOffset.compareTo(maximumOffset) >= 0) {
            StringBuilder errMsg = new StringBuilder("The minimum offset (");
            errMsg.append(minimumOffset.toString()).
            append(") must be less than the maximum offset (").
            append(maximumOffset.toString()).append(").");
            throw new IllegalArgumentException(errMsg.toString());
        }
    }
    
	/**
	 * Gets a string representing this scan that can be logged.
	 * For this scan type, a string similar to that returned by a string like:
	 *     base name + ", offsetCnt=" + offsets.size()
	 * 
	 * @return a string giving a synopsis for the data in this scan.
	 */
	@Override
	public String toSummaryString() {
		StringBuilder buff = new StringBuilder(super.toSummaryString());
		buff.append(", offsetCnt=").append(offsets.size());
		
		return buff.toString();
	}

	/**
	 * Creates a clone of this scan.
	 * Clones of each of the offsets are created for the 
	 * clone of this scan.
	 * Note that changes in the original are not reflected in any clone and
	 * vice-versa.
	 * 
	 * @return a separate copy of this scan
	 */
	@Override
	public FocusScan clone() {
		FocusScan clone = null;
		try {
			clone = (FocusScan)super.clone();
			// A fresh list of cloned offsets means neither the list nor any offset is shared with
			// the original.
			clone.offsets = new ArrayList<FocusOffset>();
			for (FocusOffset fo : offsets) {
				clone.offsets.add(fo.clone());
			}
			
			return clone;
		} catch (Exception ex) {
			// Any clone failure is rethrown unchecked to keep the signature free of checked
			// exceptions.
			throw new RuntimeException(ex);
		}
	}
	
	/**
	 * Determines if two FocusScan objects are considered to be logically equal.
	 * 
	 * @param o an object to be tested for equality
     * @return true if all properties of two objects, o and this, are logically equal.
     *     false otherwise including the particular situation where
     *     o is null.
	 */
	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		
		// The cast below assumes Scan.equals returned false for null and for objects of another
		// class.
		if (!super.equals(o)) {
			return false;
		}

		FocusScan other = (FocusScan)o;
		// List equality is order-sensitive, so sortOffsets can change whether two scans are equal.
		return (other.offsets.equals(this.offsets));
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
		// The superclass hash is combined with the list hash, which is order-sensitive just like
		// equals.
		int result = 37 * super.hashCode();
		
        result = result*37 + this.offsets.hashCode();

		return result;
	}
}
