/*
 * Models a sky source as a list of subsources, one of which is treated as the central one. Every
 * collection is created empty by the constructor, and a new source starts with one subsource named
 * CENTER. Position, velocity and shifted-frequency queries are all passed to that central
 * subsource. JAXB reads and writes the source as XML, with the user-defined map converted to and
 * from an array of key/value pairs. Cloning deep-copies each collection and gives the copy a fresh
 * XML ID. Equality and hashing require exactly one subsource.
 */
package edu.lorvero.sss.model.source;

import edu.lorvero.sss.astronomy.CoordinateConversionException;
import edu.lorvero.sss.astronomy.SkyPosition;
import edu.lorvero.sss.astronomy.SolarSystemBodyPosition;
import edu.lorvero.sss.geom.EarthPosition;
import edu.lorvero.sss.measure.Frequency;
import edu.lorvero.sss.measure.LinearVelocity;
import edu.lorvero.sss.model.ModelUtility;
import edu.lorvero.sss.model.ValueEquality;
import edu.lorvero.sss.model.resource.ReceiverBand;
import edu.lorvero.sss.model.resource.TelescopeConfiguration;
import edu.lorvero.sss.util.KeyValue;
import edu.lorvero.sss.util.ObjectUtility;

import java.io.FileNotFoundException;
import java.io.Reader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.UUID;

import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlID;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.stream.XMLStreamException;

/**
 * This class represents a (possibly compound) source on the sky, made up of one or more subsources.
 */
@XmlRootElement
@XmlType(propOrder = { "originOfInformation", "aliases", "xmlUserDefinedValues", "imageLinks", "historicalRecords", "links", "subsources" })
public class Source extends SourceCatalogEntryAbs implements ValueEquality<Source> {

  // An empty string marks an unknown origin, so getOriginOfInformation never returns null.
  private static final String NO_ORIGIN = "";

  /** The "CENTER" position name uniquely identifies the source's central position. */
  public static final String CENTER_POSITION_NAME = "CENTER";

  // Set through setXmlId, which turns null into "source-" plus a random UUID, so each instance and
  // each clone gets its own XML ID.
  @XmlAttribute(required = true)
  @XmlID
  String xmlId; // allows sources to be referenced by XML ID

  /**
   * The central position along with an optional set of additional positions.
   */
  private List<Subsource> subsources;

  private String originOfInformation;

  // Kept as a TreeMap when none is supplied, so the keys stay sorted.
  private SortedMap<String, String> userDefinedValues;

  private List<SourceImageLink> imageLinks;

  private List<String> historicalRecords;

  private List<URL> links;

  /** Other names that are also applied to this source. */
  private List<String> aliases;

  // Each collection is set through its setter with null, which creates an empty list or map, so
  // the getters never return null.
  public Source() {
    setSubsources(null);
    setAliases(null);
    setUserDefinedValues(null);
    setImageLinks(null);
    setHistoricalRecords(null);
    setLinks(null);

    initialize();

    // Must run after setSubsources, which creates the list; this CENTER subsource is what
    // getCentralSubsource finds on a new source.
    getSubsources().add(new Subsource(CENTER_POSITION_NAME));
  }

  public Source(String name) {
    this();
    setName(name);
  }

  // Shared by the constructor and reset, so both leave the source with a new generated XML ID and
  // an empty origin.
  private void initialize() {
    setXmlId(null);
    setOriginOfInformation(NO_ORIGIN);
  }

  // Unlike a new Source, a reset source keeps no subsource, so getCentralSubsource returns null
  // until one is added, and hashCode or valueEquals throw IllegalStateException.
  @Override
  public void reset() {
    super.reset();

    getAliases().clear();
    getSubsources().clear();
    getUserDefinedValues().clear();
    getImageLinks().clear();
    getHistoricalRecords().clear();
    getLinks().clear();
    initialize();
  }

  // The new Source already holds its CENTER subsource, and only that subsource's position is
  // replaced with one built from the same name.
  public static Source makeSolarSystemBody(String name) {
    Source s = new Source(name);
    SolarSystemBodyPosition p = new SolarSystemBodyPosition(name);
    s.getCentralSubsource().setPosition(p);
    return s;
  }

  private void setXmlId(String newId) {
    xmlId = newId == null ? "source-" + UUID.randomUUID().toString() : newId;
  }

  // A single source is returned as is for any point in time.
  @Override
  public Source get(Date pointInTime) {
    return this;
  }

  public boolean isMoving() {
    return getCentralSubsource().isMoving();
  }

  @Override
  public boolean isCollection() {
    return false;
  }

  // Clears the ids of the subsources as well, so none of the nested objects keeps an id.
  @Override
  public void clearId() {
    super.clearId();
    for (Subsource ss : getSubsources()) {
      ss.clearId();
    }
  }

  /**
   * Returns the map of user defined values for this class.
   */
  public SortedMap<String, String> getUserDefinedValues() {
    return userDefinedValues;
  }

  private void setUserDefinedValues(SortedMap<String, String> replacements) {
    userDefinedValues = replacements == null ? new TreeMap<String, String>() : replacements;
  }

  // JAXB writes the user-defined map as a "userDefinedValues" wrapper holding one
  // "userDefinedValue" element per key/value pair.
  @XmlElementWrapper(name = "userDefinedValues")
  @XmlElement(name = "userDefinedValue")
  private KeyValue.StringString[] getXmlUserDefinedValues() {
    return KeyValue.StringString.mapToArray(getUserDefinedValues());
  }

  // Hands the parsed pairs to arrayToMap together with the map that getUserDefinedValues returns,
  // instead of replacing the field.
  private void setXmlUserDefinedValues(KeyValue.StringString[] yyy) {
    KeyValue.StringString.arrayToMap(yyy, getUserDefinedValues());
  }

  // The band's display name and the configuration's code feed the string overload.
  public static String makeUdvKeyVlaCalibQuality(ReceiverBand band, TelescopeConfiguration cfg) {
    return makeUdvKeyVlaCalibQuality(band.getDisplayName(), cfg.getCode());
  }

  // "Ku" is written as "U" here and in the UV helpers, so keys match either spelling; for example
  // "Ku" with "A" gives "Quality.U-band.A-cfg".
  public static String makeUdvKeyVlaCalibQuality(String bandCode, String teleCfgCode) {
    if ("Ku".equals(bandCode))
      bandCode = "U";
    StringBuilder buff = new StringBuilder("Quality.");
    buff.append(bandCode).append("-band.");
    buff.append(teleCfgCode).append("-cfg");
    return buff.toString();
  }

  public static String makeUdvKeyVlaUvMax(ReceiverBand band) {
    return makeUdvKeyVlaUvMax(band.getDisplayName());
  }

  // For example "Ku" gives "UV max, U band" and "X" gives "UV max, X band".
  public static String makeUdvKeyVlaUvMax(String bandCode) {
    if ("Ku".equals(bandCode))
      bandCode = "U";
    return "UV max, " + bandCode + " band";
  }

  public static String makeUdvKeyVlaUvMin(ReceiverBand band) {
    return makeUdvKeyVlaUvMin(band.getDisplayName());
  }

  // Same mapping as the UV max key; for example "Ku" gives "UV min, U band".
  public static String makeUdvKeyVlaUvMin(String bandCode) {
    if ("Ku".equals(bandCode))
      bandCode = "U";
    return "UV min, " + bandCode + " band";
  }

  // Null is stored as the empty origin.
  public void setOriginOfInformation(String origin) {
    originOfInformation = (origin == null ? NO_ORIGIN : origin);
  }

  public String getOriginOfInformation() {
    return originOfInformation;
  }

  @XmlElement(name = "alias")
  public List<String> getAliases() {
    return aliases;
  }

  private void setAliases(List<String> replacements) {
    aliases = replacements == null ? new ArrayList<String>() : replacements;
  }

  @XmlElementWrapper
  @XmlElement(name = "imageLink")
  public List<SourceImageLink> getImageLinks() {
    return imageLinks;
  }

  private void setImageLinks(List<SourceImageLink> replacements) {
    imageLinks = replacements == null ? new ArrayList<SourceImageLink>() : replacements;
  }

  @XmlElementWrapper
  @XmlElement(name = "historicalRecord")
  public List<String> getHistoricalRecords() {
    return historicalRecords;
  }

  private void setHistoricalRecords(List<String> replacements) {
    historicalRecords = replacements == null ? new ArrayList<String>() : replacements;
  }

  @XmlElementWrapper
  @XmlElement(name = "link")
  public List<URL> getLinks() {
    return links;
  }

  private void setLinks(List<URL> replacements) {
    links = replacements == null ? new ArrayList<URL>() : replacements;
  }

  private void setSubsources(List<Subsource> replacements) {
    subsources = replacements == null ? new ArrayList<Subsource>() : replacements;
  }

  @XmlElementWrapper
  @XmlElement(name="subsource")
  public List<Subsource> getSubsources() {
    return subsources;
  }
  
// Returns null for an empty list. Otherwise it returns the first subsource whose name matches
// CENTER ignoring case, or the first subsource if none matches. For example [A, center, B] gives
// "center", and [A, B] gives A.
public Subsource getCentralSubsource() {
    List<Subsource> ssSet = getSubsources();
    if (ssSet == null || ssSet.size() < 1)
      return null;

    // Falls back to the first subsource if none is named as the center
    Subsource central = null;
    for (Subsource ss : ssSet) {
      if (central == null)
        central = ss;
      if (ss.getName().equalsIgnoreCase(CENTER_POSITION_NAME)) {
        central = ss;
        break;
      }
    }
    return central;
  }

  
  // Needs a central subsource; on a source with no subsources getCentralSubsource returns null.
  public SkyPosition getPosition() {
    return getCentralSubsource().getPosition();
  }
  
  // The calculation is done entirely by the central subsource.
  public LinearVelocity calcVelocityRelativeTo(EarthPosition observer, Date dateTime) throws CoordinateConversionException {
    return getCentralSubsource().calcVelocityRelativeTo(observer, dateTime);
  }

  /**
   * Calculates the frequency for the given rest-frequency based on the source, observer, and date/time. The
   * calculation may throw an exception for a number of reasons, including the observer being at a geodetic position
   * that can't support calculating celestial coordinates such as local azimuth, local elevation, etc.
   *
   * @param restFreq the frequency to be shifted relative to this source and observing conditions.
   * @param observer the earth position from which the observation is made.
   * @param dateTime the moment in time for which the calculation is performed.
   * @return the (doppler) shifted frequency given the information.
   * @throws CoordinateConversionException if the calculation cannot be performed.
   */
  public Frequency calcShiftedFrequency(Frequency restFreq, EarthPosition observer, Date dateTime) throws CoordinateConversionException {
    // Passes the call to the central subsource, like the position and velocity methods.
    return getCentralSubsource().calcShiftedFrequency(restFreq, observer, dateTime);
  }

  // Falls back on any exception from XML conversion, for example "name=X, id=5, subsources=1".
  @Override
  public String toString() {
    try {
    return toXml();
    }
    catch (Exception ex) {
      StringBuilder buff = new StringBuilder();
      buff.append("name=").append(getName());
      buff.append(", id=").append(getId());
      buff.append(", subsources=").append(getSubsources().size());
      return buff.toString();
    }
  }

  // Reads a Source from the named XML file through the shared JAXB helper.
  public static Source fromXml(String xmlFile) throws JAXBException, XMLStreamException, FileNotFoundException {
    return ModelUtility.getSharedInstance().getJaxbUtility().xmlFileToObject(xmlFile, Source.class);
  }
  // Same as the file form but reads from an open Reader.
  public static Source fromXml(Reader reader) throws JAXBException, XMLStreamException {
    return ModelUtility.getSharedInstance().getJaxbUtility().readObjectAsXmlFrom(reader, Source.class, null);
  }

  @Override
  public Source cloneItem() {
    return (Source) clone();
  }

  // super.clone copies only references, so each collection is then replaced with a new one. URLs
  // are rebuilt from their text, image links and subsources are cloned one by one, and the copy
  // gets a new XML ID. Any exception, such as a malformed URL, is rethrown as a RuntimeException.
  @Override
  public Object clone() {
    Source clone = null;
    try {
      clone = (Source) super.clone();
      clone.setXmlId(null);
      clone.setAliases(new ArrayList<String>(getAliases()));
      clone.setHistoricalRecords(new ArrayList<String>(getHistoricalRecords()));
      clone.setUserDefinedValues(new TreeMap<String, String>(getUserDefinedValues()));
      
      List<URL> clonedLinks = new ArrayList<URL>();
      for (URL link: getLinks())
        clonedLinks.add(new URL(link.toString()));
      clone.setLinks(clonedLinks);
      
      List<SourceImageLink> clonedImageLinks = new ArrayList<SourceImageLink>();
      for (SourceImageLink link: getImageLinks())
        clonedImageLinks.add(link.clone());
      clone.setImageLinks(clonedImageLinks);
      
      List<Subsource> clonedSubsources = new ArrayList<Subsource>();
      for (Subsource ss: getSubsources())
        clonedSubsources.add(ss.cloneSource());
      clone.setSubsources(clonedSubsources);
    }
    catch (Exception ex) {
      throw new RuntimeException(ex);
    }

    return clone;
  }

  // The superclass check runs first, and only after it passes are the central subsources compared.
  @Override
  public boolean equals(Object o) {
    if (o == this)
      return true;
    if (!super.equals(o))
      return false;    
    return valueEquals((Source) o);
  }

  // Both sources must hold exactly one subsource, otherwise IllegalStateException is thrown;
  // equality then depends only on the central subsources.
  @Override
  public boolean valueEquals(Source other) {
    assertSingleSubsource(this, other);
    return ObjectUtility.objectsAreEqual(getCentralSubsource(), other.getCentralSubsource());
  }
  
  // Combines the superclass hash with the central subsource's hash, matching what valueEquals
  // compares.
  @Override
  public int hashCode() {
    assertSingleSubsource(this);
    return 37 * super.hashCode() + getCentralSubsource().hashCode();
  }

  // Null arguments are skipped; any other source whose subsource count is 0, 2 or more throws, and
  // the message includes its id.
  private void assertSingleSubsource(Source... sources) {
    for (Source s : sources) {
      if (s != null && s.getSubsources().size() != 1) {
        throw new IllegalStateException(String.format("Sources with zero or multiple subsources are not fully supported yet! (id=%d)", s.getId()));
      }
    }
  }
}
