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

/** A focus scan calls for a series of focus offsets to be performed.  The 
 * focus offsets are provided as a collection of {@link FocusOffset} objects.
 * 
 * In order to create focus offsets programmatically, the two <code>addOffset</code> 
 * methods are provided: one steps out from zero by a fixed increment, and the 
 * other spreads the offsets between a minimum and a maximum distance.
 *
 */
@XmlRootElement
public class FocusScan extends Scan {

	/**
	 * Never null: the constructor and setOffsets both supply an empty list in place of null.
	 */
	private List<FocusOffset> offsets;
	
	FocusScan() { 
		offsets = new ArrayList<FocusOffset>(); 
	}
	
	/**
	 * Null becomes a new empty list. Any other list is stored as given, so the caller's later
	 * changes to it show up in this scan.
	 */
	public void setOffsets(List<FocusOffset> replacementList) { offsets = (replacementList == null) ? new ArrayList<FocusOffset>() : replacementList; }
	
	/**
	 * Returns the live list. Edits by callers change this scan directly.
	 */
	@XmlElementWrapper
	@XmlElement(name = "focusOffset")
	public List<FocusOffset> getOffsets() { return offsets; }

	/** Calls <code>Collections.sort</code> to sort the order of this focus 
	 * scan's focus offsets.
	 * 
	 * @return The list of focus offsets which are now in sorted order.
	 */
	public List<FocusOffset> sortOffsets() {
		// Sorts in place by FocusOffset's natural ordering. The returned list is the same object
		// getOffsets returns.
		Collections.sort(offsets);
		return offsets;
	}
	
	/** Fills in this focus scan's {@link FocusOffset} collection (the <code>offsets</code> 
	 * field) with the specified number of offsets.
	 * 
	 * The offsets will range from the negative of the product of 
	 * <code>numberOfPositiveOffsets</code> and <code>incrementalOffset</code> 
	 * (calculated in the same units as <code>incrementalOffset</code>) up to 
	 * the product of <code>numberOfPositiveOffsets</code> and 
	 * <code>incrementalOffset</code>.  For example, calling this method 
	 * with parameters <code>numberOfPositiveOffsets = 3</code>, <code>incrementalOffset</code> 
	 * equals 0.5 meter, and <code>timeAtOffset</code> equals 2 minutes would generate 
	 * seven focus offsets:
	 * 		<ul>
	 * 		<li>Offset of -1.5 meter lasting 2 minutes.</li>
	 * 		<li>Offset of -1.0 meter lasting 2 minutes.</li>
	 * 		<li>Offset of -0.5 meter lasting 2 minutes.</li>
	 * 		<li>Offset of zero meter lasting 2 minutes.</li>
	 * 		<li>Offset of 0.5 meter lasting 2 minutes.</li>
	 * 		<li>Offset of 1.0 meter lasting 2 minutes.</li>
	 * 		<li>Offset of 1.5 meter lasting 2 minutes.</li>
	 *		</ul>   
	 *	
	 * @param numberOfPositiveOffsets The number of offsets below zero and 
	 * 		above (but not including zero), each of which is located by a 
	 * 		multiple of the <code>incrementalOffset</code> parameter.  This 
	 * 		does not include the "center" offset.
	 * @param incrementalOffset The step size for determining the series of 
	 * 		offset lengths, each of which is a multiple of this value from 
	 * 		the negative minimum offset up to the positive maximum (not 
	 * 		including the center).
	 * @param timeAtOffset The time spent at each of the offsets.  Note the 
	 * 		same amount of time is spent at each offset.
	 * @throws IllegalArgumentException Is thrown if <code>numberOfPositiveOffsets</code> 
	 * 		is negative, or <code>incrementalOffset</code> is less than or 
	 * 		equal to zero (in all possible units of measure).
	 */
	public void addOffsets(int numberOfPositiveOffsets, Distance incrementalOffset, TimeDuration timeAtOffset) {
		// Both addOffsets methods append to the list. Existing offsets are kept, so a second call
		// adds a second series.
		validateParameters(numberOfPositiveOffsets, incrementalOffset, timeAtOffset);
		DistanceUnits units = incrementalOffset.getUnits();
		BigDecimal increment = incrementalOffset.getValue();
		// The series starts at -n times the increment. For example, n=3 with 0.5 m starts at -1.5
		// m.
		BigDecimal length = increment.multiply(new BigDecimal(-numberOfPositiveOffsets));
		// Gives 2n+1 offsets. With n=0 this is a single offset of zero length.
		int offsetCount = 1 + (2 * numberOfPositiveOffsets);
		for(int i = 1; i <= offsetCount; i++) {
			FocusOffset offset = new FocusOffset();
			offset.setOffsetLength(new Distance(length, units));
			// Sets the offset's own TimeDuration from timeAtOffset instead of replacing that
			// object.
			offset.getTimeAtOffset().set(timeAtOffset);
			offsets.add(offset);
			// Exact BigDecimal addition, so this series has no rounding drift.
			length = length.add(increment);
		}
	}
	
	/** Fills in this focus scan's {@link FocusOffset} collection (the <code>offsets</code> 
	 * field) with the specified number of offsets.
	 * 
	 * Note depending on the value of <code>numberOfOffsets</code>, the first and 
	 * last offsets in the collection may not be equal to <code>minimumOffset</code> 
	 * or <code>maximumOffset</code>, respectively.  The actual values depend on the 
	 * units which the user specified for the offsets, the number of offsets desired, 
	 * and the difference between the maximum and minimum values, which determines the 
	 * increment step value.
	 * 
	 * For an example, if <code>minimumOffset</code> is -3 centimeter, 
	 * <code>maximumOffset</code> is 3 centimeter, <code>numberOfOffsets</code> is 
	 * 3, and <code>timeAtOffset</code> is 10 seconds, the generated offsets 
	 * would be:
	 * 		<ul>
	 * 		<li>Offset of -3 centimeter lasting 10 seconds.</li>
	 * 		<li>Offset of 0 centimeter lasting 10 seconds.</li>
	 * 		<li>Offset of 3 centimeter lasting 10 seconds.</li>
	 * 		</ul>
	 * If <code>minimumOffset</code> is -6 millimeter, <code>maximumOffset</code> 
	 * is 6 millimeter, <code>numberOfOffsets</code> is 2, and <code>timeAtOffset</code> 
	 * is 10 seconds, the generated offsets would be:
	 * 		<ul>
	 * 		<li>Offset of -6 millimeter lasting 10 seconds.</li>
	 * 		<li>Offset of 6 millimeter lasting 10 seconds.</li>
	 * 		</ul>
	 * 
	 * If <code>numberOfOffsets</code> equals zero, then no offsets are added to this 
	 * focus scan's collection.  Likewise, if <code>numberOfOffsets</code> equals 1, 
	 * then the offset of <code>minimumOffset</code> is added to the focus scan's 
	 * collection and <code>maximumOffset</code> is ignored.
	 * 
	 * @param minimumOffset A lower limit to the focus offsets to be generated.  
	 * 		Individual offsets will be structured around this value.
	 * @param maximumOffset An upper limit to the focus offsets to be generated.  
	 * 		Individual offsets will be structured below this value.
	 * @param numberOfOffsets The desired number of individual offset steps 
	 * 		to be entered in this focus scan's {@link FocusOffset} collection.  If 
	 * 		less than one, the method will exit without adding any offsets to 
	 * 		the focus scan.  The value of 1 will add the minimum offset (ignoring 
	 * 		the maximum value); the value of 2 will add both the minimum value 
	 * 		and the maximum value.
	 * @param timeAtOffset The time spent at each of the offsets.  Note the 
	 * 		same amount of time is spent at each offset.
	 * @throws IllegalArgumentException Is thrown if <code>minimumOffset</code> is 
	 * 		greater than or equal to <code>maximumOffset</code> (in all possible 
	 * 		units of measure).
	 */
	public void addOffsets(Distance minimumOffset, Distance maximumOffset, int numberOfOffsets, TimeDuration timeAtOffset) {
		// Validation runs before the count check, so a minimum not below the maximum throws even
		// when the count is zero.
		validateParameters(minimumOffset, maximumOffset, numberOfOffsets, timeAtOffset);
		if(numberOfOffsets < 1) { return; }
		// For one or two offsets, the given Distance objects are used as passed, in their own
		// units, with no conversion.
		if(numberOfOffsets <= 2) {
			FocusOffset lowestOffset = new FocusOffset();
			lowestOffset.setOffsetLength(minimumOffset);
			lowestOffset.setTimeAtOffset(timeAtOffset);
			offsets.add(lowestOffset);
			if(numberOfOffsets == 2) {
				FocusOffset highestOffset = new FocusOffset();
				highestOffset.setOffsetLength(maximumOffset);
				highestOffset.setTimeAtOffset(timeAtOffset);
				offsets.add(highestOffset);
			}
		} else {
			// Every generated length is in the maximum's units, and the minimum is converted into
			// them first.
			DistanceUnits units = maximumOffset.getUnits();
			BigDecimal length = minimumOffset.toUnits(units);
			// The increment is (max - min) / (n - 1) to DECIMAL128 precision, and the last offset
			// is the maximum itself.
			BigDecimal increment = maximumOffset.getValue().subtract(length).divide(new BigDecimal(numberOfOffsets - 1), MathContext.DECIMAL128);
			for(int i = 1; i <= numberOfOffsets; i++) {
				if(i == numberOfOffsets) { length = maximumOffset.getValue(); }
				FocusOffset offset = new FocusOffset();
				offset.getTimeAtOffset().set(timeAtOffset);
				offset.setOffsetLength(new Distance(length, units));
				offsets.add(offset);
				length = length.add(increment);
			}
		}
	}

	/**
	 * A count of zero is allowed here. The increment must be strictly positive in its own units.
	 * timeAtOffset is not checked.
	 */
	private void validateParameters(int numberOfPositiveOffsets, Distance incrementalOffset, TimeDuration timeAtOffset) {
		String errMsgStart = "Illegal value for ";
		if(numberOfPositiveOffsets < 0) {
			StringBuilder errMsg = new StringBuilder(errMsgStart);
			errMsg.append("numberOfPositiveOffsets (").append(numberOfPositiveOffsets);
			errMsg.append("): value may not be negative.");
			throw new IllegalArgumentException(errMsg.toString());
		}
		if(incrementalOffset.getValue().signum() <= 0) {
			StringBuilder errMsg = new StringBuilder(errMsgStart);
			errMsg.append("incrementalOffset (").append(incrementalOffset);
			errMsg.append("): value must be positive.");
			throw new IllegalArgumentException(errMsg.toString());
		}
		// Nothing to check on the third parameter.
	}
	
	private void validateParameters(Distance minimumOffset, Distance maximumOffset, int numberOfOffsets, TimeDuration timeAtOffset) {
		// Equal distances are rejected as well. numberOfOffsets is not checked here, because the
		// caller treats values below 1 as "add nothing".
		if(minimumOffset.compareTo(maximumOffset) >= 0) {
			StringBuilder errMsg = new StringBuilder("The minimum offset (");
			errMsg.append(minimumOffset.toString());
			errMsg.append(") must be less than the maximum offset (");
			errMsg.append(maximumOffset.toString());
			errMsg.append(").");
			throw new IllegalArgumentException(errMsg.toString());
		}
	}

	@Override
	public String toSummaryString() {
		StringBuilder buff = new StringBuilder(super.toSummaryString());
		buff.append(", offsetCnt=").append(offsets.size());
		return buff.toString();
	}	

	@Override
	public FocusScan clone() {
		FocusScan clone = null;
		try {
			clone = (FocusScan) super.clone();
			// The clone gets a new list of cloned offsets, so editing it leaves this scan's
			// offsets untouched.
			clone.offsets = new ArrayList<FocusOffset>();
			for(FocusOffset fo : offsets) {
				clone.offsets.add(fo.clone());
			}
			return clone;
		} catch(Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	@Override
	public boolean equals(Object o) {
		if(o == this) { return true; }
		if(!super.equals(o)) { return false; }
		// The cast assumes super.equals returned true only for a FocusScan.
		FocusScan other = (FocusScan) o;
		// List equality is order-sensitive. The same offsets in another order are not equal, so
		// sortOffsets can change the result.
		return other.offsets.equals(offsets);
	}

	@Override
	public int hashCode() {
		// Uses the same field as equals, keeping hashCode consistent with it.
		int result = 37 * super.hashCode();
		result = 37 * result + offsets.hashCode();
		return result;
	}
}
