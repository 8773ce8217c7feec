package edu.lorvero.sss.measure;

import edu.lorvero.sss.util.StringUtil;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

/**
 * Measures something's angular distances east/west of a fundamental longitude
 * north/south great circle on Earth known as the Prime Meridian. 
 * Convention of east increasing or west increasing is supported.
 */
public class Longitude
    extends EquatorialArc<Longitude>
{
    /**
     * 34 digits as in DECIMAL128, but rounding half up instead of half even.
     */
    private static final MathContext PRECISION =
        new MathContext(MathContext.DECIMAL128.getPrecision(),
            RoundingMode.HALF_UP);

    /**
     * Scale 1, so the default prints as 0.0.
     */
    private static final BigDecimal DEFAULT_VALUE =
        new BigDecimal("0.0", PRECISION);
    
    private static final ArcUnits DEFAULT_UNITS = ArcUnits.DEGREE;
    
    /**
     * Only isEastOf reads this flag here, and only on this instance; the other longitude's flag is
     * not consulted.
     */
    private boolean increasesEastward = true;
    
    /**
     * Default constructor.
     */
    public Longitude()
    {
        super(DEFAULT_VALUE, DEFAULT_UNITS);
    }
    
    /**
     * Sometimes it is necessary or convenient to instantiate
     * using parent types.
     * @param longitude an instance to copy from
     */
    public Longitude(Angle longitude) {
        super(longitude);
    }
    /**
     * Constructor.
     * @param degrees the initial value in degrees
     */
    public Longitude(BigDecimal degrees)
    {
        super(degrees, ArcUnits.DEGREE);
    }
    
    public Longitude(String degrees) {
        this(new BigDecimal(degrees), ArcUnits.DEGREE);
    }
    
    public Longitude(BigDecimal magnitude, ArcUnits units)
    {
        super(magnitude, units);
    }
    
    public Longitude(String magnitude, ArcUnits units) {
        super(new BigDecimal(magnitude), units);
    }
    
    
    /**
     * parse runs this when forceCompliance is true. Normalizing first means the sign test sees the
     * normalized value.
     */
    @Override
        void forceCompliance(Angle angle)
    {
        // Normalize the angle
        angle.normalize();
        
        // Make the value non-negative
        if (angle.getValue().signum() < 0) {
            angle.reverseDirection();
        }        
    }
    
    /**
     * Restores this Longitude to its default value,
     * which is zero degrees.
     */
    public void reset() {
        set(DEFAULT_VALUE, DEFAULT_UNITS);
    }
    
    /**
     * Indicates if longitude increases to the east, the
     * more standard convention, or increases to the west.
     * @param increasesToTheEast true indicates longitude
     * increases in an eastward direction
     */
    public void setIncreasesEastward(boolean increasesToTheEast) {
        this.increasesEastward = increasesToTheEast;
    }
    
    /**
     * Indicates if longitude increases to the east, the
     * more standard convention, or increases to the west.
     * @return true indicates longitude
     * increases in an eastward direction
     */
    public boolean getIncreasesEastward() {
        return increasesEastward;
    }
    
    /**
     * Determine if this longitude is exactly opposite the
     * given longitude.
     * @param other the longitude to compare against
     * @return true indicates the given longitude is directly across
     */
    public boolean isOpposite(Longitude other) {
        // Exact test on the raw, unnormalized difference: 10 and 190 degrees are opposite.
        // compareTo ignores scale, so 180 and 180.00 match.
        BigDecimal separation = this.getValue().subtract(
            other.toUnits(this.getUnits())).abs();
        return separation.compareTo(
            this.getUnits().toHalfCircle()) == 0;
    }
    
    /**
     * Determines if this longitude is east of the given longitude,
     * taking into account directionality/convention.
     * Returns true if the longitudes are exactly half a circle apart.
     * @param other another longitude
     * @return true means this longitude is east of the given longitude
     */
    public boolean isEastOf(Longitude other) {
        
        // The following is a comma-delimited list of longitudes in degrees,
        // which are unnormalized for simpleness. Each is the original 
        // value of THIS longitude, followed by the given longitude, and then
        // the desired (expected) east/west finding.
        // 
        // -180,-179,west
        // -179,-180,east
        // -178,-177,west
        // -177,-178,east
        // -4,-3,west
        // -3,-4,east
        //
        // 180,179,east
        // 179,180,west
        // 178,177,east
        // 177,178,west
        // 4,3,east
        // 3,4,west
        //
        // 180,0,east
        // 0,180,east
        // 90,0,east
        // 0,90,west
        // 0,-90,east
        // -90,0,west
        // 1,0,east
        // 0,1,west
        // -1,0,west
        // 0,-1,east
        // 0,0,equal
        //
        // Longitudes between 180 and -180:
        // -3,0,west
        // 0,-3,east
        // 3,0,east
        // 0,3,west
        //
        // All equal longitudes are considered as neither east nor west of
        // one another.
        
        // Signed difference: positive means this location is further east
        // than other location, negative indicate further west, and
        // zero indicates equality.
        BigDecimal delta = this.getValue().subtract(
            other.toUnits(this.getUnits()));
        // Works in this longitude's units; the other one is converted first.
        int deltaSignum = delta.signum();
        if (deltaSignum == 0) {
            return false;
        }
        
        // Branch into cases where longitude increases either eastward or
        // westward.
        BigDecimal absDelta = delta.abs();
        BigDecimal halfCircle = this.getUnits().toHalfCircle();
        int comp = absDelta.compareTo(halfCircle);
        // Example, eastward: 10 against 350 gives delta -340, more than half a circle, so 10 is
        // east. 350 against 10 gives +340, so 350 is west.
        if (comp < 0) {
            // Absolute difference is less than 180 degrees
            return (increasesEastward) ? deltaSignum > 0 : deltaSignum < 0;
        } else if (comp > 0) {
            // Absolute difference longer than 180 degrees
            return (increasesEastward) ? deltaSignum < 0 : deltaSignum > 0;
        }
        // Difference is exactly 180 degrees: counted as east
        return true;
    }
    
    /**
     * Determines if this longitude is west of the given longitude.
     * Exactly opposite longitudes count as west.
     * @param other another longitude
     * @return true means this longitude is west of the given longitude
     */
    public boolean isWestOf(Longitude other) {
        
        // Signed difference: positive means this location is further east
        // than other location, negative indicate further west, and
        // zero indicates equality.
        BigDecimal delta = this.getValue().subtract(
            other.toUnits(this.getUnits()));
        // Equal longitudes are neither east nor west, matching isEastOf.
        if (delta.signum() == 0) {
            return false;
        }
    
        // Exactly opposite longitudes are counted as west
        if (delta.abs().compareTo(this.getUnits().toHalfCircle()) == 0) {
            // isEastOf also returns true in this case, so exactly opposite longitudes are both
            // east and west of each other.
            return true;
        }
    
        // All other cases
        return !isEastOf(other);
    }
    
    public void setToFullCircle()
    {
        Angle angle = this.getAngle();
        // Writes through the angle this instance holds and keeps its units, so degrees become 360.
        angle.setValue(angle.getUnits().toFullCircle());
    }

    /**
     * Converts to a signed sexagesimal string. Hours, minutes and whole
     * seconds are padded to two digits.
     * @param separator character or string delimiting hours minutes and seconds
     * @return a customized indication of sexagesimal value
     */
    public String toString(String separator) {
        // Up to 999 fraction digits, so seconds keep all their digits.
        return toString(separator, 0, 999);
    }
    
    /**
     * Converts to a signed sexagesimal string. Hours, minutes and whole
     * seconds are padded to two digits.
     * @param separator character or string delimiting hours minutes and seconds
     * @param minFracDigits minimum number of decimal fraction digits
     * @param maxFracDigits maximum number of decimal fraction digits
     * @return a customized indication of sexagesimal value
     */
    public String toString(
        String separator, int minFracDigits, int maxFracDigits)
    {
        // Capture the separate hms values
        Number[] hms = this.toHms();
        int hours = hms[0].intValue();
        int minutes = hms[1].intValue();
        // Goes through the text form so the seconds keep their printed digits whatever Number type
        // toHms returns.
        BigDecimal seconds = new BigDecimal(hms[2].toString());
        
        StringBuilder buff = new StringBuilder();
        
        // Determine sign of output
        char sign = '+';
        // The sign comes from the first nonzero part among hours, minutes and seconds. Example: 0
        // h and -30 m with separator ':' prints -00:30: then the seconds.
        if (hours < 0) {
            sign = '-';
            hours = -hours;
        } else if (hours == 0) {
            if (minutes < 0) {
                sign = '-';
                minutes = -minutes;
            } else if (minutes == 0 && seconds.signum() < 0) {
                sign = '-';
                seconds = seconds.negate();
            }
        }
        buff.append(sign);
        
        // Add hours
        if (hours < 10) {
            buff.append('0');
        }
        buff.append(hours).append(separator);

        // Add minutes
        if (minutes < 10) {
            buff.append('0');
        }
        buff.append(minutes).append(separator);

        // Add seconds
        if (seconds.compareTo(BigDecimal.TEN) < 0) {
            // The padding depends only on the value: 5.25 prints as 05.25.
            buff.append('0');
        }
        buff.append(StringUtil.getInstance().
            formatNoScientificNotation(
                seconds, minFracDigits, maxFracDigits));
        
        // Convert to string and return
        return buff.toString();
    }

    /**
     * Parses a longitude from text. Colon-delimited text is read as
     * hours, minutes and seconds.
     * @param text a longitude in text form
     * @return the parsed longitude
     */
    public static Longitude parse(String text) {
        // The public entry point always forces compliance.
        return parse(text, true);
    }

    /**
     * Package access. Passing false keeps the angle exactly as parsed, with no normalization and
     * no sign change.
     */
    static Longitude parse(
        String text, boolean forceCompliance)
    {
        Longitude newLongitude = new Longitude();
        Angle angle = newLongitude.getAngle();
        
        // Delimit three-part text with colons
        text = delimitWithColonIfTextHasThreeParts(text);
        
        // Handle strings with colon separating two or more values and optional 
        // plus or minus sign(s).
        if (text.contains(":")) {
            // Colon text is read in hour units, so 12:30:00 is an angle of 12.5 hours, not
            // degrees.
            text = convertColonToXms(
                text, ArcUnits.HOUR, ArcUnits.MINUTE, ArcUnits.SECOND);
        }
        // All modifications to text have been done,
        // parse the amended string.
        angle.set(text);
        if (forceCompliance) {
            newLongitude.forceCompliance(angle);
        }
        
        return newLongitude;
    }    
    
    /**
     * Sets the magnitude and units using a String representation of angle measure.
     * @param text a longitude in text form
     * @see #parse(String)
     */
    public void set(String text) {
        // Goes through parse, so the stored value gets the same compliance as a parsed one. Only
        // the value and units are copied.
        Longitude temp = parse(text);
        set(temp.getValue(), temp.getUnits());
    }   
}
