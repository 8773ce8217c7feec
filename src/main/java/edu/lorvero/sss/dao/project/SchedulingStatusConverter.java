/*
 * Binds SchedulingStatus to BaseEnumConverter by passing its enum class to the superclass
 * constructor.
 */
package edu.lorvero.sss.dao.project;

import edu.lorvero.sss.dao.BaseEnumConverter;
import edu.lorvero.sss.model.project.SchedulingStatus;

public class SchedulingStatusConverter extends BaseEnumConverter<SchedulingStatus> {
	
	public SchedulingStatusConverter() {
		super(SchedulingStatus.class);
	}

}
