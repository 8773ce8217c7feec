/*
 * Models a point source, a brightness whose constructor sets its distribution type to point.
 */
package edu.lorvero.sss.model.source;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * A point source.
 */
@XmlRootElement
public class PointBrightness extends DescriptiveBrightness
{
    public PointBrightness()
    {
        setDistributionType(BrightnessDistribution.POINT);
    }
}
