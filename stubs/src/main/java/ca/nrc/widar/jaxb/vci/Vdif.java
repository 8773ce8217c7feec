// Stands in for the WIDAR VCI schema classes (ca.nrc.widar.jaxb.vci), written from this project's callers.
package ca.nrc.widar.jaxb.vci;

import javax.xml.bind.annotation.XmlAttribute;

public class Vdif {

    @XmlAttribute private Integer aThread;
    @XmlAttribute private Integer bThread;
    @XmlAttribute private boolean vdifEnableA;
    @XmlAttribute private boolean vdifEnableB;

    public void setAThread(Integer value) { aThread = value; }
    public void setBThread(Integer value) { bThread = value; }
    public void setVdifEnableA(boolean value) { vdifEnableA = value; }
    public void setVdifEnableB(boolean value) { vdifEnableB = value; }
}
