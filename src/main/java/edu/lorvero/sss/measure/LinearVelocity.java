package edu.lorvero.sss.measure;

import edu.lorvero.sss.math.MathUtil;
import edu.lorvero.sss.util.StringUtil;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * LinearVelocity stores and keeps track of a velocity value
 * and the units in which the velocity is expressed.
 * LinearVelocity has support to allow translation from one set of units to another.
 *
 * @see LinearVelocityUnits
 */
@XmlAccessorType(XmlAccessType.NONE)
@XmlType(propOrder={"xmlValue", "unitsSymbol"})
public class LinearVelocity
        implements Cloneable, Comparable<LinearVelocity> {

  private static final BigDecimal DEFAULT_VALUE = BigDecimal.ZERO;
  private static final LinearVelocityUnits DEFAULT_UNITS = LinearVelocityUnits.KILOMETERS_PER_SECOND;


  //Units used for infinite values and for computing hash codes
  private static LinearVelocityUnits STD_UNITS = LinearVelocityUnits.KILOMETERS_PER_SECOND;

  // PRECISION is the number of significant digits used in
  // all calculations and conversions.
  private static final int PRECISION = MathUtil.MC_FINAL_CALC.getPrecision();

  private BigDecimal value;
  private LinearVelocityUnits units;

  /**
   * The regular expression used to divide a text into value and units
   */
  static final String VALUE_UNITS_SPLITTER = "[^\\+\\-\\.\\d\\s]";

  /**
   * Instantiate a default LinearVelocity.  The default is zero, km/s.
   */
  public LinearVelocity() {
    set(DEFAULT_VALUE, DEFAULT_UNITS);
  }
  
  
  /**
   * Create a LinearVelocity of the given number of kilometers per second.
   * The calculated value will be set to the correct precision.
   * 
   * @param kms   the kilometers per second value of this velocity.
   */
  public LinearVelocity(BigDecimal kms) {
    set(kms, LinearVelocityUnits.KILOMETERS_PER_SECOND);
  }


  /**
   * Create a LinearVelocity of the given number of kilometers per second.
   * The calculated value will be set to the correct precision.
   *
   * @param kms   the kilometers per second value of this velocity.
   */
  public LinearVelocity(String kms) {
    set(kms, LinearVelocityUnits.KILOMETERS_PER_SECOND);
  }

  /**
   * Constructor that creates a LinearVelocity from the given velocity specified
   * in the given units.
   *
   * @param value   The non-NULL velocity measurement.
   * @param units   The units for the given velocity.
   */
  public LinearVelocity(BigDecimal value, LinearVelocityUnits units) {
    set(value, units);
  }


  /**
   * Constructor that creates a LinearVelocity from the given velocity specified
   * in the given units.
   *
   * @param value   The non-NULL velocity measurement given as a String.
   * @param units   The units for the given velocity.
   */
  public LinearVelocity(String value, LinearVelocityUnits units) {
    set(value, units);
  }


  /**
   * Resets this velocity to the default value and units.
   */
  public void reset() {
    set(DEFAULT_VALUE, DEFAULT_UNITS);
  }


  public BigDecimal getValue() {
    return value;
  }


  public LinearVelocityUnits getUnits() {
    return units;
  }


  /**
   * Sets the velocity value and units from the given text.
   *
   * The format of the given velocityText may be whatever is acceptable
   * to LinearVelocity.parse(String).  Note that no units are required.  If units
   * are not provided, KM/s is assumed.
   *
   * @see #parse(String)
   * @param velocityText  the velocity text to be set.
   * @throw IllegalArgumentException if velocityText represents an invalid velocity.
   */
  public void set(String velocityText) {
    // A null or empty text does not throw here; it resets to zero km/s, the same result parse()
    // gives for such text.
    if (velocityText == null || velocityText.equals("")) {
      reset();
    }
    else {
      // The prior value and units are kept so that a text that fails to parse leaves this velocity
      // as it was before the call.
      LinearVelocityUnits oldUnits = units;
      BigDecimal oldValue = value;
      try {
        this.parseVelocity(velocityText);
      }
      catch (Exception ex) {
        //Restore prior state.
        set(oldValue, oldUnits);
        throw new IllegalArgumentException("Could not parse " + velocityText, ex);
      }
    }
  }


  /**
   * Sets the value and units fields to the given values.
   * NULL units are replaced by the default units.
   *
   * @param value The velocity value to be stored
   * @param units The units in which the, given value is expressed.
   * @throw NumberFormatException if value is NULL.
   */
  public final void set(BigDecimal value, LinearVelocityUnits units) {
    // The value is set before the units, so a null value throws before the units change.
    setValue(value);
    setUnits(units);
  }


  /**
   * Sets the value and units fields to the given values.
   * NULL units are replaced by the default units.
   *
   * @param value The velocity value to be stored
   * @param units The units in which the, given value is expressed.
   * @throw NumberFormatException if value is NULL or not a valid number.
   */
  public final void set(String value, LinearVelocityUnits units) {
    setValue(value);
    setUnits(units);
  }


  /**
   * Sets the scaled value to have the correct PRECISION .
   * newValue must be non-null.  Its scale will be adjusted to
   * conform to the PRECISION defined for LinearVelocity.
   *
   * @param newValue The new value to be set.
   * @throw NumberFormatException if newValue is null.
   */
  public final void setValue(BigDecimal newValue) {
    // A null value is refused here; every stored value passes through setAndRescale and is never
    // null.
    if (newValue == null) {
      throw new NumberFormatException("newValue=" + newValue +
                                      " is not a valid linear velocity.  It must be non-null.");
    }

    setAndRescale(newValue);
  }


  /**
   * Sets the value represented by the given text.
   * Infinite values can be specified with the text: "infinity", "+infinity"
   * and "-infinity".  (Any other text must conform to BigDecimal's
   * constructor.)
   *
   * @throw NumberFormatException if newValue is not a valid velocity.
   */
  public final void setValue(String newValue) {
    if (newValue == null) {
      throw new NumberFormatException("newValue may not be null.");
    }
    // Trimming and lowercasing let text such as " +Infinity " match the infinity forms below.
    newValue = newValue.trim();
    newValue = newValue.toLowerCase();
    BigDecimal newBD = null;
    if (newValue.equals("infinity") || newValue.equals("+infinity") ||
        newValue.equals("-infinity")) {
      int signum = newValue.startsWith("-") ? -1 : 1;
      newBD = MathUtil.getInfiniteValue(signum);
    }
    else {
      // Throws NumberFormatException for any text BigDecimal cannot read, including an empty
      // string.
      newBD = new BigDecimal(newValue);
    }
    setAndRescale(newBD);
  }


  /**
   * Changes the scale of newValue as necessary to conform to this instance's
   * precision.
   *
   * @param newValue  The new value to which this velocity's value
   * will be set.
   */
  private void setAndRescale(BigDecimal newValue) {
    //Ensure that value has the correct number of significant digits
    int precision = newValue.precision();
    // Pads the value with trailing zeros up to PRECISION significant digits. With a precision of
    // 10, 1.5 (precision 2, scale 1) gets scale 10 - 2 + 1 = 9 and becomes 1.500000000. The scale
    // only grows here, so setScale needs no rounding and cannot throw.
    if (precision < PRECISION) {
      int newScale;
      if (newValue.signum() != 0) {
        newScale = PRECISION - precision + newValue.scale();
      }
      else {
        // Padding zero to a number of significant digits has no meaning, so any zero becomes 0.0.
        // That is exact for zero at any scale.
        newScale = 1;
      }
     
      value = newValue.setScale(newScale);
    }
    else if (precision > PRECISION) {
      // Values with too many digits are rounded to PRECISION significant digits using the
      // final-calculation context.
      value = newValue.round(MathUtil.MC_FINAL_CALC);
    }
    else {
      value = newValue;
    }
  }


  public final void setUnits(LinearVelocityUnits newUnits) {
    // Null units fall back to the default units instead of being stored.
    units = (newUnits == null) ? LinearVelocityUnits.getDefault() : newUnits;
  }

  @XmlElement( name="value" )
  private BigDecimal getXmlValue() {
    // Trailing zeros added by setAndRescale are left out of the XML form. Reading the value back
    // through setXmlValue pads it again.
    return getValue().stripTrailingZeros();
  }

  private void setXmlValue( BigDecimal v ) {
    setValue( v );
  }

  @XmlElement( name="units" )
  private String getUnitsSymbol() {
    return getUnits().getSymbol();
  }

  private void setUnitsSymbol( String u ) {
    // Unit symbols come from LinearVelocityUnits.fromString, which throws for text it cannot
    // recognize.
    setUnits( LinearVelocityUnits.fromString( u ) );
  }
  
  
  /**
   * Returns TRUE if this velocity has the default value and units.
   */
  public boolean isInDefaultState() {
    // compareTo is used instead of equals because padding gives zero a scale, and
    // BigDecimal.equals would treat 0 and 0.0 as different.
    return value.compareTo(DEFAULT_VALUE) == 0 && units.equals(DEFAULT_UNITS);
  }

  /** Is the value of this velocity infinite?
   *
   * @return TRUE if the value is VERY BIG
   */
  public boolean isInfinite() {
   return MathUtil.doubleValueIsInfinite(value);
}

  
  /**
   * Convert the stored units to the given "to" units.
   * The given newUnits may not be null.
   *
   * Note that if the value of this velocity is zero or infinite, the value
   * doesn't change, only the units.
   *
   * @param newUnits    The units to which the value of this velocity is converted.
   * @throw IllegalArgumentException if newUnits are NULL.
   * @return  a handle pointing to this velocity
   */
  public LinearVelocity convertTo(LinearVelocityUnits newUnits) {
    if (newUnits == null) {
      throw new IllegalArgumentException("NULL is not a valid value for newUnits.");
    }

    // Converting to the units already held changes nothing.
    if (!newUnits.equals(this.units)) {
      set(toUnits(newUnits), newUnits);
    }

    return this;
  }


  /**
   * Converts this velocity to the given units and returns the resulting value
   * in those units.
   * This velocity's value is not changed.  This is its purpose
   * as opposed to convertTo(), which changes the current instance's
   * stored units.
   *
   * @param otherUnits   the units to which the value of this velocity
   * is to be converted.
   * @throw IllegalArgumentException if otherUnits is NULL.
   * @return  the value of this velocity converted to the given units.
   */
  public BigDecimal toUnits(LinearVelocityUnits otherUnits) {
    if (otherUnits == null) {
      throw new IllegalArgumentException("May not convert to NULL units.");
    }

    BigDecimal answer = this.value;

    // Zero, infinite values and equal units are returned unconverted. An infinite value keeps its
    // magnitude and only its units label changes.
    if (!otherUnits.equals(this.units) && value.signum() != 0 && !isInfinite()) {
      answer = this.units.convertTo(otherUnits, value);
    }

    return answer;
  }


  /**
   * Adds the given velocity to this velocity and returns this velocity.
   * Our answer will be in the units that the current instance is stored in.
   * If this velocity is "infinite", however, the value will not change.
   * 
   * @param other   the velocity quantity to be added to this velocity.
   */
  public LinearVelocity add(LinearVelocity other) {
    //Infinite quantities shouldn't change
    if (!this.isInfinite()) {
      // The other velocity is first expressed in this velocity's units, so the result stays in
      // those units.
      setAndRescale(value.add(other.toUnits(units)));
    }

    return this;
  }


  /**
   * Subtracts the given velocity from this velocity and returns this velocity.
   * Our answer will be in the units that the current instance is stored in.
   * If this velocity is "infinite", however, the value will not change.
   * 
   * @param other   the velocity to be subtracted from this velocity quantity.
   */
  public LinearVelocity subtract(LinearVelocity other) {
    //Infinite quantities shouldn't change
    if (!this.isInfinite()) {
      setAndRescale(value.subtract(other.toUnits(units)));
    }

    return this;
  }


  /**
   * Multiplies this velocity by the given value.  The result
   * is kept in the current units.
   * If this velocity is "infinite", however, the value will not change.
   *
   * @param multiplier the value by which the velocity is to be multiplied.
   */
  public LinearVelocity multiplyBy(BigDecimal multiplier) {
    if (!this.isInfinite()) {
      setAndRescale(value.multiply(multiplier));
    }
    return this;
  }


  /**
   * Divides this velocity by the given divisor, and sets the value
   * to the correct precision.  Note that the final
   * units remain unchanged.
   *
   * @param divisor   the BigDecimal value used to divide the  value
   * of this velocity.
   * @throw ArithmeticException if divisor is zero
   * (Division by zero is undefined)
   */
  public LinearVelocity divideBy(BigDecimal divisor) {
    // The quotient is computed to PRECISION significant digits using the final-calculation
    // context. Unlike the other arithmetic methods, infinite values are not skipped here, and a
    // zero divisor throws ArithmeticException.
    setAndRescale(value.divide(divisor, MathUtil.MC_FINAL_CALC));
    return this;
  }



  /**
   * Parses the given text to create a LinearVelocity.  If units
   * aren't specified, KM/s is assumed.
   *
   * Some forms of accepted velocities:
   *    1             - equivalent to '1 km/s'
   *    1 km/s
   *    +1 km/s
   *    -1 km/s
   *    .001 km/s
   *    -.001 km/s
   *    1.22 m/s
   *    +1.22 m/s
   *    -1.22 m/s
   *    infinity      - equivalent to 'infinity km/s'
   *    +infinity     - equivalent to 'infinity km/s'
   *    -infinity     - equivalent to '-infinity km/s'
   *
   * @param velocityString  String to be parsed.
   * @return a LinearVelocity equivalent to the given string
   * @throws IllegalArgumentException if velocityString is not parseable
   */
  public static LinearVelocity parse(String velocityString) {
    // Null or empty text yields the default velocity, zero km/s.
    LinearVelocity newVelocity = new LinearVelocity();
    if (velocityString != null && !velocityString.equals("")) {
      try {
        newVelocity.parseVelocity(velocityString);
      }
      catch (Exception ex) {
        throw new IllegalArgumentException("Could not parse " + velocityString + ".  " +
                                           ex.getMessage(), ex);
      }
    }

    return newVelocity;
  }


  private void parseVelocity(String velocityString) {

    // Infinity must be checked first, because the splitter below would cut "infinity" at its first
    // letter. Callers pass only non-empty text, which parseInfiniteVelocity requires.
    if (parseInfiniteVelocity(velocityString)) {
      return;
    }

    // The split happens at the first character that is not a sign, dot, digit or whitespace, with
    // at most 2 parts. "1.22 m/s" gives parts[0] = "1.22 ". Text that starts with units, such as
    // "km/s", leaves an empty number part, which fails as a BigDecimal.
    String[] parts = velocityString.split(VALUE_UNITS_SPLITTER, 2);

    //No units were given.  Default units are assumed
    if (parts.length == 1) {
      set(parts[0], LinearVelocityUnits.getDefault());
    }
    //If units are given, there should be two parts
    else if (parts.length == 2) {
      // split drops the matched character, so the units are taken from the original text starting
      // at the end of the number part. For "1.22 m/s" this gives "m/s".
      String unitsText = velocityString.substring(parts[0].length());
      LinearVelocityUnits vu = LinearVelocityUnits.fromString(unitsText);
      if (vu == null) {
        throw new IllegalArgumentException("Could not parse '" + velocityString +
                                           "'. Software thinks your units are '" +
                                           unitsText + "', but supports no such units.");
      }
      set(parts[0], vu);
    }
    //THIS ERROR SHOULD NEVER BE THROWN AND IS A PROGRAMMER ERROR.
    else {
      throw new RuntimeException("PROGRAMMER ERROR: split velocityString '" +
                                 velocityString + "' into " + parts.length +
                                 " parts.  Max expected is 2 parts.");
    }
  }


  /**
   * Checks if velocText represents an infinite value.
   * Sets this velocity accordingly.  This method sets this instance's value
   * and sets its unit to STD_UNITS (or the given units) if infinite is a match.
   *
   * This does NOT set this instance's value and units if velocText is NOT infinite.
   *
   * @param velocText String to check.
   * @throw IllegalArgumentException if velocText is not parseable for an infinite
   * velocity.
   * @return TRUE if velocText represents an infinite value; FALSE otherwise.
   */
  private boolean parseInfiniteVelocity(String velocText) {
    String origText = velocText;
    final String INF_TEXT = "infinity";

    // Requires non-empty text. A leading sign is noted and then removed before the comparison.
    char signChar = velocText.charAt(0);
    boolean negate = (signChar == '-');
    boolean hasSignChar = negate || signChar == '+';

    if (hasSignChar) {
      velocText = velocText.substring(1);
    }

    int testLength = INF_TEXT.length();
    int actualLength = velocText.length();
    boolean isInfinite = false;
    //Minimum the length of the infinity text is the length of the
    //pure infinity text
    if (actualLength == testLength) {
      // Bare "infinity" (in any case, optionally signed) is stored in STD_UNITS.
      isInfinite = velocText.equalsIgnoreCase(INF_TEXT);
      if (isInfinite) {
        set(MathUtil.getInfiniteValue(negate ? -1 : 1), STD_UNITS );
      }
    }
    //If the velocity's text is longer, something other than the infinity symbol
    //was also specified.
     else if (actualLength > testLength) {
      // For "-infinity m/s", the part after "infinity" (here " m/s") is treated as the units text.
      // If the text does not start with "infinity", nothing is set and false is returned.
      String testString = velocText.substring(0, testLength);
      isInfinite = testString.equalsIgnoreCase(INF_TEXT);
      if (isInfinite) {
        //Try to parse whatever units are given, as maybe they're valid and can be used
        LinearVelocityUnits vu = LinearVelocityUnits.fromString(velocText.substring(testLength,
            actualLength));
        if (vu == null) {
          throw new IllegalArgumentException("Could not parse '" + origText +
              "'. This looked like an infinite velocity but units could not be determined.");
        }
        set(MathUtil.getInfiniteValue(negate ? -1 : 1), vu);
      }
    }

    return isInfinite;
  }


  /**
   * The value is printed without scientific notation.
   * @see #toString(int, int)
   * @return The velocity in the format: value + units
   */
  public String toString() {
    // No space separates the number from the unit symbol.
    return StringUtil.getInstance().formatNoScientificNotation(getValue()) +
        getUnits().getSymbol();
  }

  
  /**
   * The value is printed without scientific notation.
   * It is guaranteed to have at least minFracDigits digits after the
   * decimal and at most maxFracDigits digits after the decimal point.
   *
   * @param minFracDigits   the minimum number of digits to display to the right of the decimal point
   * @param maxFracDigits   the maximum number of digits to display to the right of the decimal point
   * @return the velocity in the format: value + units
   */
  public String toString(int minFracDigits, int maxFracDigits) {
    return StringUtil.getInstance()
        .formatNoScientificNotation(getValue(), minFracDigits, maxFracDigits) +
        getUnits().getSymbol();
  }


  @SuppressWarnings("CloneDeclaresCloneNotSupported")
  public LinearVelocity clone() {
    try {
      // A shallow copy. BigDecimal is immutable and the units instances are shared.
      return (LinearVelocity)super.clone();
    }
    catch (CloneNotSupportedException ex) {
      throw new RuntimeException(ex);
    }
  }


  /**
   * This method allows users to determine if the values stored in two
   * LinearVelocity instances represent exactly the same velocity.
   */
  @SuppressWarnings("null")
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    else if (o == null) {
      return false;
    }
    else if (!o.getClass().equals( getClass() )) {
      return false;
    }

    LinearVelocity other = (LinearVelocity)o;

    // Two infinite velocities are equal when their signs match, whatever their units or stored
    // magnitude.
    if (this.isInfinite() && other.isInfinite() ) {
      return value.signum() == other.value.signum();
    }
    else {
      // A finite comparison converts the other velocity into this one's units and ignores scale,
      // so 1 km/s equals 1000 m/s.
      return compareTo(other) == 0;
    }
  }


  public int hashCode() {
    if (this.isInfinite()) {
      // Hashes follow equals: infinities hash by sign only.
      return (value.signum() > 0) ?
            "+infinity".hashCode() :
            "-infinity".hashCode();
    }
    else {
      //All equal velocity values should hash to the
      //same value, thus the double value of the velocity
      //in the standard units is used to calculate the hashcode
      return Double.valueOf(this.toUnits(STD_UNITS).doubleValue() ).hashCode();
    }
  }


  public int compareTo(LinearVelocity otherVel) {
    if (this.isInfinite() && otherVel.isInfinite() ) {
      // For two infinite velocities the result is -2, 0 or 2. If only one is infinite, the numeric
      // comparison below applies, and toUnits leaves the infinite value unconverted.
      return (value.signum() - otherVel.value.signum());
    }
    else {
      return this.value.compareTo( otherVel.toUnits(units) );
    }
  }
  

}
