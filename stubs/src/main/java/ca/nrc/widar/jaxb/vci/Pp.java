// Stands in for the WIDAR VCI schema classes (ca.nrc.widar.jaxb.vci), written from this project's callers.
package ca.nrc.widar.jaxb.vci;

import javax.xml.bind.annotation.XmlAttribute;

public class Pp {

    @XmlAttribute private int id;
    @XmlAttribute private CorrelationType correlation;
    @XmlAttribute private Integer spectralChannels;

    public void setId(int value) { id = value; }
    public CorrelationType getCorrelation() { return correlation; }
    public void setCorrelation(CorrelationType value) { correlation = value; }
    public Integer getSpectralChannels() { return spectralChannels; }
    public void setSpectralChannels(Integer value) { spectralChannels = value; }
}
