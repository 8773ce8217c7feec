/*
 * Lets Hibernate map a sky position through named pseudo-properties instead of its fields or
 * accessors: the getter computes each column's value from the position, and the setter fills the
 * entity in place from the XML column. One JAXBContext, built once for the listed position
 * classes, serves both directions, while a new marshaller or unmarshaller is made on each call.
 * Neither side has an underlying member, so getMember and the method lookups answer null.
 */
package edu.lorvero.sss.dao.source;

import edu.lorvero.sss.astronomy.CelestialCoordinateSystem;
import edu.lorvero.sss.astronomy.EphemerisTable;
import edu.lorvero.sss.astronomy.Epoch;
import edu.lorvero.sss.astronomy.IdentifiableSkyPosition;
import edu.lorvero.sss.astronomy.Orbit;
import edu.lorvero.sss.astronomy.PolynomialPosition;
import edu.lorvero.sss.astronomy.PolynomialPositionTable;
import edu.lorvero.sss.astronomy.SimpleSkyPosition;
import edu.lorvero.sss.astronomy.SkyPosition;
import edu.lorvero.sss.astronomy.SolarSystemBodyPosition;
import edu.lorvero.sss.measure.ArcUnits;

import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

import org.hibernate.HibernateException;
import org.hibernate.engine.SessionFactoryImplementor;
import org.hibernate.engine.SessionImplementor;
import org.hibernate.property.Getter;
import org.hibernate.property.PropertyAccessor;
import org.hibernate.property.Setter;

/**
 * Hibernate access to the stored form of a sky position: "Xml", the position as XML, and
 * "RaDeg" / "DecDeg", its equatorial J2000 coordinates in degrees for the searches' SQL (null for
 * a moving position or one that cannot be converted). Only Xml is read back: the position that
 * Hibernate made takes the values of the one read from the XML.
 */
public class SkyPositionAccessor implements PropertyAccessor
{
    private static final JAXBContext JAXB;

    static {
        try {
            // A failure here surfaces as ExceptionInInitializerError when the class is first
            // initialised, and any later use of the class then gets NoClassDefFoundError.
            JAXB = JAXBContext.newInstance(SimpleSkyPosition.class, PolynomialPosition.class,
                    PolynomialPositionTable.class, EphemerisTable.class, Orbit.class,
                    SolarSystemBodyPosition.class);
        } catch (JAXBException ex) {
            throw new ExceptionInInitializerError(ex);
        }
    }

    public Getter getGetter(Class theClass, String propertyName) {
        return new PositionGetter(propertyName);
    }

    public Setter getSetter(Class theClass, String propertyName) {
        return new PositionSetter(propertyName);
    }

    private static class PositionGetter implements Getter {
        private final String property;

        PositionGetter(String property) {
            this.property = property;
        }

        public Object get(Object owner) throws HibernateException {
            SkyPosition position = (SkyPosition) owner;
            try {
                // Any property name other than Xml is treated as a coordinate; only RaDeg selects
                // the longitude, so DecDeg, or any other name, yields the latitude.
                if (property.equals("Xml")) {
                    StringWriter xml = new StringWriter();
                    JAXB.createMarshaller().marshal(position, xml);
                    return xml.toString();
                }
                if (position.isMoving())
                    return null;
                if (!CelestialCoordinateSystem.EQUATORIAL.equals(position.getCoordinateSystem())
                        || !Epoch.J2000.equals(position.getEpoch()))
                    position = position.toPosition(CelestialCoordinateSystem.EQUATORIAL, Epoch.J2000, null, null);
                return (property.equals("RaDeg") ? position.getLongitude() : position.getLatitude())
                        .toUnits(ArcUnits.DEGREE).doubleValue();
            } catch (JAXBException ex) {
                throw new HibernateException("Cannot write position as XML: " + position, ex);
            } catch (Exception ex) {
                // Only an XML writing failure aborts the flush; any failure on the coordinate
                // path, including a conversion that throws, leaves the column null so the row is
                // still saved.
                return null;
            }
        }

        public Object getForInsert(Object owner, Map mergeMap, SessionImplementor session) {
            return get(owner);
        }

        public Class getReturnType() {
            return property.equals("Xml") ? String.class : Double.class;
        }

        public Member getMember() { return null; }

        public String getMethodName() { return null; }

        public Method getMethod() { return null; }
    }

    private static class PositionSetter implements Setter {
        private final String property;

        PositionSetter(String property) {
            this.property = property;
        }

        public void set(Object target, Object value, SessionFactoryImplementor factory) throws HibernateException {
            // RaDeg and DecDeg are written but never read back, and a null Xml column leaves the
            // entity as Hibernate built it.
            if (!property.equals("Xml") || value == null)
                return;
            try {
                // The cast expects the column to arrive as a String; the root element of the XML
                // decides which class is made, which need not be the class of target.
                Object read = JAXB.createUnmarshaller().unmarshal(new StringReader((String) value));
                // Every field below IdentifiableSkyPosition, which holds the id
                for (Class<?> c = target.getClass(); c != IdentifiableSkyPosition.class; c = c.getSuperclass()) {
                    // getDeclaredFields includes private fields and setAccessible lets them be
                    // written; f.get(read) throws unless read is an instance of the field's class,
                    // and the catch below turns that into a HibernateException.
                    for (Field f : c.getDeclaredFields()) {
                        // Static fields belong to the class, not to one position, so copying them
                        // is skipped.
                        if (!Modifier.isStatic(f.getModifiers())) {
                            f.setAccessible(true);
                            f.set(target, f.get(read));
                        }
                    }
                }
            } catch (Exception ex) {
                throw new HibernateException("Cannot read position from XML: " + value, ex);
            }
        }

        public String getMethodName() { return null; }

        public Method getMethod() { return null; }
    }
}
