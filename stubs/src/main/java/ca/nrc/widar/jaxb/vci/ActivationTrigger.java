// Stands in for the WIDAR VCI schema classes (ca.nrc.widar.jaxb.vci), written from this project's callers.
package ca.nrc.widar.jaxb.vci;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.datatype.XMLGregorianCalendar;

public class ActivationTrigger {

    @XmlAttribute private String activationId;
    @XmlAttribute private XMLGregorianCalendar activationTime;
    @XmlAttribute private int msgId;
    @XmlAttribute private XMLGregorianCalendar timeStamp;

    public void setActivationId(String value) { activationId = value; }
    public void setActivationTime(XMLGregorianCalendar value) { activationTime = value; }
    public void setMsgId(int value) { msgId = value; }
    public void setTimeStamp(XMLGregorianCalendar value) { timeStamp = value; }
}
