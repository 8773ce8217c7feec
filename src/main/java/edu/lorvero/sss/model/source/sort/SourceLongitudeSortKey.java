/*
 * Supplies the longitude for the inherited comparator, so entries are ordered by the longitude of
 * their central-subsource position, converted to the chosen system and epoch unless conversion is
 * off.
 */
package edu.lorvero.sss.model.source.sort;

import edu.lorvero.sss.astronomy.SkyPosition;
import edu.lorvero.sss.measure.Longitude;

import java.io.Serializable;

import org.apache.log4j.Logger;

public class SourceLongitudeSortKey extends SourceEqArcSortKey<Longitude>
        implements Serializable {
    private static final long serialVersionUID = 1L;
    
    private static final Logger LOG = Logger.getLogger(SourceLongitudeSortKey.class);
   
    
    /**
     * Gets the longitude of a position at the query time.
     */
    @Override
    Longitude getArc(SkyPosition position) {
        Longitude arc = null;
        if (position != null) {
            // Validity is checked at the queryTime the superclass used to fetch the source;
            // otherwise null is returned and stored in the arc cache.
            if (position.isValidFor(this.queryTime)) {
                arc = position.getLongitude(this.queryTime);
            } else {
                LOG.warn("Sky position '" + position + "' is not valid for time " + 
                    this.queryTime);
            }
            
        }
        return arc;
    }


}
