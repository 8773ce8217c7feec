package edu.lorvero.sss.model.project.scan;

import edu.lorvero.sss.measure.TimeDuration;
import edu.lorvero.sss.measure.TimeUnits;
import edu.lorvero.sss.model.project.NormalSchedBlock;
import edu.lorvero.sss.model.resource.Resource;
import edu.lorvero.sss.util.ObjectUtility;

import java.math.BigDecimal;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlIDREF;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * The HolographyScan class represents the scan definition for a holography scan.
 */
@XmlRootElement
@XmlType(propOrder={"scanPointingResource", "grid"})
public class HolographyScan extends Scan
{
    /**
     * Defines the grid for this scan.
     */
    private HolographyGrid grid;

    /** 
     * Represents the maximum number of hours that a holography scan
     * should consume.  The approximate duration is capped at this maximum.
     */
    private double maxHours;

    /** Represents the resource used when returning to the pointing source */
    private Resource pointingResource;

    /**
     * Represents the number of seconds to spend on each pointing.
     */
    private double pointingSeconds;

    /**
     * Represents the interval between pointings in number of rows.
     * For instance, if this is assigned a value of 5 a pointing will be 
     * performed after each 5 holography lines.
     */
    private int pointingInterval;

    /**
     * Represents the number of seconds to spend on each calibration scan.
     */
    private double calibrationSeconds;

    /**
     * Represents the duration between each calibration scan in number of rows.
     * For instance, if this is assigned a value of 2 a calibration will be 
     * performed after each 2 holography lines.  If this value is 1 then
     * a calibration will be performed every line.
     */
    private int calibrationInterval;

    /**
     * Default constructor; creates an instance with an empty grid and
     * default timing values.
     */
    HolographyScan()
    {
        super();
        this.setName("HoloRaster"); // default name

        // assign an empty grid instance
        this.grid = new HolographyGrid();

        // defaults: max observation time of 10 hours and a pointing scan
        // of 3 minutes after every 3 lines/rasters
        this.maxHours = 10;
        // Defaults: a 180 s pointing every 3 lines and a 20 s calibration every 2 lines.
        this.pointingSeconds = 180;
        this.pointingInterval = 3;
        this.calibrationSeconds = 20;
        this.calibrationInterval = 2;
    }
    
    /**
     * setter to accommodate the persistence layer.
     * @param r the pointing resource
     */
    @XmlIDREF
    private void setScanPointingResource(Resource r)
    {
        // Stores the resource as given and does not register it with the scheduling block;
        // setPointingResource does that.
        this.pointingResource = r;
    }

    /**
     * getter to accommodate the persistence layer.
     * @return the pointing resource
     */
    private Resource getScanPointingResource()
    {
        return this.pointingResource;
    }
    
    /*
     * private setter used to assign the grid of this object.
     */
    @XmlElement
    private void setGrid(HolographyGrid newGrid)
    {
        // A null argument is ignored, so the grid is never null.
        if (newGrid != null)
            this.grid = newGrid;
    }

    public HolographyGrid getGrid()
    {
        return this.grid;
    }
    
    // When a scheduling block is present, the resource is added to it and the instance returned by
    // addResource is the one kept. That instance may differ from the argument.
    @XmlTransient
    public void setPointingResource(Resource newResource)
    {
        NormalSchedBlock sb = this.getSchedulingBlock();

        if ((newResource != null) && 
            (sb != null))
        {
            // add this resource to the scheduling block then assign it
            this.setScanPointingResource(sb.addResource(newResource));
        }
        else
            this.setScanPointingResource(newResource);
    }

    public Resource getPointingResource()
    {
        return this.getScanPointingResource();
    }

    @XmlAttribute(required=true)
    public void setRasterLinesBetweenCalibrations(int numLines)
    {
        // A value below 1 is rejected; zero would also make getApproxDuration divide by zero.
        if (numLines < 1)
        {
            throw new IllegalArgumentException("There must be at least one " +
                "holography line between calibrations; " + numLines + 
                " is not a valid value.");
        }
        
        // move ahead with the assignment
        this.calibrationInterval = numLines;
    }

    public int getRasterLinesBetweenCalibrations()
    {
        return this.calibrationInterval;
    }

    @XmlAttribute(required=true)
    public void setSecondsPerCalibration(double seconds)
    {
        if (seconds <= 0)
        {
            throw new IllegalArgumentException("Seconds per calibration must be " +
                "positive; " + seconds + " is not a valid value.");
        }
        this.calibrationSeconds = seconds;
    }

    public double getSecondsPerCalibration()
    {
        return this.calibrationSeconds;
    }

    @XmlAttribute(required=true)
    public void setRasterLinesBetweenPointings(int numLines)
    {
        // A value below 1 is rejected; zero would also make getApproxDuration divide by zero.
        if (numLines < 1)
        {
            throw new IllegalArgumentException("There must be at least one " +
                "holography line between pointings; " + numLines + 
                " is not a valid value.");
        }
        
        // move ahead with the assignment
        this.pointingInterval = numLines;
    }

    public int getRasterLinesBetweenPointings()
    {
        return this.pointingInterval;
    }

    @XmlAttribute(required=true)
    public void setSecondsPerPointing(double seconds)
    {
        this.pointingSeconds = seconds;
    }

    public double getSecondsPerPointing()
    {
        return this.pointingSeconds;
    }

    @XmlAttribute(required=true)
    public void setMaximumHours(double newMax)
    {
    	if (newMax <= 0)
    		throw new IllegalArgumentException("Maximum hours must be positive;"
    				+ " " + newMax + " is not a valid value.");	
    	
    	else
    		this.maxHours = newMax;
    }

    public double getMaximumHours()
    {
        return this.maxHours;
    }
    
    // The pointing resource is appended as is, so the list may receive a null entry.
    @Override
    protected List<Resource> appendExtraResources(List<Resource> resourceList)
    {
        // append the scanPointingResource
        resourceList.add(getScanPointingResource());

        return resourceList;
    }
    
    @Override
    public void syncResourcesWithSchedBlock()
    {
        super.syncResourcesWithSchedBlock();
        // Passes the current resource back through the public setter so that it is registered with
        // the scheduling block and replaced by the block's instance.
        this.setPointingResource(this.getPointingResource());
    }

    @Override
    public boolean isUsing(Resource resource)
    {
        boolean isUsing = super.isUsing(resource);
        if (!isUsing)
        {
            // A null argument counts as in use only when no pointing resource is assigned.
            isUsing = (resource == null) ? (this.getScanPointingResource() == null) : 
                resource.equals(this.getScanPointingResource());
        }
        
        return isUsing;
    }

    /**
     * Returns the time specification for this scan 
     * @return an instance of ScanTimeSpecification - never null
     */
    @Override
    public ScanTimeSpecification getTimeSpec()
    {
        // start with the default summary info in the super class
        ScanTimeSpecification sts = super.getTimeSpec();

        // add the approximate duration.
        sts.set(ScanTimeType.DURATION_UT, this.getApproxDuration());

        // return a defensive copy
        return sts.clone();
    }
    
    /**
     * Returns the time specification for this scan for marshalling to xml.
     * A holography scan derives its duration, so no time spec is marshalled.
     * @return null
     */
    @Override
    @XmlTransient
    ScanTimeSpecification getXmlTimeSpec()
    {
        // The duration is always derived from the grid and intervals, so no time spec is written
        // to XML.
        return null;
    }
        
    /**
     * Configures the persistence-defined time spec for this instance.
     */
    @Override
    void setXmlTimeSpec(ScanTimeSpecification newSpec)
    {
        // do nothing -- scans with a duration should never set their time spec
    }

    /** returns the approximate duration for this instance */
    public TimeDuration getApproxDuration()
    {
        // start with the time to traverse the grid, then add the pointing
        // and calibration scans performed along the lines
        HolographyGrid grid = this.getGrid();

        // getApproxTimeToTraverse returns a new instance, so the add and set calls below never
        // touch the grid.
        TimeDuration approxDur = grid.getApproxTimeToTraverse();

        // figure out how often each thing will be done in the holography scan
        int ptgInterval = this.getRasterLinesBetweenPointings();
        int calInterval = this.getRasterLinesBetweenCalibrations();
        int lineCount = 0;
        // The line count is chosen the same way as in HolographyGrid.getApproxTimeToTraverse.
        if (grid.isToMoveInAzimuthFirst())
            lineCount = grid.getElevationLine().getPointsPerLine();
        else
            lineCount = grid.getAzimuthLine().getPointsPerLine();

        // Integer ceiling of lineCount/interval. With 10 lines, 1 + 9/3 = 4 pointings and 1 + 9/2
        // = 5 calibrations. With 0 lines, -1/3 truncates to 0, which still gives 1.
        int pointings = 1 + ((lineCount - 1) / ptgInterval);
        int calibrations = 1 + ((lineCount - 1) / calInterval);
        // There are never fewer calibrations than pointings.
        if (calibrations < pointings)
            calibrations = pointings; // always gotta do both, at least once
        
        // add the pointing and calibration times to the time this scan takes
        double ptgSeconds = pointings * this.getSecondsPerPointing();
        double calSeconds = calibrations * this.getSecondsPerCalibration();
        approxDur.add(new TimeDuration(BigDecimal.valueOf(ptgSeconds), 
                                       TimeUnits.SECOND));
        approxDur.add(new TimeDuration(BigDecimal.valueOf(calSeconds), 
                                       TimeUnits.SECOND));

        // don't let the duration get too long
        double calcedHours = approxDur.toUnits(TimeUnits.HOUR).doubleValue();
        // The duration is capped at the maximum. For example, a computed 12.5 hours with a 10 hour
        // maximum becomes exactly 10 hours.
        if (calcedHours > this.getMaximumHours())
        {
            approxDur.set(
                BigDecimal.valueOf(this.getMaximumHours()),
                TimeUnits.HOUR );
        }
        
        return approxDur;
    }

    @Override
    public String toSummaryString()
    {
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
    
    /**
     * Creates and returns a deep copy of this HolographyScan.
     */
    @Override
    public HolographyScan clone()
    {
    	HolographyScan clone = null;
        try {
        	
            clone = (HolographyScan)super.clone();

            clone.setGrid(this.getGrid().clone());
            
            // clean up the pointing resource
            Resource thisPtgRsrc = this.getPointingResource();
            // The clone gets its own copy of the resource through setPointingResource, so the copy
            // is registered with the clone's scheduling block when it has one.
            if (thisPtgRsrc != null)
                clone.setPointingResource(thisPtgRsrc.cloneItem());

            return clone;
        }
        catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }
    
    /**
     * Indicates if the other object represents the same information as 
     * this instance.
     */
    @Override
    public boolean equals(Object o)
    {
    	if (o == this)
        	return true;

    	// The cast below relies on super.equals having rejected null and objects of other types.
    	if (!super.equals(o))
        	return false;

    	HolographyScan other = (HolographyScan)o;
    	
    	// compare the props of this instance
        boolean areEqual = 
        	this.getRasterLinesBetweenCalibrations() == other.getRasterLinesBetweenCalibrations() &&
        	this.getRasterLinesBetweenPointings() == other.getRasterLinesBetweenPointings() &&
        	this.getSecondsPerCalibration() == other.getSecondsPerCalibration() &&
        	this.getSecondsPerPointing() == other.getSecondsPerPointing() &&
        	this.getMaximumHours() == other.getMaximumHours();
        
        // compare all of the dependent objects
        if (areEqual)
            areEqual = this.getGrid().equals(other.getGrid());

        if (areEqual)
            areEqual = ObjectUtility.objectsAreEqual(
                this.getPointingResource(), other.getPointingResource());

        return areEqual;
    }

    @Override
    public int hashCode()
    {
        int result = 37 * super.hashCode();
        
        result = 37 * result + 
        	Integer.valueOf(this.getRasterLinesBetweenCalibrations()).hashCode();
        result = 37 * result + 
        	Integer.valueOf(this.getRasterLinesBetweenPointings()).hashCode();
        result = 37 * result + 
        	Double.valueOf(this.getSecondsPerCalibration()).hashCode();
        result = 37 * result + 
        	Double.valueOf(this.getSecondsPerPointing()).hashCode();
        result = 37 * result + 
        	Double.valueOf(this.getMaximumHours()).hashCode();

        result = 37 * result + this.getGrid().hashCode();

        // A null pointing resource adds nothing to the hash, in line with the null-tolerant
        // comparison in equals.
        if (this.getPointingResource() != null)
            result = 37 * result + this.getPointingResource().hashCode();

        return result;
    }
}
