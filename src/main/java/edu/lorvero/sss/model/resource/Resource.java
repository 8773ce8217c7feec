/*
 * Describes one telescope resource: a telescope type, the antenna electronics built for it, a list
 * of backends fed from those electronics, a science specification, notes, user-defined key/value
 * strings and audit fields. Changing the telescope rebuilds the electronics and drops backends the
 * new telescope does not support. Every change to the backend list ends with reindexBackends,
 * which numbers the correlator configurations. When JAXB fills the object, the electronics and the
 * backend list arrive through separate private setters, so two flags delay wiring backends to
 * electronics until both have been seen. fromXml then finishes with initAfterMadeFromXml. Cloning
 * deep-copies the mutable parts and gives the copy a fresh XML id and timestamps.
 */
package edu.lorvero.sss.model.resource;

import edu.lorvero.sss.catalog.NameableCatalogItem;
import edu.lorvero.sss.model.ModelUtility;
import edu.lorvero.sss.model.UserAccountable;
import edu.lorvero.sss.model.ValueEquality;
import edu.lorvero.sss.model.resource.evla.EvlaAntennaElectronics;
import edu.lorvero.sss.model.resource.evla.EvlaWidarConfiguration;
import edu.lorvero.sss.model.resource.vla.VlaConfiguration;
import edu.lorvero.sss.util.Identifiable;
import edu.lorvero.sss.util.KeyValue;
import edu.lorvero.sss.xml.XmlSerializable;
import edu.lorvero.sss.xml.XmlSerializationException;

import java.io.FileNotFoundException;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.UUID;

import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementRefs;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlID;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;
import javax.xml.stream.XMLStreamException;

import org.apache.log4j.Logger;

/**
 * propOrder fixes the element order of written XML; several entries name properties backed by the
 * private accessor pairs below rather than public getters.
 */
@XmlRootElement
@XmlType(propOrder = {"createdBy", "createdOn", "lastUpdatedBy", "lastUpdatedOn", "xmlUserDefinedValues", "notes", "scienceSpecification", "telescopeType",
                      "antennaElectronics", "xmlBackendList"})
@SuppressWarnings("serial")
public class Resource
       implements NameableCatalogItem<Resource>,
                  Identifiable,
                  ValueEquality<Resource>,
                  XmlSerializable
{
    private static final Logger LOG = Logger.getLogger(Resource.class);


    // INIT_NAME is the name initialize gives every new object; NO_NAME replaces a null or empty
    // name passed to the String constructor.
    private static final String INIT_NAME = "[New Resource]";
    private static final String NO_NAME   = "[Unnamed Resource]";

    private Long id;
    private String name;

    // Starts as a random "resource-<uuid>" value for each new object and each clone; it is
    // package-visible so ResourceCatalog can overwrite it with a name-based id before writing
    // catalog XML.
    @XmlAttribute(required = true)
    @XmlID
    String xmlId;

    private Long createdBy;
    private Date createdOn;
    private Long lastUpdatedBy;
    private Date lastUpdatedOn;
    private ResourceSpecification scienceSpecification;
    private TelescopeType telescope;
    // Null until first needed; ensureNonNullAntElec and connectBackendsToAntElec create it from
    // the telescope type, and each backend in the list should use it as its signal source.
    private AntennaElectronics        antennaElectronics;
    private List<TelescopeBackend>    backends;
    private List<String>              notes;
    private SortedMap<String, String> userDefinedValues;
    private Long rowVersion = null;


    // The user-defined map is created here, before initialize, because initialize never replaces
    // it; reset therefore keeps the same map and only clears it.
    public Resource() {
        this.setUserDefinedValues(null);
        this.initialize();
    }

    // setName silently ignores null or empty values, so without this substitution such a name
    // would leave INIT_NAME in place.
    public Resource(String name) {
        this();

        if ((null == name) || name.isEmpty())
            name = Resource.NO_NAME;

        this.setName(name);
    }

    // Puts the object into its "new" state: fresh xmlId, unidentified id, INIT_NAME, empty notes,
    // null-user audit ids and an empty science specification.
    private void initialize() {
        LOG.debug("Creating new Resource.");

        this.xmlId = "resource-" + UUID.randomUUID().toString();
        this.setId(null);
        this.setName(Resource.INIT_NAME);
        this.setNotes(null);
        this.setCreatedBy(null);
        this.setLastUpdatedBy(null);

        // createdOn and lastUpdatedOn receive the same Date instance.
        final Date now = new Date();
        this.setCreatedOn(now);
        this.setLastUpdatedOn(now);

        this.setScienceSpecification(null);
        // Assigned directly instead of through setBackendList, so the fetchedBackends flag used
        // during XML loading stays false.
        this.backends = new ArrayList<TelescopeBackend>();

        // On a new object the telescope is still null, so changeTelescope's equals check fails and
        // stores the default; the electronics are also null, so only the filtering branch runs, on
        // an empty list.
        this.changeTelescope(TelescopeType.getDefault());
    }


    // initialize already installs new empty backend and notes lists, so the first two clear calls
    // act on those. The user-defined map is kept by initialize and is emptied only by the third
    // call. Existing electronics stay unless the telescope differs from the default, in which case
    // changeTelescope rebuilds them.
    public void reset() {
        this.initialize();
        this.getBackendList().clear();
        this.getNotes().clear();
        this.getUserDefinedValues().clear();

    }


    @SuppressWarnings("hiding")
    void setId(Long id) {
        // A null id becomes Identifiable.UNIDENTIFIED, so getId never returns null.
        this.id = (id == null) ? Identifiable.UNIDENTIFIED : id;
    }


    @Override
    @XmlAttribute
    public Long getId() {
        return this.id;
    }


    // Clears identity recursively, so a later save of this resource, its science specification and
    // every backend creates new records rather than updating old ones.
    public void clearId() {
        this.setId(null);
        this.rowVersion = null;
        this.getScienceSpecification().clearId();
        for (TelescopeBackend backend: this.getBackendList())
            backend.clearId();
    }



    @XmlAttribute(required=true)
    public void setName(String newName) {
        // A null or empty name is ignored and the current name is kept; a non-empty name that
        // ModelUtility rejects throws the exception it builds.
        if ((null == newName) || newName.isEmpty())
            return;

        ModelUtility mu = ModelUtility.getSharedInstance();
        if (! mu.isLegalName(newName))
            throw mu.illegalNameException(newName);

        this.name = newName;
    }


    public String getName() {
        return this.name;
    }


    public void setCreatedBy(Long userId) {
        // Null maps to UserAccountable.NULL_USER_ID, so the getter never returns null;
        // setLastUpdatedBy follows the same rule.
        this.createdBy = (userId == null) ? UserAccountable.NULL_USER_ID : userId;
    }


    public void setCreatedOn(Date d) {
        // A null date is ignored and the previous value is kept; setLastUpdatedOn behaves the same
        // way.
        if (d != null)
            this.createdOn = d;
    }


    public void setLastUpdatedBy(Long userId) {
        this.lastUpdatedBy = (userId == null) ? UserAccountable.NULL_USER_ID : userId;
    }


    public void setLastUpdatedOn(Date d) {
        if (d != null)
            this.lastUpdatedOn = d;
    }


    public Long getCreatedBy() {
        return this.createdBy;
    }


    public Date getCreatedOn() {
        return this.createdOn;
    }


    public Long getLastUpdatedBy() {
        return this.lastUpdatedBy;
    }


    public Date getLastUpdatedOn() {
        return this.lastUpdatedOn;
    }


    public void setScienceSpecification(ResourceSpecification newSpec) {
        // Null becomes a new empty specification, so getScienceSpecification never returns null
        // after construction.
        this.scienceSpecification = (newSpec == null) ? new ResourceSpecification() : newSpec;
    }


    public ResourceSpecification getScienceSpecification() {
        return this.scienceSpecification;
    }


    // True when at least one sky-frequency, spectral-line or pulsar spec is present; the empty
    // default specification gives false.
    public boolean hasScienceSpecification() {
        final ResourceSpecification ss = this.getScienceSpecification();
        return (ss.getSkyFrequencySpecs().size() > 0) ||
               (ss.getSpectralLineSpecs().size() > 0) ||
               (ss.getPulsarSpecs().size()    > 0);
    }


    // The raw JAXB pair for the "telescope" element; setTelescopeType only stores the value,
    // without rebuilding electronics or filtering backends.
    @XmlElement(name = "telescope")
    private TelescopeType getTelescopeType() {
        return this.telescope;
    }


    private void setTelescopeType(TelescopeType newType) {
        this.telescope = newType;
    }


    // @XmlTransient keeps this public setter out of the XML mapping, so loading uses the raw pair
    // above; here null falls back to TelescopeType.getDefault().
    @XmlTransient
    public void setTelescope(TelescopeType newTelescope) {
        if (newTelescope == null)
            newTelescope = TelescopeType.getDefault();

        this.changeTelescope(newTelescope);
    }


    // Does nothing but reindex when the telescope is unchanged. Otherwise it stores the new type
    // and removes backends whose name is not in the new type's backend list. If electronics
    // already exist, it builds new ones and points the remaining backends at them. Example: old
    // list [A, B], new telescope supports only A: the list becomes [A], A's source is the new
    // electronics, and A gets index 0.
    private void changeTelescope(TelescopeType newTelescope) {
        if (! newTelescope.equals(this.getTelescopeType())) {
            this.setTelescopeType(newTelescope);

            final List<CorrelatorName> validBackends = newTelescope.getBackendTypes();

            List<TelescopeBackend> backendList = this.getBackendList();
            // Iterates over a copy because removing from the list while looping over it directly
            // would throw ConcurrentModificationException.
            final List<TelescopeBackend> oldBackends = new ArrayList<TelescopeBackend>(backendList);

            if (this.antennaElectronics == null) {
                // No electronics yet: only drop the backends the new telescope does not support.
                for (TelescopeBackend tbe : oldBackends)
                    if (! validBackends.contains(tbe.getName()))
                        backendList.remove(tbe);
            }
            else {
                // Turns off the one-time connect step so setAntennaElectronics does not rewire the
                // whole list, including backends about to be removed; the loop below does the
                // wiring itself.
                this.runConnectBackendsToAntElec = false;
                this.setAntennaElectronics(newTelescope.makeElectronics());

                final AntennaElectronics antElec = this.getAntennaElectronics();

                for (TelescopeBackend tbe: oldBackends) {
                    if (validBackends.contains(tbe.getName()))
                        tbe.setSignalSource(antElec);
                    else
                        backendList.remove(tbe);
                }
            }
        }

        this.reindexBackends();
    }


    public TelescopeType getTelescope() {
        return this.getTelescopeType();
    }


    public AntennaElectronics getAntennaElectronics() {
        // Electronics are created lazily, so this getter never returns null while a telescope type
        // is set.
        this.ensureNonNullAntElec();
        return this.antennaElectronics;
    }


    // Builds electronics for the current telescope type and makes them the signal source of every
    // backend already in the list.
    private void ensureNonNullAntElec() {
        if (this.antennaElectronics != null) return;

        this.antennaElectronics = this.getTelescopeType().makeElectronics();

        // Give the existing backends the new signal source.
        for (TelescopeBackend backend : this.getBackendList())
            backend.setSignalSource(this.antennaElectronics);
    }


    // Get-or-create: returns the first backend with that name. An unsupported type throws
    // IllegalArgumentException. A supported type that is not yet present gets a new correlator
    // configuration, created against the electronics (made on demand), appended and indexed. Two
    // calls with the same supported type return the same instance.
    public TelescopeBackend getBackend(CorrelatorName backendType) {
        for (TelescopeBackend currBackend : this.getBackendList()) {
            if (currBackend.getName().equals(backendType))
                return currBackend;
        }

        if (! this.getTelescopeType().getBackendTypes().contains(backendType)) {
            throw new IllegalArgumentException(
                "Backend type " + backendType + " is not supported by this resource's telescope (" +
                this.getTelescopeType() + ")."
            );
        }

        final CorrelatorConfiguration newBackend = CorrelatorConfiguration.makeFor(backendType, this.getAntennaElectronics());

        this.getBackendList().add(newBackend);

        this.reindexBackends();
        return newBackend;
    }


    /**
     * Returns a copy of the list of backends.  Changes to the returned list do not affect this
     * Resource; to add a backend, use getBackend().
     *
     * @return  The list of backends, it may be empty, but is never NULL.
     */
    public List<TelescopeBackend> getBackends() {
        // Makes sure electronics exist first, so every returned backend has a signal source.
        this.ensureNonNullAntElec();
        return new ArrayList<TelescopeBackend>(this.getBackendList());
    }


    // Removes only the first backend with that name and returns it, or null if none matches; the
    // indices are rebuilt in either case.
    public TelescopeBackend removeBackend(CorrelatorName backendType) {
        TelescopeBackend unwanted = null;

        for (TelescopeBackend backend : this.getBackendList()) {
            if (backend.getName().equals(backendType)) {
                unwanted = backend;
                break;
            }
        }

        if (unwanted != null)
            this.getBackendList().remove(unwanted);

        this.reindexBackends();

        return unwanted;
    }


    // Returns the former backends in their old order; no reindex is needed because the list is now
    // empty.
    public List<TelescopeBackend> removeBackends() {
        final List<TelescopeBackend> unwanted = new ArrayList<TelescopeBackend>(this.getBackendList());
        this.getBackendList().clear();
        return unwanted;
    }


    // Record whether the electronics and the backend list have been delivered; the first setter to
    // find the other flag already set runs connectBackendsToAntElec.
    private boolean fetchedAntennaElec = false;
    private boolean fetchedBackends    = false;

    // Maps the electronics element to EvlaAntennaElectronics. The flag is set on every call,
    // including calls from changeTelescope.
    @XmlElementRefs({
                        @XmlElementRef(type = EvlaAntennaElectronics.class)
                    })
    private void setAntennaElectronics(AntennaElectronics newElec) {
        LOG.debug("Setting antenna electronics.  newElec=" + ((newElec == null) ? "NULL" : newElec));
        this.antennaElectronics = newElec;
        this.fetchedAntennaElec = true;

        if (this.fetchedBackends)
            this.connectBackendsToAntElec();
    }


    // Replaces the list object itself, connects it if the electronics were already delivered, then
    // renumbers the correlator configurations.
    private void setBackendList(final List<TelescopeBackend> replacementList) {
        this.backends = replacementList;
        this.fetchedBackends = true;

        if (this.fetchedAntennaElec)
            this.connectBackendsToAntElec();

        this.reindexBackends();
    }


    // Returns the live list; the methods of this class change it in place.
    private List<TelescopeBackend> getBackendList() {
        return this.backends;
    }


    // Fills the existing list from the array instead of replacing it; each element is read as
    // either an EvlaWidarConfiguration or a VlaConfiguration under a "backendElectronics" wrapper.
    @XmlElementWrapper(name = "backendElectronics")
    @XmlElementRefs({
                        @XmlElementRef(type = EvlaWidarConfiguration.class),
                        @XmlElementRef(type = VlaConfiguration.class)
                    })
    private void setXmlBackendList(TelescopeBackend[] replacementList) {
        this.getBackendList().clear();
        this.getBackendList().addAll(Arrays.asList(replacementList));
        this.fetchedBackends = true;

        if (this.fetchedAntennaElec)
            this.connectBackendsToAntElec();

        this.reindexBackends();
    }


    // Gives JAXB an array snapshot of the list to write.
    private TelescopeBackend[] getXmlBackendList() {
        final List<TelescopeBackend> beList = this.getBackendList();
        return beList.toArray(new TelescopeBackend[beList.size()]);
    }



    // One-shot guard: cleared after the first connect and also by changeTelescope, so later
    // deliveries of electronics or backends do not rewire the list.
    private boolean runConnectBackendsToAntElec = true;

    private void connectBackendsToAntElec() {
        if (this.runConnectBackendsToAntElec) {
            LOG.debug("Both ant elec & backends have been fetched.");

            // The backend list may arrive without electronics; the telescope type may not be set
            // yet either, in which case the default type supplies them.
            if (this.antennaElectronics == null) {
                LOG.warn("antennaElectronics is NULL in connectBackendsToAntElec().");
                final TelescopeType tt = (this.getTelescopeType() == null) ? TelescopeType.getDefault() : this.getTelescopeType();
                this.antennaElectronics = tt.makeElectronics();
            }

            for (TelescopeBackend backend : this.getBackendList())
                backend.setSignalSource(this.antennaElectronics);

            this.runConnectBackendsToAntElec = false; // Only run once.
        }
    }


    @XmlElementWrapper
    @XmlElement(name="note")
    public List<String> getNotes() {
        return this.notes;
    }


    private void setNotes(List<String> replacementList) {
        this.notes = (replacementList == null) ? new ArrayList<String>() : replacementList;
    }


    // Live sorted map; keys iterate in ascending string order and changes go straight into the
    // resource.
    public SortedMap<String, String> getUserDefinedValues() {
        return this.userDefinedValues;
    }


    private void setUserDefinedValues(SortedMap<String, String> replacements) {
        this.userDefinedValues = (replacements == null) ? new TreeMap<String, String>() : replacements;
    }


    @XmlElementWrapper(name = "userDefinedValues")
    @XmlElement(name = "userDefinedValue")
    private KeyValue.StringString[] getXmlUserDefinedValues() {
        return KeyValue.StringString.mapToArray(this.getUserDefinedValues());
    }


    private void setXmlUserDefinedValues(KeyValue.StringString[] values) {
        KeyValue.StringString.arrayToMap(values, this.getUserDefinedValues());
    }



    /* XmlSerializable ****************************************************************************/

    public String toXml() throws XmlSerializationException {
        // Turns a JAXBException into XmlSerializationException; writeAsXmlTo below lets
        // JAXBException propagate as it is.
        try {
            return ModelUtility.getSharedInstance().getJaxbUtility().objectToXmlString(this);
        }
        catch (JAXBException ex) {
            throw new XmlSerializationException(ex);
        }
    }


    public void writeAsXmlTo(Writer writer)
    throws JAXBException {
        ModelUtility.getSharedInstance().getJaxbUtility()
                    .writeObjectAsXmlTo(writer, this, null);
    }


    // The String is handed to xmlFileToObject, which may throw FileNotFoundException. The result
    // passes through initAfterMadeFromXml before it is returned.
    public static Resource fromXml(String xmlFile)
    throws JAXBException, XMLStreamException,
           FileNotFoundException {
        final Resource r =
            ModelUtility.getSharedInstance().getJaxbUtility()
                                  .xmlFileToObject(xmlFile, Resource.class);
        return r.initAfterMadeFromXml();
    }


    public static Resource fromXml(Reader reader)
    throws JAXBException, XMLStreamException {
        final Resource r =
            ModelUtility.getSharedInstance().getJaxbUtility()
                                  .readObjectAsXmlFrom(reader, Resource.class, null);
        return r.initAfterMadeFromXml();
    }


    // Package-visible so ResourceCatalog can run it for each resource it loads; tells each backend
    // it came from XML, then renumbers them.
    Resource initAfterMadeFromXml() {
        for (TelescopeBackend tb : this.getBackendList())
            tb.notifyCreatedFromXml();

        this.reindexBackends();

        return this;
     }


    // Hibernate stores the parts of a resource that no query names as its XML document.
    private String getXmlDocument() throws XmlSerializationException {
        return this.toXml();
    }


    // Parses the whole document into a temporary Resource and copies only the fields carried by
    // the document. Id, name, audit fields and rowVersion keep their current values. The backends
    // and electronics come from the same parsed object, so the backends' signal-source links stay
    // consistent.
    private void setXmlDocument(String xml) throws JAXBException, XMLStreamException {
        final Resource r = Resource.fromXml(new StringReader(xml));
        this.xmlId = r.xmlId;
        this.telescope = r.telescope;
        this.scienceSpecification = r.scienceSpecification;
        this.antennaElectronics = r.antennaElectronics;
        this.backends = r.backends;
        this.notes = r.notes;
        this.userDefinedValues = r.userDefinedValues;
    }


    /* Clone **************************************************************************************/

    @Override
    public Resource cloneItem() {
        Resource clone = null;

        try {
            clone = (Resource)super.clone();
            clone.setId(null);
            clone.rowVersion = null;
            clone.xmlId = "resource-" + UUID.randomUUID().toString();

            final Date now = new Date();
            clone.setCreatedOn(now);
            clone.setLastUpdatedOn(now);

            clone.setNotes(new ArrayList<String>(this.getNotes()));
            clone.setUserDefinedValues(new TreeMap<String, String>(this.getUserDefinedValues()));
            clone.setScienceSpecification(this.getScienceSpecification().clone());
            // getAntennaElectronics creates electronics on the original if it had none yet, so
            // cloning can change the original.
            clone.antennaElectronics = this.getAntennaElectronics().clone();

            clone.backends = new ArrayList<TelescopeBackend>();
            for (TelescopeBackend backend : this.getBackendList()) {
                final TelescopeBackend beClone = backend.cloneBackend();
                beClone.setSignalSource(clone.antennaElectronics);
                clone.backends.add(beClone);
            }

            clone.reindexBackends();

            return clone;
        }
        catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }


    /* Clone **************************************************************************************/

    @Override
    public Object clone() {
        return this.cloneItem();
    }


    /* ValueEquality ******************************************************************************/

    @Override
    public boolean equals(Object o) {
        // Exact class comparison, so an instance of a subclass is never equal to a plain Resource.
        if (o == this)
            return true;

        if (o == null)
            return false;

        if (! o.getClass().equals(this.getClass()))
            return false;

        return this.valueEquals((Resource)o);
    }


    @Override
    public boolean valueEquals(Resource other) {
        // id, notes and user-defined values are not compared
        if (! other.getName().equals(this.getName()))
            return false;

        if (! other.getTelescope().equals(this.getTelescope()))
            return false;

        if (! other.getAntennaElectronics().equals(this.getAntennaElectronics()))
            return false;

        if (! other.getScienceSpecification().equals(this.getScienceSpecification()))
            return false;

        if (! other.getBackendList().equals(this.getBackendList()))
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the fields compared by valueEquals as result = 37 * result + hash, starting
        // from 17, so equal resources get equal hash codes.
        int result = 17;
        result = 37 * result + this.getName().hashCode();
        result = 37 * result + this.getTelescopeType().hashCode();
        result = 37 * result + this.getAntennaElectronics().hashCode();
        result = 37 * result + this.getBackendList().hashCode();
        result = 37 * result + this.getScienceSpecification().hashCode();
        return result;
    }



    /* Misc Methods *******************************************************************************/

    private void reindexBackends() {
        int i = 0;
        for (TelescopeBackend backend : this.getBackendList()) {
            if (backend instanceof CorrelatorConfiguration)
                ((CorrelatorConfiguration)backend).setIdx(i++);

        }

    }

}
