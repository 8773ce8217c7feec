/*
 * Specializes BaseEnumConverter for the Epoch enum by passing Epoch.class to its constructor.
 */
package edu.lorvero.sss.dao.astronomy;

import edu.lorvero.sss.astronomy.Epoch;
import edu.lorvero.sss.dao.BaseEnumConverter;

public class EpochConverter
        extends BaseEnumConverter<Epoch>
{

    public EpochConverter() {
        super(Epoch.class);
    }

}
