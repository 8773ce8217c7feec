/*
 * Specializes BaseEnumConverter for VelocityConvention, whose constructor just hands
 * VelocityConvention.class to the superclass constructor.
 */
package edu.lorvero.sss.dao.astronomy;

import edu.lorvero.sss.astronomy.VelocityConvention;
import edu.lorvero.sss.dao.BaseEnumConverter;

public class VelocityConventionConverter
        extends BaseEnumConverter<VelocityConvention>
{

     public VelocityConventionConverter() {
         super(VelocityConvention.class);
     }
}
