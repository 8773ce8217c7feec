// Stands in for the WIDAR VCI schema classes (ca.nrc.widar.jaxb.vci), written from this project's callers.
package ca.nrc.widar.jaxb.vci;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * Holds a subband's attributes and children; here only sbid, centralFreq and polProducts can be
 * read back, and summedArray returns a live list that starts empty.
 */
public class SubBand {

    @XmlAttribute private int sbid;
    @XmlAttribute private String name;
    @XmlAttribute private String bw;
    @XmlAttribute private int centralFreq;
    @XmlAttribute private int rqNumBits;
    @XmlAttribute private int swIndex;
    @XmlAttribute private YesNoType mixerPhaseErrorCorr;
    @XmlAttribute private YesNoType useMixer;
    @XmlAttribute private int pulsarGatingPhase;
    @XmlAttribute private int signalToNoise;
    @XmlElement private RadarMode radarMode;
    @XmlElement private List<SummedArray> summedArray = new ArrayList<SummedArray>();
    @XmlElement private ToneExtraction toneExtraction;
    @XmlElement private PolProducts polProducts;

    public int getSbid() { return sbid; }
    public void setSbid(int value) { sbid = value; }
    public void setName(String value) { name = value; }
    public void setBw(String value) { bw = value; }
    public int getCentralFreq() { return centralFreq; }
    public void setCentralFreq(int value) { centralFreq = value; }
    public void setRqNumBits(int value) { rqNumBits = value; }
    public void setSwIndex(int value) { swIndex = value; }
    public void setMixerPhaseErrorCorr(YesNoType value) { mixerPhaseErrorCorr = value; }
    public void setUseMixer(YesNoType value) { useMixer = value; }
    public void setPulsarGatingPhase(int value) { pulsarGatingPhase = value; }
    public void setSignalToNoise(int value) { signalToNoise = value; }
    public void setRadarMode(RadarMode value) { radarMode = value; }
    public List<SummedArray> getSummedArray() { return summedArray; }
    public void setToneExtraction(ToneExtraction value) { toneExtraction = value; }
    public PolProducts getPolProducts() { return polProducts; }
    public void setPolProducts(PolProducts value) { polProducts = value; }
}
