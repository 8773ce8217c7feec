package edu.lorvero.sss.dao.geom;

import edu.lorvero.sss.dao.BaseEnumConverter;
import edu.lorvero.sss.geom.HorizontalDirection;

/**
 * Hibernate converter for horizontal direction enum values.
 */
public class HorizontalDirectionConverter extends BaseEnumConverter<HorizontalDirection> {
    /**
     * Constructs a new converter for horizontal direction enum values.
     */
    public HorizontalDirectionConverter() {
        // The enum class given here is the type this converter handles.
        super(HorizontalDirection.class);
    }
}
