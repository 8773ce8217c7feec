package edu.lorvero.sss.model.resource;

import edu.lorvero.sss.astronomy.PolarizationType;
import edu.lorvero.sss.measure.Frequency;
import edu.lorvero.sss.measure.FrequencyRange;
import edu.lorvero.sss.util.Identifiable;

import java.util.List;
import java.util.SortedSet;

/**
 * A baseband of a correlator: the band of one input signal, or of a pair of signals of opposite
 * polarization, divided among subbands. Subband frequencies are measured from the low edge of
 * the baseband; the proxied range is the band of sky frequencies the baseband carries.
 */
public interface CorrelatorBaseband extends HasBandwidth, Identifiable, Cloneable {

    public void clearId();

    public String getName();

    public boolean isPair();

    public boolean isSinglet();

    /** The bit depth of the sampled input. */
    public int getInitialQuantization();

    /** The polarizations of the input signals, in input order. */
    public List<PolarizationType> getPolarizations();

    public void setBandwidth(Frequency newWidth);

    public FrequencyRange getProxiedRange();

    /** True when the sky frequencies run downward as baseband frequencies rise. */
    public boolean proxiedRangeIsReversed();

    /** The ascending lines that cut the baseband into the cells subbands may occupy. */
    public SortedSet<Frequency> getSubbandGrid();

    public int getMaxSubbandCount();

    /** A new subband of the kind this baseband holds, not yet added. */
    public CorrelatorSubband makeNewSubband();

    public void addSubband(CorrelatorSubband newSubband);

    /** False if the subband was not in this baseband. */
    public boolean removeSubband(CorrelatorSubband unwantedSubband);

    /** Returns the number removed. */
    public int removeAllSubbands();

    /** A new list of the subbands, in order. */
    public List<CorrelatorSubband> getSubbands();

    public int getSubbandCount();

    public void host(CorrelatorSubbandVisitor visitor);

    public void host(CorrelationProductGroupVisitor visitor);
}
