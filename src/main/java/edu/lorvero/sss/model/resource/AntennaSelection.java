package edu.lorvero.sss.model.resource;

import java.util.HashSet;
import java.util.Set;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * AntennaSelection represents a method used to pick the antennas that will be
 * used to make observations. 
 */
@XmlType(propOrder={"idType","method","minimumNumber","persistentUserPicks", "requiredReceiver"})
public class AntennaSelection implements Cloneable 
{
    // Defaults restored by init(); setMethod and setIdType also fall back to these when given
    // null.
    private static final AntennaSelectionMethod DEFAULT_METHOD = AntennaSelectionMethod.ALL;
    private static final AntennaSpecifier DEFAULT_ID_TYPE = AntennaSpecifier.getDefault();

    // method and idType are never null: init() sets both, and both setters substitute the defaults
    // for null.
    private AntennaSelectionMethod method;
    private AntennaSpecifier idType;
    // Never null: the constructor and setAntennaProvider put an empty DefaultAntennaProvider in
    // place of null.
    private AntennaProvider provider;
    private int minimumNumber;
    private Set<String> userPicks;
    private ReceiverBand receiverBand;

    // True when the cached set of matching antennas must be recalculated.
    private boolean antennaSetIsStale;
    // Cached result of recalculateMatchingAntennas; each setter that changes what would match sets
    // antennaSetIsStale.
    private Set<String> antennas;

    /**
     * Constructor.
     *
     * @param    antennaProvider        Provider of the Antenna set used for
     *                                  selections, or null to use a provider
     *                                  with no antennas.
     */
    public AntennaSelection(AntennaProvider antennaProvider) 
    {
        // Null maps to an empty provider so recalculation can iterate without a null check.
        this.provider = antennaProvider != null ? 
            antennaProvider : new DefaultAntennaProvider();
        this.userPicks = new HashSet<String>();
        this.antennas = new HashSet<String>();
        init();
    }

    public AntennaSelection() 
    {
        this(null);
    }

    // Returns a new empty set on each call, so the provider-based methods match nothing.
    private static class DefaultAntennaProvider 
        implements AntennaProvider 
    {
        @Override
        public Set<Antenna> getAvailableAntennas()
        {
            return new HashSet<Antenna>();
        }
    };

    // Resets only scalar state; reset() clears the two sets itself, and the constructor creates
    // them before calling this.
    private void init()
    {
        this.method = DEFAULT_METHOD;
        this.idType = DEFAULT_ID_TYPE;
        this.minimumNumber = 0;
        // Starting stale makes the first getMatchingAntennas call build the set.
        this.antennaSetIsStale = true;
        this.receiverBand = null;
    }

    /**
     * Return object to its default state.
     */
    public void reset()
    {
        init();
        this.userPicks.clear();
        this.antennas.clear();
    }

    /**
     * Set the antenna selection method.
     *
     * @param    newMethod        Antenna selection method to use or update.
     *                            If a null value is provided, the default
     *                            method will be used.
     */
    public void setMethod(AntennaSelectionMethod newMethod)
    {
        // Work happens only on a real change, so setting the current method again keeps the
        // minimum and the picks. A method that needs no minimum zeroes it, and one without manual
        // identification discards the user picks.
        if (!this.method.equals(newMethod)) {
            this.method = newMethod == null ? DEFAULT_METHOD : newMethod;
            if (!this.method.requiresMinimumNumberSpecification())
                this.minimumNumber = 0;
            if (!this.method.requiresManualIdentification())
                this.userPicks.clear();
            this.antennaSetIsStale = true;
        }
    }

    /**
     * Get the antenna selection method.
     *
     * @return                    Antenna selection method.
     */
    @XmlElement
    public AntennaSelectionMethod getMethod()
    {
        return this.method;
    }

    /**
     * Set the type of antenna identification used in output.
     *
     * @param    newType             Antenna identifier type representing 
     *                               the type of antenna identifiers that
     *                               the source of observing parameters
     *                               desires, or null for the default type.
     */
    public void setIdType(AntennaSpecifier newType)
    {
        if (!this.idType.equals(newType)) {
            this.idType = newType == null ? DEFAULT_ID_TYPE : newType;
            this.antennaSetIsStale = true;
        }
    }

    /**
     * Get the type of antenna identification used in output.
     *
     * @return                    Antenna identifier type.
     */
    @XmlElement
    public AntennaSpecifier getIdType()
    {
        return this.idType;
    }

    /**
     * Set the minimum number of antennas to include in the selected set.
     *
     * @param    newMin                Minimum number of antennas required
     *                                 to be in the selected antenna set.
     * @param    selectionMethod    Desired antenna selection method after
     *                                 this operation; it must be one that
     *                                 requires specification of a minimum
     *                                 number.
     */
    public void setMinimumNumber(
        int newMin, 
        AntennaSelectionMethod selectionMethod)
    {
        if (newMin < 1) {
            throw new IllegalArgumentException("The lowest allowed value " + 
                "for the minimum number of antennas is one.");
        }
        // Both checks run before any state changes, so a rejected call leaves the selection as it
        // was.
        if (!selectionMethod.requiresMinimumNumberSpecification()) {
            throw new IllegalArgumentException("Selection method " + 
                selectionMethod + " does not require specification of a " + 
                "minimum # of antennas.");
        }

        // The method is set first; the minimum assigned next is then the value kept, even if
        // setMethod zeroed it.
        setMethod(selectionMethod);
        this.minimumNumber = newMin;
        this.antennaSetIsStale = true;
    }

    /**
     * Get the minimum number of antennas to include in the selected set.
     *
     * @return                    The minimum number of antennas to be
     *                            included in the selected set, or zero
     *                            if not applicable in the selection method.
     */
    @XmlElement
    public int getMinimumNumber()
    {
        return this.minimumNumber;
    }

    /**
     * Add an Antenna to the list of antennas selected by the user to be
     * specifically included in the selected Antennas.
     *
     * @param    antennaId            The unique id of the Antenna being 
     *                                selected by the user.
     *
     * NOTE: The selection method will be switched to "by list" as this is
     * the only method which allows manual selection of Antennas. 
     */
    public void addUserPick(String antennaId)
    {
        // Switching to LIST comes before the add, so any clearing setMethod does on a method
        // change cannot drop this id. Adding an id already picked leaves the set unchanged.
        setMethod(AntennaSelectionMethod.LIST);
        this.userPicks.add(antennaId);
        this.antennaSetIsStale = true;
    }

    /**
     * Remove a previously user-selected additional item from the list.
     *
     * @param    antennaId            Unique Antenna Id to remove.
     */
    public void removeUserPick(String antennaId)
    {
        // Removal is honoured only under LIST; under any other method the call changes nothing.
        if (getMethod().equals(AntennaSelectionMethod.LIST)) {
            this.userPicks.remove(antennaId);
            this.antennaSetIsStale = true;
        }
    }

    /**
     * Set the antenna provider.  The provider is used as a source of 
     * antennas to use as initial data in the antenna selection process.
     *
     * @param    antennaProvider    Antenna provider to which this selection 
     *                              object will be linked, or a null value
     *                              to use a provider with no antennas.
     */
    public void setAntennaProvider(AntennaProvider antennaProvider)
    {
        this.provider = antennaProvider != null ? antennaProvider :
            new DefaultAntennaProvider();
        this.antennaSetIsStale = true;
    }

    /**
     * Get the antenna provider.  The Provider is used as a source of 
     * antennas to use as initial data in the antenna selection process.
     *
     * @return                       Provider from which possible
     *                               antennas for selection are gathered
     */
    @XmlTransient
    public AntennaProvider getAntennaProvider()
    {
        return this.provider;
    }

    // The band is not used in matching, equals or hashCode, so setting it leaves the cached
    // antennas valid.
    public void setRequiredReceiver(ReceiverBand band)
    {
        this.receiverBand = band;
    }

    @XmlElement
    public ReceiverBand getRequiredReceiver()
    {
        return this.receiverBand;
    }

    /**
     * Get the set of Antenna Identifiers representing possible Antennas
     * that will be used to make observations, according to the selection
     * method in use.
     *
     * @return                    Set of unique identifiers for Antennas
     *                            to be used in making approved observations.
     */
    @XmlTransient
    public Set<String> getMatchingAntennas()
    {
        // Rebuilt lazily; a copy is returned so callers cannot alter the cache.
        if (this.antennaSetIsStale)
            recalculateMatchingAntennas();
        return new HashSet<String>(this.antennas);
    }

    /**
     * Re-do the calculation of the set of matching Antennas.
     */
    public void recalculateMatchingAntennas()
    {
        this.antennas.clear();

        // LIST yields exactly the user picks. Every other method not listed, including the default
        // ALL, takes each antenna the provider offers, by antenna id or pad id according to
        // idType. Two antennas with the same id count once.
        switch (this.method) {
            // The minimum-number methods select no antennas.
            case MINIMUM_NUMBER_SHORTEST_BASELINES:
                break;
            case MINIMUM_NUMBER_LONGEST_BASELINES:
                break;
            case MINIMUM_NUMBER_EVEN_DISTRIBUTION:
                break;
            case MINIMUM_NUMBER:
                break;
            case LIST:
                this.antennas.addAll(userPicks);
                break;
            default:
                for (Antenna antenna : this.provider.getAvailableAntennas())
                    this.antennas.add(getIdType().equals(AntennaSpecifier.ANTENNA_ID) ? 
                                      antenna.getId() : antenna.getPadId());
                break;
        }

        this.antennaSetIsStale = false;
    }

    /**
     * Get the persistent representation of user picks.
     */
    @XmlElement
    private String getPersistentUserPicks()
    {
        // Each id is followed by ';', e.g. picks {ea01, ea02} give "ea01;ea02;". The order follows
        // HashSet iteration and is not fixed.
        StringBuilder buff = new StringBuilder();
        for (String id : this.userPicks)
            buff.append(id).append(';');
        return buff.toString();
    }

    /**
     * Set the persistent representation of user picks.
     * This is required for reconstitution of the AntennaSelection from 
     * persistent storage. 
     */
    private void setPersistentUserPicks(String picks)
    {
        boolean picksAdded = false;
        // Empty tokens, as from a trailing or doubled ';', are skipped. Ids are added to any
        // existing picks rather than replacing them. The method switches to LIST only if at least
        // one id was added, so null or a string of only separators changes nothing.
        if (picks != null) {
            String[] antennas = picks.split(";");
            for (String id : antennas) {
                if (id.length() > 0) {
                    this.userPicks.add(id);
                    this.antennaSetIsStale = true;
                    picksAdded = true;
                }
            }
            if (picksAdded) {
                setMethod(AntennaSelectionMethod.LIST); 
            }
        }
    }

    @Override 
    public AntennaSelection clone()
    {
        AntennaSelection clone = null;
        try {
            // super.clone copies fields shallowly. Both sets are replaced with fresh copies so the
            // clone's picks and cache are independent, while provider and receiver band stay
            // shared.
            clone = (AntennaSelection) super.clone();
            clone.userPicks = new HashSet<String>(this.userPicks);
            clone.antennas = new HashSet<String>(this.antennas);
            return clone;
        }
        catch (Exception ex) {
            // CloneNotSupportedException cannot arise because this class implements Cloneable;
            // anything else is rethrown unchecked.
            throw new RuntimeException(ex);
        }
    }
    
    @Override
    public boolean equals(Object o)
    {
    	if (o == null)
    		return false;
    	if (o == this)
    		return true;
    	// An exact class match is required, so a subclass instance never equals a base instance.
    	if (!o.getClass().equals(getClass()))
    		return false;
        
        AntennaSelection other = (AntennaSelection) o;
        // Provider, receiver band and the cached antennas take no part. hashCode uses these same
        // four fields, so equal selections hash alike.
        return (other.method.equals(this.method) &&
        		other.idType.equals(this.idType) &&
        		other.minimumNumber == this.minimumNumber &&
        		other.userPicks.equals(this.userPicks));
    }
    
    @Override
    public int hashCode()
    {
    	int result = 17;
    	result = 37 * result + this.method.hashCode();
    	result = 37 * result + this.idType.hashCode();
    	result = 37 * result + this.minimumNumber;
    	result = 37 * result + this.userPicks.hashCode();
    	return result;
    }
}
