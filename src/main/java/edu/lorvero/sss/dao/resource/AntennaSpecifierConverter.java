/*
 * Binds the shared BaseEnumConverter base class to the AntennaSpecifier enum by passing that
 * enum's class to the superclass constructor.
 */
package edu.lorvero.sss.dao.resource;

import edu.lorvero.sss.dao.BaseEnumConverter;
import edu.lorvero.sss.model.resource.AntennaSpecifier;

public class AntennaSpecifierConverter extends BaseEnumConverter<AntennaSpecifier> {

    public AntennaSpecifierConverter() {
        super(AntennaSpecifier.class);
    }
}
