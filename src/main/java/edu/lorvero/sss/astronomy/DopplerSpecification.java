package edu.lorvero.sss.astronomy;

import edu.lorvero.sss.measure.LinearVelocity;

import java.util.Arrays;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementRefs;

/**
 * What Doppler tracking follows: the position of the source, and its
 * velocity with the rest frame and convention in which that velocity is
 * given.  A missing position or velocity is null.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class DopplerSpecification implements Cloneable {

    @XmlElementRefs({
        @XmlElementRef(type = SimpleSkyPosition.class),
        @XmlElementRef(type = EphemerisTable.class),
        @XmlElementRef(type = Orbit.class),
        @XmlElementRef(type = PolynomialPosition.class),
        @XmlElementRef(type = PolynomialPositionTable.class),
        @XmlElementRef(type = SolarSystemBodyPosition.class)
    })
    private SkyPosition position;
    private LinearVelocity velocity;
    private VelocityFrame restFrame;
    private VelocityConvention velocityConvention;

    /** No position or velocity, in the default frame and convention. */
    public DopplerSpecification() {
        this(null, null, VelocityFrame.getDefault(), VelocityConvention.getDefault());
    }

    public DopplerSpecification(SkyPosition position, LinearVelocity velocity, VelocityFrame restFrame,
                                VelocityConvention convention) {
        this.position = position;
        setVelocity(velocity, restFrame, convention);
    }

    public SkyPosition getPosition() {
        return position;
    }

    public void setPosition(SkyPosition newPosition) {
        position = newPosition;
    }

    public LinearVelocity getVelocity() {
        return velocity;
    }

    public VelocityFrame getRestFrame() {
        return restFrame;
    }

    public VelocityConvention getVelocityConvention() {
        return velocityConvention;
    }

    /** Sets the velocity together with the frame and convention in which it is given. */
    public void setVelocity(LinearVelocity newVelocity, VelocityFrame frame, VelocityConvention convention) {
        velocity = newVelocity;
        restFrame = frame;
        velocityConvention = convention;
    }

    @Override
    public DopplerSpecification clone() {
        try {
            DopplerSpecification clone = (DopplerSpecification) super.clone();
            clone.position = (position == null) ? null : position.cloneSkyPosition();
            clone.velocity = (velocity == null) ? null : velocity.clone();
            return clone;
        }
        catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex);
        }
    }

    private Object[] values() {
        return new Object[] {position, velocity, restFrame, velocityConvention};
    }

    @Override
    public boolean equals(Object o) {
        return o == this || (o instanceof DopplerSpecification &&
                             Arrays.equals(((DopplerSpecification) o).values(), values()));
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(values());
    }
}
