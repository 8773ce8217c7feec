package edu.lorvero.sss.measure;

import edu.lorvero.sss.math.MathUtil;
import edu.lorvero.sss.util.EnumerationUtility;
import edu.lorvero.sss.util.Symbolic;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * <p>A class for defining linear velocity units.
 * Velocity units may be retrieved from the public
 * constants defined as static fields within this class,
 * or using one of the static methods "from".</p>
 *
 * @see DistanceUnits
 * @see TimeUnits
 */
public class LinearVelocityUnits implements Symbolic {

  // PRECISION is the number of significant digits used in
  // all calculations and conversions.
  private static final int PRECISION =
                  MathUtil.MC_FINAL_CALC.getPrecision();

  /**
   * Unit symbols count as case sensitive if either the distance or the time symbols are.
   */
  private static final boolean IS_CASE_SENSITIVE =
          DistanceUnits.getDefault().symbolsAreCaseSensitive() ||
          TimeUnits.getDefault().symbolsAreCaseSensitive();

  /**
   * <p>A tool to preserve uniqueness (along with consistent retrieval)
   * of LinearVelocityUnits.</p>
   * <p>The key is the linear velocity units symbol.</p>
   * <p>The value is the linear velocity units so identified.</p>
   */
  private static final SortedMap<String, LinearVelocityUnits> UNITS =
          new TreeMap<String, LinearVelocityUnits>();

  /**
   * Retrieve a predefined LinearVelocityUnits equivalent to the
   * given distance and time units.
   *
   * @param  distanceUnits  a non-NULL distance units representing motion per
   *                        the given time parameter
   * @param  timeUnits      a non-NULL time units representing the time over
   *                                  which motion according the given distance occurs
   * @return a non-NULL LinearVelocityUnits representing the motion of the given
   *          distance per the given time.
   */
  public static LinearVelocityUnits from(DistanceUnits distanceUnits, TimeUnits timeUnits) {
    String key = makeSymbol(distanceUnits, timeUnits);
    // Each symbol maps to one cached instance; a new combination is created and registered on
    // first request.
    LinearVelocityUnits units = UNITS.get(key);
    if (units == null) {
      units = new LinearVelocityUnits(distanceUnits, timeUnits);
      UNITS.put(key, units);
    }

    return units;
  }
  
  /** Returns the current system default LinearVelocityUnits
   * 
   * @return the system default velocity units
   */
  public static LinearVelocityUnits getDefault() {
    return KILOMETERS_PER_SECOND;
  }

  static void clearCache() {
    // After clearing, from() builds fresh instances. Because equals compares symbols, these still
    // equal the public constants.
    UNITS.clear();
  }
  
  
  ///////////////////////  Retrievable velocity units  ////////////////////////

  public static final LinearVelocityUnits METERS_PER_SECOND =
          LinearVelocityUnits.from(DistanceUnits.METER, TimeUnits.SECOND);

  /**
   * These constants are built through from(), so UNITS must be declared above them; otherwise the
   * map would still be null while the class initializes.
   */
  public static final LinearVelocityUnits KILOMETERS_PER_SECOND =
          LinearVelocityUnits.from(DistanceUnits.KILOMETER, TimeUnits.SECOND);

  /**
   * Z is created directly, not through from(), so it is never stored in UNITS. fromString
   * recognizes it by name instead.
   */
  public static final LinearVelocityUnits Z = new LVU_Z();

  /**
   * Velocity units in which one unit is the speed of light in a vacuum.
   */
  private static class LVU_Z extends LinearVelocityUnits {
    private LVU_Z() {
      // Z is km/s scaled by the speed of light: converting 1 Z to km/s yields
      // LIGHT_SPEED_VACUUM_KM_PER_SEC.
      super( DistanceUnits.KILOMETER, TimeUnits.SECOND, Wave.LIGHT_SPEED_VACUUM_KM_PER_SEC );
    }

    public String getSymbol() { return "Z"; }

    public String toString() { return "Z"; }
  };

  public static List<LinearVelocityUnits> getFrequentlyUsedUnits() {
    // A new list is built on each call, so callers may modify it.
    List<LinearVelocityUnits> list = new ArrayList<LinearVelocityUnits>();
    list.add( METERS_PER_SECOND );
    list.add( KILOMETERS_PER_SECOND );
    list.add( Z );

    return list;
  }
  
  
  /////////////////////////////  Instance variables  ////////////////////////////

  private DistanceUnits distUnits;
  private TimeUnits timeUnits;
  private BigDecimal multiplier;


  ///////////////////////////////////////////////////////////////////////////////
  ////////////////////////  Constructor and accessors  //////////////////////////

  /**
   * <p>Creates a default LinearUnits instance for which the kind of units
   * represented is "Distance Per Time".</p>
   *
   * @see #LinearVelocityUnits(DistanceUnits,TimeUnits)
   */
  private LinearVelocityUnits() {
    this(DistanceUnits.getDefault(), TimeUnits.getDefault(), BigDecimal.ONE);
  }


  /**
   * <p>Creates a LinearUnits instance for which the kind of units represented is
   * "Distance Per Time".</p>
   *
   * @param distanceUnits a non-NULL DistanceUnits
   * @param timeUnits a non-NULL TimeUnits
   */
  private LinearVelocityUnits(DistanceUnits distanceUnits, TimeUnits timeUnits) {
    this(distanceUnits, timeUnits, BigDecimal.ONE );
  }

  private LinearVelocityUnits(DistanceUnits du, TimeUnits tu, BigDecimal mult) {
    distUnits = du;
    timeUnits = tu;
    // The multiplier gets PRECISION digits after the decimal point, not PRECISION significant
    // digits. For example, ONE becomes 1 followed by PRECISION zeros after the point.
    multiplier = mult.setScale(PRECISION, RoundingMode.HALF_UP);
  }

  public boolean symbolsAreCaseSensitive() { return IS_CASE_SENSITIVE; }

  /**
   * @return a non-NULL DistanceUnits that represent one element of the composite
   *          value at the heart of the concept of velocity.
   */
  public DistanceUnits getQuantityUnits() { return distUnits; }

  /**
   * @return a non-NULL TimeUnits that represent the time element of this velocity
   *          unit.
   */
  public TimeUnits getTimeUnits() { return timeUnits; }



  /**
   * <p>Computes the equivalence, in terms of the otherUnits, of one unit of
   * this velocity units.</p>
   *
   * @param otherUnits    the velocity units to which one unit of this type is converted.
   * @return the number of "otherUnits" equivalent to one unit of this velocity units.
   * @see #convertTo(LinearVelocityUnits, BigDecimal)
   */
  public BigDecimal toUnits(LinearVelocityUnits otherUnits) {
    return convertTo( otherUnits, BigDecimal.ONE );
  }


  /**
   * <p>Calculate the value of the given number of velocity units represented
   * by this velocity units in terms of the given otherUnits.</p>
   *
   * @param otherUnits    the velocity units to which the value is converted.
   * @param value         a non-NULL quantity of this velocity units
   * @return a BigDecimal equivalent to the given value of this velocity units
   *          quantity in terms of the given otherUnits, or the value given if
   *          otherUnits is equivalent to this velocity units.
   */
  BigDecimal convertTo(LinearVelocityUnits otherUnits, BigDecimal value) {
    BigDecimal answer = value;
    if (!otherUnits.equals( this )) {
      try {
        // Only raises the scale, so this is exact and cannot throw.
        if (value.scale() < PRECISION) {
          value = value.setScale(PRECISION);
        }
        // The result is value × distance factor × this multiplier ÷ other multiplier ÷ time
        // factor. From km/s to km/h, the time factor for one second is 1/3600 h, so 1 km/s gives
        // 3600 km/h. From Z to km/s, all factors are 1 except the multiplier, giving the speed of
        // light.
        BigDecimal time = timeUnits.convertTo( otherUnits.timeUnits, BigDecimal.ONE );
        BigDecimal dist = distUnits.convertTo( otherUnits.distUnits, value );
        dist = dist.multiply( multiplier );
        // Intermediate steps use the wider intermediate context; only the final division uses the
        // final precision.
        dist = dist.divide( otherUnits.multiplier, MathUtil.MC_INTERM_CALCS );
        answer = dist.divide( time, MathUtil.MC_FINAL_CALC );
      }
      //If the BigDecimal arithmetic fails, fall back to computing
      //the conversion with double arithmetic.
      catch (Exception ex) {
        // The double fallback loses precision. BigDecimal.valueOf throws NumberFormatException if
        // the result is infinite or NaN, for example when the time factor is zero.
        double distance = distUnits.convertTo( otherUnits.distUnits, value ).doubleValue();
        double time = timeUnits.convertTo( otherUnits.timeUnits, BigDecimal.ONE ).doubleValue();
        double mult = multiplier.doubleValue() / otherUnits.multiplier.doubleValue();
        answer = BigDecimal.valueOf( mult * distance / time );
      }
    }

    // The result is rounded to final precision even when the units are equal and no conversion
    // took place.
    return answer.round(MathUtil.MC_FINAL_CALC);
  }



  private static String makeSymbol(DistanceUnits du, TimeUnits tu) {
    // The symbol is the distance symbol, then '/', then the time symbol. It also serves as the
    // UNITS key.
    return du.getSymbol() + '/' + tu.getSymbol();
  }



  /**
   * @return a non-NULL text symbol for the velocity units represented by this
   *         class instance.
   */
  public String getSymbol() {
    return makeSymbol(distUnits, timeUnits);
  }

  /**
   * @return the enumeration name, as opposed to the symbol.
   */
  public String name() {
    // Produces a name such as DISTANCE_PER_TIME from the two enum names.
    return distUnits.name() + "_PER_" + timeUnits.name();
  }

  /**
   * <p>Creates a text representation of this velocity units constant.
   * This is not the same as the symbol, which is used for (optional) compactness
   * when printed.  This representation is meant to be easily
   * interpretable in its place alone or among other texts.</p>
   *
   * @return a non-NULL text representation of this velocity unit.
   * @see #fromString(java.lang.String)
   */
  public String toString() {
    EnumerationUtility eu = EnumerationUtility.getSharedInstance();
    return eu.enumToString(distUnits) + " Per " + eu.enumToString(timeUnits);
  }

  


  /////////////////////////////////////////////////////////////////////////////
  //////////////////////  static creation/parsing methods  ////////////////////


  private static final String UNITS_KEY_SEPARATION_CHAR = "/";
  private static final String UNITS_KEY_SEPARATION_STRING = " PER ";

  /**
   * Takes the given text and tries to return the proper
   * pre-existing velocity units that the text represents.
   * Note that if the given text represents a velocity unit for which
   * an instance has not yet been created, that
   * instance will be created.
   * <p>
   * An IllegalArgumentException will be thrown if text is not
   * recognized as a velocity unit.</p>
   *
   * The text may be "Z" (in either case), a known symbol, or a distance
   * unit and a time unit separated by "/", " PER " or "_PER_".  A trailing
   * "S" on the distance unit is dropped if the unit is otherwise not recognized.
   *
   * @param text          the text identifying the velocity units to get
   *                      get or instantiate
   * @return  a non-NULL LinearVelocityUnits representing the given text
   * @throws IllegalArgumentException if text does not represent
   *          a recognizable velocity unit, or if text can't be
   *          separated into distance and time units.
   */
  public static LinearVelocityUnits fromString(String text) {
    LinearVelocityUnits units = null;
    // A null text fails here with a NullPointerException.
    text = text.trim();
    // "Z" is checked before the cache because Z is never registered in UNITS.
    if (text.toUpperCase().equals("Z")) {
      units = Z;
    }
    //See if the text matches the units' symbol
    else if (UNITS.containsKey(text)) {
      // An exact, case-sensitive match against the symbols cached so far.
      units = UNITS.get(text);
    }
    //See if the given text can be sub-divided  by either type of separator.
    //If not, no attempt to parse the text can be made.
    else {
      String separator = UNITS_KEY_SEPARATION_CHAR;
      boolean hasDivSymbol = text.contains(UNITS_KEY_SEPARATION_CHAR);
      if (!hasDivSymbol) {
        String upperText = text.toUpperCase();
        int sepIndex = upperText.indexOf(UNITS_KEY_SEPARATION_STRING);
        //Does the string contain the units separation string?
        if (sepIndex > -1) {
          // The separator is copied from the original text so its case matches when splitting.
          // Neither separator contains regex metacharacters, so split treats them literally.
          separator = text.substring(sepIndex,
                                     sepIndex+UNITS_KEY_SEPARATION_STRING.length());
        }
        else {
          String PER = "_PER_";
          sepIndex = upperText.indexOf(PER);
          if (sepIndex > -1) {
            // "_PER_" and " PER " are both five characters long, so this length also spans
            // "_PER_".
            separator = text.substring(sepIndex,
                                       sepIndex+UNITS_KEY_SEPARATION_STRING.length());
          }
          else {
            separator = null;
          }
        }
      }

      if (separator == null) {
        throw new IllegalArgumentException("Text '" + text +
              "' could not be recognized as a unit of velocity.");
      }
      else {

        //Now that we know a separator exists, try to divide the text into
        //distance vs. time elements.  If they don't represent either
        //element within a velocity units, an IllegalArgumentException is thrown.
        String[] tokens = text.split(separator);
        EnumerationUtility eu = EnumerationUtility.getSharedInstance();
        //Is there a symbol match or a constant name match for the text?
        TimeUnits tu = tokens.length > 1 ? eu.enumFromString(TimeUnits.class, tokens[1]) : null;
        DistanceUnits du = tokens.length > 0 ? eu.enumFromString(DistanceUnits.class, tokens[0]) : null;
        if (du == null && tokens.length > 0 && tokens[0].length() > 0) {
          //try shaving the S (assumed to be for plural) off the end
          int indexLast = tokens[0].length()-1;
          // A plural distance such as "meters" is retried as "meter" only when the first lookup
          // fails.
          char lastChar = tokens[0].toUpperCase().charAt(indexLast);
          if (lastChar == 'S') {
            tokens[0] = tokens[0].substring(0, indexLast);
            du = eu.enumFromString(DistanceUnits.class, tokens[0]);
          }
        }

        if (du == null || tu == null) {
          // throwBadUnitsText always throws, so from() is never reached with a null unit.
          throwBadUnitsText(text, du, tu);
        }
        // Going through from() registers the new combination, so later lookups by symbol find it
        // in UNITS.
        units = LinearVelocityUnits.from(du, tu);
      }

    }

    return units;
  }


  /**
   * Throws an IllegalArgumentException describing why the given text (the
   * full velocity units text) was not recognized, based on which of the
   * given distance and time units are NULL.
   */
   public static void throwBadUnitsText(String text,
                                         DistanceUnits du,
                                         TimeUnits tu)
     throws IllegalArgumentException {

      StringBuilder msg = new StringBuilder();
      msg.append( "Text '" ).append( text );
      msg.append("' could not be recognized as a unit of velocity.  ");

      if (du != null) {
        msg.append("The distance units were recognized as '").append(du.name() );
        if (tu == null) {
          msg.append("', but the time units were not recognized.");
        }
        else
        {
          // fromString calls this method only when at least one unit is null. This branch is
          // reached only by other callers that pass both units.
          msg.append("', and the time units were recognized as '").append(tu.name() );
          msg.append("', but the combination was not recognized.  ");
          msg.append("This could be a PROGRAMMER ERROR.");
        }
      }
      else if (tu != null) {
        msg.append("The time units were recognized as '").append(tu.name() );
        msg.append("', but the distance units were not recognized.");
      }
      else {
        msg.append("Neither the distance units nor the time units were recognized.");
      }

      throw new IllegalArgumentException(msg.toString());
    }

    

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

     LinearVelocityUnits other = (LinearVelocityUnits)o;
     // Units are equal when their classes and symbols match, so cached and freshly created
     // instances of the same combination are equal, while Z never equals km/s.
     return other.getSymbol().equals( getSymbol() );

   }

   public int hashCode() {
     // Hashing the symbol keeps hashCode consistent with equals.
     return getSymbol().hashCode();
   }
}
