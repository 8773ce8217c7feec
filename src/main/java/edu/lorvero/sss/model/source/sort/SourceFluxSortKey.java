package edu.lorvero.sss.model.source.sort;

import edu.lorvero.sss.measure.FluxDensity;
import edu.lorvero.sss.measure.FluxDensityUnits;
import edu.lorvero.sss.model.resource.ReceiverBand;
import edu.lorvero.sss.model.source.Source;
import edu.lorvero.sss.model.source.SourceBrightness;
import edu.lorvero.sss.model.source.SourceBrightnessFilter;
import edu.lorvero.sss.model.source.SourceCatalogEntry;
import edu.lorvero.sss.model.source.Subsource;
import edu.lorvero.sss.sort.DoubleSortKey;
import edu.lorvero.sss.sort.Orderable;
import edu.lorvero.sss.sort.SortOrder;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * This sorts catalog entries by the highest peak flux density, in janskys, among the brightnesses
 * the filter allows for the receiver band's widest range at the query time.
 */
public class SourceFluxSortKey implements Orderable, 
        Comparator<SourceCatalogEntry>, Serializable {
    private static final long serialVersionUID = 1L;
    
    //Each source should go to the Source.get(Date) method only once per round of comparisons.
    // This is managed using two maps which track the most recently requested SourceCatalogEntry
    // objects.  The fast map only keys on the name.  However, for Sources with the same name,
    // it only stores the most recent value.  Therefore, we push any Sources which do not match
    // the most recent value into the slow map, which keys on the objects and thereby allows
    // multiple Sources to share the same name.
    private ReceiverBand receiverBand;
    private Date queryTime;
    private SourceBrightnessFilter sbFilter;
    private JanskySorter sorter;
    private Map<SourceCatalogEntry,Double> janskiesSlow;
    private Map<String,Double> janskiesFast;
    private Map<String,SourceCatalogEntry> fastMapEntries;  //Recall that two maps exist to store calculations
    
    
    /**
     * The default band is EVLA_X. The filter gets the same time as queryTime, and later updates
     * keep the two in step.
     */
    public SourceFluxSortKey() {
        janskiesSlow = new HashMap<SourceCatalogEntry,Double>();
        janskiesFast = new HashMap<String,Double>();
        fastMapEntries = new HashMap<String,SourceCatalogEntry>();
        sorter = new JanskySorter();
        receiverBand = ReceiverBand.EVLA_X;
        queryTime = new Date();
        sbFilter = new SourceBrightnessFilter();
        sbFilter.setTime(queryTime);
        sbFilter.setFrequency(receiverBand.getWidestRange());
    }
    
    /**
     * Retrieves the flux density by which this object is currently keying or 
     * zero if no <tt>Source</tt> entry exists by the time of the
     * previously set query <tt>Date</tt>, receiver band, and source catalog 
     * reference.
     * 
     * @param sce the catalog entry whose flux density is wanted.
     * @return the normalized peak flux density of the entry.
     */
    public FluxDensity getFluxDensity(SourceCatalogEntry sce) {
        Double janskies = getPrefetchedJanksies(sce);
        if (janskies == null) {
            janskies = fetchAndUpdateFlux(sce);
        }
        // fetchAndUpdateFlux never returns null, because it starts from 0.0. The value goes
        // through its decimal string, so 0.5 becomes a FluxDensity of "0.5".
        FluxDensity answer = new FluxDensity(janskies == null ? "0.0" : janskies.toString());
        return answer.normalize();
    }
    
    private Double getPrefetchedJanksies(SourceCatalogEntry sce) {
        Double janskies = null;
        String name = sce.getName();
        SourceCatalogEntry fastMapEntry = fastMapEntries.get(name);
        
        //In the case of a cache hit, values are quickly accessed from the fast map.
        // However, if another source with the same name has come along, the fast map will
        // hold the wrong values for this object.  In our case, this means the wrong flux.
        // If the entry object is not the one in the fast map, its value is looked up
        // in the slow map instead.
        if (fastMapEntry != null) {
            janskies = (fastMapEntry.equals(sce) ? janskiesFast.get(name) : 
                janskiesSlow.get(sce));
        }
        return janskies;
    }
    
    public void setReceiverBand(ReceiverBand newBand) {
        if (newBand == null) {
            throw new IllegalArgumentException("Receiver band may not be null.");
        }
        receiverBand = newBand;
        // Changing the band also restarts the query time at now, because the filter and the cache
        // must agree on both.
        queryTime = new Date();
        sbFilter.setTime(queryTime);
        sbFilter.setFrequency(receiverBand.getWidestRange());
        // Zero makes the next compare see more than a second elapsed, so it refreshes the time and
        // clears the maps again.
        compareTime = 0;
        janskiesFast.clear();
        janskiesSlow.clear();
        fastMapEntries.clear();
    }
    
    public void setOrder(SortOrder newOrder) {
        sorter.setOrder(newOrder);
    }
    
    public SortOrder getOrder() {
        return sorter.getOrder();
    }
    
    private long compareTime = 0L;
    
    @Override
    public int compare(SourceCatalogEntry sce1, SourceCatalogEntry sce2) {
        long now = System.currentTimeMillis();
        // There is no fixed-time mode here. The query time always follows the clock, refreshed
        // after any pause over a second.
        if (now - compareTime > 1000) {   //If true, 1 sec has elapsed & values may have changed.
            //Therefore, we will clear our fast map as well as our slow map and update our query time.
            queryTime = new Date();
            sbFilter.setTime(queryTime);
            janskiesFast.clear();
            janskiesSlow.clear();
            fastMapEntries.clear();
        }
        compareTime = now;
        
        Double janskies1 = getPrefetchedJanksies(sce1);
        Double janskies2 = getPrefetchedJanksies(sce2);
        if (janskies1 == null) { janskies1 = fetchAndUpdateFlux(sce1); }
        if (janskies2 == null) { janskies2 = fetchAndUpdateFlux(sce2); }
        return sorter.compare(janskies1, janskies2);
    }
    
    private Double fetchAndUpdateFlux(SourceCatalogEntry sce) {
        // Starting at 0.0 means entries with no source, no allowed brightness or only non-positive
        // peaks key as 0. For example, allowed peaks of 1.2 Jy and 3.5 Jy key as 3.5.
        Double answer = 0.0;
        Source source = sce.get(queryTime);
        if (source != null) {
            for (Subsource ss : source.getSubsources()) {
                for (SourceBrightness sb : ss.getBrightnesses()) {
                    if (sbFilter.allows(sb)) {
                        // Converting to janskys lets brightnesses stored in different units be
                        // compared, so 500 mJy becomes 0.5.
                        double sbJanskies = sb.getPeakFluxDensity().toUnits(
                            FluxDensityUnits.JANSKY).doubleValue();
                        if (sbJanskies > answer) { answer = sbJanskies; }
                    }
                }
            }
        }
        
        //Putting or updating in the maps of fluxes.
        String name = sce.getName();
        // The first entry seen under a name keeps the fast slot. Any other entry with that name is
        // cached in the slow map.
        if (!fastMapEntries.containsKey(name)) {
            fastMapEntries.put(name, sce); //Keep the first object stored under this name in the fast map
            janskiesFast.put(name, answer);
        } else {
            //Another entry with this name already occupies the fast map.  The name alone
            // cannot identify this object, so the flux goes into the slow map, which keys
            // on the entry itself.
            janskiesSlow.put(sce, answer);
        }
        return answer;
    }
    
    
  //------------------------------------------------------------------------------------------
  // Inner classes
    
    private class JanskySorter extends DoubleSortKey<Double> {
        @Override
        public int compare(Double d1, Double d2) {
            return compareObjects(d1, d2);
        }
    }
}
