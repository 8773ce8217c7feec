/*
 * Specializes BaseEnumConverter for PolarizationType; its only logic is passing the enum's class
 * to the superclass.
 */
package edu.lorvero.sss.dao.astronomy;

import edu.lorvero.sss.astronomy.PolarizationType;
import edu.lorvero.sss.dao.BaseEnumConverter;

public class PolarizationTypeConverter
        extends BaseEnumConverter<PolarizationType>
{

    public PolarizationTypeConverter() {
        super(PolarizationType.class);
    }

}
