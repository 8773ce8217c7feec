/*
 * Screens scheduling blocks by the statuses of their execution blocks, in memory and as a SQL
 * subquery. Both paths skip filtering when the filter is inactive or the status is null. The
 * status starts at NOT_SCHEDULED.
 */
package edu.lorvero.sss.dao.filter;

import edu.lorvero.sss.model.project.ExecutionStatus;
import edu.lorvero.sss.model.project.SchedulingBlock;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.criterion.Junction;
import org.hibernate.criterion.Restrictions;

/**
 * Allows scheduling blocks that have at least one execution block
 * with the filter's ExecutionStatus.
 *
 */
public class ExecutionStatusFilter extends ExternalDataFilter<SchedulingBlock, ExecutionStatus> {
    
    private static final Logger log = Logger.getLogger(ExecutionStatusFilter.class);
    private static final String DISPLAY_NAME = "Scheduling Block Status";

    public ExecutionStatusFilter() {
        super(DISPLAY_NAME);
        // The default is set directly, bypassing setValue, so wasManuallyEntered remains false.
        value = ExecutionStatus.NOT_SCHEDULED; //default
    }
    
    @Override
    public boolean allows(SchedulingBlock sb) {
        if(isActive() && value != null) {
            // Asks the block for execution blocks with this status, passing null as the second
            // argument; any non-empty result allows the block.
            return !sb.getExecutionBlocks(value, null).isEmpty();
        }
        else
            return true;
    }

    @Override
    public void addRestrictions(Criteria c, Junction j) {
        if(isActive() && getValue() != null) {
            // Produces 'NAME' in (select exec_status from execblock where schedblock_id =
            // {alias}.id). NAME comes from the enum's name(), and Hibernate fills in {alias} with
            // the root table alias.
            StringBuilder sql = new StringBuilder();
            sql.append("'");
            sql.append(getValue().name());
            sql.append("' in (");
            
            sql.append("select execblock.exec_status from execblock ");
            sql.append("where execblock.schedblock_id = {alias}.id)");
            
            addRestriction(c, j, Restrictions.sqlRestriction(sql.toString()));
        }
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
