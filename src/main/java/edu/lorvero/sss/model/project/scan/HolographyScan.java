package edu.lorvero.sss.model.project.scan;

import edu.lorvero.sss.measure.TimeDuration;
import edu.lorvero.sss.measure.TimeUnits;
import edu.lorvero.sss.model.resource.Resource;
import edu.lorvero.sss.util.ObjectUtility;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/** The Holography scan computes total run times differently 
 * than do other scans.  Because of this, the holography scan does not write 
 * its time specification to XML, and the UT duration of its time 
 * specification is always the computed duration.
 * 
 * The duration is computed from the time to traverse the grid to sample, 
 * the time to allot for pointings and calibrations, and the maximum total 
 * run time allowed (as configured for this scan).   
 *
 */
@XmlRootElement
@XmlType(propOrder={"xmlTimeSpec", "grid", "pointingResource"})
public class HolographyScan extends Scan {
    private HolographyGrid grid;
    // Units: hours for the cap, seconds per pointing and per calibration, and raster lines per
    // interval.
    private double maxHours;
    private Resource pointingResource;
    private double pointingSeconds;
    private int pointingInterval;
    private double calibrationSeconds;
    private int calibrationInterval;

 	// Defaults: a 10-hour cap, 180 s of pointing every 3 lines, and 20 s of calibration every 2
 	// lines.
 	HolographyScan() { 
 		setName("HoloRaster");
 		grid = new HolographyGrid();
 		maxHours = 10;
 		pointingSeconds = 180;
 		pointingInterval = 3;
 		calibrationSeconds = 20;
 		calibrationInterval = 2;
	}

 	@XmlElement
	private void setGrid(HolographyGrid newGrid) {
 		if(newGrid != null) 
			{ grid = newGrid; }
	}

	public HolographyGrid getGrid() 
		{ return grid; }
 	
 	
 	public void setPointingResource(Resource newResource)
	 	{ pointingResource = newResource; }
 	
 	public Resource getPointingResource() 
 		{ return pointingResource; }

    // Must be at least 1 because getApproxDuration divides by this interval.
    @XmlAttribute(required = true)
	public void setRasterLinesBetweenCalibrations(int numLines) {
		if(numLines < 1)
			throw new IllegalArgumentException("There must be at least one holography line between calibrations; " + numLines + " " +
					"is not a valid value.");
		calibrationInterval = numLines;
	}

	public int getRasterLinesBetweenCalibrations()
        { return calibrationInterval; }
	
	@XmlAttribute(required = true)
	public void setSecondsPerCalibration(double seconds) {
		if(seconds <= 0)
			throw new IllegalArgumentException("Seconds per calibration must be positive; " + seconds + " is not a valid value.");
		calibrationSeconds = seconds;
	}

	public double getSecondsPerCalibration() 
        { return calibrationSeconds; }
	
	// Must be at least 1 because getApproxDuration divides by this interval.
	@XmlAttribute(required = true)
	public void setRasterLinesBetweenPointings(int numLines) {
		if(numLines < 1)
			throw new IllegalArgumentException("There must be at least one holography line between pointings; " + numLines + " " +
					"is not a valid value.");
        pointingInterval = numLines;
	}
	
	public int getRasterLinesBetweenPointings()
        { return pointingInterval; }
	
	// Unlike the other numeric setters, this one accepts any value.
	@XmlAttribute(required = true)
	public void setSecondsPerPointing(double seconds)
        { pointingSeconds = seconds; }
	
	public double getSecondsPerPointing()
        { return pointingSeconds; }

	@XmlAttribute(required = true)
	public void setMaximumHours(double newMax) {
		if(newMax <= 0)
			throw new IllegalArgumentException("Maximum hours must be positive; " + newMax + " is not a valid value.");
		maxHours = newMax;
	}
	
	public double getMaximumHours()
		{ return maxHours; }

	/** Gets a <strong>copy</strong> of the time specification for this 
	 * holography scan.
	 * 
	 * Because holography scans compute a duration by a different method, 
	 * the UT duration of the time specification is set to the duration 
	 * computed by the <code>getApproxDuration</code> method.
	 *  
	 * @return The scan time specification, as a copy, modified to use the 
	 * 		computed duration value for the UT duration.
	 */
	@Override
	public ScanTimeSpecification getTimeSpec() { 
		// The computed duration is set on the spec from super.getTimeSpec before cloning, so the
		// returned copy carries it.
		ScanTimeSpecification sts = super.getTimeSpec();
		sts.set(ScanTimeType.DURATION_UT, getApproxDuration());
		return sts.clone();
	}

	/** This getter/setter pair is a no-op to explicitly nullify the time spec field
	 * when writing to XML.
	 * @return null
	 * @see edu.lorvero.sss.model.project.scan.Scan#getXmlTimeSpec()
	 */
	@Override
	@XmlElement(name="timeSpec")
	ScanTimeSpecification getXmlTimeSpec() { return null; }

	// Ignores any time spec read from XML. The duration is always recomputed.
	@Override
	void setXmlTimeSpec(ScanTimeSpecification newSpec) { }

	/** Computes an approximate run time for this holography scan.
	 * 
	 * To compute the duration, the following are used:
	 * 	<ul>
	 * 	<li>The time needed to traverse the grid, as computed by 
	 * 		<code>getGrid().getApproxTimeToTraverse()</code>.</li>
	 * 	<li>The number of pointings to be done.  The time spent pointing is the 
	 * 		product of the number of pointings and the time per pointing, which 
	 * 		is configured for this scan.</li>
	 * 	<li>The number of calibrations to be done.  The time spent calibrating 
	 * 		is the product of the number of calibrations and the time per 
	 * 		calibration, which is configured for this scan.</li>
	 * 	<li>The total maximum time allotted for this scan.  If the time 
	 * 		calculated by the previous three factors exceeds this number, this 
	 * 		value will be returned.</li>	
	 * 	</ul>
	 * 
	 * @return The calculated time duration for this holography scan.
	 */
	public TimeDuration getApproxDuration() {
		HolographyGrid grid = getGrid();
		// The add and set calls below change this returned object in place.
		TimeDuration approxDur = grid.getApproxTimeToTraverse();
		int ptgInterval = getRasterLinesBetweenPointings();
		int calInterval = getRasterLinesBetweenCalibrations();
		// The number of raster lines is the point count of the axis that is not traversed first.
		int lineCount = grid.isToMoveInAzimuthFirst() ? 
				grid.getElevationLine().getPointsPerLine() : 
				grid.getAzimuthLine().getPointsPerLine();
		// One pointing at the start, plus one after every interval, using integer division. For
		// example, 11 lines with interval 3 gives 1 + 10/3 = 4.
		int pointings = 1 + ((lineCount - 1) / ptgInterval);
		int calibrations = 1 + ((lineCount - 1) / calInterval);
		// Calibrations are never fewer than pointings. For example, 11 lines with interval 5 gives
		// 3, which is raised to 4.
		if(calibrations < pointings)
			{ calibrations = pointings; }
		double ptgSeconds = pointings * getSecondsPerPointing();
		double calSeconds = calibrations * getSecondsPerCalibration();
		approxDur.add(new TimeDuration(BigDecimal.valueOf(ptgSeconds), TimeUnits.SECOND));
		approxDur.add(new TimeDuration(BigDecimal.valueOf(calSeconds), TimeUnits.SECOND));
		// The cap is compared in hours as a double. When it is exceeded, the whole duration
		// becomes exactly the maximum.
		double calcedHours = approxDur.toUnits(TimeUnits.HOUR).doubleValue();
		if(calcedHours > getMaximumHours())
			{ approxDur.set(BigDecimal.valueOf(getMaximumHours()), TimeUnits.HOUR); }
		return approxDur;
	}
	
	/** Overrides the super method in order to provide holography-specific 
	 * fields.
	 * 
	 * <ul>
	 * <li>azPts</li>
	 * <li>elPts</li>
	 * <li>dwellSec</li>
	 * <li>initDir</li>
	 * <li>initAzDir</li>
	 * <li>initElDir</li>
	 * <li>maxHrs</li>
	 * <li>calInt</li>
	 * <li>calSec</li>
	 * <li>ptgInt</li>
	 * <li>ptgSec</li>
	 * </ul>
	 * @see edu.lorvero.sss.model.project.scan.Scan#toSummaryString()
	 */
	@Override
	public String toSummaryString() {
		StringBuilder buff = new StringBuilder(super.toSummaryString());
		buff.append(", azPts=").append(getGrid().getAzimuthLine().getPointsPerLine());
		buff.append(", elPts=").append(getGrid().getElevationLine().getPointsPerLine());
		buff.append(", dwellSec=").append(getGrid().getDwellTimeInSeconds());
		buff.append(", initDir=").append(getGrid().isToMoveInAzimuthFirst() ? "AZ" : "EL");
		buff.append(", initAzDir=").append(getGrid().getAzimuthLine().getInitialDirection());
		buff.append(", initElDir=").append(getGrid().getElevationLine().getInitialDirection());
		buff.append(", maxHrs=").append(getMaximumHours());
		buff.append(", calInt=").append(getRasterLinesBetweenCalibrations());
		buff.append(", calSec=").append(getSecondsPerCalibration());
		buff.append(", ptgInt=").append(getRasterLinesBetweenPointings());
		buff.append(", ptgSec=").append(getSecondsPerPointing());
		return buff.toString();
	}
	
	@Override
	public HolographyScan clone() {
		HolographyScan clone = null;
		try {
			clone = (HolographyScan) super.clone();
			// The grid is deep-copied, and the pointing resource is copied only when present.
			clone.setGrid(getGrid().clone());
			Resource thisPtgRsrc = getPointingResource();
			if(thisPtgRsrc != null)
				{ clone.setPointingResource(thisPtgRsrc.cloneItem()); }
			return clone;
		} catch(Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	@Override
	public boolean equals(Object o) {
		if(o == this) { return true; }
		if(!super.equals(o)) { return false; }
		HolographyScan other = (HolographyScan) o;
		// The doubles are compared with ==, so any tiny difference makes the scans unequal.
		boolean areEqual =  (getRasterLinesBetweenCalibrations() == other.getRasterLinesBetweenCalibrations()) &&
									(getRasterLinesBetweenPointings() == other.getRasterLinesBetweenPointings()) &&
									(getSecondsPerCalibration() == other.getSecondsPerCalibration()) &&
									(getSecondsPerPointing() == other.getSecondsPerPointing()) &&
									(getMaximumHours() == other.getMaximumHours());
		// The grid and resource are compared only after the scalar fields match.
		if(areEqual) areEqual = getGrid().equals(other.getGrid());
		if(areEqual) areEqual = ObjectUtility.objectsAreEqual(getPointingResource(), other.getPointingResource());
		return areEqual;
	}

	@Override
	public int hashCode() {
		int result = 37 * super.hashCode();
		result = 37 * result + Integer.valueOf(getRasterLinesBetweenCalibrations()).hashCode();
		result = 37 * result + Integer.valueOf(getRasterLinesBetweenPointings()).hashCode();
		result = 37 * result + Double.valueOf(getSecondsPerCalibration()).hashCode();
		result = 37 * result + Double.valueOf(getSecondsPerPointing()).hashCode();
		result = 37 * result + Double.valueOf(getMaximumHours()).hashCode();
		result = 37 * result + getGrid().hashCode();
		// A null resource adds no term to the hash.
		if(getPointingResource() != null)
			{ result = 37 * result + getPointingResource().hashCode(); }
		return result;
	}
}
