package edu.lorvero.sss.model.source;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * A brightness with a Gaussian distribution.
 */
@XmlRootElement
public class GaussianBrightness extends DescriptiveBrightness
{
    public GaussianBrightness()
    {
        setDistributionType(BrightnessDistribution.GAUSSIAN);
    }
}
