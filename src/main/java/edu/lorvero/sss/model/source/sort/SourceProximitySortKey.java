package edu.lorvero.sss.model.source.sort;

import edu.lorvero.sss.astronomy.CelestialCoordinateSystem;
import edu.lorvero.sss.astronomy.CoordinateConversionException;
import edu.lorvero.sss.astronomy.Epoch;
import edu.lorvero.sss.astronomy.SimpleSkyPosition;
import edu.lorvero.sss.astronomy.SkyPosition;
import edu.lorvero.sss.geom.EarthPosition;
import edu.lorvero.sss.measure.Angle;
import edu.lorvero.sss.measure.ArcUnits;
import edu.lorvero.sss.measure.Latitude;
import edu.lorvero.sss.measure.LocalSiderealTime;
import edu.lorvero.sss.measure.Longitude;
import edu.lorvero.sss.model.resource.TelescopeType;
import edu.lorvero.sss.model.source.Source;
import edu.lorvero.sss.model.source.SourceCatalogEntry;
import edu.lorvero.sss.sort.DoubleSortKey;
import edu.lorvero.sss.sort.Orderable;
import edu.lorvero.sss.sort.SortOrder;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.apache.log4j.Logger;

/**
 * This sorts catalog entries by angular separation, in degrees, from a central position. Each
 * source is first converted into the central position's coordinate system and epoch.
 */
public class SourceProximitySortKey implements Orderable, 
        Comparator<SourceCatalogEntry>, Serializable {
    private static final long serialVersionUID = 1L;
    
    private static final Logger log = Logger.getLogger(SourceProximitySortKey.class);
    private static final EarthPosition VLA_LOCATION = TelescopeType.EVLA.getLocation();
    private static final TimeZone VLA_TIME_ZONE = TimeZone.getTimeZone("US/Mountain");
    
    //Each source should go to the Source.get(Date) method only once per round of comparisons.
    // This is managed using two maps which track the most recently requested SourceCatalogEntry
    // objects.  The fast map only keys on the name.  However, for Sources with the same name,
    // it only stores the most recent value.  Therefore, we push any Sources which do not match
    // the most recent value into the slow map, which keys on the objects and thereby allows
    // multiple Sources to share the same name.
    private SkyPosition centralPosition;
    private EarthPosition observerLocation;
    private TimeZone observerTimeZone;
    private Date requestedTime;
    private Date queryTime;
    private LocalSiderealTime queryLst;
    private CelestialCoordinateSystem cpCoordSys;
    private Epoch cpEpoch;
    private Latitude cpLatitude;
    private Longitude cpLongitude;
    private DegreesSorter sorter;
    private Map<SourceCatalogEntry,Double> proximitiesSlow;
    private Map<String,Double> proximitiesFast;
    private Map<String,SourceCatalogEntry> fastMapEntries;  //Recall that two maps exist to store calculations
    /**
     * NOW is null. Passing it to setQueryTime makes the query time follow the clock, and compare
     * then re-reads the clock after any pause of more than a second between calls.
     */
    public static final Date NOW = null;
    
    
    public SourceProximitySortKey() {
        proximitiesSlow = new HashMap<SourceCatalogEntry,Double>();
        proximitiesFast = new HashMap<String,Double>();
        fastMapEntries = new HashMap<String,SourceCatalogEntry>();
        sorter = new DegreesSorter();
        // The default central position is a freshly built SimpleSkyPosition. Its coordinates are
        // read once the query time is set.
        centralPosition = new SimpleSkyPosition();
        observerLocation = VLA_LOCATION;
        observerTimeZone = VLA_TIME_ZONE;
        requestedTime = NOW;
        queryTime = new Date();
        queryLst = new LocalSiderealTime(queryTime, VLA_LOCATION.getLongitude(), VLA_TIME_ZONE);
        // This must run after queryTime is set, because it reads the central latitude and
        // longitude at that time.
        updateCentralPositionVariables();
    }
    
    /**
     * Retrieves the proximity in degrees by which this object is currently keying or 180 if 
     * no <tt>Source</tt> entry exists by the time of the previously set query <tt>Date</tt>.
     * 
     * @param sce the catalog entry whose separation is wanted.
     * @return the angular separation from the central position, in degrees.
     */
    public double getSeparationInDegrees(SourceCatalogEntry sce) {
        Double degrees = getPrecalculatedDegrees(sce);
        if (degrees == null) {
            degrees = calculateAndUpdateSeparation(sce);
        }
        // A missing source is cached as 180, the largest separation possible on a sphere, so in
        // ascending order it sorts as farthest.
        return (degrees == null ? 180.0 : degrees);
    }
    
    private Double getPrecalculatedDegrees(SourceCatalogEntry sce) {
        Double degrees = null;
        String name = sce.getName();
        SourceCatalogEntry fastMapEntry = fastMapEntries.get(name);
        
        //In the case of a cache hit, values are quickly accessed from the fast map.
        // However, if another source with the same name has come along, the fast map will
        // hold the wrong values for this object.  In our case, this means the wrong separation.
        // If the entry object is not the one in the fast map, its value is looked up
        // in the slow map instead.
        if (fastMapEntry != null) {
            // This uses equals, not identity, so entries that are equal share the fast-map
            // separation.
            degrees = (fastMapEntry.equals(sce) ? proximitiesFast.get(name) : 
                proximitiesSlow.get(sce));
        }
        return degrees;
    }
    
    public void setCentralPosition(SkyPosition newPoint) {
        if (newPoint == null) {
            throw new IllegalArgumentException("Central sky position may not be null.");
        }
        centralPosition = newPoint;
        // The cached separations were measured from the old point, so they are cleared below.
        updateCentralPositionVariables();
        compareTime = 0;
        proximitiesFast.clear();
        proximitiesSlow.clear();
        fastMapEntries.clear();
    }
    
    /**
     * The central coordinates are taken at queryTime, so this must run again after every change of
     * the query time. The refresh in compare also calls it.
     */
    private void updateCentralPositionVariables() {
        cpCoordSys = centralPosition.getCoordinateSystem();
        cpEpoch = centralPosition.getEpoch();
        cpLatitude = centralPosition.getLatitude(queryTime);
        cpLongitude = centralPosition.getLongitude(queryTime);
    }
    
    public void setObserverParameters(EarthPosition location, TimeZone timeZone) {
        observerLocation = (location == null ? VLA_LOCATION : location);
        observerTimeZone = (timeZone == null ? VLA_TIME_ZONE : timeZone);
        queryLst.setLocationAndTimeZone(observerLocation.getLongitude(), observerTimeZone);
        // Separations depend on the observer through the sidereal time used in conversion, so the
        // maps are cleared.
        compareTime = 0;
        proximitiesFast.clear();
        proximitiesSlow.clear();
        fastMapEntries.clear();
    }
    
    public void setQueryTime(Date newTime) {
        requestedTime = newTime;
        queryTime = (requestedTime == NOW ? new Date() : requestedTime);
        queryLst.setSolarTime(queryTime);
        // This runs after queryTime is assigned, so the central coordinates match the new time.
        updateCentralPositionVariables();
        compareTime = 0;
        proximitiesFast.clear();
        proximitiesSlow.clear();
        fastMapEntries.clear();
    }
    
    public void setOrder(SortOrder newOrder) {
        sorter.setOrder(newOrder);
        // Separations do not depend on the order, so the maps are kept. Zeroing compareTime only
        // makes a NOW-mode compare refresh on its next call.
        compareTime = 0;
    }
    
    public SortOrder getOrder() {
        return sorter.getOrder();
    }
    
    private long compareTime = 0L;
    
    @Override
    public int compare(SourceCatalogEntry sce1, SourceCatalogEntry sce2) {
        if (requestedTime == NOW) {
            long now = System.currentTimeMillis();
            // This applies only in NOW mode. A fixed requested time keeps cached separations valid
            // until a setter clears them.
            if (now - compareTime > 1000) {   //If true, 1 sec has elapsed & values may have changed.
                //Therefore, we will clear our fast map as well as our slow map and update our query time.
                queryTime = new Date();
                queryLst.setSolarTime(queryTime);
                updateCentralPositionVariables();
                proximitiesFast.clear();
                proximitiesSlow.clear();
                fastMapEntries.clear();
            }
            compareTime = now;
        }
        
        Double degrees1 = getPrecalculatedDegrees(sce1);
        Double degrees2 = getPrecalculatedDegrees(sce2);
        if (degrees1 == null) { degrees1 = calculateAndUpdateSeparation(sce1); }
        if (degrees2 == null) { degrees2 = calculateAndUpdateSeparation(sce2); }
        return sorter.compare(degrees1, degrees2);
    }
    
    private Double calculateAndUpdateSeparation(SourceCatalogEntry sce) {
        Double degrees;
        Source source = sce.get(queryTime);
        if (source == null) {
            // No source exists at the query time, so the entry is given the maximum separation.
            degrees = 180.0;
        } else {
            SkyPosition srcPos = source.getCentralSubsource().getPosition();
            try {
                // The source is converted into the central position's system and epoch, so that
                // both positions use the same coordinates. On failure, the raw position is used.
                srcPos = srcPos.toPosition(cpCoordSys, cpEpoch, 
                    observerLocation, queryLst);
            } catch (CoordinateConversionException ex) {
                log.warn("Source position conversion failed for source '" + 
                    source.getName() + "'.  Using unconverted position.", ex);
            }
            // The arguments are ordered as both latitudes first, then both longitudes.
            Angle separation = EarthPosition.calculateAngularSeparation(
                    srcPos.getLatitude(queryTime), cpLatitude, 
                    srcPos.getLongitude(queryTime), cpLongitude);
            degrees = separation.toUnits(ArcUnits.DEGREE).doubleValue();
        }
        
        //Putting or updating in the maps of separations.
        String name = sce.getName();
        // The first entry seen under a name keeps the fast slot. Any other entry with that name is
        // cached in the slow map.
        if (!fastMapEntries.containsKey(name)) {
            fastMapEntries.put(name, sce); //Keep the first object stored under this name in the fast map
            proximitiesFast.put(name, degrees);
        } else {
            //Another entry with this name already occupies the fast map.  The name alone
            // cannot identify this object, so the separation goes into the slow map, which
            // keys on the entry itself.
            proximitiesSlow.put(sce, degrees);
        }
        return degrees;
    }
    
    
  //------------------------------------------------------------------------------------------
  // Inner classes
    
    private class DegreesSorter extends DoubleSortKey<Double> {
        @Override
        public int compare(Double d1, Double d2) {
            return compareObjects(d1, d2);
        }
    }
}
