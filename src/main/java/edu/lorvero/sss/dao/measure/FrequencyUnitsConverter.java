package edu.lorvero.sss.dao.measure;

import edu.lorvero.sss.dao.BaseEnumConverter;
import edu.lorvero.sss.measure.FrequencyUnits;

/**
 * Hibernate converter for frequency units.
 */
public class FrequencyUnitsConverter extends BaseEnumConverter<FrequencyUnits> {
    /**
     * Constructs a new converter for frequency units.
     */
    public FrequencyUnitsConverter() {
        // FrequencyUnits is the enum type this converter handles.
        super(FrequencyUnits.class);
    }
}
