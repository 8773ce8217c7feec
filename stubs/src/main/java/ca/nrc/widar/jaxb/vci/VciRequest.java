// Stands in for the WIDAR VCI schema classes (ca.nrc.widar.jaxb.vci), written from this project's callers.
package ca.nrc.widar.jaxb.vci;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * The marshalled root, written as vciRequest in the package's namespace; here only msgId and
 * subArray can be read back.
 */
@XmlRootElement(name = "vciRequest")
public class VciRequest {

    @XmlAttribute private XMLGregorianCalendar timeStamp;
    @XmlAttribute private String version;
    @XmlAttribute private int msgId;
    @XmlAttribute private String desc;
    @XmlElement private SubArray subArray;
    @XmlElement private List<ActivationTrigger> activationTrigger = new ArrayList<ActivationTrigger>();

    public void setTimeStamp(XMLGregorianCalendar value) { timeStamp = value; }
    public void setVersion(String value) { version = value; }
    public int getMsgId() { return msgId; }
    public void setMsgId(int value) { msgId = value; }
    public void setDesc(String value) { desc = value; }
    public SubArray getSubArray() { return subArray; }
    public void setSubArray(SubArray value) { subArray = value; }
    public List<ActivationTrigger> getActivationTrigger() { return activationTrigger; }
}
