package edu.lorvero.sss.astronomy.sesame;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementRefs;

/**
 * The answer of one resolver (e.g. Simbad, NED) of a Sesame reply: its
 * messages, the object type and the position, in document order.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Resolver {

    @XmlElementRefs({
        @XmlElementRef(name = "INFO", type = JAXBElement.class),
        @XmlElementRef(name = "ERROR", type = JAXBElement.class),
        @XmlElementRef(name = "otype", type = JAXBElement.class),
        @XmlElementRef(name = "jpos", type = JAXBElement.class),
        @XmlElementRef(name = "jradeg", type = JAXBElement.class),
        @XmlElementRef(name = "jdedeg", type = JAXBElement.class)
    })
    private List<JAXBElement<?>> infoOrERROROrOtype;

    public List<JAXBElement<?>> getINFOOrERROROrOtype() {
        if (infoOrERROROrOtype == null) {
            infoOrERROROrOtype = new ArrayList<JAXBElement<?>>();
        }
        return infoOrERROROrOtype;
    }
}
