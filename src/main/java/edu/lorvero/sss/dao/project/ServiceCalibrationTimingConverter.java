/*
 * Binds ServiceCalibrationTiming to BaseEnumConverter by passing its class to the superclass
 * constructor.
 */
package edu.lorvero.sss.dao.project;

import edu.lorvero.sss.dao.BaseEnumConverter;
import edu.lorvero.sss.model.project.ServiceCalibrationTiming;

public class ServiceCalibrationTimingConverter extends BaseEnumConverter<ServiceCalibrationTiming> {

	public ServiceCalibrationTimingConverter() {
		super(ServiceCalibrationTiming.class);
	}

}
