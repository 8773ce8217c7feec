/*
 * Maps a BigDecimal property to a VARCHAR column, storing the MathUtil infinity values as the text
 * "+inf" or "-inf" and every other value as a plain decimal string. Reading reverses this: "+inf"
 * and "-inf" in any letter case become the MathUtil constants, text containing "E" is parsed
 * through a double, and all other text goes to the BigDecimal string constructor. Values are
 * treated as immutable, so the copy, cache and merge hooks return the same instance.
 */
package edu.lorvero.sss.dao;

import edu.lorvero.sss.math.MathUtil;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.hibernate.HibernateException;
import org.hibernate.usertype.UserType;

/**
 * A Hibernate UserType that handles the values "+inf" and "-inf" by
 * converting them to BigDecimals
 */
public class BigDecimalConverter implements UserType {

    private static final int[] SQL_TYPES = {Types.VARCHAR};

    public int[] sqlTypes() {
        return SQL_TYPES;
    }

    public Class<?> returnedClass() {
        return BigDecimal.class;
    }

    public Object nullSafeGet(ResultSet resultSet, String[] names, Object owner)
            throws HibernateException, SQLException {
        // wasNull is only meaningful after the getString call, so a SQL NULL column yields a null
        // result and no parsing is attempted.
        String val = resultSet.getString(names[0]);
        BigDecimal result = null;
        if (!resultSet.wasNull()) {
            if ("+inf".equalsIgnoreCase(val)) {
                result = MathUtil.POSITIVE_INFINITY;
            } else if ("-inf".equalsIgnoreCase(val)) {
                result = MathUtil.NEGATIVE_INFINITY;
            } else if (val.contains("E")) {
                double d = Double.parseDouble(val);
                result = BigDecimal.valueOf(d);
            } else {
                result = new BigDecimal(val);
            }
        }

        return result;
    }

    public void nullSafeSet(PreparedStatement preparedStatement, Object value, int index)
            throws HibernateException, SQLException {

        // Hibernate is expected to pass a BigDecimal or null here. For finite values, 12.500 is
        // stored as "12.5", and 1000 is stored as "1000" even though stripping zeros gives 1E+3
        // internally.
        BigDecimal bd = (BigDecimal) value;
        if (null == bd) {
            preparedStatement.setNull(index, Types.VARCHAR);
        } else if (MathUtil.doubleValueIsInfinite(bd)) {
            // The sign decides which text is written, so the value reads back as the matching
            // MathUtil constant.
            preparedStatement.setString(index, bd.signum() > 0 ? "+inf" : "-inf");
        } else {
            // set to plain string representation, removing any trailing zeros
            preparedStatement.setString(index, bd.stripTrailingZeros().toPlainString());
        }
    }

    /**
     * Returning the same instance relies on BigDecimal being immutable, which agrees with
     * isMutable returning false.
     */
    public Object deepCopy(Object value) throws HibernateException {
        return value;
    }

    public boolean isMutable() {
        return false;
    }

    public Object assemble(Serializable cached, Object owner) throws HibernateException {
        return cached;
    }

    public Serializable disassemble(Object value) throws HibernateException {
        return (Serializable) value;
    }

    public Object replace(Object original, Object target, Object owner) throws HibernateException {
        return original;
    }

    /**
     * x must be non-null here, because the method calls hashCode on it directly.
     */
    public int hashCode(Object x) throws HibernateException {
        return x.hashCode();
    }

    /**
     * BigDecimal.equals also compares scale, so 1.5 and 1.50 count as different values and a
     * change in scale marks the property dirty.
     */
    public boolean equals(Object x, Object y) throws HibernateException {
        if (x == y) {
            return true;
        }
        if (null == x || null == y) {
            return false;
        }
        return (x.equals(y));
    }
}
