/*
 * Supplies the latitude used by the inherited comparator, which hands over each entry's
 * central-subsource position, converted when conversion is on, and caches and compares the
 * returned arcs.
 */
package edu.lorvero.sss.model.source.sort;

import edu.lorvero.sss.astronomy.SkyPosition;
import edu.lorvero.sss.measure.Latitude;

import java.io.Serializable;

import org.apache.log4j.Logger;

public class SourceLatitudeSortKey extends SourceEqArcSortKey<Latitude>
        implements Serializable {
    private static final long serialVersionUID = 1L;
    
    private static final Logger LOG = Logger.getLogger(SourceLatitudeSortKey.class);
   
    
    /**
     * Gets the latitude of a position at the query time.
     */
    @Override
    Latitude getArc(SkyPosition position) {
        Latitude arc = null;
        if (position != null) {
            // Uses the superclass's queryTime; a null or invalid position gives null, which the
            // caller caches like any other arc.
            if (position.isValidFor(this.queryTime)) {
                arc = position.getLatitude(this.queryTime);
            } else {
                LOG.warn("Sky position '" + position + "' is not valid for time " + 
                    this.queryTime);
            }
        }
        return arc;
    }
    

}
