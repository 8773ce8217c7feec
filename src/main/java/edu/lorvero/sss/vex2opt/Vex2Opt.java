package edu.lorvero.sss.vex2opt;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The root of a vex2opt XML document: its version and its resources.
 */
@XmlRootElement(name = "vex2opt")
public class Vex2Opt {

    @XmlAttribute
    private int version;

    private List<SimpleResource> resource = new ArrayList<SimpleResource>();

    public int getVersion() {
        return version;
    }

    public List<SimpleResource> getResource() {
        return resource;
    }
}
