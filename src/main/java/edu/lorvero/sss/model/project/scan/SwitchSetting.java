package edu.lorvero.sss.model.project.scan;

import edu.lorvero.sss.measure.TimeDuration;
import edu.lorvero.sss.model.resource.Resource;
import edu.lorvero.sss.model.source.Source;
import edu.lorvero.sss.model.source.SourceCatalogEntry;
import edu.lorvero.sss.model.source.SourceLookupTable;
import edu.lorvero.sss.util.Identifiable;
import edu.lorvero.sss.util.ObjectUtility;

import java.util.Date;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * SwitchSetting is a container for a {@link Source}, a {@link Resource},
 * and a time specification (type and duration).
 */
@XmlType(propOrder = {"xmlSource", "xmlSourceLookupTable", "resource",
                      "timeAtSetting", "useForAutophasing"})
public class SwitchSetting
    implements Cloneable
{
	// Used at construction and whenever setDurationType gets null. setDurationType checks
	// isDuration after substituting this value, so it must be a duration type for a null argument
	// to be accepted.
	private static final ScanTimeType DEFAULT_TYPE =
        ScanTimeType.ON_SOURCE_SIDEREAL;

    // simple properties
	private Long id;
    private SourceCatalogEntry sourceCatalogEntry;
    private Resource           resource;
    private TimeDuration       timeAtSetting;
    private ScanTimeType       durationType;
    private boolean            useForAutophasing;

    // containing scan
    private SwitchingScan scan;  // has a

    // database persistence
    private Long rowVersion = null;

	/**
	 * Constructs an empty SwitchSetting object.
	 */
	public SwitchSetting() {
        id                = Identifiable.UNIDENTIFIED;
        sourceCatalogEntry     = null;
        resource          = null;
        // Kept non-null: the setter replaces null with an empty duration, and clone, equals and
        // hashCode dereference this field without a check.
        timeAtSetting = new TimeDuration();
        // Assigned directly, so the constructor bypasses the isDuration check in setDurationType.
        durationType = DEFAULT_TYPE;
		useForAutophasing = false;
		scan = null;
	}

    /**
     * Sets the source or source lookup table for the switching setting.
     *
     * @param sce the {@link SourceCatalogEntry} to be associated (may be <code>null</code>).
     */
    public void setSourceCatalogEntry(SourceCatalogEntry sce) {
        sourceCatalogEntry = sce;
    }

    /**
     * Returns the {@link SourceCatalogEntry} associated with this instance; possibly
     * <code>null</code>.  Contrast to {#getSource}, which returns the
     * {@link Source} of the entry for a given date.
     */
    @XmlTransient
    public SourceCatalogEntry getSourceCatalogEntry() {
        return sourceCatalogEntry;
    }

    /**
     * Returns the {@link Source} associated with this instance; possibly
     * <code>null</code>.  If the entry for this setting is a {@link SourceLookupTable},
     * then this will return the {@link Source} for the current date.<br>
     *
     * @return a {@link Source} object for the current date,
     * 		   or <code>null</code> if this switch has no source catalog entry.
     */
    public Source getSource() {
        // Each call uses the current time, so with a lookup table two calls can return different
        // sources.
        return getSource(new Date());
    }

    /**
     * Returns the {@link Source} associated with this instance; possibly
     * <code>null</code>.  If the entry for this setting is a {@link SourceLookupTable},
     * then this will return the {@link Source} for the specified date.<br>
     *
     * @param dateTime return the source for this {@link Date}.
     * @return a {@link Source} object for the specified date,
     * 		   or <code>null</code> if this switch has no source catalog entry.
     */
    public Source getSource(Date dateTime) {
        Source rv = null;
        if (sourceCatalogEntry != null) {
            rv = sourceCatalogEntry.get(dateTime);
        }
        return rv;
    }

    /**
     * Sets the resource for the switching setting.
     *
     * @param newResource a {@link Resource} object
     */
    public void setResource(Resource newResource) {
        resource = newResource;
    }

	/**
	 * Gets the resource for the switching setting.
	 *
	 * @return a {@link Resource} object
	 */
	public Resource getResource() {
	    return resource;
	}

	/**
	 * Sets the duration to be spent at this switching setting.
	 *
	 * @param duration a {@link TimeDuration} object
	 */
    public void setTimeAtSetting(TimeDuration duration) {
        // Null becomes an empty duration rather than clearing the field.
        timeAtSetting = (duration == null ? new TimeDuration() : duration);
    }

	/**
	 * Gets the duration to be spent at this switching setting.
	 *
	 * @return a {@link TimeDuration} object
	 */
	public TimeDuration getTimeAtSetting() {
	    return timeAtSetting;
	}

	/**
	 * Sets the type (i.e. method) used to apply duration to the scan.  This
	 * should be a duration type of {@link ScanTimeType} (i.e. the
	 * <code>isDuration()</code> method for the type should return
	 * <code>true</code>).
	 *
     * @param newType a {@link ScanTimeType}
	 */
	@XmlAttribute(required = true)
    public void setDurationType(ScanTimeType newType) {
        // Null selects the default instead of clearing the type. A non-duration type throws and
        // leaves the current type unchanged.
        if (newType == null) {
            newType = DEFAULT_TYPE;
        }
        if (!newType.isDuration()) {
            throw new IllegalArgumentException("newType '" + newType +
                                               "' must be a duration type.");
        }
        durationType = newType;
    }

	/**
	 * Gets the duration method for this switching setting.
	 *
     * @return a {@link ScanTimeType}.
	 */
	public ScanTimeType getDurationType() {
	    return durationType;
	}

	/**
	 * Sets a flag indicating whether or not this setting should be used for autophasing.
	 *
	 * @param use value of the use for autophasing flag.
	 */
	public void setUseForAutophasing(boolean use) {
		useForAutophasing = use;
	}

	/**
	 * Gets a flag indicating whether or not this setting should be used for autophasing.
	 *
	 * @return value of the use for autophasing flag.
	 */
	public boolean getUseForAutophasing() {
		return useForAutophasing;
	}


    /**
     * Associates this switch setting with the {@link SwitchingScan} instance
     * that contains this setting. This should only be used internally, which
     * is why it is package protected.
     *
     * @param container the {@link SwitchingScan} that uses this setting
     */
    void setScan(SwitchingScan container) {
        // Moving to a different container removes this setting from the old container's list; it
        // is not added to the new one. The old scan's getSwitchSettings first calls setScan(old)
        // on every setting. For this one, scan still equals old at that moment, so the nested call
        // does nothing. That is why scan is reassigned only after the removal.
        if (scan != container && scan != null) {
            scan.getSwitchSettings().remove(this);
        }
        scan = container;
    }

    /**
     * Sets the time duration attributes (type and duration) from the
     * <code>newSpec</code>.  
     * NOTE: This method is not in sync with the bean specification, but
     *       rather is an attempt to use a composite object for the 
     *       setAttribute parameters.  It should be noted that the composite
     *       object must implement the bean pattern.
     * 
     * @param newSpec new time specification
     */
    @XmlTransient
    public void setTimeSpec(ScanTimeSpecification newSpec) {
        // newSpec must not be null. The type is set first, so if it is rejected the duration is
        // left as it was.
        setDurationType(newSpec.getTimeType());
        setTimeAtSetting(newSpec.getDuration());
    }

    /**
     * Gets the time duration attribute type and duration in one object.
     * @return {@link ScanTimeSpecification} that contains the type and
     * duration information.
     */
    public ScanTimeSpecification getTimeSpec() {
        ScanTimeSpecification spec = new ScanTimeSpecification();
        spec.set(durationType, timeAtSetting);
        return spec;
    }

    // Used only by XML binding. Both XML setters write the same single field.
    private void setXmlSource(Source newSource) {
        setSourceCatalogEntry(newSource);
    }

    @XmlElement(name="source")
    private Source getXmlSource() {
        SourceCatalogEntry sce = getSourceCatalogEntry();
        // At most one of the two XML getters returns non-null for any entry, so output holds a
        // source or a sourceLookupTable, never both. An entry of another type is written as
        // neither.
        return (sce instanceof Source ? (Source)sce : null);
    }

    private void setXmlSourceLookupTable(SourceLookupTable newTable) {
        setSourceCatalogEntry(newTable);
    }

    @XmlElement(name="sourceLookupTable")
    private SourceLookupTable getXmlSourceLookupTable() {
        SourceCatalogEntry sce = getSourceCatalogEntry();
        return (sce instanceof SourceLookupTable ?
                (SourceLookupTable)sce : null);
    }

    public String toString() {
        StringBuilder buff = new StringBuilder();
        buff.append(sourceCatalogEntry == null ? null : sourceCatalogEntry.getName());
        buff.append(',').append(resource == null ? null : resource.getName());
        buff.append(',').append(timeAtSetting);
        buff.append(',').append(durationType);
        buff.append(',').append(useForAutophasing);
        return buff.toString();
    }

    // The copy is detached. The id is reset to UNIDENTIFIED and rowVersion is cleared. The
    // duration, entry and resource are copied, and the container is dropped.
    public SwitchSetting clone() {
        SwitchSetting clone = null;
        try {
            clone = (SwitchSetting)super.clone();
            clone.id = Identifiable.UNIDENTIFIED;
            clone.rowVersion = null;
            clone.timeAtSetting = timeAtSetting.clone();
            if (sourceCatalogEntry != null) {
                clone.sourceCatalogEntry = sourceCatalogEntry.cloneItem();
            }
            if (resource != null) {
                clone.resource = resource.cloneItem();
            }
            // If the copy kept the original's scan, setScan on the copy would remove from that
            // scan's list. remove matches by equals, which the copy satisfies, so it could drop
            // the original.
            clone.scan = null;
        }
        catch (Exception ex) {
            // Any exception from the nested copies is rethrown unchecked.
            throw new RuntimeException(ex);
        }
        return clone;
    }

    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (o == this) {
            return true;
        }
        // An exact class match is required, so a subclass instance is never equal.
        if (!o.getClass().equals(this.getClass())) {
            return false;
        }
        SwitchSetting other = (SwitchSetting)o;
        // id, rowVersion and scan are left out, so a fresh clone equals its source.
        if (!this.durationType.equals(other.durationType)) {
            return false;
        }
        if (!ObjectUtility.objectsAreEqual(this.sourceCatalogEntry,other.sourceCatalogEntry)) {
            return false;
        }
        if (!ObjectUtility.objectsAreEqual(this.resource,other.resource)) {
            return false;
        }
        if (     !this.timeAtSetting.equals(other.timeAtSetting)
            ||  this.useForAutophasing != other.useForAutophasing) {
            return false;
        }
        return true;
    }

    public int hashCode() {
        int result = 17;
        // Null entry or resource adds nothing to the hash.
        if (sourceCatalogEntry != null) {
            result = 37 * result + this.sourceCatalogEntry.hashCode();
        }
        if (resource != null) {
            result = 37 * result + this.resource.hashCode();
        }
        result = 37 * result + this.durationType.hashCode();
        result = 37 * result + this.timeAtSetting.hashCode();
        // Boolean hashes as 1231 for true and 1237 for false.
        result = 37 * result + (new Boolean(useForAutophasing)).hashCode();
        return result;
    }
}
