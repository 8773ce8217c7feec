package edu.lorvero.sss.dao.filter;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Junction;
import org.hibernate.criterion.Restrictions;

/**
 * Combines several filters into one, so that objects can be required to pass all of them (AND)
 * or at least one of them (OR).
 * 
 * Even though this class extends ExternalDataFilter, the data type of its value is not used since it is composed of
 * Filters over various types of objects. Therefore, Object is used as the value type, and null is always the value
 * returned by this class.
 * 
 */
public class CompositeFilter<T>
		extends ExternalDataFilter<T, Object>
{
	/**
	 * Order matters in allows(): AND stops at the first blocking filter and OR stops at the first
	 * allowing one, so later filters may never be evaluated.
	 */
	private List<ExternalDataFilter<T, ?>> filters = new ArrayList<ExternalDataFilter<T, ?>>();
	private String oper = " AND ";
	private boolean useAnd = true;
	
	public CompositeFilter() {
		this(true);
	}
	
	/**
	 * If the useAnd flag is true, then this filter only allows objects that the entire set allows.
	 * Otherwise, this filter only allows objects that any of the individual
	 * filters in the set allows.
	 * 
	 * By default, the useAnd flag is used. Therefore, this Filter is effectively an intersection.
	 * 
	 * @param useAnd
	 */
	public CompositeFilter(boolean useAnd) {
		super("Composite Filter");
		this.useAnd = useAnd;
		oper = (useAnd) ? " AND " : " OR ";
	}
	
	/**
	 * This method will not add the given filter if it is null
	 * 
	 * @param filter
	 */
	public void addFilter(ExternalDataFilter<T, ?> filter) {
		if(filter != null)
			filters.add(filter);
	}
	
	/**
	 * This method will do nothing if the given filter is not in this composite filter.
	 * 
	 * @param filter
	 */
	public void removeFilter(ExternalDataFilter<T, ?> filter){
		if(filter != null)
			filters.remove(filter);
	}
	
	public void removeFilter(int i) {
		if(i < filters.size() && i >= 0) {
			filters.remove(i);
		}
	}
	
	public int getFilterCount() {
		return filters.size();
	}
	
	/**
	 * Returns the live list, so changes made through it change this filter directly.
	 */
	public List<ExternalDataFilter<T, ?>> getFilters() {
		return this.filters;
	}
	
	@Override
	public void refresh() {
		for(ExternalDataFilter<T, ?> filter : filters)
			filter.refresh();
	}

	@Override
	public boolean isStale() {
		for(ExternalDataFilter<T, ?> filter : filters)
			if(filter.isStale())
				return true;
		
		return false;
	}
	
	@Override
	public boolean allows(T particle) {
		// An inactive composite allows everything, whatever its children would decide.
		if(!isActive())
			return true;
		
		// With no filters, the loop is skipped, so AND allows every particle and OR blocks every
		// particle.
		for(ExternalDataFilter<T, ?> filter : filters) {
			if(useAnd && filter.blocks(particle))
				return false;
			
			if(!useAnd && filter.allows(particle))
				return true;
		}
		
		//if we're using anding, this means we got through the entire loop allowing so we must allow
		//if we are not anding, then we didnt get any trues, so we better block
		return useAnd;
	}
	
	@Override
	public void addRestrictions(Criteria c, Junction parentCondition) {
		if(!isActive())
			return;
		
		// Both conjunction() and disjunction() return a Junction, which is what makes the cast
		// below hold.
		Criterion compositeRestriction = ((useAnd) ? Restrictions.conjunction() : Restrictions.disjunction());

		// Children add into the composite junction rather than the Criteria, because their parent
		// is never null here.
		for(ExternalDataFilter<T, ?> filter : filters)
			filter.addRestrictions(c, (Junction)compositeRestriction);
		
		addRestriction(c, parentCondition, compositeRestriction);
	}
	
	
	/**
	 * The value is never stored, so getValue() always returns null for this class.
	 */
	@Override
	protected void updateValue(Object o) {
		return;
	}
	
	@Override
	protected Object parseValue(String s) {
		return null;
	}
	
	@Override
	protected void refreshValue() {
		return;
	}
	
}
