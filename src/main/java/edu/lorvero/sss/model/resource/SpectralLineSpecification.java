package edu.lorvero.sss.model.resource;

import edu.lorvero.sss.astronomy.CoordinateConversionException;
import edu.lorvero.sss.astronomy.DopplerSpecification;
import edu.lorvero.sss.astronomy.DopplerTracker;
import edu.lorvero.sss.geom.EarthPosition;
import edu.lorvero.sss.measure.Frequency;
import edu.lorvero.sss.measure.FrequencyRange;
import edu.lorvero.sss.measure.Wave;
import edu.lorvero.sss.util.Identifiable;
import edu.lorvero.sss.util.ObjectUtility;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlTransient;

/**
 * A science requirement stated as a spectral line: its rest frequency, the bandwidth wanted
 * around it, and the Doppler tracking that moves it on the sky.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class SpectralLineSpecification implements Cloneable {

    @XmlTransient
    private Long id = Identifiable.UNIDENTIFIED;

    private Frequency restFrequency;
    private Frequency bandwidth;
    private DopplerSpecification dopplerSpecs;

    @SuppressWarnings("unused") // JAXB
    private SpectralLineSpecification() {
        this(new Frequency(), new Frequency(), null);
    }

    public SpectralLineSpecification(Frequency restFrequency, Frequency bandwidth,
                                     DopplerSpecification dopplerSpecs) {
        this.restFrequency = restFrequency.clone();
        this.bandwidth = bandwidth.clone();
        this.dopplerSpecs = (dopplerSpecs == null) ? null : dopplerSpecs.clone();
    }

    void clearId() {
        this.id = Identifiable.UNIDENTIFIED;
    }

    /** A new wave at the rest frequency of the line. */
    public Wave getLine() {
        return new Wave().setFrequency(this.restFrequency);
    }

    /** A copy of the Doppler specifications, or null. */
    public DopplerSpecification getDopplerSpecs() {
        return (this.dopplerSpecs == null) ? null : this.dopplerSpecs.clone();
    }

    /** The sky frequency of the line as seen by the observer at the given time. */
    public Frequency getShiftedFrequency(EarthPosition observer, Date time)
    throws CoordinateConversionException {
        return new DopplerTracker(observer, this.dopplerSpecs).calculateShiftedFrequency(this.restFrequency, time);
    }

    /** The bandwidth of this line centered on its shifted frequency. */
    public SkyFrequencySpecification toSkyFrequencySpecification(EarthPosition observer, Date time)
    throws CoordinateConversionException {
        return new SkyFrequencySpecification(
            new FrequencyRange().setCenterAndWidth(getShiftedFrequency(observer, time), this.bandwidth));
    }

    @Override
    public SpectralLineSpecification clone() {
        try {
            final SpectralLineSpecification clone = (SpectralLineSpecification)super.clone();
            clone.restFrequency = this.restFrequency.clone();
            clone.bandwidth = this.bandwidth.clone();
            clone.dopplerSpecs = getDopplerSpecs();
            return clone;
        }
        catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex);
        }
    }

    // The id takes no part.
    @Override
    public boolean equals(Object o) {
        if (o == this)
            return true;

        if ((o == null) || !o.getClass().equals(getClass()))
            return false;

        final SpectralLineSpecification other = (SpectralLineSpecification)o;
        return other.restFrequency.equals(this.restFrequency) &&
               other.bandwidth.equals(this.bandwidth) &&
               ObjectUtility.objectsAreEqual(other.dopplerSpecs, this.dopplerSpecs);
    }

    @Override
    public int hashCode() {
        int result = 17;
        result = 37 * result + this.restFrequency.hashCode();
        result = 37 * result + this.bandwidth.hashCode();
        result = 37 * result + ((this.dopplerSpecs == null) ? 0 : this.dopplerSpecs.hashCode());
        return result;
    }
}
