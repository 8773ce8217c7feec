package edu.lorvero.sss.model.project.scan;

import edu.lorvero.sss.astronomy.CelestialCoordinateSystem;
import edu.lorvero.sss.astronomy.CoordinateConversionException;
import edu.lorvero.sss.astronomy.Epoch;
import edu.lorvero.sss.astronomy.SkyPosition;
import edu.lorvero.sss.measure.Latitude;
import edu.lorvero.sss.measure.Longitude;
import edu.lorvero.sss.model.RepositoryException;
import edu.lorvero.sss.model.source.Source;
import edu.lorvero.sss.model.source.SourceCatalog;
import edu.lorvero.sss.model.source.SourceGroup;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.log4j.Logger;

/**
 * A MosaicScan observes a named list of positions, typically built from the
 * sources of a SourceGroup converted to equatorial J2000 coordinates.
 */
@XmlRootElement
public class MosaicScan extends Scan {
    private static final Logger LOG = Logger.getLogger(MosaicScan.class);
    
    /**
     * An overall name for the mosaic
     */
    private String                 mosaicName;

    /**
     * The positions for this instance of a mosaic
     */
	private List<MosaicPosition>   positions;
    
    /**
     * Default constructor using defaults
     */
    MosaicScan()
    {
        super();
        this.mosaicName = "[New Mosaic]";
        this.positions = new ArrayList<MosaicPosition>();
    }

    public static MosaicScan createFrom(SourceGroup srcGroup)
    {
        // The cast relies on createFor returning a MosaicScan for the MOSAICKING mode.
        MosaicScan scan = (MosaicScan)Scan.createFor(ScanMode.MOSAICKING);
        return scan.configureFrom(srcGroup);
    }

    /**
     * Builds one scan per group, in the order returned by getGroups.
     */
    public static List<MosaicScan> createFrom(SourceCatalog srcCatalog)
    {
        ArrayList<MosaicScan> scanList = new ArrayList<MosaicScan>();
        
        // add a scan for each group in the catalog
        for (SourceGroup group : srcCatalog.getGroups())
            scanList.add( MosaicScan.createFrom(group) );

        return scanList;
    }

    public MosaicScan configureFrom(SourceGroup srcGroup)
    {
        // pull in as much info as possible
        SourceCatalog srcCat = (SourceCatalog)srcGroup.getCatalog();
        // The mosaic name is taken from the catalog only when the group belongs to one; otherwise
        // the current name is kept.
        if (srcCat != null)
            this.setMosaicName( srcCat.getName() );
        
        this.setName( srcGroup.getName() );

        // now bring in the positions using a common coordinate system
        this.getPositions().clear();

        try
        {
            // A RepositoryException ends the loop; positions already added are kept and the method
            // still returns normally.
            for (Source src : srcGroup.getSources())
            {
                // A failed coordinate conversion skips only that source and does not stop the
                // loop.
                try
                {
                    // get the position into equatorial J2000
                    SkyPosition raDecPos = src.getPosition().toPosition(
                        CelestialCoordinateSystem.EQUATORIAL,
                        Epoch.J2000, 
                        null, // accept any longitude
                        null);// accept any latitude
                    // The source name goes through MosaicPosition.setName, and an illegal name
                    // throws an exception that is not caught here.
                    MosaicPosition newPos = new MosaicPosition(
                        src.getName(),
                        raDecPos.getLongitude(),
                        raDecPos.getLatitude());
                    
                    this.getPositions().add(newPos);
                }
                catch (CoordinateConversionException ex)
                {
                    // log this but move on
                    LOG.error("Failed to add position for source " + src.getName(), ex);
                }
            }
        }
        catch (RepositoryException ex)
        {
            LOG.error("Could not fetch sources from a group.", ex);
        }
        
        // Returns this so that createFrom can return the configured scan directly.
        return this;
    }

    /**
     * Do nothing, a MosaicScan does not have a single source.
     */
    @Override
    public void setSource(Source newSource) {
        // do nothing
    }

    /**
     * A mosaic has no single time spec, so this always returns null.
     */
    @Override
    public ScanTimeSpecification getTimeSpec() {
        return null;
    }
    
    /**
     * Returns the time specification for this scan for marshalling to xml.
     * An instance of a MosaicScan has no time specification.
     * @return null
     */
    @Override
    @XmlElement(name="timeSpec")
    ScanTimeSpecification getXmlTimeSpec()
    {
        return null;
    }

    /**
     * Configures the bind-defined time spec for this instance.
     */
    @Override
    void setXmlTimeSpec(ScanTimeSpecification newSpec)
    {
        // do nothing -- a MosaicScan has no time spec
    }

    /**
     * Assigns the name of the mosaic
     * @param newName the new name; null or empty names are ignored
     */
    @XmlAttribute(required=true)
    public void setMosaicName(String newName)
    {
        if ((newName != null) && !newName.isEmpty())
            this.mosaicName = newName;
    }
    
    /**
     * Returns the name of the mosaic
     * @return the name of the mosaic
     */
    public String getMosaicName() {
        return this.mosaicName;
    }

    /**
     * Replace the current mosaic positions with the positions in the specified {@code List}.
     * If the list specified is null, then the internal list is emptied.
     * @param replacementList new list of positions for this mosaic; null empties the list
     */
    public void setPositions(List<MosaicPosition> replacementList)
    {
        // Stores the caller's list itself, so later changes to that list show up in this scan.
        this.positions = replacementList == null ? 
            new ArrayList<MosaicPosition>() : replacementList;
    }

    /**
     * Returns the list of positions of this mosaic.
     * @return the list of positions
     */
    @XmlElementWrapper
    @XmlElement(name="mosaicPosition")
    public List<MosaicPosition> getPositions() {
        // Returns the live list; configureFrom and addPosition change the scan through it.
        return this.positions;
    }

    public MosaicPosition addPosition()
    {
        MosaicPosition newPosition = new MosaicPosition();
        this.getPositions().add(newPosition);
        return newPosition;
    }

    public MosaicPosition addPosition(String name, Longitude rightAscension, Latitude declination)
    {
        MosaicPosition newPosition = new MosaicPosition(name, rightAscension, declination);
        this.getPositions().add(newPosition);
        return newPosition;
    }

    @Override
    public String toSummaryString()
    {
        StringBuilder buff = new StringBuilder(super.toSummaryString());

        buff.append(", mosaicName=").append(getMosaicName());
        buff.append(", posCnt=").append(getPositions().size());

        return buff.toString();
    }

    /**
     * Creates and returns a deep copy of this MosaicScan.
     */
    @Override
    public MosaicScan clone()
    {
        MosaicScan clone = null;
        
        try {
            clone = (MosaicScan)super.clone();

            // Each position is cloned so that the copy shares no positions with this scan.
            List<MosaicPosition> clonedPositions = new ArrayList<MosaicPosition>();
            
            for (MosaicPosition pp : this.getPositions())
                clonedPositions.add(pp.clone());
            
            clone.setPositions(clonedPositions);

            return clone;
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }
    
    /**
     * Indicates if the other object represents the same information as this
     * instance.
     */
    @Override
    public boolean equals(Object o)
    {
        if (o == this)
            return true;

        if (!super.equals(o))
            return false;

        MosaicScan other = (MosaicScan)o;
        
        // List equality is order-sensitive, so the same positions in a different order are not
        // equal.
        return other.getMosaicName().equals(this.getMosaicName()) &&
            other.getPositions().equals(this.getPositions());
    }

    @Override
    public int hashCode()
    {
        int result = 37 * super.hashCode();
        
        result = 37 * result + this.getMosaicName().hashCode();
        result = 37 * result + this.getPositions().hashCode();

        return result;
    }
}
