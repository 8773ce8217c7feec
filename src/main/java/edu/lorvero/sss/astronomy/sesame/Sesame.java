package edu.lorvero.sss.astronomy.sesame;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The XML reply of a Sesame name resolver: one target for each name asked about.
 */
@XmlRootElement(name = "Sesame")
@XmlAccessorType(XmlAccessType.FIELD)
public class Sesame {

    @XmlElement(name = "Target")
    private List<Target> target;

    public List<Target> getTarget() {
        if (target == null) {
            target = new ArrayList<Target>();
        }
        return target;
    }
}
