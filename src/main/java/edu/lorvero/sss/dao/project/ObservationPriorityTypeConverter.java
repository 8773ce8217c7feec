/*
 * Binds ObservationPriorityType to BaseEnumConverter by passing its class to the superclass
 * constructor.
 */
package edu.lorvero.sss.dao.project;

import edu.lorvero.sss.dao.BaseEnumConverter;
import edu.lorvero.sss.model.project.ObservationPriorityType;

public class ObservationPriorityTypeConverter extends BaseEnumConverter<ObservationPriorityType> {
	
	public ObservationPriorityTypeConverter() {
		super(ObservationPriorityType.class);
	}

}
