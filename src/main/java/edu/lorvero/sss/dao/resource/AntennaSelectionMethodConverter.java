/*
 * Binds the shared BaseEnumConverter base class to the AntennaSelectionMethod enum by passing that
 * enum's class to the superclass constructor.
 */
package edu.lorvero.sss.dao.resource;

import edu.lorvero.sss.dao.BaseEnumConverter;
import edu.lorvero.sss.model.resource.AntennaSelectionMethod;

public class AntennaSelectionMethodConverter extends BaseEnumConverter<AntennaSelectionMethod> {

    public AntennaSelectionMethodConverter() {
        super(AntennaSelectionMethod.class);
    }

}
