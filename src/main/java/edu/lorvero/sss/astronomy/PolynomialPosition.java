/*
 * Computes the longitude, latitude and distance at a requested time as a time-zero value plus a
 * motion polynomial evaluated on the signed time elapsed since the reference time. Each coordinate
 * has its own velocity units. Their time part sets the unit of the polynomial variable, and their
 * quantity part sets the unit of the polynomial result. The convert methods rescale a polynomial
 * so the motion it describes stays the same under new units, while the unit setters only relabel
 * it. Every query first checks the time against the valid interval and throws outside it. Motion
 * polynomials are cloned on set and get, but time-zero values, uncertainties and the interval are
 * held by reference.
 */
package edu.lorvero.sss.astronomy;

import edu.lorvero.sss.math.MathUtil;
import edu.lorvero.sss.math.Polynomial;
import edu.lorvero.sss.measure.AngularVelocity;
import edu.lorvero.sss.measure.AngularVelocityUnits;
import edu.lorvero.sss.measure.Distance;
import edu.lorvero.sss.measure.DistanceUnits;
import edu.lorvero.sss.measure.Latitude;
import edu.lorvero.sss.measure.LinearVelocity;
import edu.lorvero.sss.measure.LinearVelocityUnits;
import edu.lorvero.sss.measure.Longitude;
import edu.lorvero.sss.measure.TimeDuration;
import edu.lorvero.sss.measure.TimeInterval;
import edu.lorvero.sss.measure.TimeUnits;

import java.math.BigDecimal;
import java.util.Date;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * A sky position whose longitude, latitude, and distance each move
 * according to a <code>Polynomial</code>.  The variable of each
 * polynomial is the time elapsed since the reference time, expressed
 * in the time units of the matching velocity units.  A polynomial
 * with no terms means no motion in that coordinate.
 * @see Polynomial
 */
@XmlRootElement
public class PolynomialPosition extends AbsSkyPos
                                implements Comparable<PolynomialPosition>
{
	/**
	 * Zero milliseconds, the start of the Java epoch, used as the reference time both at
	 * construction and on reset.
	 */
	private static final long DEFAULT_TIME = 0; // beginning of Java epoch
	
    /** The time from which motion is measured. */
	private Date referenceTime;
	
    /** The valid dates of this sky position. */
    private TimeInterval validTime;
    
	/**
	 * Values at the reference time. The angle queries clone these before adding motion, and
	 * getDistance adds the distance to a fresh result, so the stored values are never changed by a
	 * query.
	 */
	private Longitude longitudeAtTimeZero;
	private Latitude latitudeAtTimeZero;
	private Distance distanceAtTimeZero;
	
	// functions of time elapsed since the reference time
	private Polynomial longitudeMotion;
	private Polynomial latitudeMotion;
	private Polynomial radialMotion;
	
	/**
	 * Latitude and longitude default to the default units of AngularVelocity, and radial defaults
	 * to kilometers per second.
	 */
	private AngularVelocityUnits longitudeVelocityUnits;
	private AngularVelocityUnits latitudeVelocityUnits;
	private LinearVelocityUnits radialVelocityUnits;
	
	/**
	 * These play no part in the computed coordinates; they only affect equality, hashing, ordering
	 * and cloning.
	 */
	private Longitude longitudeUncertainty;
	private Latitude latitudeUncertainty;
	private Distance distanceUncertainty;
	
	/**
	 * Constructs a default <code>PolynomialPosition</code> with no
	 * motion or uncertainty, at the default longitude and latitude
	 * and at infinite distance.
	 */
	public PolynomialPosition()
	{
        // initialize runs first so the unit fields exist. The other fields are built here rather
        // than in initialize because reset clears these same objects in place.
        initialize();
        validTime = new TimeInterval();
        referenceTime = new Date(DEFAULT_TIME);
        longitudeAtTimeZero = new Longitude();
        latitudeAtTimeZero = new Latitude();
        distanceAtTimeZero = new Distance(MathUtil.POSITIVE_INFINITY);
        longitudeMotion = new Polynomial();
        latitudeMotion = new Polynomial();
        radialMotion = new Polynomial();
        longitudeUncertainty = new Longitude();
        latitudeUncertainty = new Latitude();
        distanceUncertainty = new Distance();
	}

	/**
	 * Called by both the constructor and reset. The latitude units are assigned the very value
	 * chosen for longitude.
	 */
	private void initialize()
	{
        longitudeVelocityUnits = new AngularVelocity().getUnits();
        latitudeVelocityUnits = longitudeVelocityUnits;
        radialVelocityUnits = LinearVelocityUnits.KILOMETERS_PER_SECOND;
	}
	
	@Override
	public void reset()
	{
		// Clears objects in place rather than replacing them, so references handed out earlier by
		// getters, such as the interval, the time-zero values and the uncertainties, are reset
		// too. After the polynomials are cleared they have no terms, so isMoving returns false,
		// and the distance goes back to infinite kilometers.
		super.reset();
        initialize();
        validTime.reset();
        referenceTime.setTime(DEFAULT_TIME);
        longitudeAtTimeZero.reset();
        latitudeAtTimeZero.reset();
        distanceAtTimeZero.set(MathUtil.POSITIVE_INFINITY, 
                               DistanceUnits.KILOMETER);
        longitudeMotion.clear();
        latitudeMotion.clear();
        radialMotion.clear();
        longitudeUncertainty.reset();
        latitudeUncertainty.reset();
        distanceUncertainty.reset();		
	}
	
	@Override
	public SkyPositionType getType()
	{
		return SkyPositionType.POLYNOMIAL;
	}
    
    /**
     * A null argument does not clear the interval; it collapses the current one to start..start. A
     * non-null interval is stored by reference.
     */
    public void setValidTime(TimeInterval interval)
    {
        if(interval == null)
        	validTime.set(validTime.getStart(), validTime.getStart());
        else
        	validTime = interval;
    }
    
    public TimeInterval getValidTime()
    {
        return validTime;
    }
    
    /**
     * Runs before any computation, so the three coordinate queries never evaluate a time that the
     * inherited isValidFor rejects.
     */
    private void assertValidTime(Date time)
    {
        if(!isValidFor(time))
            throw new IllegalArgumentException("The requested time of " + 
                             time + " is not in the valid range, " + 
                             getValidTime() + ", for this position.");
    }
    
	/**
	 * Bound as a required XML attribute. Null throws rather than falling back to the default time,
	 * and the Date is stored by reference and read by getDeltaTime on every query.
	 */
	@XmlAttribute(required=true)	
	public void setReferenceTime(Date referenceTime)
	{
		if(referenceTime == null)
			throw new IllegalArgumentException("null is not a legal argument");
		this.referenceTime = referenceTime;
	}
	
	public Date getReferenceTime() { return referenceTime; }
	
	/**
	 * Any polynomial with at least one term counts as motion; a newly built or reset position has
	 * none.
	 */
	public boolean isMoving()
	{
		return longitudeMotion.getNumberOfTerms() > 0 ||
			   latitudeMotion.getNumberOfTerms() > 0 ||
			   radialMotion.getNumberOfTerms() > 0;
	}
	
	/** 
	 * Get the longitude motion expression, a function of the time
	 * elapsed since the reference time.
	 * @return a copy of the longitude motion <code>Polynomial</code>
	 */
	public Polynomial getLongitudeMotion() 
	{ 
		return longitudeMotion.clone(); 
	}
	
	/**
     * Sets the longitude motion expression, a function of the time
     * elapsed since the reference time.  A <code>null</code> argument
     * results in no motion.
	 * @param longitudeEqn the longitude motion equation; may not have
	 *                     a zero-order term
	 */
	public void setLongitudeMotion(Polynomial longitudeEqn)
	{
		// Refusing a zero-order term keeps every constant offset in longitudeAtTimeZero alone. A
		// null argument gives an empty polynomial, which means no motion, and a valid one is
		// stored as a clone so later edits by the caller do not reach this position.
		if(longitudeEqn == null)
			longitudeMotion = new Polynomial();
		else if(longitudeEqn.hasTerm(0))
			throw new IllegalArgumentException("Motion polynomials may " +
					"not have zero-order terms.");
		else
			longitudeMotion = longitudeEqn.clone();
	}
	
	/** 
	 * Get the latitude motion expression, a function of the time
	 * elapsed since the reference time.
	 * @return a copy of the latitude motion <code>Polynomial</code>
	 */
	public Polynomial getLatitudeMotion() 
	{ 
		return latitudeMotion.clone(); 
	}

    /**
     * Sets the latitude motion expression, a function of the time
     * elapsed since the reference time.  A <code>null</code> argument
     * results in no motion.
	 * @param latitudeEqn the latitude motion equation; may not have
	 *                    a zero-order term
	 */
	public void setLatitudeMotion(Polynomial latitudeEqn)
	{
		// Same rule as longitude: null means no motion, a constant term throws, and anything else
		// is stored as a clone.
		if(latitudeEqn == null)
			latitudeMotion = new Polynomial();
		else if(latitudeEqn.hasTerm(0))
			throw new IllegalArgumentException("Motion polynomials may " +
					"not have zero-order terms.");
		else
			latitudeMotion = latitudeEqn.clone();
	}
	
	
    /**
     * Returns a clone, like the other motion getters, so changing the result does not alter this
     * position.
     */
    public Polynomial getRadialMotion()
    {
        return radialMotion.clone();
    }
    
    /**
     * Sets the distance motion expression, a function of the time
     * elapsed since the reference time.  A <code>null</code> argument
     * results in no motion.
     * @param distanceEquation the radial motion equation; may not have
     *                         a zero-order term
     */
    public void setRadialMotion(Polynomial distanceEquation)
    {
        // Its result is read in the quantity units of radialVelocityUnits, and its variable in
        // their time units.
        if(distanceEquation == null)
        	radialMotion = new Polynomial();
        else if(distanceEquation.hasTerm(0))
        	throw new IllegalArgumentException("Motion polynomials may " +
                                               "not have zero-order terms.");
        else
        	radialMotion = distanceEquation.clone();
    }
	
	/**
	 * Only relabels the units: the polynomial is not rescaled, so its existing coefficients are
	 * then read in the new units. Null is ignored and the current units stay. To keep the motion
	 * unchanged, use convertLongitudeVelocityTo instead.
	 */
	public void setLongitudeVelocityUnits(AngularVelocityUnits units)
	{
		if(units != null)
			longitudeVelocityUnits = units;
	}
	
	public void setLatitudeVelocityUnits(AngularVelocityUnits units)
	{
		if(units != null)
			latitudeVelocityUnits = units;
	}
	
	/**
	 * Null falls back to the default units of LinearVelocity rather than being ignored; like the
	 * angular setters, this does not rescale radialMotion.
	 */
	public void setRadialVelocityUnits(LinearVelocityUnits units)
	{
		if(units == null)
			units = new LinearVelocity().getUnits();
		
		radialVelocityUnits = units;
	}
	
	@XmlTransient
	public AngularVelocityUnits getLongitudeVelocityUnits()
	{
		return longitudeVelocityUnits;
	}
	
	@XmlTransient
	public AngularVelocityUnits getLatitudeVelocityUnits()
	{
		return latitudeVelocityUnits;
	}
	
	@XmlTransient
	public LinearVelocityUnits getRadialVelocityUnits()
	{
		return radialVelocityUnits;
	}
	
	/**
	 * Coefficients are scaled by the factor from the old angle unit to the new one, and the
	 * variable by the factor from the new time unit to the old, so a time given in new units is
	 * read as old units before the old motion applies. For example, going from degrees per hour to
	 * arcminutes per minute with factors 60 and 1/60, 2t becomes 60·2·(t/60); 60 minutes then
	 * gives 120 arcminutes, the same 2 degrees as before.
	 */
	public void convertLatitudeVelocityTo(AngularVelocityUnits newUnits)
	{
		if (newUnits != null)
		{
		    BigDecimal angleMult = latitudeVelocityUnits.getQuantityUnits()
		                                   .toUnits(newUnits.getQuantityUnits());
		    
		    TimeUnits oldTime = latitudeVelocityUnits.getTimeUnits();
		    TimeUnits newTime = newUnits.getTimeUnits();
		    BigDecimal timeMult = newTime.toUnits(oldTime);
		    
		    latitudeMotion.multiplyCoefficients(angleMult);
		    latitudeMotion.multiplyVariables(timeMult);
		    latitudeVelocityUnits = newUnits;
		}
	}
	
	/**
	 * Same scaling scheme as the latitude conversion; null leaves both the units and the
	 * polynomial unchanged.
	 */
	public void convertLongitudeVelocityTo(AngularVelocityUnits newUnits)
	{
		if (newUnits != null)
		{
		    BigDecimal angleMult = longitudeVelocityUnits.getQuantityUnits()
		                                   .toUnits(newUnits.getQuantityUnits());
		    
		    TimeUnits oldTime = longitudeVelocityUnits.getTimeUnits();
		    TimeUnits newTime = newUnits.getTimeUnits();
		    BigDecimal timeMult = newTime.toUnits(oldTime);
		    
		    longitudeMotion.multiplyCoefficients(angleMult);
		    longitudeMotion.multiplyVariables(timeMult);
		    longitudeVelocityUnits = newUnits;
		}
	}
	
	/**
	 * Only the polynomial is rescaled: distanceAtTimeZero keeps its own units, and getDistance
	 * adds it as a Distance, so it needs no conversion.
	 */
	public void convertRadialVelocityTo(LinearVelocityUnits newUnits)
	{
		if (newUnits != null)
		{
		    DistanceUnits oldDist = radialVelocityUnits.getQuantityUnits();
		    DistanceUnits newDist = newUnits.getQuantityUnits();
		    BigDecimal distMult = oldDist.toUnits(newDist);
		    
		    TimeUnits oldTime = radialVelocityUnits.getTimeUnits();
		    TimeUnits newTime = newUnits.getTimeUnits();
		    BigDecimal timeMult = newTime.toUnits(oldTime);
		    
            radialMotion.multiplyCoefficients(distMult);
            radialMotion.multiplyVariables(timeMult);
		    radialVelocityUnits = newUnits;
		}
	}
	
	/**
	 * Private accessor pairs let XML binding store each unit as its symbol string. Reading goes
	 * through fromString and the public setter, so an angular symbol that yields null leaves the
	 * current units in place.
	 */
	@XmlElement(name="longitudeVelocityUnits")
	private String getLonVSymbol() { return getLongitudeVelocityUnits().getSymbol(); }
	private void setLonVSymbol(String u) { 
		setLongitudeVelocityUnits(AngularVelocityUnits.fromString(u)); }
	
	@XmlElement(name="latitudeVelocityUnits")
	private String getLatVSymbol() { return getLatitudeVelocityUnits().getSymbol(); }
	private void setLatVSymbol(String u) { 
		setLatitudeVelocityUnits(AngularVelocityUnits.fromString(u)); }
	
	/**
	 * A radial symbol that yields null falls back to the default linear velocity units through the
	 * setter.
	 */
	@XmlElement(name="radialVelocityUnits")
	private String getRadialVSymbol() { return getRadialVelocityUnits().getSymbol(); }
	private void setRadialVSymbol(String u) {
		setRadialVelocityUnits(LinearVelocityUnits.fromString(u));
	}
	
	/**
	 * Null is replaced with a fresh default Longitude; any other value is stored by reference.
	 */
	public void setLongitudeAtTimeZero(Longitude longitude)
	{
		if(longitude == null)
		    longitude = new Longitude();
		    
		longitudeAtTimeZero = longitude;
	}
	
	public Longitude getLongitudeAtTimeZero() { return longitudeAtTimeZero; }
	
	/**
	 * Stored as given and by reference, with no null check.
	 */
	public void setLatitudeAtTimeZero(Latitude latitude) 
	{ 
		latitudeAtTimeZero = latitude; 
	}
	
	public Latitude getLatitudeAtTimeZero() { return latitudeAtTimeZero; }
	
	/**
	 * Stored by reference with no null check; getDistance adds it to every computed result.
	 */
	public void setDistanceAtTimeZero(Distance distance) 
	{ 
		distanceAtTimeZero = distance; 
	}
	
	public Distance getDistanceAtTimeZero() { return distanceAtTimeZero; }
	
	/**
	 * Example: with a time-zero value of 10 degrees, a motion of 2t in degrees per hour, and a
	 * query 3 hours after the reference time, deltaTime is 3, movement is 6 and the answer is 16
	 * degrees. Times before the reference time give a negative deltaTime and so move backwards.
	 */
	public Longitude getLongitude(Date time)
	{
		assertValidTime(time);
		Longitude answer = longitudeAtTimeZero.clone();
		double deltaTime = getDeltaTime(time,
				                        longitudeVelocityUnits.getTimeUnits()).doubleValue();
		BigDecimal movement = 
			BigDecimal.valueOf(longitudeMotion.calculateFor(deltaTime));
		answer.add(movement, longitudeVelocityUnits.getQuantityUnits());
		return answer;
	}
	
	/**
	 * Works like getLongitude, using the latitude polynomial and units; the stored time-zero
	 * latitude is cloned, so it is never changed.
	 */
	public Latitude getLatitude(Date time)
	{
		assertValidTime(time);
		Latitude answer = latitudeAtTimeZero.clone();
		double deltaTime = getDeltaTime(time,
				                        latitudeVelocityUnits.getTimeUnits()).doubleValue();
		BigDecimal movement = 
	    	BigDecimal.valueOf(latitudeMotion.calculateFor(deltaTime));
		answer.add(movement, latitudeVelocityUnits.getQuantityUnits());
		return answer;
	}
	
	/**
	 * Unlike the angle queries, the polynomial value becomes a new Distance in the radial units,
	 * and the time-zero distance is added to that. Example: 1000 km at time zero, a motion of 5t
	 * in kilometers per second, and 10 s later gives 50 km + 1000 km = 1050 km.
	 */
	public Distance getDistance(Date time)
	{
		assertValidTime(time);
		BigDecimal deltaTime = getDeltaTime(time, 
		                                    radialVelocityUnits.getTimeUnits());
		double dist = radialMotion.calculateFor(deltaTime.doubleValue());
		Distance answer = new Distance(BigDecimal.valueOf(dist), 
		                              radialVelocityUnits.getQuantityUnits());
		answer.add(distanceAtTimeZero);
		
		return answer;
	}
	
	// Signed time from the reference time to the given time, in the given units.
	private BigDecimal getDeltaTime(Date time, TimeUnits units)
	{
		// The sign is stripped before building the TimeDuration and restored after conversion, so
		// the duration only ever holds a non-negative amount. For example, a time 90000 ms before
		// the reference, asked for in minutes, gives -1.5.
		long milliseconds = time.getTime() - referenceTime.getTime();
        boolean negative = milliseconds < 0.0;
        
        if(negative)
        	milliseconds = -milliseconds;
        
		TimeDuration td =  new TimeDuration(new BigDecimal(milliseconds),
				                            TimeUnits.MILLISECOND);
		
		BigDecimal delta = td.toUnits(units);
		return negative ? delta.negate() : delta;	
	}
	
	/**
	 * Null resets the current object in place, which also affects references returned earlier; any
	 * other value is stored by reference. The two setters below follow the same rule.
	 */
	public void setLongitudeUncertainty(Longitude uncertainty)
	{
        if(uncertainty != null)
            longitudeUncertainty = uncertainty;
        else
        	longitudeUncertainty.reset();
	}
	
	public void setLatitudeUncertainty(Latitude uncertainty)
	{
        if(uncertainty != null)
        	latitudeUncertainty = uncertainty;
        else
        	latitudeUncertainty.reset();
	}
	
	public void setDistanceUncertainty(Distance uncertainty)
	{
        if(uncertainty != null)
        	distanceUncertainty = uncertainty;
        else
        	distanceUncertainty.reset();
	}
	
	/**
	 * These return the stored objects themselves, not copies, unlike the motion getters.
	 */
	public Longitude getLongitudeUncertainty() { return longitudeUncertainty; }
	public Latitude getLatitudeUncertainty() { return latitudeUncertainty; }
	public Distance getDistanceUncertainty() { return distanceUncertainty; }
	
	
	/**
	 * Both clone methods delegate to clone and narrow the return type.
	 */
	@Override public PolynomialPosition clonePosition() 
	{ 
		return (PolynomialPosition)clone(); 
	}
    @Override public PolynomialPosition cloneSkyPosition() 
    { 
    	return (PolynomialPosition)clone(); 
    }
	
	/**
	 * super.clone copies fields shallowly. Each mutable field is then replaced with its own copy,
	 * so the clone shares no Date, interval, coordinate, polynomial or uncertainty with this
	 * position. The unit fields are copied by reference only. Any exception is rethrown wrapped in
	 * a RuntimeException.
	 */
	@Override
	public Object clone()
	{
		PolynomialPosition clone = null;
		
		try
		{
			clone = (PolynomialPosition)super.clone();
			
			clone.referenceTime = (Date)referenceTime.clone();
			clone.validTime = validTime.clone();
			clone.longitudeAtTimeZero = longitudeAtTimeZero.clone();
			clone.latitudeAtTimeZero = latitudeAtTimeZero.clone();
			clone.distanceAtTimeZero = distanceAtTimeZero.clone();
			clone.longitudeMotion = longitudeMotion.clone();
			clone.latitudeMotion = latitudeMotion.clone();
			clone.radialMotion = radialMotion.clone();
			clone.longitudeUncertainty = longitudeUncertainty.clone();
			clone.latitudeUncertainty = latitudeUncertainty.clone();
			clone.distanceUncertainty = distanceUncertainty.clone();	
		}
		catch(Exception ex)
		{
			throw new RuntimeException(ex);
		}
		
		return clone;
	}
	
	/**
	 * The cast assumes super.equals has already returned false for anything that is not a
	 * PolynomialPosition. Every field, including all three unit fields, must match.
	 */
	@Override
	public boolean equals(Object o)
	{
		if(o == this)
			return true;
    	
    	if(!super.equals(o))
    		return false;
        
        PolynomialPosition other = (PolynomialPosition)o;
        
        return other.referenceTime.equals(referenceTime) &&
        	   other.validTime.equals(validTime) &&
               other.longitudeAtTimeZero.equals(longitudeAtTimeZero) &&
               other.latitudeAtTimeZero.equals(latitudeAtTimeZero) &&
               other.distanceAtTimeZero.equals(distanceAtTimeZero) &&
               other.longitudeMotion.equals(longitudeMotion) &&
               other.latitudeMotion.equals(latitudeMotion) &&
               other.radialMotion.equals(radialMotion) &&
               other.longitudeVelocityUnits.equals(longitudeVelocityUnits) &&
               other.latitudeVelocityUnits.equals(latitudeVelocityUnits) &&
               other.radialVelocityUnits.equals(radialVelocityUnits) &&
               other.longitudeUncertainty.equals(longitudeUncertainty) &&
               other.latitudeUncertainty.equals(latitudeUncertainty) &&
               other.distanceUncertainty.equals(distanceUncertainty);
	}
	
	/**
	 * Folds the fields into the inherited hash with multiplier 37, in the same order that equals
	 * compares them; int overflow simply wraps.
	 */
	@Override
	public int hashCode()
	{
		int result = super.hashCode();
		
		result = 37 * result + referenceTime.hashCode();
		result = 37 * result + validTime.hashCode();
		result = 37 * result + longitudeAtTimeZero.hashCode();
		result = 37 * result + latitudeAtTimeZero.hashCode();
		result = 37 * result + distanceAtTimeZero.hashCode();
		result = 37 * result + longitudeMotion.hashCode();
		result = 37 * result + latitudeMotion.hashCode();
		result = 37 * result + radialMotion.hashCode();
		result = 37 * result + longitudeVelocityUnits.hashCode();
		result = 37 * result + latitudeVelocityUnits.hashCode();
		result = 37 * result + radialVelocityUnits.hashCode();
		result = 37 * result + longitudeUncertainty.hashCode();
		result = 37 * result + latitudeUncertainty.hashCode();
		result = 37 * result + distanceUncertainty.hashCode();
        
		return result;
	}

    /**
     * Orders by valid interval first, then reference time, epoch, the time-zero coordinates, the
     * three motion polynomials and the uncertainties, and finally the coordinate system. The first
     * nonzero comparison decides. A null argument throws NullPointerException when other.validTime
     * is read.
     */
    public int compareTo(PolynomialPosition other)
    {
        int answer = validTime.compareTo(other.validTime);
        if(answer != 0) return answer;
        answer = referenceTime.compareTo(other.referenceTime);
        if(answer != 0) return answer;
        answer = getEpoch().compareTo(other.getEpoch());
        if(answer != 0) return answer;
        answer = longitudeAtTimeZero.compareTo(other.longitudeAtTimeZero);
        if(answer != 0) return answer;
        answer = latitudeAtTimeZero.compareTo(other.latitudeAtTimeZero);
        if(answer != 0) return answer;
        answer = distanceAtTimeZero.compareTo(other.distanceAtTimeZero);
        if(answer != 0) return answer;
        answer = longitudeMotion.compareTo(other.longitudeMotion);
        if(answer != 0) return answer;
        answer = latitudeMotion.compareTo(other.latitudeMotion);
        if(answer != 0) return answer;
        answer = radialMotion.compareTo(other.radialMotion);
        if(answer != 0) return answer;
        answer = longitudeUncertainty.compareTo(other.longitudeUncertainty);
        if(answer != 0) return answer;
        answer = latitudeUncertainty.compareTo(other.latitudeUncertainty);
        if(answer != 0) return answer;
        answer = distanceUncertainty.compareTo(other.distanceUncertainty);
        if(answer != 0) return answer;
        answer = getCoordinateSystem().compareTo(other.getCoordinateSystem());
        if(answer != 0) return answer;
        return 0;
    }
}
