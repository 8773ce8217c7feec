// Stands in for the WIDAR VCI schema classes (ca.nrc.widar.jaxb.vci), written from this project's callers.
package ca.nrc.widar.jaxb.vci;

import javax.xml.bind.annotation.XmlAttribute;

public class Wpp {

    @XmlAttribute private int id;
    @XmlAttribute private CorrelationType correlation;
    @XmlAttribute private int spectralChannels;
    @XmlAttribute private int integFactor;

    public void setId(int value) { id = value; }
    public void setCorrelation(CorrelationType value) { correlation = value; }
    public void setSpectralChannels(int value) { spectralChannels = value; }
    public void setIntegFactor(int value) { integFactor = value; }
}
