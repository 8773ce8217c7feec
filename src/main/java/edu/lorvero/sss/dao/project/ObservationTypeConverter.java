/*
 * Binds ObservationType to BaseEnumConverter by passing its class to the superclass constructor.
 */
package edu.lorvero.sss.dao.project;

import edu.lorvero.sss.dao.BaseEnumConverter;
import edu.lorvero.sss.model.project.ObservationType;

public class ObservationTypeConverter extends BaseEnumConverter<ObservationType> {

	public ObservationTypeConverter() {
		super(ObservationType.class);
	}

}
