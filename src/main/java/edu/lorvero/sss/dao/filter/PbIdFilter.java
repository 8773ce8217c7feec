/*
 * Matches scheduling blocks whose program block has the filter's id, in memory and through a
 * joined Hibernate criterion. No id is set by default.
 */
package edu.lorvero.sss.dao.filter;

import edu.lorvero.sss.model.project.SchedulingBlock;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.criterion.Junction;
import org.hibernate.criterion.Restrictions;

public class PbIdFilter
        extends ExternalDataFilter<SchedulingBlock, Long>
{
    private static final Logger log = Logger.getLogger(PbIdFilter.class);
    private static final String DISPLAY_NAME = "Program Block Id";
    
    public PbIdFilter() {
        super(DISPLAY_NAME);
    }

    @Override
    public boolean allows(SchedulingBlock sb) {
        // An inactive filter allows all blocks; while active with no id, equals(null) is false, so
        // every block is blocked.
        return !isActive() || sb.getProgramBlock().getId().equals(value);
    }

    @Override
    public void addRestrictions(Criteria c, Junction j) {
        // Joins the programBlock association under the alias pb so that the restriction below can
        // reference pb.id.
        c.createAlias("programBlock", "pb");
        addRestriction(c, j, Restrictions.eq("pb.id", getValue()));
    }

    @Override
    protected void updateValue(Long id) {
        value = id;
    }

    @Override
    protected Long parseValue(String id) throws IllegalArgumentException {
        if(id != null) {
            id = id.trim();
            // Only non-blank text is parsed, so ' 7 ' becomes 7, and blank or null text yields
            // null.
            if(id.length() > 0) {
                //a NumberFormatException is an IllegalArgumentException so we let it be raised
                //to the caller (ie. don't catch it)
                return (new Long(id));
            }
        }
        
        return null;
    }
    
    @Override
    protected void refreshValue() {
        return;
    } 
}
