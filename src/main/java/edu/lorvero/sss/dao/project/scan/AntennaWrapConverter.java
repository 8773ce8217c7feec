/*
 * Binds the shared BaseEnumConverter base class to the AntennaWrap enum by passing that enum's
 * class to the superclass constructor.
 */
package edu.lorvero.sss.dao.project.scan;

import edu.lorvero.sss.dao.BaseEnumConverter;
import edu.lorvero.sss.model.project.scan.AntennaWrap;

public class AntennaWrapConverter extends BaseEnumConverter<AntennaWrap> {

    public AntennaWrapConverter() {
        super(AntennaWrap.class);
    }

}
