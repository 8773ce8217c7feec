// Stands in for the WIDAR VCI schema classes (ca.nrc.widar.jaxb.vci), written from this project's callers.
package ca.nrc.widar.jaxb.vci;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;

public class WideBandCorrelator {

    @XmlElement private List<Wpp> wpp = new ArrayList<Wpp>();

    public List<Wpp> getWpp() { return wpp; }
}
