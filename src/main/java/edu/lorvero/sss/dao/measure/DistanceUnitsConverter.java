package edu.lorvero.sss.dao.measure;

import edu.lorvero.sss.dao.BaseEnumConverter;
import edu.lorvero.sss.measure.DistanceUnits;

/**
 * Hibernate converter for distance units.
 * 
 * @see DistanceUnits
 */
public class DistanceUnitsConverter extends BaseEnumConverter<DistanceUnits> {
	/**
	 * Constructs a new converter for distance units.
	 */
	public DistanceUnitsConverter() {
		// DistanceUnits is the enum type this converter handles.
		super(DistanceUnits.class);
	}
}
