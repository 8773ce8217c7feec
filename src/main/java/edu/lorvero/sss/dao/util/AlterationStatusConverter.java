/*
 * Ties BaseEnumConverter to the AlterationStatus enum by passing that enum's class up through its
 * no-argument constructor.
 */
package edu.lorvero.sss.dao.util;

import edu.lorvero.sss.dao.BaseEnumConverter;
import edu.lorvero.sss.util.AlterationStatus;

public class AlterationStatusConverter 
	extends BaseEnumConverter<AlterationStatus> {
	public AlterationStatusConverter() {
		super(AlterationStatus.class);
	}
}
