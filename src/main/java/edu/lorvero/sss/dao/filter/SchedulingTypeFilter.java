/*
 * Matches scheduling blocks whose type is in a set of allowed SchedulingType values. The set is
 * one HashSet created by the constructor and changed in place by the add and remove methods and by
 * updateValue. allows checks membership in memory, and addRestrictions adds an IN restriction on
 * the type property while active.
 */
package edu.lorvero.sss.dao.filter;

import edu.lorvero.sss.model.project.SchedulingBlock;
import edu.lorvero.sss.model.project.SchedulingType;

import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.criterion.Junction;
import org.hibernate.criterion.Restrictions;

/**
 * Filters scheduling blocks by a set of allowed scheduling types.
 *
 */
public class SchedulingTypeFilter extends ExternalDataFilter<SchedulingBlock, Set<SchedulingType>> {

    private static final Logger log = Logger.getLogger(SchedulingTypeFilter.class);
    
    private final static String DISPLAY_NAME = "Scheduling Type";
    
    /**
     * Constructs a new filter with a name of "Scheduling Type".
     */
    public SchedulingTypeFilter() {
        super(DISPLAY_NAME);
        value = new HashSet<SchedulingType>();
    }

    public void addSchedulingType(SchedulingType t) {
        value.add(t);
    }

    public void removeSchedulingType(SchedulingType t) {
        value.remove(t);
    }

    @Override
    public boolean allows(SchedulingBlock sb) {
        // An active filter with an empty set admits no block.
        return !isActive() || value.contains(sb.getType());
    }

    @Override
    public void addRestrictions(Criteria c, Junction j) {
        if(isActive()) {
            addRestriction(c, j, Restrictions.in("type", getValue()));
        }
    }

    @Override
	protected void updateValue(Set<SchedulingType> allowed) {
        // Null input leaves the current set as it is; otherwise its contents are replaced while
        // the same set object is kept.
        if(allowed != null) {
            value.clear();
            value.addAll(allowed);
        }
    }
    
    @Override
    protected void refreshValue() {
    }
    
    @Override
    protected Set<SchedulingType> parseValue(String types) throws IllegalArgumentException {
    	if((types != null) && (types.length() > 0)) {
	        Set<SchedulingType> newTypes = new HashSet<SchedulingType>();
	        types = types.trim();
	        // Splits on commas with any surrounding spaces, so "A , B" yields A and B. Each piece
	        // must match a constant name exactly or valueOf throws IllegalArgumentException.
	        // Whitespace-only text trims to one empty piece, which also fails.
	        for(String t:types.split("\\s*,\\s*")) {
	            newTypes.add(SchedulingType.valueOf(t));
	        }
	        return newTypes;
        }
        return null;
    }

}
