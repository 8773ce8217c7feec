// Stands in for the WIDAR VCI schema classes (ca.nrc.widar.jaxb.vci), written from this project's callers.
package ca.nrc.widar.jaxb.vci;

import javax.xml.bind.annotation.XmlAttribute;

/** A run of baseline board pairs, numBlbPairs of them from firstBlbPair (0-15), in one quadrant (1-4). */
public class BlbPair {

    @XmlAttribute private int quadrant;
    @XmlAttribute private int firstBlbPair;
    @XmlAttribute private int numBlbPairs;

    public int getQuadrant() { return quadrant; }
    public void setQuadrant(int value) { quadrant = value; }
    public int getFirstBlbPair() { return firstBlbPair; }
    public void setFirstBlbPair(int value) { firstBlbPair = value; }
    public int getNumBlbPairs() { return numBlbPairs; }
    public void setNumBlbPairs(int value) { numBlbPairs = value; }
}
