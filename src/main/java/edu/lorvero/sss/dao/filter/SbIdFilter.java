/*
 * Matches scheduling blocks by their id, in memory through allows and in a Hibernate query through
 * an idEq restriction that is added only while the filter is active. Text input becomes a Long
 * through parseValue.
 */
package edu.lorvero.sss.dao.filter;

import edu.lorvero.sss.model.project.SchedulingBlock;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.criterion.Junction;
import org.hibernate.criterion.Restrictions;

/**
 * Filters scheduling blocks by their id.
 *
 */
public class SbIdFilter extends ExternalDataFilter<SchedulingBlock, Long> {

    private static final Logger log = Logger.getLogger(SbIdFilter.class);
    
    private final static String DISPLAY_NAME = "Scheduling Block Id";
    
    /**
     * Constructs a new filter with a name of "Scheduling Block Id".
     */
    public SbIdFilter() {
        super(DISPLAY_NAME);
    }

    @Override
    public boolean allows(SchedulingBlock sb) {
        return !isActive() || sb.getId().equals((Long)value);
    }

    @Override
    public void addRestrictions(Criteria c, Junction j) {
        if(isActive()) {
            addRestriction(c, j, Restrictions.idEq(getValue()));
        }
    }

    @Override
	protected void updateValue(Long id) {
        value = id;
    }
    
    @Override
    protected void refreshValue() {
    }
    
    @Override
    protected Long parseValue(String id) throws IllegalArgumentException {
    	// Null, empty or blank text gives null.
    	if(id != null) {
	        id = id.trim();
	        // The text is trimmed first, so " 42 " gives 42; text that is not a whole number makes
	        // new Long throw NumberFormatException, which is an IllegalArgumentException.
	        if(id.length() > 0) {
	            return new Long(id);
	        }
    	}
        return null;
    }

}
