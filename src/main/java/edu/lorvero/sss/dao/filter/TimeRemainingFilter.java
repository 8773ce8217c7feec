/*
 * Excludes scheduling blocks whose program block is finished. In memory it asks the program block
 * isCompleted, and in a query it requires both its isComplete and forceComplete columns to be
 * false. It carries no value: updateValue and refreshValue do nothing and parseValue always
 * returns null, so only the active flag matters.
 */
package edu.lorvero.sss.dao.filter;

import edu.lorvero.sss.model.project.SchedulingBlock;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.criterion.Junction;
import org.hibernate.criterion.Restrictions;

/**
 * Excludes scheduling blocks whose program block is completed.
 * 
 */
public class TimeRemainingFilter extends
		ExternalDataFilter<SchedulingBlock, Object> {

	@SuppressWarnings("unused")
	private static final Logger log = Logger.getLogger(TimeRemainingFilter.class);

	private final static String DISPLAY_NAME = "LST Start Range";

	/**
	 * Constructs a new filter with a name of "LST Start Range".
	 */
	public TimeRemainingFilter() {
		super(DISPLAY_NAME);
	}

	@Override
	public boolean allows(SchedulingBlock sb) {
		if(!isActive() || !sb.getProgramBlock().isCompleted())
			return true;
		
		return false;
	}

	@Override
	public void addRestrictions(Criteria c, Junction j) {
		if (isActive()) {
			// Aliases the program block as trpb so the two restrictions can name its properties;
			// the alias is added to the criteria each time this method runs while active.
			c.createAlias("programBlock", "trpb");
			
			// Program block neither complete nor forced complete.
			Junction and = Restrictions.conjunction();
			and.add(Restrictions.eq("trpb.isComplete", false));
			and.add(Restrictions.eq("trpb.forceComplete", false));
			addRestriction(c, j, and);
		}
	}

	@Override
	protected void updateValue(Object o) {
	}

	@Override
	protected void refreshValue() {
	}

	@Override
	protected Object parseValue(String range) throws IllegalArgumentException {
		return null;
	}

}
