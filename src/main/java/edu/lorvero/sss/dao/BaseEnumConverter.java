/*
 * Maps an enum property to one VARCHAR column by the constant's name, for whatever enum class the
 * constructor receives. Reading yields null when the column is SQL NULL, and since constants never
 * change, copying, caching and merging hand back the same instance.
 */
package edu.lorvero.sss.dao;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.hibernate.HibernateException;
import org.hibernate.usertype.UserType;

/**
 * A Hibernate UserType that stores an enum constant as its name in a VARCHAR column.
 * Subclasses only supply the enum class.
 */
public class BaseEnumConverter<E extends Enum<E>> implements UserType {

    private static final int[] SQL_TYPES = {Types.VARCHAR};

    private final Class<E> enumClass;

    public BaseEnumConverter(Class<E> enumClass) {
        this.enumClass = enumClass;
    }

    public int[] sqlTypes() {
        return SQL_TYPES;
    }

    public Class<E> returnedClass() {
        return enumClass;
    }

    public Object nullSafeGet(ResultSet resultSet, String[] names, Object owner)
            throws HibernateException, SQLException {
        String name = resultSet.getString(names[0]);
        // wasNull is checked after getString, as JDBC requires; stored text that matches no
        // constant of enumClass makes Enum.valueOf throw IllegalArgumentException.
        return resultSet.wasNull() ? null : Enum.valueOf(enumClass, name);
    }

    public void nullSafeSet(PreparedStatement preparedStatement, Object value, int index)
            throws HibernateException, SQLException {
        if (value == null) {
            preparedStatement.setNull(index, Types.VARCHAR);
        } else {
            // name() is written rather than the ordinal, so reordering constants keeps stored rows
            // readable, but renaming one leaves its rows unreadable.
            preparedStatement.setString(index, ((Enum<?>) value).name());
        }
    }

    /**
     * Enum constants are immutable, so the instance itself is shared.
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

    public int hashCode(Object x) throws HibernateException {
        return x.hashCode();
    }

    public boolean equals(Object x, Object y) throws HibernateException {
        // Identity comparison suffices because each enum constant exists once; two nulls also
        // compare equal.
        return x == y;
    }
}
