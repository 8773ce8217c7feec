package edu.lorvero.sss.dao.filter;

import edu.lorvero.sss.util.Filter;

import java.util.Collection;
import java.util.Iterator;

import org.hibernate.Criteria;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Junction;

/**
 * Base class for filters that are generic over the class of the filtered particles and the
 * type of the value they are filtered on. Subclasses can filter particles in memory and
 * add equivalent restrictions to a hibernate Criteria.
 *
 */
public abstract class ExternalDataFilter<T, D>
            implements Filter<T>
{
    private String dispName;
    private boolean active = true;
    private boolean manuallyEntered = false;
    
    //by default the value is null and stale data is off.
    //NOTE: subclasses of ExternalDataFilter are responsible for maintaining a value field,
    //and initializing it to something other than null in their constructor. Otherwise it will remain null.
    protected boolean staleData = false;
    protected D value = null;

    public ExternalDataFilter(String dispName) {
        // A null name becomes "", so getDisplayName() never returns null.
        this.dispName = "";
        
        if(dispName != null)
            this.dispName = dispName;
    }
    
    public String getDisplayName() {
        return dispName;
    }
    
    /**
     * this is more of a convenience method - so that the client code who care about the mode of data
     * don't have to check how the value of this filter was obtained.
     */
    public boolean isStale() {
        return staleData;
    }
    
    public void setActive(boolean activelyScreening) {
        active = activelyScreening;
    }
    
    public boolean isActive() {
        return active;
    }
    
    public boolean wasManuallyEntered() {
        return manuallyEntered;
    }
    
    /**
     * Removes every particle this filter blocks from the given collection.
     * 
     * @param flow
     * @return the same collection
     */
    public Collection<? extends T> removeAllBlockedParticlesFrom(Collection<? extends T> flow) {
        // flow must support Iterator.remove(). Unmodifiable collections throw
        // UnsupportedOperationException here.
        Iterator<? extends T> it = flow.iterator();
        
        while(it.hasNext())
            if(blocks(it.next()))
                it.remove();
        
        return flow;
    }

    public boolean blocks(T particle) {
        // Always the exact opposite of allows().
        return !allows(particle);
    }
    
    public D getValue() {
        return value;
    }
    
    /**
     * 
     * @param newValue
     * @throws IllegalArgumentException if the value is not valid for this filter
     */
    public void setValue(D newValue) throws IllegalArgumentException {
        // Only a non-null value counts as manual, so setting null allows refresh() to update the
        // value again. The flag is set before updateValue, so it stays changed even if updateValue
        // throws.
        manuallyEntered = (newValue != null);
        updateValue(newValue);
    }
    
    /**
     * 
     * @throws IllegalArgumentException if the string cannot be parsed (in the correct format)
     */
    public void setStringValue(String newValue) throws IllegalArgumentException {
        // Subclasses return null for blank text, so a blank string leaves the filter counting as
        // not manually entered.
        setValue(parseValue(newValue));
    }
    
    /**
     * if the value was not set manually
     * then the data filter will refresh and update its value; else
     * this method will do nothing.
     * 
     */
    public void refresh() {
        // A manually entered value is never overwritten by refresh().
        if(!wasManuallyEntered()) {
            refreshValue();
        }
    }
    
    /**
     * this method exists so the subclass has some control over how the value is set.
     * This method is generally responsible for checking the value to be set is valid, if not,
     * then raise an  IllegalArgumentException 
     * 
     * @param newValue
     */
    protected abstract void updateValue(D newValue) throws IllegalArgumentException;
    protected abstract D parseValue(String text) throws IllegalArgumentException;
    protected abstract void refreshValue();
    
    @Override
    public abstract boolean allows(T particle);
    /**
     * parentCondition may be null, in which case restrictions go straight onto c.
     */
    public abstract void addRestrictions(Criteria c, Junction parentCondition);
    
    /**
     * Adds the given restriction to the parent junction if there is one,
     * otherwise directly to the criteria.
     * 
     * @param c
     * @param parent
     * @param restriction
     */
    protected void addRestriction(Criteria c, Junction parent, Criterion restriction) {
        // With no parent, the restriction is added to the Criteria itself, which ANDs it with that
        // Criteria's other restrictions.
        if(parent != null)
            parent.add(restriction);
        else
            c.add(restriction);
    }
}
