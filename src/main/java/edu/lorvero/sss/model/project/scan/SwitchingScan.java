package edu.lorvero.sss.model.project.scan;

import edu.lorvero.sss.measure.TimeDuration;
import edu.lorvero.sss.model.resource.Resource;
import edu.lorvero.sss.model.source.Source;
import edu.lorvero.sss.model.source.SourceCatalogEntry;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <code>SwitchingScan</code> is a {@link Scan} that consists of a
 * collection of {@link SwitchSetting}s for which time is allocated.
 */
@XmlRootElement
@XmlType(propOrder={"timeOnTarget", "applyAutoPhasing", "switchSettings"})
public class SwitchingScan extends Scan {
    // simple properties
    private TimeDuration        timeOnTarget;
    private boolean             applyAutoPhasing;
    private List<SwitchSetting> switchSettings;

    /**
     * Constructs an empty SwitchingScan object.
     */
    SwitchingScan(){
        // The fields below start non-null, and the setters keep them that way.
        super();
        timeOnTarget     = new TimeDuration();
        applyAutoPhasing = false;
        switchSettings   = new ArrayList<SwitchSetting>();
    }

    /**
     * Sets the time to be spent "on target".  A <code>null</code> duration
     * is replaced by a new, empty duration.
     * 
     * @param duration new duration
     */
    public void setTimeOnTarget(TimeDuration duration) {
        timeOnTarget = (duration == null ? new TimeDuration() : duration);
    }

    /**
     * Gets the time to be spent "on target".
     * 
     * @return duration
     */
    public TimeDuration getTimeOnTarget() {
        return timeOnTarget;
    }

    /**
     * Sets a flag indicating whether or not the data should be auto-phased.
     * 
     * @param apply off (false) or on (true)
     */
    public void setApplyAutoPhasing(boolean apply) {
        applyAutoPhasing = apply;
    }

    /**
     * Gets the auto-phasing flag.
     * 
     * @return auto-phasing is active (true), else off (false)
     */
    public boolean getApplyAutoPhasing() {
        return applyAutoPhasing;
    }

    /**
     * Replaces the entire list of {@link SwitchSetting}s.  A <code>null</code>
     * list is replaced by a new, empty list.
     * 
     * @param replacementList new list of settings
     */
    public void setSwitchSettings(List<SwitchSetting> replacementList) {
        // The given list is stored as is, not copied, so later changes by the caller show through.
        // Its settings are linked to this scan only when getSwitchSettings is next called.
        switchSettings = (replacementList == null ? new ArrayList<SwitchSetting>() : replacementList);
    }

    /**
     * Gets the list of <code>SwitchSetting</code>s.
     * 
     * @return list of settings
     */
    @XmlElementWrapper(name="settings")
    @XmlElement(name="switchSetting")
    public List<SwitchSetting> getSwitchSettings() {
        // Every read re-links each setting to this scan, which covers lists from setSwitchSettings
        // or XML. Because setScan removes a setting from its previous scan's list, reading this
        // list can shrink another scan's list that held the same setting.
        for (SwitchSetting ss : switchSettings) {
            ss.setScan(this);
        }
        return switchSettings;
    }

    /**
     * Gets all the {@link Source} instances used in this <code>SwitchingScan</code>.
     *
     * @param dateTime the date and time for which to get the {@link Source}, where
     * that {@link Source} is dependent upon the {@link SourceCatalogEntry}
     * @return set of <code>Source</code> objects.
     */
    public Set<Source> getSources(Date dateTime) {
        Set<Source> sources = new HashSet<Source>();
        // The scan's own source and each setting's source go in as returned. A HashSet keeps at
        // most one null among them.
        sources.add(getSource(dateTime));
        // This iterates the field, not getSwitchSettings, so no re-linking happens here.
        for (SwitchSetting setting : switchSettings) {
            sources.add(setting.getSource(dateTime));
        }
        return sources;
    }

    /**
     * Gets all the {@link SourceCatalogEntry} instances used in this <code>SwitchingScan</code>.
     * 
     * @return set of <code>SourceCatalogEntry</code> objects.
     */
    public Set<SourceCatalogEntry> getSourceCatalogEntries() {
        Set<SourceCatalogEntry> entries = new HashSet<SourceCatalogEntry>();
        entries.add(getSourceCatalogEntry());
        for (SwitchSetting setting : switchSettings) {
            entries.add(setting.getSourceCatalogEntry());
        }
        return entries;
    }

    /**
     * Gets all the {@link Resource} instances used in this <code>SwitchingScan</code>.
     * 
     * @return set of <code>Resource</code> objects.
     */
    public Set<Resource> getResources() {
        Set<Resource> resources = new HashSet<Resource>();
        Resource      r         = getResource();
        // A scan without a resource adds nothing for itself.
        if (r != null) {
            resources.add(r);
        }
        for (SwitchSetting setting : switchSettings) {
            r = setting.getResource();
            if (r != null) {
                resources.add(r);
            }
        }
        return resources;
    }

    /**
     * Produces a short description of the scan
     *
     * @return description of the scan
     */
    public String toSummaryString() {
        StringBuilder buff = new StringBuilder(super.toSummaryString());
        buff.append(", timeOnTgt=").append(timeOnTarget);
        buff.append(", applyAutoPhas=").append(applyAutoPhasing);
        buff.append(", switchCnt=").append(this.switchSettings.size());
        return buff.toString();
    }

    public SwitchingScan clone() {
        SwitchingScan clone = null;
        try {
            // The settings are copied into a new list so the two scans never share one. The copies
            // have no container until the clone's getSwitchSettings links them.
            clone = (SwitchingScan)super.clone();
            clone.timeOnTarget   = timeOnTarget.clone();
            clone.switchSettings = new ArrayList<SwitchSetting>();
            for (SwitchSetting ss : this.switchSettings) {
                clone.switchSettings.add(ss.clone());
            }
        }
        catch (Exception ex) {
            throw new RuntimeException(ex);
        }
        return clone;
    }

    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // check super class parts
        else if (!super.equals(o)) {
            return false;
        }
        SwitchingScan other = (SwitchingScan)o;
        // List equality is order-sensitive and uses SwitchSetting.equals, which ignores ids, so a
        // cloned scan compares equal.
        return (       other.applyAutoPhasing    == this.applyAutoPhasing
                    && other.timeOnTarget.equals(this.timeOnTarget)
                    && other.switchSettings.equals(this.switchSettings));
    }

    public int hashCode() {
        int result = 37 * super.hashCode();
        // Boolean hashes as 1231 for true and 1237 for false.
        result = 37 * result + (new Boolean(this.applyAutoPhasing)).hashCode();
        result = 37 * result + this.timeOnTarget.hashCode();
        result = 37 * result + this.switchSettings.hashCode();
        return result;
    }
}
