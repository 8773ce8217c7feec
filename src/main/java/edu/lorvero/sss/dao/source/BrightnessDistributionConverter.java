/*
 * Binds BaseEnumConverter to the BrightnessDistribution enum by handing its class to the
 * superclass constructor, adding no behaviour of its own.
 */
package edu.lorvero.sss.dao.source;

import edu.lorvero.sss.dao.BaseEnumConverter;
import edu.lorvero.sss.model.source.BrightnessDistribution;

public class BrightnessDistributionConverter extends BaseEnumConverter<BrightnessDistribution>
{
	public BrightnessDistributionConverter() {
		super(BrightnessDistribution.class);
	}
}
