package edu.lorvero.sss.dao.filter;

import edu.lorvero.sss.model.project.SchedulingBlock;
import edu.lorvero.sss.model.project.SchedulingStatus;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.criterion.Junction;
import org.hibernate.criterion.Restrictions;

/**
 * Filters scheduling blocks by their scheduling status.
 *
 */
public class SchedulingStatusFilter extends ExternalDataFilter<SchedulingBlock, SchedulingStatus> {

    private static final Logger log = Logger.getLogger(SchedulingStatusFilter.class);
    
    private final static String DISPLAY_NAME = "Scheduling Block Status";
        
    /**
     * Constructs a new filter with a name of "Scheduling Block Status".
     */
    public SchedulingStatusFilter() {
        super(DISPLAY_NAME);
        // Defaults to SCHEDULABLE, so the filter has a value before any is set.
        value = SchedulingStatus.SCHEDULABLE;
    }

    @Override
    public boolean allows(SchedulingBlock sb) {
        // A null value (blank text) leaves the filter off. A block with a null status simply
        // fails to match.
        return !isActive() || value == null || value.equals(sb.getSchedulingStatus());
    }

    @Override
    public void addRestrictions(Criteria c, Junction j) {
        if(isActive() && value != null) {
            // "SchedulingStatus" must match the mapped property name exactly.
            addRestriction(c, j, Restrictions.eq("SchedulingStatus", value));
        }
    }

    @Override
	protected void updateValue(SchedulingStatus theStatus) {
        value = theStatus;
    }
    
    @Override
    protected void refreshValue() {
    }

	@Override
	protected SchedulingStatus parseValue(String status)
			throws IllegalArgumentException {
    	// Null or blank text yields null. Other text is trimmed before
    	// SchedulingStatus.fromString.
    	if(status != null) {
	        status = status.trim();
	        if(status.length() > 0) {
	            return SchedulingStatus.fromString(status);
	        }
    	}
        return null;
	}

}
