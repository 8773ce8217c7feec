package edu.lorvero.sss.model.source;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * A brightness whose distribution is not known; its distribution type stays UNKNOWN.
 */
@XmlRootElement
public class UnknownBrightness extends DescriptiveBrightness
{
}
