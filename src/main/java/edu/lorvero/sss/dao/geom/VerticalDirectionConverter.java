package edu.lorvero.sss.dao.geom;

import edu.lorvero.sss.dao.BaseEnumConverter;
import edu.lorvero.sss.geom.VerticalDirection;

/**
 * Hibernate converter for vertical direction enum values.
 */
public class VerticalDirectionConverter extends BaseEnumConverter<VerticalDirection> {
    /**
     * Constructs a new converter for vertical direction enum values.
     */
    public VerticalDirectionConverter() {
        // The enum class given here is the type this converter handles.
        super(VerticalDirection.class);
    }
}
