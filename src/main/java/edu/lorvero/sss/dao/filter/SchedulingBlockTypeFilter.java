/*
 * Matches scheduling blocks by concrete subclass: the value is a Class, and a block passes when
 * that class is the block's type or a supertype of it. Only NormalSchedBlock and ManualSchedBlock
 * are recognised, with allows testing a block's runtime type against each and addRestrictions
 * turning the same two checks into an SQL IN list on the subclass discriminator column. The value
 * comes either from a class name through parseValue or from the second constructor.
 */
package edu.lorvero.sss.dao.filter;

import edu.lorvero.sss.model.project.ManualSchedBlock;
import edu.lorvero.sss.model.project.NormalSchedBlock;
import edu.lorvero.sss.model.project.SchedulingBlock;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.criterion.Junction;
import org.hibernate.criterion.Restrictions;

/**
 * Filters scheduling blocks by their concrete type.
 * 
 */
@SuppressWarnings("rawtypes")
public class SchedulingBlockTypeFilter extends ExternalDataFilter<SchedulingBlock, Class<? extends SchedulingBlock>> {

	private static final Logger log = Logger
			.getLogger(SchedulingBlockTypeFilter.class);

	private final static String DISPLAY_NAME = "Scheduling Block Type";

	/**
	 * Constructs a new filter with a name of
	 * "Scheduling Block Type".
	 */
	public SchedulingBlockTypeFilter() {
		super(DISPLAY_NAME);
	}
	
	public SchedulingBlockTypeFilter(Class theClass)
	{
		super(DISPLAY_NAME);
		this.setValue(theClass);
	}
	
	@Override
	public boolean allows(SchedulingBlock sb) {
		if (!isActive())
			return true;
    
		if (value != null)
		{
			// A block of any other SchedulingBlock subclass matches neither check and falls
			// through to false, so even SchedulingBlock.class admits only these two types.
			if (sb instanceof NormalSchedBlock)
				if (((Class<? extends SchedulingBlock>) value).isAssignableFrom(NormalSchedBlock.class))
					return true;
			if (sb instanceof ManualSchedBlock)
				if (((Class<? extends SchedulingBlock>) value).isAssignableFrom(ManualSchedBlock.class))
					return true;
		}
		else
			return false;

		return false;
	}

	@Override
	public void addRestrictions(Criteria c, Junction j) {
		if (isActive() && value != null) {
			/*
			 * Restricts on the discriminator column directly.
			 */
			String discriminatorValue = null;
			// A value assignable from both types, such as SchedulingBlock.class, maps to
			// both "NORMAL" and "MANUAL".
			if (((Class<? extends SchedulingBlock>) value).isAssignableFrom(NormalSchedBlock.class))
				discriminatorValue = "'NORMAL'";
			if (((Class<? extends SchedulingBlock>) value).isAssignableFrom(ManualSchedBlock.class))
				discriminatorValue = (discriminatorValue == null) ? "'MANUAL'" : discriminatorValue + ", 'MANUAL'";
			// With SchedulingBlock.class this yields " ({alias}.subclass IN ('NORMAL', 'MANUAL'))
			// ", and Hibernate replaces {alias} with the root table alias; a class matching
			// neither type leaves the list as the text null.
			String sqlString = " ({alias}.subclass IN (" + discriminatorValue + ")) ";
			addRestriction(c, j, Restrictions.sqlRestriction(sqlString)); 
		}
	}

	@Override
	protected void updateValue(Class theClass)
	{
		// SchedulingBlock.class itself passes this check as well as every subclass; a null class
		// makes isAssignableFrom throw NullPointerException.
		boolean isSubclassOfSchedulingBlock = SchedulingBlock.class.isAssignableFrom(theClass);
        if (!isSubclassOfSchedulingBlock)
        	throw new IllegalArgumentException(theClass + " is not a subclass of SchedulingBlock.");
        
		value = theClass;
	}

	@Override
	protected void refreshValue() {
	}

    @Override
    protected Class parseValue(String classString) throws IllegalArgumentException {
    	try {
    		// Loads by fully qualified name, for example
    		// edu.lorvero.sss.model.project.ManualSchedBlock; no subtype check is made here.
    		Class theClass = Class.forName(classString);
    		return theClass;
    		
    	} catch (ClassNotFoundException ex){
    		throw new IllegalArgumentException(classString + " is not a subclass of SchedulingBlock.");
    	}
    }

}
