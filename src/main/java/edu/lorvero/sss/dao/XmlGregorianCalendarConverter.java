/*
 * Stores an XMLGregorianCalendar in a VARCHAR column as its toString lexical form and parses it
 * back through a shared DatatypeFactory that is created on first use. Because calendars are
 * mutable, deepCopy and replace return clones. disassemble caches the value as a plain String, and
 * assemble parses that String again. A failure to parse text or to create the factory surfaces as
 * a HibernateException.
 */
package edu.lorvero.sss.dao;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.hibernate.HibernateException;
import org.hibernate.usertype.UserType;

/**
 * Hibernate converter for XMLGregorianCalendar's.
 * 
 * In simpler words, it converts XMLGregorianCalendar's to Strings and back.
 *
 */
public class XmlGregorianCalendarConverter implements UserType {

    private static final int[] SQL_TYPES = {Types.VARCHAR};
    /**
     * This factory is static, so one instance is created on the first parse and then reused by
     * every converter instance.
     */
    private static DatatypeFactory DATATYPE_FACTORY = null;
    
    public int[] sqlTypes() {
        return SQL_TYPES;
    }

    public Class<?> returnedClass() {
        return XMLGregorianCalendar.class;
    }

    public Object nullSafeGet(ResultSet resultSet, String[] names, Object owner)
            throws HibernateException, SQLException {
        
        XMLGregorianCalendar result = null;

        String text = resultSet.getString(names[0]);
        if (!resultSet.wasNull()) {
            // A SQL NULL column gives a null calendar, and only non-null text is parsed.
            result = fromText(text);
        }

        return result;
    }

    /**
     * Retrieves the Singleton DatatypeFactory for creation of XMLGregorianCalendars.
     */
    private DatatypeFactory getDatatypeFactory() throws DatatypeConfigurationException{
        // DatatypeFactory.newInstance runs only on the first call and can throw
        // DatatypeConfigurationException, which fromText wraps.
        if(DATATYPE_FACTORY == null)
            DATATYPE_FACTORY = DatatypeFactory.newInstance();
        
        return DATATYPE_FACTORY;
    }
    
    
    public void nullSafeSet(PreparedStatement preparedStatement, Object value, int index)
            throws HibernateException, SQLException {

        if (null == value) {
            preparedStatement.setNull(index, Types.VARCHAR);
        } else {
            // toString produces the XML lexical form, which newXMLGregorianCalendar in fromText
            // accepts, so the stored text round-trips.
            preparedStatement.setString(index, ((XMLGregorianCalendar) value).toString());
        }
    }

    public Object deepCopy(Object value) throws HibernateException {
        if (value == null) {
            return null;
        }
        
        try
        {
            // The clone gives Hibernate's snapshot its own instance, so later changes to the
            // entity's calendar show up as dirty. Any exception from clone is rethrown as a
            // HibernateException.
            return ((XMLGregorianCalendar) value).clone();
        }
        catch(Exception ex)
        {
            throw new HibernateException(ex);
        }
    }

    public boolean isMutable() {
        // because it is a calendar, which is a mutable thing
        return true;
    }

    public Object assemble(Serializable cached, Object owner) throws HibernateException {
        // The cached value is the String produced by disassemble, so assembling parses it into a
        // new calendar instead of sharing a cached instance.
        return (cached == null) ? null : fromText(cached.toString());
    }

    public Serializable disassemble(Object value) throws HibernateException {
        return (value == null) ? null : ((XMLGregorianCalendar) value).toString();
    }

    public Object replace(Object original, Object target, Object owner) throws HibernateException {
        // Returning a clone keeps the merged target from sharing the same calendar object as the
        // original.
        return (original == null) ? null : ((XMLGregorianCalendar) original).clone();
    }

    public int hashCode(Object x) throws HibernateException {
        // x must be non-null here, because the method calls hashCode on it directly.
        return x.hashCode();
    }

    public boolean equals(Object x, Object y) throws HibernateException {
        
        // A reference match, including when both values are null, is equal. A single null is
        // unequal, and otherwise the calendars' own equals decides.
        if (x == y) return true;
        if (null == x || null == y) return false;
        return (x.equals(y));
    }

    
    private XMLGregorianCalendar fromText(String text){
        XMLGregorianCalendar result = null;
        
        try{
            // Text that is not in the XML lexical form makes newXMLGregorianCalendar throw
            // IllegalArgumentException, which the second catch reports together with the offending
            // text.
            result = getDatatypeFactory().newXMLGregorianCalendar(text);
            
        } catch (DatatypeConfigurationException ex1) {
            throw new HibernateException("Could not make DatatypeFactory for reading XMLGregorianCalendar.", ex1);
        } catch(IllegalArgumentException ex2){
            throw new HibernateException("Could not read '" + text + "' as XMLGregorianCalendar.", ex2);
        }
        
        return result;
    }

}
