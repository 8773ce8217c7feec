// Stands in for the WIDAR VCI schema classes (ca.nrc.widar.jaxb.vci), written from this project's callers.
package ca.nrc.widar.jaxb.vci;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

public class SummedArray {

    @XmlAttribute private int sid;
    @XmlElement private Vdif vdif;

    public int getSid() { return sid; }
    public void setSid(int value) { sid = value; }
    public Vdif getVdif() { return vdif; }
    public void setVdif(Vdif value) { vdif = value; }
}
