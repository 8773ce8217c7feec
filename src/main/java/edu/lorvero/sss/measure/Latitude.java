package edu.lorvero.sss.measure;

import edu.lorvero.sss.util.StringUtil;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

/**
 * Represents a latitude, an arc within +/- a quarter circle.
 * By default, latitudes increase northward.
 */
public class Latitude extends EquatorialArc<Latitude>
{
    // decimal128 precision (34 decimal digits), rounding half up
    private static final MathContext PRECISION = new MathContext( MathContext.DECIMAL128.getPrecision(),
                                                                  RoundingMode.HALF_UP );

    // default latitude value:  0.0 degrees
    private static final BigDecimal DEFAULT_VALUE = new BigDecimal( "0.0", PRECISION );
    private static final ArcUnits DEFAULT_UNITS = ArcUnits.DEGREE;

    /**
     * This flag only flips the sense of the comparisons; the stored value is never negated. reset
     * and set(String) leave it unchanged.
     */
    private boolean increasesNorthward;

    public Latitude()
    {
        super( DEFAULT_VALUE, DEFAULT_UNITS );
        increasesNorthward = true;
    }

    public Latitude( Angle latitude )
    {
        super( latitude );
        increasesNorthward = true;
    }

    public Latitude( BigDecimal degrees )
    {
        super( degrees, ArcUnits.DEGREE );
        increasesNorthward = true;
    }

    public Latitude( String degrees )
    {
        this( new BigDecimal( degrees ) );
    }

    public Latitude( BigDecimal magnitude, ArcUnits units )
    {
        super( magnitude, units );
        increasesNorthward = true;
    }

    public Latitude( String magnitude, ArcUnits units )
    {
        this( new BigDecimal( magnitude ), units );
    }

    /**
     * Brings the given angle within range, +/- a quarter circle.
     */
    @Override
    void forceCompliance( Angle angle )
    {
        // always coerce
        angle.normalize();
        // Only one full circle is added or subtracted below, so the value must already lie within
        // one circle of the +/- half-circle range.
        ArcUnits units = angle.getUnits();
        BigDecimal value = angle.getValue();
        BigDecimal halfCircle = units.toHalfCircle();
        BigDecimal fullCircle = units.toFullCircle();

        // bring arc within +/- 180 degrees
        int posComp = value.compareTo( halfCircle );
        int negComp = value.compareTo( halfCircle.negate() );
        // Both ends of the half-circle map to the equator. Folding 180 degrees over the pole would
        // give 0 as well.
        if( ( posComp == 0 ) || ( negComp == 0 ) ) {
            value = BigDecimal.ZERO;
        } else if( posComp > 0 ) {
            value = value.subtract( fullCircle );
        } else if( negComp < 0 ) {
            value = value.add( fullCircle );
        }

        // bring arc within +/- 90 degrees
        BigDecimal quarterCircle = units.toQuarterCircle();
        if( value.compareTo( quarterCircle ) > 0 ) {
            // Reflects over the pole. For example, 100 degrees becomes 80, and 200 degrees becomes
            // -160 then -20.
            value = halfCircle.subtract( value );
        } else if( value.compareTo( quarterCircle.negate() ) < 0 ) {
            value = ( halfCircle.negate() ).subtract( value );
        }

        angle.set( value, units );
    }

    /**
     * Re-initialize value to defaults, without altering directionality.
     */
    public void reset()
    {
        set( DEFAULT_VALUE, DEFAULT_UNITS );
    }

    /**
     * Set compass indicator for this latitude.
     *
     * @param northIsUp true (default) if degrees increase northward, false for increasing southward.
     */
    public void setIncreasesNorthward( boolean northIsUp )
    {
        increasesNorthward = northIsUp;
    }

    /**
     * Get compass indicator for this latitude.
     *
     * @return true if degrees increase northward, false for increasing southward.
     */
    public boolean getIncreasesNorthward()
    {
        return increasesNorthward;
    }

    /**
     * Check if this latitude is north of the given latitude.
     *
     * @param other the other arc in which to compare to.
     * @return true if this arc is north of the given arc; false if south or equal.
     */
    public boolean isNorthOf( Latitude other )
    {
        int comp = this.getValue().compareTo( other.getValue() );
        // When the flag is false, a larger value lies further south.
        return increasesNorthward ? comp > 0 : comp < 0;
    }

    /**
     * Check if this latitude is south of the given latitude.
     *
     * @param other the other arc in which to compare to.
     * @return true if this arc is south of the given arc; false if north or equal.
     */
    public boolean isSouthOf( Latitude other )
    {
        int comp = this.getValue().compareTo( other.getValue() );
        return increasesNorthward ? comp < 0 : comp > 0;
    }

    /**
     * Check if this latitude is north of the equator.
     *
     * @return true if this arc is north of the equator; false if south or at the equator
     */
    public boolean isNorthOfEquator()
    {
        int signum = this.getValue().signum();
        // With the flag false, +90 counts as south of the equator, so isSouthPole is true for it.
        return increasesNorthward ? signum > 0 : signum < 0;
    }

    /**
     * Check if this latitude is south of the equator.
     *
     * @return true if this arc is south of the equator; false if north or at the equator
     */
    public boolean isSouthOfEquator()
    {
        int signum = this.getValue().signum();
        return increasesNorthward ? signum < 0 : signum > 0;
    }

    /**
     * Check if this latitude is a pole
     *
     * @return true if this arc is a pole, otherwise false
     */
    public boolean isPole()
    {
        BigDecimal qtrCircle = getUnits().toQuarterCircle();
        // compareTo ignores scale, so 90.0 and 90 both count as a pole.
        return this.getValue().abs().compareTo( qtrCircle ) == 0;
    }

    /**
     * Check if this latitude is the north pole
     *
     * @return true if this arc is the north pole, otherwise false
     */
    public boolean isNorthPole()
    {
        return isPole() && isNorthOfEquator();
    }

    /**
     * Check if this latitude is the south pole
     *
     * @return true if this arc is the south pole, otherwise false
     */
    public boolean isSouthPole()
    {
        return isPole() && isSouthOfEquator();
    }

    /**
     * Check if this latitude is the equator
     *
     * @return true if this arc is the equator, otherwise false
     */
    public boolean isEquator()
    {
        return getValue().signum() == 0;
    }

    /**
     * Returns this latitude as signed degrees, minutes and seconds, separated by the
     * given separator.
     *
     * @param separator the text placed between degrees, minutes and seconds.
     * @return the DMS string of this object
     */
    public String toString( String separator )
    {
        // Zero to 999 fraction digits, which in practice means no fixed limit.
        return toString( separator, 0, 999 );
    }

    /**
     * Returns this latitude as signed degrees, minutes and seconds, separated by the
     * given separator.
     *
     * @param separator the text placed between degrees, minutes and seconds.
     * @param minFracDigits the minimum number of fraction digits of the seconds.
     * @param maxFracDigits the maximum number of fraction digits of the seconds.
     * @return the DMS string of this object
     */
    public String toString( String separator, int minFracDigits, int maxFracDigits )
    {
        Number[] dms = toDms();
        int degrees = dms[ 0 ].intValue();
        int minutes = dms[ 1 ].intValue();
        BigDecimal seconds = new BigDecimal( dms[ 2 ].toString() );

        StringBuilder buff = new StringBuilder();

        char sign = '+';
        // The sign goes in front of the first component that is not zero and is stripped from that
        // component. For example, 0 degrees and -30 minutes prints as "-00" then "30".
        if( degrees < 0 ) {
            sign = '-';
            degrees = -degrees;
        } else if( degrees == 0 ) {
            if( minutes < 0 ) {
                sign = '-';
                minutes = -minutes;
            } else if( ( minutes == 0 ) && ( seconds.signum() < 0 ) ) {
                sign = '-';
                seconds = seconds.negate();
            }
        }
        buff.append( sign );
        // Pads to two digits, for example 5 to "05". Latitudes never exceed 90 degrees, so two
        // digits suffice.
        if( degrees < 10 ) buff.append( '0' );
        buff.append( degrees ).append( separator );
        if( minutes < 10 ) buff.append( '0' );
        buff.append( minutes ).append( separator );
        // Pads the whole-second part, for example 5.25 to "05.25".
        if( seconds.compareTo( BigDecimal.TEN ) < 0 ) buff.append( '0' );
        buff.append( StringUtil.getInstance().formatNoScientificNotation( seconds, minFracDigits, maxFracDigits ) );

        return buff.toString();
    }

    /**
     * Parses specified text to generate a new Latitude object.
     *
     * @param text specified Latitude string.  Specified text will be internally parsed and
     *             processed as necessary to form a new Latitude object.
     *
     * @return a new Latitude object created from specified text.
     */
    public static Latitude parse( String text )
    {
        Latitude newLatitude = new Latitude();
        Angle angle = newLatitude.getAngle();

        text = EquatorialArc.delimitWithColonIfTextHasThreeParts( text );
        if( text.contains( ":" ) ) {
            text = EquatorialArc.convertColonToXms( text, ArcUnits.DEGREE, ArcUnits.ARC_MINUTE, ArcUnits.ARC_SECOND );
        }
        angle.set( text );
        // Parsed text is folded into range like any other angle. For example, "100" gives 80
        // degrees.
        newLatitude.forceCompliance( angle );

        return newLatitude;
    }

    /**
     * Sets the value of this latitude object based on the specified latitude string.
     *
     * @param text specified Latitude string.  Specified text will be internally parsed and
     *             processed as necessary to assign internal value.
     */
    public void set( String text )
    {
        // Parsing into a temporary object copies only the value and units, so this latitude keeps
        // its own direction flag.
        Latitude temp = Latitude.parse( text );
        set( temp.getValue(), temp.getUnits() );
    }
}
