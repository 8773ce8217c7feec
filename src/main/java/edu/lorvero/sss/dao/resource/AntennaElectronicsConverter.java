/*
 * Converts an AntennaElectronicsConfiguration to XML text for one CLOB column and back again,
 * using the JaxbUtility from ModelUtility and checking against a schema that is built on first
 * use. nullSafeGet and assemble both parse through fromText, while nullSafeSet and disassemble
 * both serialise through toText, so the cached form is the same XML string that the column holds.
 * When validation fails, reading falls back to parsing without a schema, and unreadable XML ends
 * in a HibernateException that carries the raw text. Because the type is mutable, copies come from
 * the configuration's clone method.
 */
package edu.lorvero.sss.dao.resource;

import edu.lorvero.sss.model.ModelUtility;
import edu.lorvero.sss.model.resource.AntennaElectronicsConfiguration;
import edu.lorvero.sss.model.resource.Resource;
import edu.lorvero.sss.util.JaxbUtility;

import java.io.Serializable;
import java.io.StringReader;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.xml.bind.JAXBException;
import javax.xml.stream.XMLStreamException;
import javax.xml.validation.Schema;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.usertype.UserType;

/**
 * Maps an AntennaElectronicsConfiguration onto a single CLOB column,
 * stored as an XML document.
 */
public class AntennaElectronicsConverter implements UserType {

  private static final Logger log =
    Logger.getLogger(AntennaElectronicsConverter.class);

  /**
   * The single CLOB type is also the type that nullSafeSet passes to setNull for a null value.
   */
  private static final int[] SQL_TYPES = { java.sql.Types.CLOB };

  /**
   * Shared by every instance and filled on the first read or write. If building it fails, it stays
   * null and the failure is only logged; the next call tries again, and until then a null schema
   * is handed to JAXB.
   */
  private static Schema XML_SCHEMA = null;

  // Initialized just-in-time via lazy initialization/loading strategy.
  private ModelUtility modelUtil = null;

  public int[] sqlTypes() {
    return SQL_TYPES;
  }

  public Class<?> returnedClass() {
    return AntennaElectronicsConfiguration.class;
  }
  
  /**
   * Hibernate keeps this copy as the snapshot for dirty checking, so clone must give a copy that
   * later edits to the entity do not touch.
   */
  public Object deepCopy(Object value) {
    return ((value == null) ? null : ((AntennaElectronicsConfiguration)value).clone());
  }

  /**
   * Retrieve antenna electronic configuration from DB as an XML document.
   * @return AntennaElectronicsConfiguration reified from DB XML document.
   * @exception HibernateException is thrown in case of JAXB problems.
   */
  public Object nullSafeGet(ResultSet rs, String names[], Object owner) throws HibernateException, SQLException {
    // Only the first column name is read, and an SQL NULL column yields null without touching
    // JAXB.
    AntennaElectronicsConfiguration cfg = null;
    String xml = rs.getString(names[0]);
    if (! rs.wasNull()) {
      cfg = fromText(xml, "nullSafeGet", names, owner);
    }
    return cfg;
  }
  
  /**
   * Save antenna electronic configuration to DB as an XML document.
   * @exception HibernateException is thrown in case of JAXB problems.
   */
  public void nullSafeSet(PreparedStatement st, Object value, int index) throws HibernateException, SQLException {
    // A null value is written as an SQL NULL of CLOB type. Any other value must be an
    // AntennaElectronicsConfiguration or the cast fails, and it is written as its XML text through
    // setString.
    if (value == null) {
      st.setNull(index, SQL_TYPES[0]);
    } else {
      st.setString(index, toText((AntennaElectronicsConfiguration)value));
    }
  }

  /**
   * Returning true makes Hibernate use deepCopy for snapshots and cached values instead of sharing
   * the instance.
   */
  public boolean isMutable() {
    return true;
  }

  /**
   * Two nulls are equal; otherwise equality is the configuration's own equals, so a change is
   * noticed only if that method compares the changed field.
   */
  public boolean equals(Object x, Object y) {
    return ((x == null) ? (y == null) : x.equals(y));
  }

  public int hashCode(Object x) {
    return x.hashCode();
  }

  /**
   * The cached form is the XML string from disassemble, so reading from the cache goes through the
   * same parse path as a database read. No column names are passed, so an error message from this
   * path leaves them out.
   */
  public Object assemble(Serializable cached, Object owner) throws HibernateException {
    return ((cached == null) ? null : fromText(cached.toString(), "assemble", null, owner));
  }

  public Serializable disassemble(Object value) throws HibernateException {
    return ((value == null) ? null : toText((AntennaElectronicsConfiguration)value));
  }

  /**
   * Merging always yields a fresh copy of the original and ignores the target.
   */
  public Object replace(Object original, Object target, Object owner) throws HibernateException {
    return deepCopy(original);
  }

  /**
   * Returns null if the xml param is null; throws a HibernateException if
   * the xml cannot be read even without schema validation.
   */
  private AntennaElectronicsConfiguration fromText(String xml, String caller, String[] columnNames, Object owner) {
    // ModelUtility is built once per converter instance, on the first read here or the first write
    // in toText.
    if (modelUtil == null) {
      modelUtil = new ModelUtility();
    }
    JaxbUtility jaxbUtil = modelUtil.getJaxbUtility();
    if (XML_SCHEMA == null) {
      initSchema(jaxbUtil);
    }
    AntennaElectronicsConfiguration config = null;
    try {
      // A null string skips parsing and leaves config null.
      if (xml != null) {
        config = jaxbUtil.readObjectAsXmlFrom(
                       new StringReader(xml),
                       AntennaElectronicsConfiguration.class,
                       XML_SCHEMA);
      }
    // Try fetching w/out validating XML.
    } catch (JAXBException jex) {
      // On a validation or unmarshalling failure, the text is parsed again with fromXml and no
      // schema. Default-schema lookup on this JaxbUtility is switched off for that attempt, and
      // the finally block switches it back on even if the retry throws.
      log.warn("Could not fetch AntennaElectronicsConfiguration with XML schema validation.  Trying to fetch w/out validation.", jex);
      jaxbUtil.setLookForDefaultSchema(false);
      try {
        config =
          AntennaElectronicsConfiguration.fromXml(new StringReader(xml));
      } catch (JAXBException | XMLStreamException ex) {
        // If the schema-free attempt also fails, the error is rethrown as a HibernateException
        // with context.
        handleXmlException(xml, caller, columnNames, owner, ex);
      } finally {
        jaxbUtil.setLookForDefaultSchema(true);
      }
    // Any other failure while reading is reported as well.
    } catch (Exception ex) {
      // Any other exception is reported through the same message builder, with no schema-free
      // retry.
      handleXmlException(xml, caller, columnNames, owner, ex);
    }
    return config;
  }

  private String toText(AntennaElectronicsConfiguration antElecCfg) {
    if (modelUtil == null) {
      modelUtil = new ModelUtility();
    }
    JaxbUtility jaxbUtil = modelUtil.getJaxbUtility();
    if (XML_SCHEMA == null) {
      initSchema(jaxbUtil);
    }

    String xml = "";
    try {
      // Output is checked against the same shared schema as reads. A JAXBException aborts the save
      // with a HibernateException, so no text is written.
      xml = jaxbUtil.objectToXmlString(antElecCfg, XML_SCHEMA);
    }  catch (JAXBException ex) {
      throw new HibernateException("Problem saving antenna electronics to database.", ex);
    }
    return xml;
  }

  /**
   * Static because it fills the shared XML_SCHEMA. Both JAXB failures and null-argument failures
   * are logged and swallowed, leaving the field null.
   */
  private static void initSchema(JaxbUtility jaxbUtil) {
    try {
      XML_SCHEMA = jaxbUtil.getSchemaFor(AntennaElectronicsConfiguration.class);
    } catch (JAXBException ex) {
      log.warn("Failed to turn resource.xsd into Schema.", ex);
    } catch (NullPointerException npe) {
      log.warn("Looks like ju param to initSchema was null.");
    }
  }

  /**
   * Always throws. The message names the calling method, any column names, the owner's name and
   * the raw XML. Because owner is cast to Resource, owner must be a Resource for the message to be
   * built.
   */
  private void handleXmlException(String dbXml, String caller, String[] names, Object owner, Exception ex)
          throws HibernateException {
      StringBuilder errMsg =
        new StringBuilder("Problem fetching antenna electronics from database.");
      errMsg.append("  Calling method = ").append(caller);
      if ((names != null) && (names.length > 0)) {
        errMsg.append("  Param names[] = ");
        for (String name : names) {
          errMsg.append(name).append(", ");
        }
      }
      errMsg.append(", param owner.name = ").append(((Resource)owner).getName());
      errMsg.append(", var dbXml = ").append(dbXml).append('.');
      throw new HibernateException(errMsg.toString(), ex);
  }
}
