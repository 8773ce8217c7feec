/*
 * Specializes BaseEnumConverter for VelocityFrame by passing VelocityFrame.class to the superclass
 * constructor.
 */
package edu.lorvero.sss.dao.astronomy;

import edu.lorvero.sss.astronomy.VelocityFrame;
import edu.lorvero.sss.dao.BaseEnumConverter;

public class VelocityFrameConverter
       extends BaseEnumConverter<VelocityFrame>
{
    public VelocityFrameConverter() {
        super(VelocityFrame.class);
    }
}
