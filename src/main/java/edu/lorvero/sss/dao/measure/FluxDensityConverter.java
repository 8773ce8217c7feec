/*
 * Stores a FluxDensity in one DOUBLE column, converting it to janskys on write and rebuilding it
 * in janskys on read, so a value saved in another unit comes back in janskys. Because the objects
 * are treated as mutable, Hibernate gets clones for its snapshots and merges, and its second-level
 * cache holds a plain Double.
 */
package edu.lorvero.sss.dao.measure;

import edu.lorvero.sss.measure.FluxDensity;
import edu.lorvero.sss.measure.FluxDensityUnits;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.hibernate.HibernateException;
import org.hibernate.usertype.UserType;

/**
 * Hibernate converter for flux densities: a single DOUBLE column holds the value in janskys.
 */
public class FluxDensityConverter implements UserType {
	private static final int[] SQL_TYPES = { Types.DOUBLE };

	public int[] sqlTypes() {
		return SQL_TYPES;
	}

	public Class<?> returnedClass() {
		return FluxDensity.class;
	}

	public Object nullSafeGet(ResultSet rs, String[] names, Object owner)
			throws HibernateException, SQLException {
		double value = rs.getDouble(names[0]);
		// BigDecimal.valueOf goes through the double's shortest decimal text, so a stored 0.1
		// comes back as 0.1 rather than its long binary expansion.
		return rs.wasNull() ? null : new FluxDensity(BigDecimal.valueOf(value), FluxDensityUnits.JANSKY);
	}

	public void nullSafeSet(PreparedStatement preparedStatement, Object value,
			int index) throws HibernateException, SQLException {
		if (value == null) {
			preparedStatement.setNull(index, SQL_TYPES[0]);
		} else {
			preparedStatement.setDouble(index,
					((FluxDensity) value).toUnits(FluxDensityUnits.JANSKY).doubleValue());
		}
	}

	public Object deepCopy(Object value) {
		return value == null ? null : (FluxDensity) ((FluxDensity) value).clone();
	}

	public boolean isMutable() {
		// With true here, Hibernate keeps the clone from deepCopy as a snapshot and compares it
		// with equals to find changes made in place.
		return true;
	}

	public boolean equals(Object x, Object y) {
		return x == null ? y == null : x.equals(y);
	}

	public int hashCode(Object x) {
		return x.hashCode();
	}

	public Object assemble(Serializable cached, Object owner) {
		return cached == null ? null : new FluxDensity(BigDecimal.valueOf((Double) cached), FluxDensityUnits.JANSKY);
	}

	public Serializable disassemble(Object value) {
		return value == null ? null : ((FluxDensity) value).toUnits(FluxDensityUnits.JANSKY).doubleValue();
	}

	public Object replace(Object original, Object target, Object owner) {
		return deepCopy(original);
	}
}
