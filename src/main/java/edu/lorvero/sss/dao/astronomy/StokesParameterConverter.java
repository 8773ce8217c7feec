/*
 * Specializes BaseEnumConverter for StokesParameter; its constructor only passes the enum's class
 * to the superclass.
 */
package edu.lorvero.sss.dao.astronomy;

import edu.lorvero.sss.astronomy.StokesParameter;
import edu.lorvero.sss.dao.BaseEnumConverter;

public class StokesParameterConverter
        extends BaseEnumConverter<StokesParameter>
{

    public StokesParameterConverter() {
        super(StokesParameter.class);
    }
}
