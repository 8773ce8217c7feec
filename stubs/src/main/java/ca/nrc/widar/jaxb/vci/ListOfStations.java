// Stands in for the WIDAR VCI schema classes (ca.nrc.widar.jaxb.vci), written from this project's callers.
package ca.nrc.widar.jaxb.vci;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

public class ListOfStations {

    @XmlAttribute private StationListActionType action;
    @XmlElement private List<Station> station = new ArrayList<Station>();

    public void setAction(StationListActionType value) { action = value; }
    public List<Station> getStation() { return station; }
}
