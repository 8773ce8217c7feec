package edu.lorvero.sss.model.source;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * A brightness distribution held in a file of CLEAN components.
 */
@XmlRootElement
public class CleanFileBrightness extends FileBasedBrightness
{
    public CleanFileBrightness()
    {
        setDistributionType(BrightnessDistribution.CLEAN_COMPONENTS_FILE);
    }
}
