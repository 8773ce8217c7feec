package edu.lorvero.sss.model.source.sort;

import edu.lorvero.sss.astronomy.CelestialCoordinateSystem;
import edu.lorvero.sss.astronomy.CoordinateConversionException;
import edu.lorvero.sss.astronomy.Epoch;
import edu.lorvero.sss.astronomy.SkyPosition;
import edu.lorvero.sss.geom.EarthPosition;
import edu.lorvero.sss.measure.EquatorialArc;
import edu.lorvero.sss.measure.EquatorialArcSortKey;
import edu.lorvero.sss.measure.LocalSiderealTime;
import edu.lorvero.sss.model.resource.TelescopeType;
import edu.lorvero.sss.model.source.Source;
import edu.lorvero.sss.model.source.SourceCatalogEntry;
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
 * This class sorts SourceCatalogEntry objects by any measure implementing EquatorialArc<A>.
 * 
 * @param <A> The measure type by which to sort.
 */
abstract class SourceEqArcSortKey<A extends EquatorialArc<A>> 
      implements Orderable, Comparator<SourceCatalogEntry>, Serializable {
    private static final long serialVersionUID = 1L;
    
    private static final Logger log = Logger.getLogger(SourceEqArcSortKey.class);
    private static final EarthPosition VLA_LOCATION = TelescopeType.EVLA.getLocation();
    private static final TimeZone VLA_TIME_ZONE = TimeZone.getTimeZone("US/Mountain");
    /**
     * NOW is null. Passing it to setQueryTime makes the query time follow the clock, and compare
     * then re-reads the clock after any pause of more than a second between calls.
     */
    public static final Date NOW = null;
    
    //Each source should go to the Source.get(Date) method only once per round of comparisons.
    // This is managed using two maps which track the most recently requested SourceCatalogEntry
    // objects.  The fast map only keys on the name.  However, for Sources with the same name,
    // it only stores the most recent value.  Therefore, we push any Sources which do not match
    // the most recent value into the slow map, which keys on the objects and thereby allows
    // multiple Sources to share the same name.
    private EquatorialArcSortKey<A> arcSorter;
    
    private CelestialCoordinateSystem toSystem;
    private Epoch toEpoch;
    private boolean convert;
    private EarthPosition observerLocation;
    private TimeZone observerTimeZone;
    private Date requestedTime;
    Date queryTime;  //Package scope so subclasses have access.
    private LocalSiderealTime queryLst;
    private Map<SourceCatalogEntry,A> arcsSlow;
    private Map<String,A> arcsFast;
    private Map<String,SourceCatalogEntry> fastMapEntries;  //Recall that two maps exist to store calculations
    
    
    /**
     * The defaults convert to J2000 equatorial and place the observer at the EVLA location in
     * US/Mountain time, with the query time following the clock.
     */
    public SourceEqArcSortKey() {
        arcsSlow = new HashMap<SourceCatalogEntry,A>();
        arcsFast = new HashMap<String,A>();
        fastMapEntries = new HashMap<String,SourceCatalogEntry>();
        arcSorter = new EquatorialArcSortKey<A>();
        toSystem = CelestialCoordinateSystem.EQUATORIAL;
        toEpoch = Epoch.J2000;
        convert = true;
        observerLocation = VLA_LOCATION;
        observerTimeZone = VLA_TIME_ZONE;
        requestedTime = NOW;
        queryTime = new Date();
        queryLst = new LocalSiderealTime(queryTime, VLA_LOCATION.getLongitude(), VLA_TIME_ZONE);
    }
    
    public void setConversionParameters(CelestialCoordinateSystem coordSys,
            Epoch epoch) {
        if (coordSys == null || epoch == null) {
            throw new IllegalArgumentException("Neither the coordinate system " +
                    "nor the epoch may be null.  epoch=" + epoch + ", coordSys=" + coordSys);
        } else {
            toSystem = coordSys;
            toEpoch = epoch;
            convert = true;
            clearArcCaches();
        }
    }
    
    public void turnOffConversion() {
        convert = false;
        clearArcCaches();
    }
    
    public void setObserverParameters(EarthPosition location, TimeZone timeZone) {
        observerLocation = (location == null ? VLA_LOCATION : location);
        observerTimeZone = (timeZone == null ? VLA_TIME_ZONE : timeZone);
        queryLst.setLocationAndTimeZone(observerLocation.getLongitude(), observerTimeZone);
        clearArcCaches();
    }
    
    public void setQueryTime(Date newTime) {
        requestedTime = newTime;
        // This is an identity test against null. A fixed date disables the per-second refresh in
        // compare, so cached arcs stay in use until the maps are cleared.
        queryTime = (requestedTime == NOW ? new Date() : requestedTime);
        queryLst.setSolarTime(queryTime);
        clearArcCaches();
    }
    
    private void clearArcCaches() {
        arcsFast.clear();
        arcsSlow.clear();
        fastMapEntries.clear();
    }
    
    public void setOrder(SortOrder newOrder) {
        arcSorter.setOrder(newOrder);
    }
    
    public SortOrder getOrder() {
        return arcSorter.getOrder();
    }
    
    private long compareTime = 0L;
    
    @Override
    public int compare(SourceCatalogEntry sce1, SourceCatalogEntry sce2) {
        // The gap is measured from the previous call, not the first one. A sort whose calls come
        // less than a second apart keeps one query time and one cache throughout, so its
        // comparisons stay consistent.
        if (requestedTime == NOW) {
            long now = System.currentTimeMillis();
            if (now - compareTime > 1000) {   //If true, 1 sec has elapsed & values may have changed.
                //Therefore, we will clear our fast map as well as our slow map.
                queryTime = new Date();
                queryLst.setSolarTime(queryTime);
                arcsFast.clear();
                arcsSlow.clear();
                fastMapEntries.clear();
            }
            compareTime = now;
        }
        A arc1 = getPrecalculatedArc(sce1);
        A arc2 = getPrecalculatedArc(sce2);
        // A null from the cache means either not cached yet or cached as null. Entries whose arc
        // is null are therefore computed again on each comparison.
        if (arc1 == null) { arc1 = calculateAndUpdateArc(sce1); }
        if (arc2 == null) { arc2 = calculateAndUpdateArc(sce2); }
        return arcSorter.compare(arc1, arc2);
    }
    
    /**
     * This returns null when no entry with this name has been cached yet, or when this entry's
     * cached arc is null.
     */
    private A getPrecalculatedArc(SourceCatalogEntry sce) {
        A arc = null;
        String name = sce.getName();
        SourceCatalogEntry fastMapEntry = fastMapEntries.get(name);
        
        //In the case of a cache hit, values are quickly accessed from the fast map.
        // However, if another source with the same name has come along, the fast map will
        // hold the wrong values for this object.  In our case, this means the wrong arc.
        // If the entry object is not the one in the fast map, its value is looked up
        // in the slow map instead.
        if (fastMapEntry != null) {
            // This uses equals, not identity, so entries that are equal share the fast-map arc.
            arc = (fastMapEntry.equals(sce) ? arcsFast.get(name) : arcsSlow.get(sce));
        }
        return arc;
    }
    
    private A calculateAndUpdateArc(SourceCatalogEntry sce) {
        A arc = null;
        // A null source leaves the arc null, and that null is cached and handed to the arc
        // comparison.
        Source source = sce.get(queryTime);
        if (source != null) {
            SkyPosition srcPos = source.getCentralSubsource().getPosition();
            if (convert) {
                try {
                    // If conversion fails, srcPos keeps the unconverted position, so arcs from
                    // different systems can end up compared.
                    srcPos = srcPos.toPosition(toSystem, toEpoch, observerLocation, queryLst);
                } catch (CoordinateConversionException ex) {
                    log.warn("Source position conversion failed. Sorting raw positions.", ex);
                }
                
            }
            arc = getArc(srcPos);
        }
        //Putting or updating in the maps of arcs.
        String name = sce.getName();
        // The first entry seen under a name owns the fast slot until the maps are cleared. Any
        // later entry, including one recomputed because its arc was null, goes to the slow map.
        if (!fastMapEntries.containsKey(name)) {
            fastMapEntries.put(name, sce); //Keep the first object stored under this name in the fast map
            arcsFast.put(name, arc);
        } else {
            //Another entry with this name already occupies the fast map.  The name alone
            // cannot identify this object, so the arc goes into the slow map, which keys
            // on the entry itself.
            arcsSlow.put(sce, arc);
        }
        return arc;
    }
    

  //------------------------------------------------------------------------------------------
  // Abstract methods
    abstract A getArc(SkyPosition position);
}
