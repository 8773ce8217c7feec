/*
 * Binds BaseEnumConverter to the CorrelatorMode enum by handing its class to the superclass
 * constructor, with nothing else added.
 */
package edu.lorvero.sss.dao.resource.vla;

import edu.lorvero.sss.dao.BaseEnumConverter;
import edu.lorvero.sss.model.resource.vla.CorrelatorMode;

public class CorrelatorModeConverter extends BaseEnumConverter<CorrelatorMode>
{
	public CorrelatorModeConverter() {
		super(CorrelatorMode.class);
	}
}
