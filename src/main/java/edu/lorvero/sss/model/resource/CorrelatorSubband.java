/*
 * Contract for one subband of a correlator baseband: its name and priority, bandwidth and central
 * frequency with its allowed bounds, the proxied range and sideband, grid placement,
 * requantization, and its correlation product groups. It is Cloneable, Identifiable and
 * Commentable, and its host methods accept the same two visitor kinds that CorrelatorConfiguration
 * passes down through each baseband.
 */
package edu.lorvero.sss.model.resource;

import edu.lorvero.sss.measure.Frequency;
import edu.lorvero.sss.measure.FrequencyRange;
import edu.lorvero.sss.measure.LinearVelocity;
import edu.lorvero.sss.util.Commentable;
import edu.lorvero.sss.util.Identifiable;

import java.util.List;
import java.util.SortedSet;

public interface CorrelatorSubband 
    extends 
        Cloneable,
        HasBandwidth,
        Identifiable,
        Commentable
        {
	
    public abstract void clearId();
    
	public void setName(String name);

	public String getName();
	
	public void setPriority(int priority);

	public int getPriority();
	
	public boolean canBeSacrificed();
	
	public void setBandwidth(Frequency bandwidth);
	
	public void setCentralFrequency(Frequency frequency);

	public Frequency getCentralFrequency();
	
    public Frequency getMinimumCentralFrequency();
    
    public Frequency getMaximumCentralFrequency();

    public FrequencyRange getFrequencyRange();

	public FrequencyRange getProxiedRange();

	public void setCentralProxiedFrequency(Frequency frequency);
	
	public boolean proxiedRangeIsReversed();
	
	public boolean isUpperSideband();
	
	public boolean isLowerSideband();

	public Frequency getDistanceToNearestGridBoundary ();
	
	public FrequencyRange getGridCell();

	public LinearVelocity getVelocityWidth();

    /**
     * Being a SortedSet, the allowed bit counts come back in ascending order.
     */
    public SortedSet<Integer> getAllowableRequantizations();

	public void setRequantization(int numBits);
	
	public int getRequantization();

    public List<CorrelationProductGroup> getCorrelationProductGroups();

    public CorrelationProductGroup addNewCorrelationProductGroup();

	public void removeCorrelationProductGroup(CorrelationProductGroup group);

    /**
     * Links back to the baseband that owns this subband.
     */
    public CorrelatorBaseband getBaseband();

	public void setResistBasebandShift(boolean isResistant);
	
	public boolean getResistBasebandShift();

    public void host(CorrelatorSubbandVisitor visitor);

    public void host(CorrelationProductGroupVisitor visitor);

	/**
	 * The covariant return type lets callers clone without a cast from Object.
	 */
	public CorrelatorSubband clone();
}
