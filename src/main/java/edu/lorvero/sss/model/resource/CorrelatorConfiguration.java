/*
 * Abstract base for a correlator setup that owns an ordered list of active basebands, a
 * string-keyed map of inactive ones, and the antenna electronics that feed it. makeFor picks the
 * concrete subclass from a correlator name. Both constructors go through init, which resets the id
 * and creates the collections before attaching the signal source. Visitors passed to host walk the
 * active basebands in list order and stop once the visitor reports it is done;
 * getMaximumIntegrationTime is built on that walk. Cloning clones each baseband, while equality
 * and hashing look only at the active baseband list.
 */
package edu.lorvero.sss.model.resource;

import edu.lorvero.sss.electronics.DigitalSignal;
import edu.lorvero.sss.measure.TimeDuration;
import edu.lorvero.sss.model.resource.evla.EvlaWidarConfiguration;
import edu.lorvero.sss.model.resource.evla.WidarBasebandPair;
import edu.lorvero.sss.model.resource.evla.WidarBasebandSinglet;
import edu.lorvero.sss.model.resource.vla.VlaBasebandPair;
import edu.lorvero.sss.model.resource.vla.VlaConfiguration;
import edu.lorvero.sss.util.Identifiable;

import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementRefs;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlTransient;

import org.apache.log4j.Logger;

public abstract class CorrelatorConfiguration 
    implements TelescopeBackend, ActionListener {
    private static final Logger LOG = 
        Logger.getLogger(CorrelatorConfiguration.class);

    private Long id;

    private List<CorrelatorBasebandAbs> activeBBs;

    private Long rowVersion = null;

    /**
     * Only VLA and WIDAR map to a subclass; any other constant, such as HERSCHEL, throws
     * IllegalArgumentException, and a null name fails in the switch itself with a
     * NullPointerException.
     */
    public static CorrelatorConfiguration makeFor(CorrelatorName correlator,
	                                          AntennaElectronics signalSrc)
	{
    	switch (correlator) {
            case VLA: return new VlaConfiguration(signalSrc);

            case WIDAR: return new EvlaWidarConfiguration(signalSrc);

            default: 
        	throw new IllegalArgumentException("The " + correlator +
        		                           " correlator is not yet supported.");
			
        }
	}

    /**
     * A new list is built on every call, so callers may change it freely; WIDAR comes before VLA.
     */
    public static List<CorrelatorName> getSupportedCorrelators() {
    	List<CorrelatorName> list = new ArrayList<CorrelatorName>();
    	list.add(CorrelatorName.WIDAR);
    	list.add(CorrelatorName.VLA);
        return list;
    }

    /**
     * This constructor rejects a null source, while the no-argument one below passes null through,
     * which leaves the configuration registered with no electronics.
     */
    protected CorrelatorConfiguration(AntennaElectronics signalSrc) {
        if (signalSrc == null) {
            throw new IllegalArgumentException(
        		"You may not create a new correlator configuration with " + 
			"NULL AntennaElectronics."
	    	    );
        }
    	init(signalSrc);
    }

    protected CorrelatorConfiguration() {
    	init(null);
    }

    /**
     * Holds the setup shared by both constructors; inactiveBBs and bbListeners must exist before
     * anything that iterates them, such as clearId or cloneBackend, can run.
     */
    private void init(AntennaElectronics signalSrc) {
    	id             = Identifiable.UNIDENTIFIED;
    	inactiveBBs    = new HashMap<String, CorrelatorBasebandAbs>();
    	bbListeners = 
            new ArrayList<BasebandCollectionListener>();
        setBasebandList(new ArrayList<CorrelatorBasebandAbs>());
        setSigSrc(signalSrc);
    }

    public Long getId() {
    	return id;
    }

    @XmlTransient
    private void setId(Long id) {
    	this.id = id;
    }

    /**
     * Resets identity on this object and on every baseband, active and inactive, so no part of the
     * tree keeps a prior id; rowVersion is cleared along with it.
     */
    @Override
    public void clearId() {
	id = Identifiable.UNIDENTIFIED;
	rowVersion = null;
	
	for (CorrelatorBaseband bb : getBasebandList()) {
	    bb.clearId();
	}

	for (CorrelatorBaseband bb : inactiveBBs.values()) {
	    bb.clearId();
	}
    }

    void setIdx(int idx) {
    	this.idx = idx;
    }

    protected AntennaElectronics signalSource;

    private void setSigSrc(AntennaElectronics newSource) {
        LOG.debug(
    	        "Setting signal source (antenna electronics).  newSource="
            + (newSource == null ? "NULL" : newSource)
            );
    	// The old source must drop this listener before the swap, or it would keep notifying a
    	// configuration that no longer uses it. Setting the same source again thus registers this
    	// object with it once: a clone shares its original's source but is not registered with it.
    	if (signalSource != null) {
            signalSource.removeExecutionListener(this);
        }
        signalSource = newSource;
        if (signalSource != null) {
            signalSource.addExecutionListener(this);
        }
    }

    @Override
    @XmlTransient
    public void setSignalSource(AntennaElectronics newSource) {
        setSigSrc(newSource);
    }

    @Override
    public AntennaElectronics getSignalSource() {
        return signalSource;
    }

    
    /**
     * Returns a copy, so callers that add or remove entries never alter activeBBs; subclasses can
     * override it to impose their own order, and getBasebands inherits that order.
     */
    protected List<CorrelatorBaseband> getOrderedBasebands() {
	return new ArrayList<CorrelatorBaseband>(getBasebandList());
    }

    @Override
	public BackendType getType() {
		return BackendType.CORRELATOR;
	}

    @XmlTransient
    private int idx;

    /**
     * Left out of equals, hashCode and both visitor walks; only clearId and cloneBackend touch
     * these basebands here.
     */
    protected Map<String,CorrelatorBasebandAbs> inactiveBBs;

    /**
     * addBasebandCollectionListener never stores null; a clone gets its own list holding the same
     * listener objects.
     */
    protected List<BasebandCollectionListener> 
	bbListeners;
	
	/**
	 * Subclass hook that turns one digital signal into a baseband; the overload below takes a pair
	 * of signals.
	 */
	protected abstract CorrelatorBaseband makeBasebandFrom(
		DigitalSignal sig);

	protected abstract CorrelatorBaseband makeBasebandFrom(
		DigitalSignal sig1, DigitalSignal sig2);
	
    
    public List<CorrelatorBaseband> getBasebands() 
    {
    	return getOrderedBasebands();
    }

    /**
     * Fills the existing list in place rather than swapping in a new one, and points each incoming
     * baseband's container at this configuration; a null array leaves the list empty. The element
     * refs name the three concrete baseband types the XML may hold.
     */
    @XmlElementWrapper(name="basebands")
    @XmlElementRefs({
	@XmlElementRef(type=WidarBasebandSinglet.class),
        @XmlElementRef(type=WidarBasebandPair.class),
	@XmlElementRef(type=VlaBasebandPair.class)
        })
    private void setXmlBasebandList(CorrelatorBasebandAbs [] replacementList) {
	List<CorrelatorBasebandAbs> bbList = getBasebandList();

	bbList.clear();
	if (replacementList != null) {
          for (CorrelatorBasebandAbs bb : replacementList) {
            bb.setContainer(this);
	    bbList.add(bb);
	  }
	}
	
    }

    /**
     * Gives null rather than an empty array when there are no basebands.
     */
    private CorrelatorBasebandAbs [] getXmlBasebandList() {
	List<CorrelatorBasebandAbs> bbList = getBasebandList();

	return ((bbList.size() == 0) ? null :
		    bbList.toArray(new CorrelatorBasebandAbs[bbList.size()]));
    }

    /**
     * A null argument becomes a fresh empty list, so activeBBs is never null; a non-null list is
     * kept as is, not copied, and becomes the live list.
     */
    private void setBasebandList(List<CorrelatorBasebandAbs> replacementList)
    {
	activeBBs = (replacementList == null ? 
				  new ArrayList<CorrelatorBasebandAbs>() :
				  replacementList);
    }

    protected List<CorrelatorBasebandAbs> getBasebandList() {
	return activeBBs;
    }

    /**
     * The visitor never reports done, so every product group in every baseband is seen. max is
     * final so the anonymous class can capture it, and it is changed through set. If the groups
     * total 2 s, 10 s and 5 s and the starting value is below all of them, max rises to 2 s, then
     * to 10 s, and stays there.
     */
    public TimeDuration getMaximumIntegrationTime() {
    	final TimeDuration max = new TimeDuration();
	CorrelationProductGroupVisitor maxFinder = 
	    new CorrelationProductGroupVisitor() {
		    
		@Override
		public void visit(CorrelationProductGroup productGroup) {
		    TimeDuration tInt = productGroup.getTotalIntegrationTime();
		    if (tInt.compareTo(max) > 0) max.set(tInt);
		}
		    
		@Override
		public boolean isDone() {
		    return false;
		}
	};
		
    	host(maxFinder);
	return max;
    }


    public void addBasebandCollectionListener(BasebandCollectionListener newListener)
    {
        if (newListener != null) {
          bbListeners.add(newListener);
        }
    }

    public void removeBasebandCollectionListener(BasebandCollectionListener formerListener)
    {
    	bbListeners.remove(formerListener);
    }

    /**
     * isDone is checked before each baseband, so a visitor that is already done sees nothing;
     * stopping partway through a baseband is left to baseband.host.
     */
    public void host(CorrelatorSubbandVisitor visitor) {
    	for (CorrelatorBaseband baseband : getBasebandList()) {
    	    if (visitor.isDone()) {
    	        return;
    	    }
    	    baseband.host(visitor);
    	}
    }

    public void host(CorrelationProductGroupVisitor visitor) {
    	for (CorrelatorBaseband baseband : getBasebandList()) {
    	    if (visitor.isDone()) {
    	        return;
    	    }
    	    baseband.host(visitor);
    	}
    }

    /**
     * super.clone copies fields shallowly, so every collection is replaced: id and rowVersion are
     * reset, and each active and inactive baseband is cloned. signalSource and idx are shared with
     * the original. Any exception, including a failed super.clone, is rethrown wrapped in a
     * RuntimeException.
     */
    @Override
    public TelescopeBackend cloneBackend() {
    	CorrelatorConfiguration clone = null;
    	try {
    	    clone = (CorrelatorConfiguration) super.clone();
    	    clone.id       = Identifiable.UNIDENTIFIED;
    	    clone.rowVersion = null;
	    List<CorrelatorBasebandAbs> cloneBbList = 
		new ArrayList<CorrelatorBasebandAbs>();
    	    for (CorrelatorBasebandAbs thisBB : getBasebandList()) {
		cloneBbList.add(thisBB.clone());
	    }
	    clone.setBasebandList(cloneBbList);
    		
    	    clone.inactiveBBs = new HashMap<String,CorrelatorBasebandAbs>();
    	    for (String bbName : inactiveBBs.keySet()) {
                clone.inactiveBBs.put(bbName, inactiveBBs.get(bbName).clone());
    	    }
	    clone.bbListeners = 
                new ArrayList<BasebandCollectionListener>(bbListeners);
    	} catch (Exception ex) {
    	    throw new RuntimeException(ex);
    	}
        return clone;
    }

    /**
     * Delegates so that both clone paths give the same result.
     */
    @Override
    public Object clone() {
        return cloneBackend();
    }

    /**
     * The exact class must match, so a VlaConfiguration never equals an EvlaWidarConfiguration.
     * Only the active baseband lists are compared; id, signal source, inactive basebands and
     * listeners are ignored.
     */
    @Override
    public boolean equals ( Object o ) {
    	if ( o == this ) {
            return true;
        } else if ( o == null ) {
            return false;
        } else if ( !o.getClass( ).equals( this.getClass( ) ) ) {
            return false;
        }
    	
        CorrelatorConfiguration other = ( CorrelatorConfiguration ) o;
        
        return ( other.getBasebandList( ).equals( getBasebandList( ) ) );
    }
    
    /**
     * Yields 17 * 37 plus the list hash, which stays consistent with equals because both use only
     * the active baseband list.
     */
    @Override
	public int hashCode ( ) {
    	int result = 17;
	
    	result = 37 * result + getBasebandList( ).hashCode( );

        return result;
    }

}
