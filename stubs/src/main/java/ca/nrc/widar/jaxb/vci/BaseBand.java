// Stands in for the WIDAR VCI schema classes (ca.nrc.widar.jaxb.vci), written from this project's callers.
package ca.nrc.widar.jaxb.vci;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * Holds a baseband's attributes and child elements for JAXB field binding; here only name, bbA and
 * bbB can be read back, and wpp and subBand return live lists.
 */
public class BaseBand {

    @XmlAttribute private String name;
    @XmlAttribute private SwBbType swbbName;
    @XmlAttribute private String bw;
    @XmlAttribute private int inQuant;
    @XmlAttribute private Integer delayModelsValid;
    @XmlAttribute private YesNoType singlePhaseCenter;
    @XmlAttribute private Integer bbA;
    @XmlAttribute private Integer bbB;
    @XmlElement private PulsarGating pulsarGating;
    @XmlElement private List<Wpp> wpp = new ArrayList<Wpp>();
    @XmlElement private List<SubBand> subBand = new ArrayList<SubBand>();

    public String getName() { return name; }
    public void setName(String value) { name = value; }
    public void setSwbbName(SwBbType value) { swbbName = value; }
    public void setBw(String value) { bw = value; }
    public void setInQuant(int value) { inQuant = value; }
    public void setDelayModelsValid(Integer value) { delayModelsValid = value; }
    public void setSinglePhaseCenter(YesNoType value) { singlePhaseCenter = value; }
    public void setPulsarGating(PulsarGating value) { pulsarGating = value; }
    public Integer getBbA() { return bbA; }
    public void setBbA(Integer value) { bbA = value; }
    public Integer getBbB() { return bbB; }
    public void setBbB(Integer value) { bbB = value; }
    public List<Wpp> getWpp() { return wpp; }
    public List<SubBand> getSubBand() { return subBand; }
}
