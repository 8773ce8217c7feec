package edu.lorvero.sss.model.source;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * A brightness distribution held in a FITS image file.
 */
@XmlRootElement
public class FitsFileBrightness extends FileBasedBrightness
{
    public FitsFileBrightness()
    {
        setDistributionType(BrightnessDistribution.FITS_FILE);
    }
}
