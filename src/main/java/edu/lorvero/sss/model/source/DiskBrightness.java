package edu.lorvero.sss.model.source;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * A brightness spread evenly over a disk.
 */
@XmlRootElement
public class DiskBrightness extends DescriptiveBrightness
{
    public DiskBrightness()
    {
        setDistributionType(BrightnessDistribution.DISK);
    }
}
