/*
 * Binds the shared BaseEnumConverter base class to the PositionType enum by passing that enum's
 * class to the superclass constructor.
 */
package edu.lorvero.sss.dao.project.scan;

import edu.lorvero.sss.dao.BaseEnumConverter;
import edu.lorvero.sss.model.project.scan.PositionType;

public class PositionTypeConverter extends BaseEnumConverter<PositionType> {

    public PositionTypeConverter() {
        super(PositionType.class);
    }

}
