package edu.lorvero.sss.dao.measure;

import edu.lorvero.sss.dao.BaseEnumConverter;
import edu.lorvero.sss.measure.FluxDensityUnits;

/**
 * Hibernate converter for flux density units.
 */
public class FluxDensityUnitsConverter extends BaseEnumConverter<FluxDensityUnits> {
    /**
     * Constructs a new converter for flux density units.
     */
    public FluxDensityUnitsConverter() {
        // FluxDensityUnits is the enum type this converter handles.
        super(FluxDensityUnits.class);
    }
}
