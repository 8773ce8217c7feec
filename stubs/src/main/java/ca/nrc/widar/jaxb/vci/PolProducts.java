// Stands in for the WIDAR VCI schema classes (ca.nrc.widar.jaxb.vci), written from this project's callers.
package ca.nrc.widar.jaxb.vci;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;

/**
 * Stores polarization-product settings; here only pp and blbPair can be read back, as live lists
 * that start empty.
 */
public class PolProducts {

    @XmlElement private AutoCorrSubset autoCorrSubset;
    @XmlElement private ProductPacking productPacking;
    @XmlElement private StationPacking stationPacking;
    @XmlElement private BlbProdIntegration blbProdIntegration;
    @XmlElement private List<Pp> pp = new ArrayList<Pp>();
    @XmlElement private List<BlbPair> blbPair = new ArrayList<BlbPair>();

    public void setAutoCorrSubset(AutoCorrSubset value) { autoCorrSubset = value; }
    public void setProductPacking(ProductPacking value) { productPacking = value; }
    public void setStationPacking(StationPacking value) { stationPacking = value; }
    public void setBlbProdIntegration(BlbProdIntegration value) { blbProdIntegration = value; }
    public List<Pp> getPp() { return pp; }
    public List<BlbPair> getBlbPair() { return blbPair; }
}
