// Stands in for the WIDAR VCI schema classes (ca.nrc.widar.jaxb.vci), written from this project's callers.
package ca.nrc.widar.jaxb.vci;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

public class StationInputOutput {

    @XmlAttribute private String sid;
    @XmlElement private List<BbParams> bbParams = new ArrayList<BbParams>();
    @XmlElement private List<BaseBand> baseBand = new ArrayList<BaseBand>();

    public void setSid(String value) { sid = value; }
    public List<BbParams> getBbParams() { return bbParams; }
    public List<BaseBand> getBaseBand() { return baseBand; }
}
