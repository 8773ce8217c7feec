/*
 * Lazily builds one JAXB context for the Vex2Opt root and unmarshals readers with it. getInstance
 * must be called before readFrom.
 */
package edu.lorvero.sss.vex2opt;

import java.io.Reader;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

/**
 * Reads the XML form of a vex2opt file into a {@link Vex2Opt}.
 */
public class Vex2OptUtil {

    private static Vex2OptUtil instance;

    private final JAXBContext jaxb;

    private Vex2OptUtil() throws JAXBException {
        jaxb = JAXBContext.newInstance(Vex2Opt.class);
    }

    public static synchronized Vex2OptUtil getInstance() throws JAXBException {
        // Synchronized, so concurrent first calls build only one context. If context creation
        // throws, instance stays null and the next call tries again.
        if (instance == null) {
            instance = new Vex2OptUtil();
        }
        return instance;
    }

    public Vex2Opt readFrom(Reader in) throws JAXBException {
        // JAXB unmarshallers are not thread-safe but the context is, so a new unmarshaller per
        // call lets threads share this instance.
        return (Vex2Opt) jaxb.createUnmarshaller().unmarshal(in);
    }
}
