package edu.lorvero.sss.model.resource;

import edu.lorvero.sss.astronomy.CoordinateConversionException;
import edu.lorvero.sss.astronomy.DopplerSpecification;
import edu.lorvero.sss.astronomy.DopplerTracker;
import edu.lorvero.sss.geom.EarthPosition;
import edu.lorvero.sss.measure.Frequency;
import edu.lorvero.sss.measure.FrequencyRange;
import edu.lorvero.sss.measure.FrequencyUnits;
import edu.lorvero.sss.util.ObjectUtility;

import java.math.BigDecimal;
import java.util.Date;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class TuningSpecification implements Cloneable {

    // ----------------------------------------------------------------------
    //     C L A S S   D A T A   M E M B E R S
    // ----------------------------------------------------------------------

    private static final BigDecimal TWO = new BigDecimal ( "2.0" );
    /**
     * This shared constant is never stored as this tuning's offset, because setOffsetFromCenter
     * copies its argument.
     */
    private static final Frequency ZERO_HZ =
        new Frequency ( BigDecimal.ZERO, FrequencyUnits.HERTZ );

    // ----------------------------------------------------------------------
    //     I N S T A N C E   D A T A   M E M B E R S
    // ----------------------------------------------------------------------

    private String name;

    private Frequency frequency;
    private boolean freqIsRest;

    private Frequency offsetFromCenter;
    private Integer offsetSign;

    private boolean dormant;

    private DopplerSpecification dopplerSpecs;

    /**
     * The tracker is transient and not part of equality. clone builds a fresh one rather than
     * sharing it.
     */
    private transient DopplerTracker dopplerTracker;

    // ----------------------------------------------------------------------
    //     C O N S T R U C T O R S
    // ----------------------------------------------------------------------

    /**
     * Default constructor that initializes all instance data to default
     * values.
     */
    private TuningSpecification ()
    {
        // The no-argument constructor is private and exists for JAXB unmarshalling.
        this("unnamed");
    }

    /**
     * Constructor accepting a name and a central sky frequency as arguments.
     * 
     * @param specName   the name of this tuning
     * @param skyFreq    the central sky frequency to which this resource
     *                   instance will be tuned.
     */
    public TuningSpecification ( String specName, Frequency skyFreq )
    {
        // A null name becomes "[Unnamed]", which differs from the "unnamed" used by the
        // no-argument constructor.
        name             = ( specName == null ? "[Unnamed]" : specName );
        // The frequency is copied so the caller cannot change this tuning afterward. A null
        // skyFreq fails here.
        frequency        = skyFreq.clone();
        freqIsRest         = false;
        offsetFromCenter = new Frequency ( "0.0" );
        offsetSign       = null;
        dormant          = false;
        dopplerSpecs     = null;
        this.dopplerTracker = new DopplerTracker(
            TelescopeType.EVLA.getLocation());
    }

    /**
     * Convenience constructor that accepts a name as a parameter and uses
     * default values for all other fields.
     * 
     * @param specName   the name of this tuning
     */
    public TuningSpecification ( String specName )
    {
        this(specName, new Frequency ( "10.0" ));
    }

    // ----------------------------------------------------------------------
    //     I N S T A N C E   M E T H O D S
    // ----------------------------------------------------------------------

    @XmlAttribute ( required = true )
    public String getName () { return name; }

    private void setName ( String newName )
    {
        name = newName;
    }

    @XmlAttribute ( required = false )
    public void setDormant ( boolean dormant )
    {
        this.dormant = dormant;
    }

    public boolean isDormant ()
    {
        return dormant;
    }

    public boolean isForRestFrequency ()
    {
        return getFreqIsRest();
    }

    public void setRestFrequency ( Frequency restFrequency )
    {
        setFreq(restFrequency.clone());
        setFreqIsRest(true);
    }

    public void setCentralSkyFrequency ( Frequency centralSkyFrequency )
    {
        setFreq(centralSkyFrequency.clone());
        setFreqIsRest(false);
    }

    public Frequency getFrequency ()
    {
        return frequency.clone();
    }

    @XmlElement ( name = "offset" )
    public void setOffsetFromCenter ( Frequency newOffset )
    {
        // Null resets the existing offset object in place to zero, so offsetFromCenter is never
        // null after construction.
        if ( newOffset == null )
            offsetFromCenter.set("0.0 Hz");
        else {
            offsetFromCenter = newOffset.clone();
            // Only the magnitude is stored. The sign of a negative input is dropped here and must
            // be carried separately through setOffsetSign.
            if ( offsetFromCenter.isNegative() ) {
                offsetFromCenter.negate();
                offsetFromCenter.setAllowNegativeValues(false);
            } // if ( offsetFromCenter.isNegative() )
        } // else [ newOffset != null ]
    }

    /**
     * Accessor for retrieving this window's frequency offset from the central
     * sky frequency.
     * 
     * @return the frequency offset
     */
    public Frequency getOffsetFromCenter ()
    {
        return offsetFromCenter.clone();
    }

    /**
     * Accessor for retrieving this window's frequency offset from the central
     * sky frequency.  This method makes and returns a copy of the central
     * offset frequency and then applies the correct sign to the result before
     * returning it.
     * 
     * @return the frequency offset with the correct sign
     */
    public Frequency getSignedOffsetFromCenter ()
    {
        Frequency offset = getOffsetFromCenter();

        // Negative values must be allowed before negating, because the stored offset is kept
        // non-negative.
        offset.setAllowNegativeValues(true);
        // A null or non-negative sign yields a positive offset.
        if ( (getOffsetSign() != null) && (getOffsetSign() < 0) )
            offset.negate();

        return offset;
    }

    /**
     * Mutator for the offset-from-center-frequency amount combined with the
     * sign of the offset.
     * 
     * @param newOffset
     * @param offsetSign
     */
    public void setOffsetFromCenter (
        Frequency newOffset, Integer offsetSign )
    {
        // The magnitude is set before the sign. The single-argument setter does not touch the
        // sign.
        setOffsetFromCenter(newOffset);
        setOffsetSign(offsetSign);
    }

    public void setOffsetSign ( Integer newSign )
    {
        offsetSign = newSign;
    }

    public Integer getOffsetSign ()
    {
        return offsetSign;
    }

    /**
     * Configures this tuning instance for use in a derived subarray
     * resource.  The center frequency of the subarray is supplied, as well as
     * a spectral line resource from which the rest frequency will be obtained.
     * If the spectral line resource is null, then this tuning will
     * be pointed to the center of the subarray and will <u>not</u> be doppler
     * tracked.  If the spectral line resource is <b>not</b> null, then the
     * use of a Doppler tracker is implied and will be established by this
     * method.
     * 
     * @param targetCenterFrequency
     *            the center frequency of the subarray that is being
     *            established
     * @param lineSpecs
     *            the spectral line details for which this tuning is being
     *            configured
     * @param observer
     *            the location of the observer from which the subarray is to be
     *            viewed
     * @param date
     *            the "time" for which the Doppler calculations should be made
     * @throws CoordinateConversionException
     */
    public void configureToTuneTo (
        Frequency targetCenterFrequency,
        SpectralLineSpecification lineSpecs,
        EarthPosition observer,
        Date date ) throws CoordinateConversionException
    {
        if ( lineSpecs != null ) {
            // A missing date means the shift is computed for the current time.
            if ( date == null )
                date = new Date();

            Frequency lineRestFreq  = lineSpecs.getLine().getFrequency();
            Frequency lineSkyFreq   = lineSpecs.getShiftedFrequency(observer, date);

            // The offset is measured from the line's Doppler-shifted sky frequency, while the
            // stored frequency is the rest frequency. Example: target 5.0 GHz and line sky 4.8 GHz
            // give offset 0.2 GHz with sign +1.
            Frequency signedOffset = targetCenterFrequency.clone();
            signedOffset.setAllowNegativeValues(true);
            signedOffset.subtract(lineSkyFreq);

            int offsetSign = ( signedOffset.isNegative() ? -1 : 1 );

            setRestFrequency                   ( lineRestFreq );
            setOffsetFromCenter ( signedOffset.makeNonNegative(), offsetSign );
            setDopplerSpecifications           ( lineSpecs.getDopplerSpecs() );
        } // if ( lineSpecs != null )

        else {
            setCentralSkyFrequency  ( targetCenterFrequency );
            // The offset is set to zero but the previous sign is kept. applyOffset ignores the
            // sign while the offset is zero.
            setOffsetFromCenter ( ZERO_HZ );
            setDopplerSpecifications         ( null );
        } // else
    }

    public void setDopplerSpecifications ( DopplerSpecification newSpecs )
    {
        // The specs are copied so later changes by the caller do not reach this tuning or its
        // tracker.
        if( newSpecs != null ) {
            dopplerSpecs = newSpecs.clone();
            dopplerTracker.setSpecifications ( dopplerSpecs );
        } // if ( newSpecs != null )

        else
            dopplerSpecs = null;
    }

    /**
     * Accessor method for retrieving this tuning's Doppler specifications.
     * 
     * @return a copy of the specifications, or null if they have not
     *         been set
     */
    public DopplerSpecification getDopplerSpecifications ()
    {
        if ( dopplerSpecs != null )
            return dopplerSpecs.clone();
        else
            return null;
    }

    /**
     * Makes and returns a doppler tracker.
     * 
     * @return a doppler tracker
     */
    public DopplerTracker makeDopplerTracker ()
    {
        // The returned tracker is separate from the internal one and gets its own copy of the
        // specs.
        return new DopplerTracker (
            TelescopeType.EVLA.getLocation(), getDopplerSpecifications() );
    }

    public Frequency calcDopplerShiftedFrequency ()
        throws CoordinateConversionException
    {
        return calcDopplerShiftedFrequency(new Date());
    }

    public Frequency calcDopplerShiftedFrequency ( Date dateTime )
        throws CoordinateConversionException
    {
        // The Doppler shift is applied only to a rest frequency that has specs. Otherwise a copy
        // of the stored frequency is returned unchanged.
        if ( freqIsRest && ( dopplerSpecs != null ) )
            return dopplerTracker.calculateShiftedFrequency(frequency, dateTime);
        else
            return getFrequency();
    }

    /**
     * <p>
     * Use this method to get the band-shifted <i>sky frequency</i> that
     * corresponds to this tuning.  If the frequency on which
     * this tuning is based is marked as a <i>rest frequency</i>, and if
     * this tuning has Doppler tracking information, then this method
     * will apply the Doppler shift to get the sky frequency.  Then
     * it will consult the supplied frequency range to determine if any
     * offset from center should be applied to the shifted frequency.
     * </p>
     * 
     * @param bounds the frequency range within which the shifted frequency
     *               is to fall
     * @return the offset frequency that respects the Doppler tracking
     *         information of this tuning
     * @throws CoordinateConversionException
     */
    public Frequency calcOffsetDopplerShiftedFrequency ( FrequencyRange bounds )
        throws CoordinateConversionException
    {
        return calcOffsetDopplerShiftedFrequency(bounds, new Date());
    }

    public Frequency calcOffsetDopplerShiftedFrequency (
        FrequencyRange bounds, Date dateTime )
        throws CoordinateConversionException
    {
        // This may set offsetSign as a side effect through applyOffset.
        Frequency skyFreq = calcDopplerShiftedFrequency(dateTime);
        applyOffset(skyFreq, bounds);
        return skyFreq;
    }

    private void applyOffset ( Frequency skyFreq, FrequencyRange bounds )
    {
        // A zero offset leaves the sky frequency untouched and leaves the stored sign as it is.
        boolean hasOffset = offsetFromCenter.compareTo ( ZERO_HZ ) > 0;

        if ( hasOffset ) {
            Integer sign = getOffsetSign();

            // With no sign chosen, the offset is applied toward the range center and the choice is
            // saved. Later calls then keep the same side even if the sky frequency drifts. A
            // frequency exactly at the center is offset upward.
            if ( ( sign == null ) || ( sign == 0 ) ) {
                if ( skyFreq.compareTo(bounds.getCenterFrequency()) <= 0 ) {
                    skyFreq.add ( offsetFromCenter );
                    setOffsetSign ( 1 );
                } // if ( skyFreq.compareTo(bounds.getCenterFrequency()) <= 0 )

                else {
                    skyFreq.subtract ( offsetFromCenter );
                    setOffsetSign ( -1 );
                } // else
            } // if ( ( sign == null ) || ( sign == 0 ) )

            else {
                if ( sign > 0 )
                    skyFreq.add ( offsetFromCenter );
                else
                    skyFreq.subtract ( offsetFromCenter );
            } // else
        } // if ( hasOffset )
    }

    public Frequency calcCenterTuningFrequency (
        FrequencyRange bounds, Frequency bw ) throws CoordinateConversionException
    {
        return calcCenterTuningFrequency(bounds, bw, new Date());
    }

    public Frequency calcCenterTuningFrequency (
        FrequencyRange bounds, Frequency bw, Date dateTime ) throws CoordinateConversionException
    {
        Frequency skyCenter = calcOffsetDopplerShiftedFrequency(bounds, dateTime);
        applyBoundaries ( skyCenter, bounds, bw );
        return skyCenter;
    }

    private static final BigDecimal REMAINDER_EPSILON = new BigDecimal ( "1e-40" );

    private void applyBoundaries (
        Frequency skyCenter, FrequencyRange bounds, Frequency bw )
    {
        // A sky frequency outside the range is rejected outright rather than clamped; only the
        // band edges around it are adjusted below.
        if ( !bounds.contains(skyCenter) )
            throw new IllegalArgumentException (
                "The calculated sky frequency of " + skyCenter +
                " is not contained in the frequency range " + bounds + "." );

        Frequency halfBw = bw.clone().divideBy ( "2.0" );

        // When the bandwidth fills or exceeds the range, the center goes to the range center, but
        // never below half the bandwidth. For example, range 0-1 GHz with bw 2 GHz gives center 1
        // GHz, not 0.5 GHz.
        if ( bw.compareTo ( bounds.getWidth() ) >= 0 ) {
            Frequency boundsCenter = bounds.getCenterFrequency();

            if ( boundsCenter.compareTo(halfBw) < 0 )
                skyCenter.set ( halfBw.getValue(), halfBw.getUnits() );
            else
                skyCenter.set ( boundsCenter.getValue(), boundsCenter.getUnits() );
        } // if bw.compareTo(bounds.getWidth()) >= 0

        else {
            // With a nonzero offset the center moves only in steps of twice the offset. Without
            // one it is clamped onto the bound.
            boolean hasOffset = offsetFromCenter.compareTo ( ZERO_HZ ) > 0;
            boolean checkMax  = true;

            /*
             * Check the minimum-bound possibility first.
             * With an offset, the center is moved by whole multiples of
             * twice the offset; otherwise it is clamped to the bound.
             */
            Frequency minCenter = bounds.getLowFrequency().add ( halfBw );

            // The band would extend below the low bound. Step up by the smallest whole number of
            // shifts that reaches minCenter. Example: minCenter 100 MHz, skyCenter 97 MHz, offset
            // 1 MHz gives shift 2 MHz and 3/2 = 1 remainder 1, so n = 2 and the center becomes 101
            // MHz.
            if ( skyCenter.compareTo(minCenter) < 0 ) {
                if ( hasOffset ) {
                    Frequency tooLowBy = minCenter.subtract(skyCenter);
                    Frequency shift    =
                        offsetFromCenter.clone().multiplyBy ( TWO );
                    BigDecimal numerator = tooLowBy.toUnits(shift.getUnits());
                    BigDecimal divisor   = shift.getValue();
                    BigDecimal [] divAndRem = numerator.divideAndRemainder(divisor);
                    int n = divAndRem[0].intValue();

                    // Any remainder above the epsilon rounds n up so the center lands at or above
                    // the bound. An exact multiple adds no extra step.
                    if ( divAndRem[1].compareTo(REMAINDER_EPSILON) > 0 ) {
                        n++;
                    } // if ( divAndRem[1].compareTo(REMAINDER_EPSILON) > 0 )

                    shift.multiplyBy     ( new BigDecimal(n) );
                    skyCenter.add ( shift );
                } // if ( hasOffset )

                else
                    skyCenter.set   ( minCenter.getValue(), minCenter.getUnits() );

                // Once the center has been moved up from the low bound, the high bound is not
                // checked.
                checkMax = false;
            } // if ( skyCenter.compareTo(minCenter) < 0 )

            /*
             * Check the maximum-bound possibility second.
             */
            if ( checkMax ) {
                Frequency maxCenter = bounds.getHighFrequency().subtract ( halfBw );

                // This mirrors the low-bound case, stepping down by whole shifts until the center
                // is at or below maxCenter.
                if ( skyCenter.compareTo(maxCenter) > 0 ) {
                    if ( hasOffset ) {
                        Frequency tooHighBy = skyCenter.clone().subtract(maxCenter);
                        Frequency shift     =
                            offsetFromCenter.clone().multiplyBy ( TWO );
                        BigDecimal numerator = tooHighBy.toUnits(shift.getUnits());
                        BigDecimal divisor   = shift.getValue();
                        BigDecimal [] divAndRem = numerator.divideAndRemainder(divisor);
                        int n = divAndRem[0].intValue();

                        if ( divAndRem[1].compareTo(REMAINDER_EPSILON) > 0 ) {
                            n++;
                        } // if ( divAndRem[1].compareTo(REMAINDER_EPSILON) > 0 )

                        shift.multiplyBy    ( new BigDecimal(n) );
                        skyCenter.subtract ( shift );
                    } // if ( hasOffset )

                    else
                        skyCenter.set ( maxCenter.getValue(), maxCenter.getUnits() );
                } // if ( skyCenter.compareTo(maxCenter) > 0 )
            } // if ( checkMax )
        } // else
    }

    @XmlElement ( name = "frequency" )
    private void setFreq ( Frequency newFreq )
    {
        frequency = newFreq;
    }

    private Frequency getFreq ()
    {
        return frequency;
    }

    @XmlAttribute ( required = true )
    private void setFreqIsRest ( boolean isRest )
    {
        freqIsRest = isRest;
    }

    private boolean getFreqIsRest ()
    {
        return freqIsRest;
    }

    // ----------------------------------------------------------------------
    //     O V E R R I D E S   O F   O B J E C T   M E T H O D S
    // ----------------------------------------------------------------------

    @Override
    public String toString ()
    {
        char DELIM = ';';
        StringBuilder buff = new StringBuilder ();

        buff.append ( "name = ").append(name).append(DELIM);
        buff.append ( " dormant? = ").append(dormant).append(DELIM);
        buff.append ( " restFreq? = ").append(freqIsRest).append(DELIM);
        buff.append ( " freq = ").append(frequency).append(DELIM);
        buff.append ( " offsetSign = ").append(offsetSign).append(DELIM);
        buff.append ( " offset = ").append(offsetFromCenter).append(DELIM);
        
        return buff.toString();
    }

    @Override
    public TuningSpecification clone ()
    {
        TuningSpecification clone = null;

        try {
            clone = (TuningSpecification) super.clone();
            clone.frequency        = frequency.clone();
            clone.offsetFromCenter = offsetFromCenter.clone();
            // The tracker is rebuilt so the clone and the original never share one, and it is
            // given the clone's own copy of the specs.
            clone.dopplerTracker = new DopplerTracker(
                TelescopeType.EVLA.getLocation());

            if ( dopplerSpecs != null ) {
                clone.dopplerSpecs = dopplerSpecs.clone();
                clone.dopplerTracker.setSpecifications(clone.dopplerSpecs);
            }

            return clone;
        } // try

        catch ( Exception ex ) {
            throw new RuntimeException ( ex );
        } // catch
    }

    @Override
    public boolean equals ( Object o ) {
        if ( o == this )
            return true;

        if ( o == null )
            return false;

        if ( !o.getClass().equals(getClass()) )
            return false;

        TuningSpecification other = (TuningSpecification) o;
        
        // The dormant flag and offsetSign are not part of equality.
        if (    other.freqIsRest == freqIsRest
             && other.name.equals(name)
             && other.frequency.equals(frequency)
             && other.offsetFromCenter.equals(offsetFromCenter)  )
            ;
        else
            return false;
        
        // Doppler specs matter only for a rest frequency. Two sky-frequency tunings are equal
        // whatever specs they hold.
        if (    !freqIsRest
             || ObjectUtility.objectsAreEqual(dopplerSpecs, other.dopplerSpecs)  )
            ;
        else
            return false;
        
        return true;
    }

    @Override
    public int hashCode ()
    {
        int result = 17;
        
        result = 37 * result + new Boolean(freqIsRest).hashCode();
        result = 37 * result + name.hashCode();
        result = 37 * result + frequency.hashCode();
        result = 37 * result + offsetFromCenter.hashCode();

        // The specs are included only under the same rest-frequency condition as equals, which
        // keeps hashCode consistent with it.
        if ( freqIsRest && ( dopplerSpecs != null ) )
            result = 37 * result + dopplerSpecs.hashCode();

        return result;
    }
}
