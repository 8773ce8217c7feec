/*
 * Binds one Target element of a Sesame reply through its fields, so JAXB fills the INFO and ERROR
 * texts and the Resolver elements straight into the three lists.
 */
package edu.lorvero.sss.astronomy.sesame;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * One name of a Sesame reply, with the messages about it and the answer of each resolver asked.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Target {

    @XmlElement(name = "INFO")
    private List<String> info;

    @XmlElement(name = "ERROR")
    private List<String> error;

    @XmlElement(name = "Resolver")
    private List<Resolver> resolver;

    /**
     * The list is made on first call when no INFO element was read, so callers get an empty list
     * instead of null, and items added to it land in the field itself.
     */
    public List<String> getINFO() {
        if (info == null) {
            info = new ArrayList<String>();
        }
        return info;
    }

    public List<String> getERROR() {
        if (error == null) {
            error = new ArrayList<String>();
        }
        return error;
    }

    public List<Resolver> getResolver() {
        if (resolver == null) {
            resolver = new ArrayList<Resolver>();
        }
        return resolver;
    }
}
