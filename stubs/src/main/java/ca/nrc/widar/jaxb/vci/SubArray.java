// Stands in for the WIDAR VCI schema classes (ca.nrc.widar.jaxb.vci), written from this project's callers.
package ca.nrc.widar.jaxb.vci;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Holds a subarray request's attributes and children; here only activationId, subarrayId and
 * listOfStations can be read back, and stationInputOutput returns a live list that starts empty.
 */
public class SubArray {

    @XmlAttribute private SubarrayActionType action;
    @XmlAttribute private String activationId;
    @XmlAttribute private String configId;
    @XmlAttribute private String subarrayId;
    @XmlAttribute private int msgId;
    @XmlAttribute private String name;
    @XmlAttribute private String scanId;
    @XmlAttribute private int mappingOrder;
    @XmlAttribute private XMLGregorianCalendar timeStamp;
    @XmlElement private ListOfStations listOfStations;
    @XmlElement private List<StationInputOutput> stationInputOutput = new ArrayList<StationInputOutput>();

    public void setAction(SubarrayActionType value) { action = value; }
    public String getActivationId() { return activationId; }
    public void setActivationId(String value) { activationId = value; }
    public void setConfigId(String value) { configId = value; }
    public String getSubarrayId() { return subarrayId; }
    public void setSubarrayId(String value) { subarrayId = value; }
    public void setMsgId(int value) { msgId = value; }
    public void setName(String value) { name = value; }
    public void setScanId(String value) { scanId = value; }
    public void setMappingOrder(int value) { mappingOrder = value; }
    public void setTimeStamp(XMLGregorianCalendar value) { timeStamp = value; }
    public ListOfStations getListOfStations() { return listOfStations; }
    public void setListOfStations(ListOfStations value) { listOfStations = value; }
    public List<StationInputOutput> getStationInputOutput() { return stationInputOutput; }
}
