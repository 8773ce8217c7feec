/*
 * Holds one sky-frequency requirement as a value: the constructor copies the range and seeds RR
 * and LL, the getters hand out copies (except the range, which is returned live), and clone
 * deep-copies every mutable field so a clone shares no state. equals and hashCode both use the
 * range, the products and the two resolutions, so a specification read from XML equals one built
 * in code with the same values.
 */
package edu.lorvero.sss.model.resource;

import edu.lorvero.sss.astronomy.StokesParameter;
import edu.lorvero.sss.measure.Frequency;
import edu.lorvero.sss.measure.FrequencyRange;
import edu.lorvero.sss.measure.FrequencyUnits;
import edu.lorvero.sss.measure.TimeDuration;
import edu.lorvero.sss.measure.TimeUnits;
import edu.lorvero.sss.util.Identifiable;

import java.util.SortedSet;
import java.util.TreeSet;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * A science requirement stated as a range of sky frequencies, with the polarization products and
 * the time and frequency resolution wanted across it. Unless read from storage, the products are
 * RR and LL, the time resolution 1 s and the frequency resolution 1 MHz.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class SkyFrequencySpecification implements Cloneable {

    /**
     * Left out of XML, so a specification read from XML keeps UNIDENTIFIED until storage gives it
     * an id.
     */
    @XmlTransient
    private Long id = Identifiable.UNIDENTIFIED;

    private FrequencyRange frequencyRange;

    @XmlElement(name = "polarizationProduct")
    private SortedSet<StokesParameter> polarizationProducts = new TreeSet<StokesParameter>();

    private TimeDuration timeResolution = new TimeDuration("1.0", TimeUnits.SECOND);

    private Frequency frequencyResolution = new Frequency("1.0", FrequencyUnits.MEGAHERTZ);

    @SuppressWarnings("unused") // JAXB
    private SkyFrequencySpecification() {
        // Delegating keeps the range non-null, which equals and hashCode rely on.
        this(new FrequencyRange());
    }

    public SkyFrequencySpecification(FrequencyRange range) {
        // A null range fails here with a NullPointerException from the clone in setFrequencyRange.
        setFrequencyRange(range);
        this.polarizationProducts.add(StokesParameter.RR);
        this.polarizationProducts.add(StokesParameter.LL);
    }

    void clearId() {
        this.id = Identifiable.UNIDENTIFIED;
    }

    /** The live range, so changing it changes this specification. */
    public FrequencyRange getFrequencyRange() {
        return this.frequencyRange;
    }

    /** Keeps a copy of the given range. */
    public void setFrequencyRange(FrequencyRange newRange) {
        // Copying means later changes to the caller's range do not reach this specification.
        this.frequencyRange = newRange.clone();
    }

    public SortedSet<StokesParameter> getPolarizationProducts() {
        // A copy, so callers cannot add or remove products; it keeps the natural order of
        // StokesParameter.
        return new TreeSet<StokesParameter>(this.polarizationProducts);
    }

    public TimeDuration getTimeResolution() {
        return this.timeResolution.clone();
    }

    public Frequency getFrequencyResolution() {
        return this.frequencyResolution.clone();
    }

    @Override
    public SkyFrequencySpecification clone() {
        try {
            // super.clone copies the id as well; the lines below then replace each mutable field
            // so the two objects never share one.
            final SkyFrequencySpecification clone = (SkyFrequencySpecification)super.clone();
            clone.frequencyRange = this.frequencyRange.clone();
            clone.polarizationProducts = new TreeSet<StokesParameter>(this.polarizationProducts);
            clone.timeResolution = this.timeResolution.clone();
            clone.frequencyResolution = this.frequencyResolution.clone();
            return clone;
        }
        catch (CloneNotSupportedException ex) {
            // Cannot happen while the class implements Cloneable.
            throw new RuntimeException(ex);
        }
    }

    // The id takes no part.
    @Override
    public boolean equals(Object o) {
        if (o == this)
            return true;

        // Comparing classes rather than using instanceof keeps equals symmetric if a subclass
        // appears.
        if ((o == null) || !o.getClass().equals(getClass()))
            return false;

        final SkyFrequencySpecification other = (SkyFrequencySpecification)o;
        return other.frequencyRange.equals(this.frequencyRange) &&
               other.polarizationProducts.equals(this.polarizationProducts) &&
               other.timeResolution.equals(this.timeResolution) &&
               other.frequencyResolution.equals(this.frequencyResolution);
    }

    @Override
    public int hashCode() {
        int result = 17;
        // The same four fields as equals, so equal specifications hash alike whatever their ids.
        result = 37 * result + this.frequencyRange.hashCode();
        result = 37 * result + this.polarizationProducts.hashCode();
        result = 37 * result + this.timeResolution.hashCode();
        result = 37 * result + this.frequencyResolution.hashCode();
        return result;
    }
}
