// Stands in for the WIDAR VCI schema classes (ca.nrc.widar.jaxb.vci), written from this project's callers.
package ca.nrc.widar.jaxb.vci;

import javax.xml.bind.annotation.XmlAttribute;

public class Station {

    @XmlAttribute private int sid;
    @XmlAttribute private String name;

    public void setSid(int value) { sid = value; }
    public void setName(String value) { name = value; }
}
