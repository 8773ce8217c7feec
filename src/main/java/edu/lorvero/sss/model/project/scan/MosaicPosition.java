package edu.lorvero.sss.model.project.scan;

import edu.lorvero.sss.measure.ArcUnits;
import edu.lorvero.sss.measure.Latitude;
import edu.lorvero.sss.measure.Longitude;
import edu.lorvero.sss.model.ModelUtility;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;

/**
 * An instance of the MosaicPosition class represents a single point in a mosaic.  
 * An instance is an RA/dec position with an optional name.
 */
public class MosaicPosition implements Cloneable {
	private String name;
	private Longitude ra;
	private Latitude dec;
	
	/**
	 * Creates an uninitialized instance.
	 */
	public MosaicPosition() {
		this(null, null, null);
	}
	
	/**
	 * Creates and initializes a new instance with the specified name, ra, and dec.
	 * @param name optional name
	 * @param rightAscension optional RA
	 * @param declination optional Dec
	 */
	public MosaicPosition(String name, Longitude rightAscension, Latitude declination) {
		// The placeholder is set first because setName ignores null or empty names, which would
		// otherwise leave the name null.
		this.name = "[New Position]";
		this.setName(name);
		
		this.setRightAscension(rightAscension);
		this.setDeclination(declination);
	}
	
	@XmlAttribute(required=true)
	public void setName(String newName) {
		// A null or empty name is ignored; any other name must pass isLegalName or an exception is
		// thrown.
		if (newName != null && !newName.isEmpty()) {
			ModelUtility mu = ModelUtility.getSharedInstance();
			if (!mu.isLegalName(newName))
				throw mu.illegalNameException(newName);
			
			this.name = newName;
		}
	}	
	public String getName() {
		return this.name;
	}
	
	/**
	 * A null argument becomes a new Latitude, so getDeclination never returns null.
	 */
	@XmlTransient
	public void setDeclination(Latitude newDeclination) {
		// defaulting to a non-null value will swallow null references
		this.dec = newDeclination == null ? new Latitude() : newDeclination;
	}
	public Latitude getDeclination() {
		return this.dec;
	}
	
	@XmlAttribute(required = true)
	private void setDecDegrees(double decDegrees) {
		// Changes the held Latitude in place, so an object passed to setDeclination is itself
		// modified.
		this.getDeclination().set(
			BigDecimal.valueOf(decDegrees), ArcUnits.DEGREE);
	}
	
	private double getDecDegrees() {
		return this.getDeclination().toUnits(ArcUnits.DEGREE).
			doubleValue();
	}
	
	/**
	 * A null argument becomes a new Longitude, so getRightAscension never returns null.
	 */
	@XmlTransient
	public void setRightAscension(Longitude newRA) {
		// defaulting to a non-null value will swallow a null reference
		this.ra = newRA == null ? new Longitude() : newRA;
	}
	public Longitude getRightAscension() {
		return this.ra;
	}

	@XmlAttribute(required = true)
	private void setRaDegrees(double decDegrees) {
		// Changes the held Longitude in place, so an object passed to setRightAscension is itself
		// modified.
		this.getRightAscension().set(
				BigDecimal.valueOf(decDegrees), ArcUnits.DEGREE);
	}
	
	private double getRaDegrees() {
		return this.getRightAscension().toUnits(ArcUnits.DEGREE).doubleValue();
	}
	
	@Override
	public String toString() {
		StringBuilder buff = new StringBuilder();
		buff.append(this.getName());
		buff.append(',').append(getRightAscension());
		buff.append(',').append(getDeclination());
		return buff.toString();
	}
	
	@Override
	public MosaicPosition clone() {
		MosaicPosition clone = null;
	    try {
	        clone = (MosaicPosition)super.clone();
	        
	        // The coordinates are cloned so that the copy does not share them; the String name can
	        // be shared.
	        clone.setRightAscension(this.getRightAscension().clone());
	        clone.setDeclination(this.getDeclination().clone());
	        
	        return clone;
	    } catch (Exception ex) {
	        throw new RuntimeException(ex);
	    }
	}
	
	/**
	 * Equality is tested by comparing the name, ra, and dec of the objects.
	 */
	@Override
	public boolean equals(Object o) {
		if (o == null)
			return false;
		
		if (o == this)
			return true;
		
		if (!o.getClass().equals(this.getClass()))
			return false;
		
		MosaicPosition other = (MosaicPosition)o;
		// Name, RA and Dec are never null here, so no null checks are needed.
		return this.getName().equals(other.getName()) &&
			this.getRightAscension().equals(other.getRightAscension()) &&
			this.getDeclination().equals(other.getDeclination());
	}
	
	@Override
	public int hashCode() {
		int result = 17;
		result = 37 * result + this.getName().hashCode();
		result = 37 * result + this.getRightAscension().hashCode();
		result = 37 * result + this.getDeclination().hashCode();
		
		return result;
	}

}
