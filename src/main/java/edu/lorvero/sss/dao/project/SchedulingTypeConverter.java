/*
 * Converts a stored column to SchedulingType through BaseEnumConverter, overriding the read so
 * that two older names map onto DYNAMIC.
 */
package edu.lorvero.sss.dao.project;

import edu.lorvero.sss.dao.BaseEnumConverter;
import edu.lorvero.sss.model.project.SchedulingType;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.hibernate.HibernateException;

public class SchedulingTypeConverter extends BaseEnumConverter<SchedulingType> {
	public SchedulingTypeConverter() {
		super(SchedulingType.class);
	}
	
	/**
	 * Maps the legacy stored names TIMELY and UNSPECIFIED to DYNAMIC.
	 */
	@Override
	public Object
	nullSafeGet(ResultSet resultSet, String[] names, Object owner)
	throws HibernateException, SQLException
	{
	    Object result = null;
	    String name = resultSet.getString(names[0]);
	    // SQL NULL yields null. Only the two legacy names match case-insensitively, so "timely"
	    // becomes DYNAMIC; any other text must match a constant exactly, or valueOf throws
	    // IllegalArgumentException.
	    if (!resultSet.wasNull()) {
	        if (name.equalsIgnoreCase("TIMELY"))
	            name = "DYNAMIC";
	        else if (name.equalsIgnoreCase("UNSPECIFIED"))
	            name = "DYNAMIC";
	        result = Enum.valueOf(SchedulingType.class, name);
	    }
	    return result;
	}
	
}
