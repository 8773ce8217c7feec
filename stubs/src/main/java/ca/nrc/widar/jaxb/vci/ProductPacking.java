// Stands in for the WIDAR VCI schema classes (ca.nrc.widar.jaxb.vci), written from this project's callers.
package ca.nrc.widar.jaxb.vci;

import javax.xml.bind.annotation.XmlAttribute;

public class ProductPacking {

    @XmlAttribute private MaxMinPackType algorithm;

    public MaxMinPackType getAlgorithm() { return algorithm; }
    public void setAlgorithm(MaxMinPackType value) { algorithm = value; }
}
