/*
 * Filters execution blocks by matching exactly one execution status, both in memory and as a
 * Hibernate criterion. The status starts at NOT_SCHEDULED.
 */
package edu.lorvero.sss.dao.filter;

import edu.lorvero.sss.model.project.ExecutionBlock;
import edu.lorvero.sss.model.project.ExecutionStatus;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.criterion.Junction;
import org.hibernate.criterion.Restrictions;

public class EbExecutionStatusFilter extends ExternalDataFilter<ExecutionBlock, ExecutionStatus> {
    
    private static final Logger log = Logger.getLogger(EbExecutionStatusFilter.class);
    private static final String DISPLAY_NAME = "Scheduling Block Status";

    public EbExecutionStatusFilter() {
        super(DISPLAY_NAME);
        // The default is assigned directly rather than through setValue, so wasManuallyEntered
        // stays false for it.
        value = ExecutionStatus.NOT_SCHEDULED; //default value
    }
    
    @Override
    public boolean allows(ExecutionBlock eb) {
        // An inactive filter allows everything; otherwise the comparison uses ==, so a null value
        // allows only blocks whose status is also null.
        return !isActive() || value == eb.getExecutionStatus();
        
    }

    @Override
    public void addRestrictions(Criteria c, Junction j) {
        if(!isActive())
            return;
        
        addRestriction(c, j, Restrictions.eq("ExecutionStatus", getValue()));
    }

    @Override
    protected void updateValue(ExecutionStatus theStatus) {
        value = theStatus;
    }

    @Override
    protected ExecutionStatus parseValue(String status) throws IllegalArgumentException {

        if(status != null) {
            status = status.trim();
            if(status.length() > 0) {
                // Null or blank text parses to null; any other text is trimmed and passed to
                // ExecutionStatus.fromString.
                return ExecutionStatus.fromString(status);
            }
        }
        return null;
   
    }

    @Override
    protected void refreshValue() {
        return;
        
    }
}
