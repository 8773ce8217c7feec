/*
 * Registers the element names a Resolver list may hold, so JAXB can unmarshal each INFO, ERROR,
 * otype, jpos, jradeg or jdedeg child as a string-valued JAXBElement. All six factories pass
 * through one helper and differ only in the element name.
 */
package edu.lorvero.sss.astronomy.sesame;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * Declares the elements of a Sesame resolver answer that
 * {@link Resolver#getINFOOrERROROrOtype()} holds.
 */
@XmlRegistry
public class ObjectFactory {

    @XmlElementDecl(name = "INFO", scope = Resolver.class)
    public JAXBElement<String> createResolverINFO(String value) {
        return element("INFO", value);
    }

    @XmlElementDecl(name = "ERROR", scope = Resolver.class)
    public JAXBElement<String> createResolverERROR(String value) {
        return element("ERROR", value);
    }

    @XmlElementDecl(name = "otype", scope = Resolver.class)
    public JAXBElement<String> createResolverOtype(String value) {
        return element("otype", value);
    }

    @XmlElementDecl(name = "jpos", scope = Resolver.class)
    public JAXBElement<String> createResolverJpos(String value) {
        return element("jpos", value);
    }

    @XmlElementDecl(name = "jradeg", scope = Resolver.class)
    public JAXBElement<String> createResolverJradeg(String value) {
        return element("jradeg", value);
    }

    @XmlElementDecl(name = "jdedeg", scope = Resolver.class)
    public JAXBElement<String> createResolverJdedeg(String value) {
        return element("jdedeg", value);
    }

    /**
     * The QName carries no namespace, so it matches only unqualified elements, and the Resolver
     * scope limits each declaration to children of a Resolver.
     */
    private static JAXBElement<String> element(String name, String value) {
        return new JAXBElement<String>(new QName(name), String.class, Resolver.class, value);
    }
}
