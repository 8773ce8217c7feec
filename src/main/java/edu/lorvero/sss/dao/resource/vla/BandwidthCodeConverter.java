/*
 * Binds BaseEnumConverter to the BandwidthCode enum by handing its class to the superclass
 * constructor.
 */
package edu.lorvero.sss.dao.resource.vla;

import edu.lorvero.sss.dao.BaseEnumConverter;
import edu.lorvero.sss.model.resource.vla.BandwidthCode;

public class BandwidthCodeConverter extends BaseEnumConverter<BandwidthCode>
{
	public BandwidthCodeConverter() {
		super(BandwidthCode.class);
	}
}
