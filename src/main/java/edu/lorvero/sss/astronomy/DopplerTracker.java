package edu.lorvero.sss.astronomy;

import edu.lorvero.sss.geom.EarthPosition;
import edu.lorvero.sss.measure.Frequency;
import edu.lorvero.sss.measure.LinearVelocity;

import java.util.Date;

/**
 * Works out, for an observer on Earth, the sky frequency at which a line of
 * given rest frequency is seen from a source moving as its
 * {@link DopplerSpecification} says.
 */
public class DopplerTracker {

    private final EarthPosition observer;
    private DopplerSpecification specifications;

    public DopplerTracker(EarthPosition observer) {
        this(observer, null);
    }

    public DopplerTracker(EarthPosition observer, DopplerSpecification specifications) {
        this.observer = observer;
        this.specifications = specifications;
    }

    public void setSpecifications(DopplerSpecification newSpecifications) {
        specifications = newSpecifications;
    }

    /** @return the velocity of the source; zero if none is specified. */
    public LinearVelocity getSourceVelocity() {
        LinearVelocity velocity = (specifications == null) ? null : specifications.getVelocity();
        return (velocity == null) ? new LinearVelocity() : velocity.clone();
    }

    public VelocityFrame getVelocityFrame() {
        VelocityFrame frame = (specifications == null) ? null : specifications.getRestFrame();
        return (frame == null) ? VelocityFrame.getDefault() : frame;
    }

    public VelocityConvention getVelocityConvention() {
        VelocityConvention convention = (specifications == null) ? null : specifications.getVelocityConvention();
        return (convention == null) ? VelocityConvention.getDefault() : convention;
    }

    /**
     * Shifts the rest frequency by the velocity of the source plus the
     * velocity of the observer relative to the rest frame, toward the
     * source, at the given time.  Without specifications the frequency is
     * returned unshifted.
     *
     * @return a new frequency; restFrequency is not changed.
     */
    public Frequency calculateShiftedFrequency(Frequency restFrequency, Date time)
        throws CoordinateConversionException {
        if (specifications == null) {
            return restFrequency.clone();
        }
        LinearVelocity total = getSourceVelocity();
        SkyPosition position = specifications.getPosition();
        if (position != null) {
            total.add(observer.calcVelocityRelativeTo(position, time, getVelocityFrame()));
        }
        return restFrequency.clone().multiplyBy(getVelocityConvention().getFrequencyShiftFactor(total));
    }
}
