package edu.lorvero.sss.dao.measure;

import edu.lorvero.sss.dao.BaseEnumConverter;
import edu.lorvero.sss.measure.ArcUnits;

/**
 * Hibernate converter for arc units.
 */
public class ArcUnitsConverter extends BaseEnumConverter<ArcUnits> {
    /**
     * Constructs a new converter for arc units.
     */
    public ArcUnitsConverter() {
        // ArcUnits is the enum type this converter handles.
        super(ArcUnits.class);
    }
}
