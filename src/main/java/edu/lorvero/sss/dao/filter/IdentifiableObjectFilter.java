/*
 * Matches objects by exact id and has no default value, so an active filter needs an id set before
 * it matches anything.
 */
package edu.lorvero.sss.dao.filter;

import edu.lorvero.sss.util.Identifiable;

import org.hibernate.Criteria;
import org.hibernate.criterion.Junction;
import org.hibernate.criterion.Restrictions;

public class IdentifiableObjectFilter<T extends Identifiable>
        extends ExternalDataFilter<T, Long>
{
    private static final String DISPLAY_NAME = "Id";

    public IdentifiableObjectFilter() {
        super(DISPLAY_NAME);
    }

    @Override
    public boolean allows(T object) {
        // While the filter is active with no id set, equals(null) is false, so every object is
        // blocked.
        return !isActive() || object.getId().equals(value);
    }

    @Override
    public void addRestrictions(Criteria c, Junction j) {
        // Restrictions.idEq compares against the entity's identifier property rather than a named
        // column.
        if(isActive())
            addRestriction(c, j, Restrictions.idEq(getValue()));
    }
    
    @Override
    protected void updateValue(Long id) {
        value = id;
    }

    @Override
    protected Long parseValue(String id) throws IllegalArgumentException {
        if(id != null) {
            id = id.trim();
            // For example, ' 42 ' trims to '42' and becomes 42, while 'abc' throws
            // NumberFormatException.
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
