// Stands in for the WIDAR VCI schema classes (ca.nrc.widar.jaxb.vci), written from this project's callers.
package ca.nrc.widar.jaxb.vci;

import javax.xml.bind.annotation.XmlAttribute;

public class StationPacking {

    @XmlAttribute private StationPackType algorithm;

    public StationPackType getAlgorithm() { return algorithm; }
    public void setAlgorithm(StationPackType value) { algorithm = value; }
}
