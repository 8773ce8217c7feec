package edu.lorvero.sss.model.project.scan;

import edu.lorvero.sss.measure.LocalSiderealTime;
import edu.lorvero.sss.measure.TimeDuration;
import edu.lorvero.sss.model.project.NormalSchedBlock;
import edu.lorvero.sss.model.resource.CorrelatorName;
import edu.lorvero.sss.model.resource.Resource;
import edu.lorvero.sss.model.resource.evla.EvlaWidarConfiguration;
import edu.lorvero.sss.model.source.Source;
import edu.lorvero.sss.util.ObjectUtility;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlIDREF;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

@XmlType(propOrder={"scanSourceEnd"})
@XmlRootElement
public class OtfMosaicScan extends Scan {
    
    private Source sourceEnd;
    private int numberOfSteps;
    private int integrationsPerStep;
    
    
    OtfMosaicScan() {
        initialize();
    }
    
    private void initialize() {
        
        // Both counts must be at least 1, and 1 is the smallest value the setters accept. This
        // runs from both the constructor and reset().
        setNumberOfSteps(1);
        setIntegrationsPerStep(1);
    }
    
    
    /**
     * Return this item back to its default state.
     */
    @Override
    public void reset() {
        
        super.reset();
        
        initialize();
        
        // Uses the raw setter so that clearing the end source does not go through the scheduling
        // block.
        setScanSourceEnd(null);
    }
    
    
    /**
     * Use this method rather than {@link #setSourceEnd(Source)} during
     * object hydration.  (setSourceEnd relies on non-null bidirectional
     * references, that are not set before object hydration.)
     * 
     * @param s  The source being set.
     */
    @XmlIDREF      // NOTE: This must match the field name returned by the
                   //       getter method (i.e., getScanSourceEnd) that is called
                   //       when serializing.  Using wrong name can cause failure.
    private void setScanSourceEnd(Source s) {
        this.sourceEnd = s;
    }
    
    
    /**
     * Use this method rather than {@link #getSourceEnd()} during
     * object serialization.  (getSourceEnd and getSourceEnd(date)
     * incorporate source ephemeris data into their return values.)
     * 
     * @return  The raw source for the end source.  This will not always take into
     *      account ephemeris data.
     */
    private Source getScanSourceEnd() {
        return sourceEnd;
    }
    
    
    // JAXB serializes the end source through the private getScanSourceEnd/setScanSourceEnd pair
    // instead of this property.
    @XmlTransient  // Instead we hit it back from the scheduling block.
    public void setSourceEnd(Source newSource) {
        
        Source acceptedSource = newSource;
        
        if ( newSource != null ) {
            
            NormalSchedBlock sb = getSchedulingBlock();
            if ( sb != null ) {
                
                // The scheduling block may return a different instance from the one passed in, and
                // the returned one is stored so the scan and the block refer to the same source.
                // With no block, the given source is kept as is.
                acceptedSource = sb.addSource(newSource);
            }
        }
        
        // A null source clears the end source without consulting the scheduling block.
        setScanSourceEnd(acceptedSource);
    }
    
    
    public Source getSourceEnd() {
        // Resolves the end source as of the current instant.
        return getSourceEnd(new Date());
    }
    
    
    public Source getSourceEnd(Date dateTime) {
        
        Source src = getScanSourceEnd();
        // A null end source stays null. Otherwise the source is resolved for the given time.
        return ( src == null ? null : src.get(dateTime) );
    }
    
    
    @XmlTransient
    public void setSourceStart(Source newSource) {
        setSourceCatalogEntry(newSource);
    }
    
    
    public Source getSourceStart() {
        return getSource();
    }
    
    
    public Source getSourceStart(Date dateTime) {
        return getSource(dateTime);
    }
    

    @XmlAttribute(required=true)
    public void setNumberOfSteps(int newNumber)
        throws IllegalArgumentException {
        
        // Any value below 1 is rejected, and 1 itself is accepted.
        if ( newNumber < 1 ) {
            throw new IllegalArgumentException(
                    "Cannot have '" + newNumber + "' number of steps; must be > 1.");
        }
        
        this.numberOfSteps = newNumber;
    }
    
    
    public int getNumberOfSteps()
    {
        return numberOfSteps;
    }
    
    
    @XmlAttribute(required=true)
    public void setIntegrationsPerStep(int newCount) {
        
        if ( newCount < 1 ) {
            throw new IllegalArgumentException(
                    "Cannot have '" + newCount + "' integrations per step; must be > 1.");
        }
        
        integrationsPerStep = newCount;
    }
    
    
    public int getIntegrationsPerStep() {
        return integrationsPerStep;
    }
    
    
    /**
     * Calculate the duration of a "stripe".  A stripe is defined as the time
     * needed to:
     * <ol>
     * <li>start the ritual of moving to the start source and recording the beginning
     *     coordinates</li>
     * <li>take a data sample for the initial position</li>
     * <li>perform all of the mosaic position moves and data samples</li>
     * <li>stop the ritual of moving to the stop source and recording the ending
     *     coordinates</li>
     * <li>do a final data sample for that ending position</li>
     * </ol>
     * 
     * The stripe does not include time for the setup (see {@link #calculateSetupDuration()}).
     * 
     * @return  The duration of 1 stripe
     */
    public TimeDuration calculateStripeDuration() {
        
        // A stripe visits numberOfSteps + 1 positions and holds each for integrationsPerStep
        // integrations. For example, 4 steps at 2 integrations per step gives 2 * (4 + 1) = 10
        // integration times, which is 10 s for a 1 s integration time.
        int multiplier = getIntegrationsPerStep() * (getNumberOfSteps() + 1);
        return getIntegrationTime().multiplyBy(new BigDecimal(multiplier));
    }
    
    
    /**
     * The setup duration is the amount of time needed to:
     * <ol>
     * <li>load the instrument configuration (#chan,deline,etc, bandwidth)</li>
     * <li>move the antennas into position (i.e., source acquisition)</li>
     * </ol>
     * 
     * The assumption here is that per scheduling block, the duration of the setup
     * is the same for all possible stripe quantities.
     * 
     * @return  The duration needed for setting up for the observation.
     */
    public TimeDuration calculateSetupDuration() {
        
        TimeDuration total = getTimeSpec().getDuration();
        
        if ( total == null ) { // A validation should catch this condition; doing simple defined
            // return here won't result in NullPointerException thrown.
            return new TimeDuration();
        }
        
        // The stripe duration comes from the integration time in solar units, so a sidereal total
        // is converted to solar before subtracting to keep both on one time scale.
        if ( getTimeSpec().isSiderealTime() ) {
            total = LocalSiderealTime.siderealToSolar(total);
        }
        
        // Setup time is whatever the total leaves after exactly one stripe. The validator's
        // IsTooShort check requires the total to be at least one stripe long.
        return total.subtract(calculateStripeDuration());
    }
    
    
    public TimeDuration getIntegrationTime() {
        
        Resource resource = getResource();
        EvlaWidarConfiguration widar = null;
        if ( resource != null ) {
            // Assumes the WIDAR backend is an EvlaWidarConfiguration. Any other type makes this
            // cast throw ClassCastException.
            widar = (EvlaWidarConfiguration)resource.getBackend(CorrelatorName.WIDAR);
        }
        
        // With no resource or no WIDAR backend, this returns a new TimeDuration rather than null,
        // so stripe and setup calculations can multiply it without a null check.
        return ( widar != null ? widar.getMaximumIntegrationTime() : new TimeDuration() );
    }
    
    
    /*
     * @see edu.lorvero.sss.model.project.scan.Scan#appendExtraSources(java.util.List)
     */
    @Override
    protected List<Source> appendExtraSources(List<Source> sourceList)
    {
        // Adds the raw stored end source, which is null when none has been set.
        sourceList.add(getScanSourceEnd());
        return sourceList;
    }
    
    
    /*
     * @see edu.lorvero.sss.model.project.scan.Scan#syncSourcesWithSchedBlock()
     */
    @Override
    public void syncSourcesWithSchedBlock()
    {
        // This should hit the add(source) methods.
        super.syncSourcesWithSchedBlock();
        
        // The default implementation only catches scan.source, but
        // this needs to include the endSource.
        setSourceEnd(getScanSourceEnd());
    }
    
    
    /**
     * Adds OTF attributes to the summary string.
     */
    @Override
    public String toSummaryString() {
        
        StringBuilder buff = new StringBuilder(super.toSummaryString());
        
        buff.append(", numSteps=").append(getNumberOfSteps());
        buff.append(", intPerStep=").append(getIntegrationsPerStep());
        
        return buff.toString();
    }
    
    
    /*
     * @see edu.lorvero.sss.model.project.scan.Scan#clone()
     */
    @Override
    public OtfMosaicScan clone() {
        
        OtfMosaicScan clone = null;
                
        try {
            clone = (OtfMosaicScan)super.clone();
            
            // Clone the endpoint source.
            Source thisEndSource = getScanSourceEnd();
            if ( thisEndSource != null ) {
                // The clone gets its own copy of the end source instead of sharing this one. A
                // null end source is left as super.clone() copied it.
                clone.setScanSourceEnd(thisEndSource.cloneItem());
            }
        }
        catch ( Exception ex ) {
            
            // Wraps any failure, including CloneNotSupportedException, as unchecked so that
            // clone() declares no checked exception.
            throw new RuntimeException(ex);
        }
        
        return clone;
    }
    
    /*
     * @see edu.lorvero.sss.model.project.scan.Scan#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object o) {
        
        if ( o == this ) {
            return true;
        }
        
        if ( ! super.equals(o) ) {
            return false;
        }
        
        OtfMosaicScan other = (OtfMosaicScan)o;
        boolean areEqual = ( getNumberOfSteps() == other.getNumberOfSteps() &&
                             getIntegrationsPerStep() == other.getIntegrationsPerStep() );
        if ( areEqual ) {
            
            // Compares the end sources as resolved at the current time, not the raw stored
            // references.
            areEqual = ObjectUtility.objectsAreEqual(getSourceEnd(), other.getSourceEnd());
        }
        
        return areEqual;
    }
    
    
    /*
     * @see edu.lorvero.sss.model.project.scan.Scan#hashCode()
     */
    @Override
    public int hashCode() {
        
        int result = 37 * super.hashCode();
        result = 37 * result + Integer.valueOf(getNumberOfSteps()).hashCode();
        result = 37 * result + Integer.valueOf(getIntegrationsPerStep()).hashCode();
        
        // A null end source adds nothing to the hash.
        if ( getSourceEnd() != null ) {
            result = 37 * result + getSourceEnd().hashCode();
        }
        
        return result;
    }
    
}
