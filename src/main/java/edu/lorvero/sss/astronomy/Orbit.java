/*
 * Holds six orbital elements for a sky position, and each setter range-checks its value before
 * storing it. reset restores the elements to e=0, i=0, ω=0, a=1 AU and M=0, and resets the
 * ascending node in place. Cloning gives the copy its own ascending-node Longitude. Equality and
 * hashing combine the inherited state with every element.
 */
package edu.lorvero.sss.astronomy;

import edu.lorvero.sss.measure.Distance;
import edu.lorvero.sss.measure.Latitude;
import edu.lorvero.sss.measure.Longitude;
import edu.lorvero.sss.measure.TimeInterval;

import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * A sky position described by a set of orbital elements.
 */
@XmlRootElement
public class Orbit extends AbsSkyPos
{
	/**
	 * The one element held as an object rather than a double; it is never null after construction,
	 * because the setter resets the current object when given null instead of storing null.
	 */
	private Longitude rightAscensionAscendingNode;
	
	// dimensionless, 0.0 <= e < 1.0
	private double eccentricity;
	
	// degrees
	private double inclination;
	
	// degrees
	private double argumentOfPeriapsis;
	
	// astronomical units
	private double semiMajorAxis;
	
	// degrees
	private double meanAnomaly;
	
	/**
	 * initialize sets the numeric defaults, and the node object is created here once; reset later
	 * clears that same object rather than replacing it.
	 */
	public Orbit()
	{
		super();
		initialize();
		rightAscensionAscendingNode = new Longitude();
	}

	/**
	 * Shared by the constructor and reset so both start from the same element values; the
	 * ascending node is handled by each caller, since only the constructor creates it.
	 */
	private void initialize()
	{
		eccentricity = 0;
		inclination = 0;
		argumentOfPeriapsis = 0;
		semiMajorAxis = 1;
		meanAnomaly = 0;
	}
	
	/**
	 * Resets inherited state, then the numeric elements, then the existing node object in place,
	 * so a Longitude previously returned by getRightAscensionAscendingNode is reset as well.
	 */
	@Override
	public void reset()
	{
		super.reset();
		initialize();
		rightAscensionAscendingNode.reset();
	}

	public boolean isMoving()
	{
		return true;
	}
	
	public TimeInterval getValidTime()
	{
		return new TimeInterval();
	}
	
	/**
	 * Accepts only 0.0 <= e < 1.0: 0.0 and 0.5 are stored, while 1.0, -0.1 and NaN fail the test
	 * and throw, leaving the old value unchanged.
	 */
	public void setEccentricity(double e)
	{
		if(0.0 <= e && e < 1.0)
			eccentricity = e;
		else
			throw new IllegalArgumentException("Cannot set eccentricity to "
					+ e + "; must be 0.0 <= e < 1.0");
	}
	
	public double getEccentricity()
	{
		return eccentricity;
	}
	
	/**
	 * 180.0 itself throws; out-of-range values are rejected rather than wrapped into range.
	 */
	public void setInclination(double decimalDegrees)
	{
		if(0.0 <= decimalDegrees && decimalDegrees < 180.0)
			inclination = decimalDegrees;
		else
			throw new IllegalArgumentException("Cannot set inclination to "
					+ decimalDegrees + "; must be 0.0 <= inclination < 180.0");
	}
	
	public double getInclination()
	{
		return inclination;
	}
	
	/**
	 * A non-null node is stored by reference, so later changes the caller makes to it show through
	 * here; null resets the current node instead of clearing the field.
	 */
	public void setRightAscensionAscendingNode(Longitude raan)
	{
		if(raan != null)
			rightAscensionAscendingNode = raan;
		else
			rightAscensionAscendingNode.reset();	
	}
	
	public Longitude getRightAscensionAscendingNode()
	{
		return rightAscensionAscendingNode;
	}
	
	/**
	 * 360.0 throws rather than being normalized to 0.0.
	 */
	public void setArgumentOfPeriapsis(double decimalDegrees)
	{
		if(0.0 <= decimalDegrees && decimalDegrees < 360.0)
			argumentOfPeriapsis = decimalDegrees;
		else
			throw new IllegalArgumentException("Cannot set argument of " +
					"periapsis to " + decimalDegrees + 
					"; must be 0.0 <= arg < 360.0");
	}
	
	public double getArgumentOfPeriapsis()
	{
		return argumentOfPeriapsis;
	}
	
	/**
	 * Zero is accepted and only negatives throw; NaN also throws because the comparison is false.
	 */
	public void setSemiMajorAxis(double astronomicalUnits)
	{
		if(0.0 <= astronomicalUnits)
			semiMajorAxis = astronomicalUnits;
		else
			throw new IllegalArgumentException("Cannot set semi-major axis "
					+ "to " + astronomicalUnits + "; must be axis >= 0.0");
	}
	
	public double getSemiMajorAxis()
	{
		return semiMajorAxis;
	}
	
	/**
	 * Same half-open range as the argument of periapsis; 360.0 and negative values throw.
	 */
	public void setMeanAnomaly(double decimalDegrees)
	{
		if(0.0 <= decimalDegrees && decimalDegrees < 360.0)
			meanAnomaly = decimalDegrees;
		else
			throw new IllegalArgumentException("Cannot set mean anomaly to " +
					decimalDegrees + 
					"; must be 0.0 <= mean anomaly < 360.0");
	}
	
	public double getMeanAnomaly()
	{
		return meanAnomaly;
	}
	
	@Override
	public SkyPositionType getType()
	{
		return SkyPositionType.ORBITAL_ELEMENTS;
	}
	
	public Longitude getLongitude(Date time)
	{
		return new Longitude();
	}
	
	public Latitude getLatitude(Date time)
	{
		return new Latitude();
	}
	
	public Distance getDistance(Date time)
	{
		return new Distance();
	}
	
	/**
	 * Lists a, e, i, argument of periapsis, ascending node (through its own toString) and mean
	 * anomaly in that fixed order. A default orbit begins "Orbit=(a:1.0, e:0.0, i:0.0, ...".
	 */
	public String toString()
	{
		StringBuilder buff = new StringBuilder();
		buff.append("Orbit=(");
		
		buff.append("a:").append(semiMajorAxis).append(", ");
		buff.append("e:").append(eccentricity).append(", ");
		buff.append("i:").append(inclination).append(", ");
		buff.append("\u03C9:").append(argumentOfPeriapsis).append(", ");
		buff.append("\u03A9:").append(rightAscensionAscendingNode).append(", ");
		buff.append("MA:").append(meanAnomaly);
		
		buff.append(')');
		return buff.toString();
	}
	
	@Override
	public Orbit clonePosition()
	{
		return (Orbit)clone();
	}

	@Override
	public Orbit cloneSkyPosition()
	{
		return (Orbit)clone();
	}

	/**
	 * super.clone copies fields shallowly, so without the extra step the copy would share the node
	 * Longitude with this orbit. The node is cloned and set on the copy, and any exception is
	 * rethrown wrapped in an unchecked RuntimeException.
	 */
	@Override
	public Object clone()
	{
		Orbit clone = null;
		
		try
		{
			clone = (Orbit)super.clone();
			
			Longitude raan = rightAscensionAscendingNode.clone();
			clone.setRightAscensionAscendingNode(raan);
		}
		catch(Exception ex)
		{
			throw new RuntimeException(ex);
		}
		
		return clone;
	}
	
	/**
	 * The cast assumes super.equals has already returned false for anything that is not an Orbit.
	 * Doubles are compared with ==, so 0.0 and -0.0 count as equal; the setters keep NaN out.
	 */
	@Override
	public boolean equals(Object o)
	{
		if(o == this)
			return true;
    	
    	if(!super.equals(o))
    		return false;
		
    	Orbit otherOrbit = (Orbit)o;

		return otherOrbit.eccentricity == eccentricity &&
			   otherOrbit.inclination == inclination &&
			   otherOrbit.argumentOfPeriapsis == argumentOfPeriapsis &&
			   otherOrbit.semiMajorAxis == semiMajorAxis &&
			   otherOrbit.meanAnomaly == meanAnomaly &&
               otherOrbit.rightAscensionAscendingNode.equals(rightAscensionAscendingNode);
	}
	
	/**
	 * Folds the node and then each element into the inherited hash using multiplier 37, in a fixed
	 * order; int overflow simply wraps.
	 */
	@Override
	public int hashCode()
	{
		int result = super.hashCode();
		
		result = (37 * result) + rightAscensionAscendingNode.hashCode();
		result = (37 * result) + new Double(eccentricity).hashCode();
		result = (37 * result) + new Double(inclination).hashCode();
		result = (37 * result) + 
				 new Double(argumentOfPeriapsis).hashCode();
		result = (37 * result) + new Double(semiMajorAxis).hashCode();
		result = (37 * result) + new Double(meanAnomaly).hashCode();
		
		return result;
	}
}
