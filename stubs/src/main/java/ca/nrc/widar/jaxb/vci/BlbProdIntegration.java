// Stands in for the WIDAR VCI schema classes (ca.nrc.widar.jaxb.vci), written from this project's callers.
package ca.nrc.widar.jaxb.vci;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * Only stores the five integration attributes; this stub has no getters for them.
 */
public class BlbProdIntegration {

    @XmlAttribute private double minIntegTime;
    @XmlAttribute private int ccIntegFactor;
    @XmlAttribute private int ltaIntegFactor;
    @XmlAttribute private int recirculation;
    @XmlAttribute private int cbeIntegFactor;

    public void setMinIntegTime(double value) { minIntegTime = value; }
    public void setCcIntegFactor(int value) { ccIntegFactor = value; }
    public void setLtaIntegFactor(int value) { ltaIntegFactor = value; }
    public void setRecirculation(int value) { recirculation = value; }
    public void setCbeIntegFactor(int value) { cbeIntegFactor = value; }
}
