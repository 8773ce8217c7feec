/*
 * Maps a Frequency to a single DOUBLE column for Hibernate, writing it in gigahertz and reading
 * the stored number back into a new Frequency. On read, a finite double passes through
 * MathUtil.setSignificantDigits with 14 and stripTrailingZeros, and an infinite one is replaced by
 * MathUtil.getInfiniteValue(1). Caching goes through the string form, with disassemble storing
 * toString and assemble calling Frequency.parse on it, and copies come from clone.
 */
package edu.lorvero.sss.dao.measure;

import edu.lorvero.sss.math.MathUtil;
import edu.lorvero.sss.measure.Frequency;
import edu.lorvero.sss.measure.FrequencyUnits;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.hibernate.HibernateException;
import org.hibernate.usertype.UserType;

/**
 * Hibernate converter for custom frequency class.
 * 
 */
public class FrequencyConverter implements UserType {
	private static final int[] SQL_TYPES = { Types.DOUBLE };

	@Override
	public int[] sqlTypes() {
		return SQL_TYPES;
	}

	@Override
	public Class<?> returnedClass() {
		return Frequency.class;
	}

	@Override
	public Object nullSafeGet(ResultSet rs, String[] names, Object owner)
			throws HibernateException, SQLException {
		Frequency freq = null;
		// getDouble returns 0 for SQL NULL, so wasNull is what tells a null column apart, and a
		// null column yields a null Frequency.
		Double value = rs.getDouble(names[0]);
		if (!rs.wasNull()) {
			if (value != null) {
				BigDecimal bdValue = null;
				if(!value.isInfinite()) {
					bdValue = new BigDecimal(value);
	                bdValue = MathUtil.setSignificantDigits(bdValue, 14).stripTrailingZeros();
				} else {
					bdValue = MathUtil.getInfiniteValue(1);
				}
				freq = new Frequency(bdValue);
			}
		}
		return freq;
	}

	@Override
	public void nullSafeSet(PreparedStatement preparedStatement, Object value,
			int index) throws HibernateException, SQLException {
		if (value == null) {
			preparedStatement.setNull(index, SQL_TYPES[0]);
		} else {
			// Converts to gigahertz before storing, so a 1.5 GHz frequency is written as 1.5.
			preparedStatement.setDouble(index,
					((Frequency) value).toUnits(FrequencyUnits.GIGAHERTZ)
							.doubleValue());
		}
	}

	@Override
	public Object deepCopy(Object value) {
		return value == null ? null : ((Frequency) value).clone();
	}

	@Override
	public boolean isMutable() {
		// Because the type is mutable, Hibernate snapshots values through deepCopy and compares
		// them with equals to find changed fields.
		return true;
	}

	@Override
	public boolean equals(Object x, Object y) {
		return x == null ? y == null : x.equals(y);
	}

	@Override
	public int hashCode(Object x) {
		return x.hashCode();
	}

	@Override
	public Object assemble(Serializable cached, Object owner)
			throws HibernateException {
		// Rebuilds from the text that disassemble cached.
		return cached == null ? null : Frequency.parse(cached.toString());
	}

	@Override
	public Serializable disassemble(Object value) throws HibernateException {
		return value == null ? null : value.toString();
	}

	@Override
	public Object replace(Object original, Object target, Object owner)
			throws HibernateException {
		return deepCopy(original);
	}
}
