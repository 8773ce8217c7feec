package edu.lorvero.sss.util;

/**
 *  Interface that allows objects to define methods
 *  to serialize themselves to xml and create themselves
 *  from an xml representation of themselves.
 *  
 */
public interface XmlSerializable 
{
	/**
	 *  Returns an xml representation of this object.
	 */
	public String toXml();

	/**
	 *  Populates the fields of this object using the xml.
	 */
	public void fromXml(String xml);
}
