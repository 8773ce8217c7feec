package edu.lorvero.sss.model.project.scan;

import edu.lorvero.sss.measure.Angle;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A scan that sweeps in elevation between {@link #MINIMUM_ELEVATION} and
 * {@link #MAXIMUM_ELEVATION} degrees at a fixed azimuth, in the given {@link TippingOrder}.
 */
@XmlRootElement
@XmlType(propOrder = {"azimuth"})
public class TippingScan extends Scan {

    /** Lowest elevation of a tip, in degrees. */
    public static final String MINIMUM_ELEVATION = "19.5";

    /** Highest elevation of a tip, in degrees. */
    public static final String MAXIMUM_ELEVATION = "55.0";

    private Angle azimuth = new Angle();
    private TippingOrder order = TippingOrder.getDefault();

    TippingScan() {
    }

    @XmlElement
    public Angle getAzimuth() { return azimuth; }

    /** A null azimuth becomes 0. */
    public void setAzimuth(Angle newAzimuth) { azimuth = newAzimuth == null ? new Angle() : newAzimuth; }

    @XmlAttribute(required = true)
    public TippingOrder getOrder() { return order; }

    /** A null order becomes the default. */
    public void setOrder(TippingOrder newOrder) { order = newOrder == null ? TippingOrder.getDefault() : newOrder; }

    @Override
    public TippingScan clone() {
        TippingScan clone = (TippingScan) super.clone();
        clone.azimuth = azimuth.clone();
        return clone;
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && azimuth.equals(((TippingScan) o).azimuth) && order == ((TippingScan) o).order;
    }

    @Override
    public int hashCode() {
        return 37 * (37 * super.hashCode() + azimuth.hashCode()) + order.hashCode();
    }
}
