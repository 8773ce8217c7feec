/*
 * Binds the shared BaseEnumConverter to the CelestialCoordinateSystem enum by handing that enum's
 * class to the superclass constructor.
 */
package edu.lorvero.sss.dao.astronomy;

import edu.lorvero.sss.astronomy.CelestialCoordinateSystem;
import edu.lorvero.sss.dao.BaseEnumConverter;

public class CelestialCoordinateSystemConverter
    extends BaseEnumConverter<CelestialCoordinateSystem>
{

    public CelestialCoordinateSystemConverter() {
        super(CelestialCoordinateSystem.class);
    }

}
