/*
 * Models one subband of a correlator baseband: a frequency range stored relative to its owning
 * baseband, plus a name, comments, priority, requantization bits and a list of correlation product
 * groups, all bound to XML through JAXB accessors. Setters for width and center clamp the range so
 * it stays inside the container's bandwidth, and the proxied methods convert between that
 * baseband-relative center and the baseband's proxied sky range. A sky center set before any
 * baseband is attached is held raw and flagged, then converted once setContainer supplies a
 * baseband. Subclasses supply concrete product groups through makeCorrelationProductGroup, which
 * both adding and cloning rely on.
 */
package edu.lorvero.sss.model.resource;

import edu.lorvero.sss.astronomy.VelocityConvention;
import edu.lorvero.sss.math.MathUtil;
import edu.lorvero.sss.measure.Frequency;
import edu.lorvero.sss.measure.FrequencyRange;
import edu.lorvero.sss.measure.LinearVelocity;
import edu.lorvero.sss.model.ModelUtility;
import edu.lorvero.sss.util.Identifiable;
import edu.lorvero.sss.util.ObjectUtility;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB writes the bound properties in this order; the names are the accessor properties, not the
 * field names.
 */
@XmlType( propOrder = {
    "nullableName", "freqRange", "requantizationBits", "priority", "nullableComments"
} )
public abstract class CorrelatorSubbandAbs
    implements CorrelatorSubband {

    private Long id;

    private String name;

    private CorrelatorBasebandAbs baseband;

    private String comments;

    private int priority;

    private boolean resistBbShift;

    private FrequencyRange freqRange;

    // True only while the stored center is an unconverted sky frequency set with no baseband;
    // setContainer converts it and clears the flag, and any setFreqRange call clears it too.
    private transient boolean setSkyFreqWithNoBb;

    private int requantizationBits;

    private List<CorrelationProductGroupAbs> productGroups;

    private BandwidthHelper bwHelper;

    @SuppressWarnings("unused")
    private Long rowVersion = null;

    @SuppressWarnings("unused")
    private int idx;

    // Every setter is called with the flag still false, so setContainer(null) triggers no
    // conversion; requantizationBits stays at the int default of 0.
    protected CorrelatorSubbandAbs() {
        // New objects start out unidentified
        setId( Identifiable.UNIDENTIFIED );
        setContainer( null );
        setNullableName( null );
        setNullableComments( null );
        setPriority( 0 );
        setFreqRange( new FrequencyRange() );
        setProdGrpList( new ArrayList<CorrelationProductGroupAbs>() );
        setResistBasebandShift( false );
        bwHelper = new BandwidthHelper(this);
    }

    public Long getId() {
        return id;
    }

    private void setId(Long id) {
        this.id = id;
    }

    // Resets identity for this subband and cascades to every product group, so the whole tree can
    // be stored again as new rows.
    public void clearId() {
        setId( Identifiable.UNIDENTIFIED );
        rowVersion = null;
        for( CorrelationProductGroupAbs group : getProdGrpList() ) {
            group.clearId();
        }
    }

    @XmlTransient
    public void setName(String newName) {
        ModelUtility mu = ModelUtility.getSharedInstance();

        // Illegal names throw without changing the stored name; the nullable setter bypasses this
        // check for JAXB.
        if (mu.isLegalName(newName)) {
            setNullableName(newName);
        } else {
            throw mu.illegalNameException(newName);
        }
    }

    public String getName() {
        String n = getNullableName();
        return (n == null) ? "" : n;
    }

    @XmlAttribute( required = false, name = "name" )
    protected String getNullableName() {
        return name;
    }

    private void setNullableName(String newName) {
        name = newName;
    }

    @XmlAttribute( required = false )
    public void setPriority(int newPriority) {
        priority= newPriority;
    }

    public int getPriority() {
        return priority;
    }

    // The default priority of 0 marks a subband that cannot be sacrificed; any positive value
    // allows it.
    public boolean canBeSacrificed() {
        return getPriority() > 0;
    }

    void setIdx(int idx) {
        this.idx = idx;
    }

    @XmlElement( name = "comments" )
    protected String getNullableComments() {
        return comments;
    }

    private void setNullableComments(String replacementComments) {
        comments= replacementComments;
    }

    @XmlTransient
    public void setComments(String replacementComments) {
        setNullableComments(replacementComments);
    }

    // Null or empty text is ignored. Appending "b" to "a" yields "a", the platform line separator,
    // then "b"; with no prior comments the result is just "b".
    public void appendComments(String additionalComments) {
        if ((additionalComments != null) && !(additionalComments.isEmpty())) {
            String c = getComments();
            if (! c.isEmpty()) {
                c += System.getProperty("line.separator");
            }
            setNullableComments(c + additionalComments);
        }
    }

    public String getComments() {
        String c = getNullableComments();
        return (c == null) ? "" : c;
    }

    public boolean hasComments() {
        return ! getComments().isEmpty();
    }

    // Returns the live range for XML binding; outside code should use getFrequencyRange, which
    // hands back a clone.
    @XmlElement( name = "frequencyRange" )
    protected FrequencyRange getFreqRange() {
        return freqRange;
    }

    private void setFreqRange(FrequencyRange newRange) {
        freqRange = (newRange == null) ? new FrequencyRange() : newRange;
        setSkyFreqWithNoBb = false;
    }

    public Frequency getAllowableBandwidthFor( Frequency frequency) {
        return bwHelper.getAllowableBandwidthFor(frequency);
    }

    public Frequency getAllowableBandwidthClosestTo( Frequency frequency) {
        return bwHelper.getAllowableBandwidthClosestTo(frequency);
    }

    // The width is first snapped to the closest allowed bandwidth, then the center is passed back
    // through setCentralFrequency so the wider range is pulled back inside the baseband. Example:
    // baseband 2 GHz, center 1.8 GHz, new width 500 MHz gives a maximum center of 1.75 GHz, so the
    // center moves down.
    @XmlTransient
    public void setBandwidth(Frequency newWidth) {
        if (newWidth == null) {
            throw new IllegalArgumentException("Cannot set bandwidth of subband to NULL.");
        }
        newWidth = getAllowableBandwidthClosestTo(newWidth);
        getFreqRange().setCenterAndWidth(getFreqRange().getCenterFrequency(), newWidth);
        setCentralFrequency( // keeps it within the container's range
        getCentralFrequency());
    }

    public Frequency getBandwidth() {
        return getFreqRange().getWidth();
    }

    public LinearVelocity getVelocityWidth() {
        return VelocityConvention.RADIO
            .getApproximateVelocityCoverage(getProxiedRange());
    }

    // Only the upper bound is applied here. A center above baseband bandwidth minus half the
    // subband width is lowered to that value; the width is kept.
    @XmlTransient
    public void setCentralFrequency(Frequency newCenter) {
        if (newCenter == null) {
            throw new IllegalArgumentException("Cannot set center of subband to NULL.");
        }
        // Keep in valid range
        Frequency maxCenter = getMaximumCentralFrequency();
        if (newCenter.compareTo(maxCenter) > 0) {
            newCenter = maxCenter;
        }
        getFreqRange().setCenterAndWidth(
                newCenter,
                getFreqRange().getWidth());
    }

    public Frequency getCentralFrequency() {
        return getFreqRange().getCenterFrequency();
    }

    public Frequency getMinimumCentralFrequency() {
        return getFreqRange().getWidth().divideBy("2.0");
    }

    // Example: a 2 GHz baseband and a 500 MHz subband give 2 GHz - 250 MHz = 1.75 GHz. With no
    // baseband there is no limit, so infinity is used.
    public Frequency getMaximumCentralFrequency() {
        // Default is in case container null
        Frequency maxCenter = new Frequency( MathUtil.POSITIVE_INFINITY );
        if (getContainer() != null) {
            Frequency halfBw = getFreqRange().getWidth().divideBy("2.0");
            maxCenter = getContainer().getBandwidth().subtract(halfBw);
        }
        return maxCenter;
    }

    public FrequencyRange getFrequencyRange() {
        return getFreqRange().clone();
    }

    // Maps the baseband-relative center into the baseband's proxied range and keeps the width. For
    // a reversed baseband proxied at 100–102 GHz, a subband center of 0.5 GHz lands at 102 - 0.5 =
    // 101.5 GHz. Without a baseband, a copy of the stored range is returned.
    public FrequencyRange getProxiedRange() {
        FrequencyRange answer;
        CorrelatorBasebandAbs bb = getContainer();
        if (bb != null) {
            FrequencyRange bbProxiedRange = bb.getProxiedRange();
            Frequency sbProxyCenter = getFreqRange().getCenterFrequency();
            if (bb.proxiedRangeIsReversed()) {
                sbProxyCenter = bbProxiedRange.getHighFrequency().subtract(sbProxyCenter);
            } else {
                sbProxyCenter.add(bbProxiedRange.getLowFrequency());
            }
            answer = new FrequencyRange().setCenterAndWidth(
                    sbProxyCenter,
                    getFreqRange().getWidth());
        } else {
            answer = getFreqRange().clone();
        }
        return answer;
    }

    // Inverse of getProxiedRange. Example: a non-reversed baseband starting at 100 GHz turns sky
    // center 100.75 GHz into 0.75 GHz, which setCentralFrequency then clamps. With no baseband the
    // sky value is stored as is and flagged for conversion later.
    public void setCentralProxiedFrequency(Frequency newSkyCenter) {
        CorrelatorBasebandAbs bb = getContainer();
        Frequency center;
        if (bb != null) {
            FrequencyRange bbProxiedRange = bb.getProxiedRange();
            if (bb.proxiedRangeIsReversed()) {
                center = bbProxiedRange.getHighFrequency().subtract(newSkyCenter);
            } else {
                center = newSkyCenter.clone()
                             .subtract(bbProxiedRange.getLowFrequency());
            }
        } else {
            center = newSkyCenter;
            setSkyFreqWithNoBb = true;
        }
        setCentralFrequency(center);
    }

    // A reversed proxied range is reported as lower sideband and a normal one as upper; with no
    // baseband the subband counts as upper sideband.
    public boolean proxiedRangeIsReversed() {
        CorrelatorBasebandAbs bb = getContainer();
        return (bb == null) ? false : bb.proxiedRangeIsReversed();
    }

    public boolean isLowerSideband() {
        return proxiedRangeIsReversed();
    }

    public boolean isUpperSideband() {
        return ! proxiedRangeIsReversed();
    }

    // Takes the smaller of the two gaps between this subband's edges and its grid cell's edges.
    // For cell 1000–1500 MHz and subband 1100–1300 MHz, the gaps are 100 and 200, so 100 is
    // returned. With no baseband a default Frequency is returned.
    public Frequency getDistanceToNearestGridBoundary() {
        Frequency distance = null;
        CorrelatorBaseband bb = getBaseband();
        if (bb != null) {
            FrequencyRange cellRange = getGridCell();
            Frequency distLeft = getFreqRange().getLowFrequency().subtract(cellRange.getLowFrequency());
            Frequency distRight = cellRange.getHighFrequency().subtract(getFreqRange().getHighFrequency());
            distance = (distLeft.compareTo(distRight) < 0) ? distLeft : distRight;
        } else {
            distance = new Frequency();
        }
        return distance;
    }

    public FrequencyRange getGridCell() {
        FrequencyRange cell;
        CorrelatorBaseband bb = getBaseband();
        if (bb != null) {
            Frequency sbCenter = getFreqRange().getCenterFrequency();
            Frequency lowGridLine = null;
            Frequency highGridLine = new Frequency();

            for (Frequency gridLine : bb.getSubbandGrid()) {
                lowGridLine = highGridLine;
                highGridLine = gridLine;
                if (highGridLine.compareTo(sbCenter) >= 0) {
                    break;
                }
            }

            if (lowGridLine == null) {
                lowGridLine = highGridLine;
                highGridLine = bb.getBandwidth();
            }
            cell = new FrequencyRange(lowGridLine, highGridLine);
        } else {
            cell = getFrequencyRange();
        }
        return cell;
    }

    public int getRequantization() {
        return getRequantizationBits();
    }

    @XmlAttribute(required=true)
    private int getRequantizationBits() {
        return requantizationBits;
    }

    protected void setRequantizationBits(int newBits) {
        requantizationBits = newBits;
    }

    protected abstract CorrelationProductGroupAbs makeCorrelationProductGroup();

    // The copy protects the internal list, but the group objects themselves are shared with the
    // caller.
    public List<CorrelationProductGroup> getCorrelationProductGroups() {
        return new ArrayList<CorrelationProductGroup>(getProdGrpList());
    }

    public CorrelationProductGroupAbs addNewCorrelationProductGroup() {
        CorrelationProductGroupAbs newGroup = makeCorrelationProductGroup();
        getProdGrpList().add(newGroup);
        return newGroup;
    }

    // List.remove matches by equals, so the first group equal to the argument is removed, not
    // necessarily the same instance.
    public void removeCorrelationProductGroup(CorrelationProductGroup unwantedGroup) {
        getProdGrpList().remove(unwantedGroup);
    }

    private void setProdGrpList(
        List<CorrelationProductGroupAbs> replacementList) {
        productGroups = (replacementList == null) ? new ArrayList<CorrelationProductGroupAbs>()
                                                 : replacementList;
    }

    protected List<CorrelationProductGroupAbs> getProdGrpList() {
        return productGroups;
    }

    // Restores each group's back-reference to this subband after loading, since the persisted list
    // does not carry that link.
    protected void createdProdGrpsFromPersistentStore() {
        for( CorrelationProductGroupAbs p : getProdGrpList() ) {
            p.setContainer(this);
        }
    }

    @Override
    public CorrelatorBaseband getBaseband() {
        return getContainer();
    }

    // Attaching a baseband completes a pending sky-center conversion. The flag is cleared before
    // the conversion call, so the conversion runs only once.
    protected void setContainer(CorrelatorBasebandAbs newContainer) {
        baseband = newContainer;
        if (setSkyFreqWithNoBb && (baseband != null)) {
            setSkyFreqWithNoBb = false;
            setCentralProxiedFrequency(getCentralFrequency());
        }
    }

    protected CorrelatorBasebandAbs getContainer() {
        return baseband;
    }

    public void host(CorrelatorSubbandVisitor visitor) {
        visitor.visit(this);
    }

    // isDone is checked before each group, so a visitor can stop the walk early and the remaining
    // groups are skipped.
    public void host(CorrelationProductGroupVisitor visitor) {
        for( CorrelationProductGroupAbs group : getProdGrpList() ) {
            if (visitor.isDone()) {
                return;
            }
            group.host(visitor);
        }
    }

    @XmlAttribute
    public void setResistBasebandShift(boolean resist) {
        resistBbShift = resist;
    }

    public boolean getResistBasebandShift() {
        return resistBbShift;
    }

    // The shallow super.clone shares the range, the group list and the helper, so each is rebuilt
    // for the copy. The copy is also detached from its baseband and identity. The flag is copied
    // after setFreqRange because that call clears it.
    public CorrelatorSubbandAbs clone() {
        CorrelatorSubbandAbs clone = null;

        try {
            clone = (CorrelatorSubbandAbs)super.clone();

            clone.setId( Identifiable.UNIDENTIFIED );
            clone.rowVersion = null;
            clone.setContainer(null);
            clone.bwHelper = new BandwidthHelper(clone);
            clone.setFreqRange( getFreqRange().clone() );
            clone.setSkyFreqWithNoBb = setSkyFreqWithNoBb;

            // We must also clone correlation product groups.
            clone.setProdGrpList( new ArrayList<CorrelationProductGroupAbs>() );
            // Groups come from the clone's own factory and are filled by copyInto, so they are
            // created by the clone rather than shared with the original.
            for( CorrelationProductGroupAbs thisGroup : getProdGrpList() ) {
                CorrelationProductGroupAbs newGroup = clone.makeCorrelationProductGroup();
                thisGroup.copyInto( newGroup );
                clone.getProdGrpList().add(newGroup);
            }
        }
        catch( Exception ex ) {
            throw new RuntimeException( ex );
        }

        return clone;
    }

    // The classes must match exactly, and id, baseband and row version are ignored. Groups are
    // compared by membership with equal list sizes, so their order does not matter, and one of the
    // other's groups may match more than one of this subband's groups.
    public boolean equals( Object o ) {

        if ( o == this ) return true;

        if ( o == null ) return false;

        if ( ! o.getClass().equals( this.getClass() ) ) return false;

        CorrelatorSubbandAbs other = (CorrelatorSubbandAbs) o;

        if ( ! ( other.getResistBasebandShift() == this.getResistBasebandShift() &&
                 other.getRequantizationBits() == this.getRequantizationBits() &&
                 other.getPriority() == this.getPriority() &&
                 ObjectUtility.objectsAreEqual( this.getNullableName(),
                                                other.getNullableName() ) &&
                 ObjectUtility.objectsAreEqual( this.getNullableComments(),
                                                other.getNullableComments() ) &&
                 other.getFreqRange().equals( this.getFreqRange() ) ) ) {

            return false;
        }

        if ( other.getProdGrpList().size() != this.getProdGrpList().size() ) {
            return false;
        }

        for( CorrelationProductGroupAbs thisGroup : this.getProdGrpList() ) {
            boolean found = false;

            for( CorrelationProductGroupAbs otherGroup : other.getProdGrpList() ) {
                if ( otherGroup.equals( thisGroup ) ) {
                    found = true;
                    break;
                }
            }

            if ( ! found ) {
                return false;
            }
        }

        return true;
    }

    // Uses the same fields as equals, but only the group count and not the groups themselves, so
    // lists holding the same groups in a different order still hash alike.
    public int hashCode() {
        int result = 17;

        if ( this.getNullableName() != null ) {
            result = 37 * result + this.getNullableName().hashCode();
        }

        if ( this.getNullableComments() != null ) {
            result = 37 * result + this.getNullableComments().hashCode();
        }

        result = 37 * result + Boolean.valueOf( this.getResistBasebandShift() ).hashCode();
        result = 37 * result + this.getRequantizationBits();
        result = 37 * result + this.getPriority();

        result = 37 * result + this.getFreqRange().hashCode();
        result = 37 * result + this.getProdGrpList().size();

        return result;
    }
}
