// Stands in for the WIDAR VCI schema classes (ca.nrc.widar.jaxb.vci), written from this project's callers.
package ca.nrc.widar.jaxb.vci;

import javax.xml.bind.annotation.XmlAttribute;

public class BbParams {

    @XmlAttribute private int bbid;
    @XmlAttribute private String polarization;
    @XmlAttribute private UpperLowerType sideband;
    @XmlAttribute private int sourceId;
    @XmlAttribute private StbSourceType sourceType;

    public void setBbid(int value) { bbid = value; }
    public void setPolarization(String value) { polarization = value; }
    public void setSideband(UpperLowerType value) { sideband = value; }
    public void setSourceId(int value) { sourceId = value; }
    public void setSourceType(StbSourceType value) { sourceType = value; }
}
