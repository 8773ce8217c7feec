package edu.lorvero.sss.model.project.scan;

import edu.lorvero.sss.measure.TimeDuration;
import edu.lorvero.sss.measure.TimeUnits;
import edu.lorvero.sss.util.Identifiable;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * The HolographyGrid class represents the grid definition of a
 * HolographyScan.
 */
public class HolographyGrid implements Cloneable {
	/**
	 * Indicates if movement should start be in the azimuth direction (true) or
	 * the elevation direction (false)
	 */
	private boolean initDirIsAzimuth;

	/**
	 * Represents the azimuth raster line for this HolographyGrid
	 */
	private HolographyGridLineAz azimuthLine;

	/**
	 * Represents the elevation raster line for this HolographyGrid
	 */
	private HolographyGridLineEl elevationLine;

	/**
	 * the amount of time that should be spent on each point on the grid
	 */
	private double dwellTimeSeconds;

	/*
	 * internal use only to satisfy the persistence layer
	 */
	private Long id;
	/**
	 * Null means the row has not been versioned yet; clone() resets it to null so that copies
	 * start unversioned.
	 */
	private Long rowVersion = null;

	/**
	 * Default constructor
	 */
	public HolographyGrid() {
		this.id = Identifiable.UNIDENTIFIED;
		this.azimuthLine = new HolographyGridLineAz();
		this.elevationLine = new HolographyGridLineEl();
		this.initDirIsAzimuth = false;
		// The constructor sets this directly, bypassing setDwellTimeInSeconds, but the value is
		// already positive.
		this.dwellTimeSeconds = 10;
	}

	/*
	 * private setter used to assign azimuth properties to this object.
	 */
	@XmlElement
	private void setAzimuthLine(HolographyGridLineAz newLine) {
		// A null argument is ignored, so azimuthLine is never null; the estimate, equals and
		// hashCode all dereference it without checking.
		if (newLine != null)
			azimuthLine = newLine;
	}

	/** Returns the azimuth raster line for this HolographyGrid */
	public HolographyGridLineAz getAzimuthLine() {
		return azimuthLine;
	}

	/*
	 * private setter used to assign elevation properties to this object.
	 */
	@XmlElement
	private void setElevationLine(HolographyGridLineEl newLine) {
		// A null argument is ignored, so elevationLine is never null.
		if (newLine != null)
			elevationLine = newLine;
	}

	/** Returns the elevation raster line for this HolographyGrid */
	public HolographyGridLineEl getElevationLine() {
		return elevationLine;
	}

	/**
	 * Assigns the time to be spent at each point on the grid. Must be a
	 * positive number.
	 * 
	 * @param newTime
	 *            the amount of time, in seconds, to associate with each point
	 *            on the grid
	 */
	@XmlAttribute(name = "dwellSeconds", required = true)
	public void setDwellTimeInSeconds(double newTime) {
		// Rejects both zero and negative values.
		if (newTime <= 0)
			throw new IllegalArgumentException("The dwell time must be positive"
					+ "; '" + newTime + "' is not a valid value.");
		else
			dwellTimeSeconds = newTime;
	}

	/** Returns the amount of time, in seconds, to spend on each grid point */
	public double getDwellTimeInSeconds() {
		return dwellTimeSeconds;
	}

	/**
	 * Assigns the time to be spent at each point on the grid. The time may
	 * not be null and must be positive.
	 * 
	 * @param newTime
	 *            the amount of time to spend at each grid point
	 */
	@XmlTransient
	public void setDwellTime(TimeDuration newTime) {
		if (newTime == null)
			throw new IllegalArgumentException("The dwell time may not be null.");

		// Converts any unit to seconds first, so a duration of 2 minutes is stored as 120.0.
		this.setDwellTimeInSeconds(newTime.toUnits(TimeUnits.SECOND)
				.doubleValue());
	}

	/** Returns the amount of time to be spent at each grid point */
	public TimeDuration getDwellTime() {
		// A new TimeDuration is built on each call, so changing the returned value does not alter
		// this grid.
		return new TimeDuration(BigDecimal.valueOf(getDwellTimeInSeconds()),
				TimeUnits.SECOND);
	}

	/**
	 * Assigns the initial direction to move the telescope.
	 * 
	 * @param azFirst
	 *            true if the telescope should initially move in the azimuth
	 *            direction, false if the elevation direction
	 */
	@XmlAttribute(name = "moveAzFirst", required = true)
	public void setToMoveInAzimuthFirst(boolean azFirst) {
		this.initDirIsAzimuth = azFirst;
	}

	/** Indicates the initial direction the telescope should move */
	public boolean isToMoveInAzimuthFirst() {
		return this.initDirIsAzimuth;
	}

	/**
	 * Returns an estimate of the time required to traverse this grid. Estimate
	 * is the product of the number of azimuth and elevation points and the
	 * dwell time per point, plus a fixed overhead per scan line. Should not be
	 * used for scheduling purposes.
	 * 
	 * @return an estimate based on the number of points to traverse and the
	 *         dwell time per point
	 */
	public TimeDuration getApproxTimeToTraverse() {
		// first figure out the number of lines and points in the lines
		// then get the total number of points and set the total scan time
		int azPts = 0;
		int elPts = 0;
		int scanLines = 0;
		azPts = this.getAzimuthLine().getPointsPerLine();
		elPts = this.getElevationLine().getPointsPerLine();

		// When azimuth moves first, each scan line runs along azimuth and there is one line per
		// elevation point; otherwise there is one line per azimuth point.
		if (this.isToMoveInAzimuthFirst())
			scanLines = elPts;
		else
			scanLines = azPts;

		// 10 seconds between each line
		double lineOverhead = 10.0 * scanLines;

		// calculate the total holography scan time for this grid
		double seconds = (azPts * elPts) * this.getDwellTimeInSeconds()
				+ lineOverhead;

		return new TimeDuration(BigDecimal.valueOf(seconds), TimeUnits.SECOND);
	}

	/**
	 * Creates and returns a deep copy of this HolographyGrid.
	 */
	@Override
	public HolographyGrid clone() {
		try {
			HolographyGrid clone = (HolographyGrid) super.clone();

			// The lines are cloned so that the copy and this grid never share mutable line
			// objects.
			clone.setAzimuthLine(this.getAzimuthLine().clone());
			clone.setElevationLine(this.getElevationLine().clone());

			// cloned objects are unassigned and unversioned
			clone.id = Identifiable.UNIDENTIFIED;
			clone.rowVersion = null;

			return clone;
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Indicates if the other object represents the same information as this
	 * instance. Persistence ids are not compared.
	 */
	@Override
	public boolean equals(Object o) {
		if (o == null)
			return false;

		if (o == this)
			return true;

		// Requires the exact same class, so an instance of a subclass is never equal to a plain
		// grid.
		if (!o.getClass().equals(this.getClass()))
			return false;

		HolographyGrid other = (HolographyGrid) o;

		// Dwell times are compared with exact double equality; the persistence id and row version
		// are left out.
		return this.isToMoveInAzimuthFirst() == other.isToMoveInAzimuthFirst()
				&& this.getDwellTimeInSeconds() == other
						.getDwellTimeInSeconds()
				&& this.getAzimuthLine().equals(other.getAzimuthLine())
				&& this.getElevationLine().equals(other.getElevationLine());
	}

	/**
	 * Uses the same fields as equals, so equal grids always produce equal hash codes.
	 */
	@Override
	public int hashCode() {
		int result = 17;

		result = 37 * result
				+ Boolean.valueOf(isToMoveInAzimuthFirst()).hashCode();
		result = 37 * result
				+ Double.valueOf(getDwellTimeInSeconds()).hashCode();
		result = 37 * result + getAzimuthLine().hashCode();
		result = 37 * result + getElevationLine().hashCode();

		return result;
	}
}
