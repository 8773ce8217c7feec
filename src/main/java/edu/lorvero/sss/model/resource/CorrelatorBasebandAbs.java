package edu.lorvero.sss.model.resource;

import edu.lorvero.sss.measure.Frequency;
import edu.lorvero.sss.measure.FrequencySpectrum;
import edu.lorvero.sss.util.Identifiable;
import edu.lorvero.sss.util.ObjectUtility;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Keeps the subbands of a baseband and their link back to it. Subclasses supply the input
 * signals, and with them the name, bandwidth and sky range of the baseband.
 */
public abstract class CorrelatorBasebandAbs implements CorrelatorBaseband {

    private Long id = Identifiable.UNIDENTIFIED;

    private List<CorrelatorSubbandAbs> subbands = new ArrayList<CorrelatorSubbandAbs>();

    @SuppressWarnings("unused")
    private Long rowVersion = null;

    protected abstract CorrelatorConfiguration getContainer();

    protected abstract void setContainer(CorrelatorConfiguration newContainer);

    public Long getId() {
        return this.id;
    }

    /** Also clears the ids of the subbands. */
    public void clearId() {
        this.id = Identifiable.UNIDENTIFIED;
        this.rowVersion = null;
        for (CorrelatorSubbandAbs sb : this.subbands)
            sb.clearId();
    }

    /** The live list of subbands. */
    protected List<CorrelatorSubbandAbs> getSubbandList() {
        return this.subbands;
    }

    public List<CorrelatorSubband> getSubbands() {
        return new ArrayList<CorrelatorSubband>(this.subbands);
    }

    public int getSubbandCount() {
        return this.subbands.size();
    }

    /** By default the whole baseband is one cell. */
    public SortedSet<Frequency> getSubbandGrid() {
        final SortedSet<Frequency> grid = new TreeSet<Frequency>();
        grid.add(new Frequency());
        grid.add(getBandwidth());
        return grid;
    }

    /** The sky frequencies covered by the subbands. */
    public FrequencySpectrum getProxiedSpectrum() {
        final FrequencySpectrum spectrum = new FrequencySpectrum();
        for (CorrelatorSubbandAbs sb : this.subbands)
            spectrum.addCoveredRange(sb.getProxiedRange());
        return spectrum;
    }

    public void addSubband(CorrelatorSubband newSubband) {
        addNewSubband((CorrelatorSubbandAbs)newSubband);
    }

    // Attaching the subband lets it convert a sky center it was given while it had no baseband.
    protected void addNewSubband(CorrelatorSubbandAbs newSubband) {
        this.subbands.add(newSubband);
        newSubband.setContainer(this);
        reindexSubbands();
    }

    public boolean removeSubband(CorrelatorSubband unwantedSubband) {
        return (unwantedSubband instanceof CorrelatorSubbandAbs) &&
               removeOldSubband((CorrelatorSubbandAbs)unwantedSubband);
    }

    /** A removed subband is detached from this baseband. */
    protected boolean removeOldSubband(CorrelatorSubbandAbs unwantedSubband) {
        final boolean removed = this.subbands.remove(unwantedSubband);
        if (removed) {
            unwantedSubband.setContainer(null);
            reindexSubbands();
        }
        return removed;
    }

    public int removeAllSubbands() {
        final int count = this.subbands.size();
        for (CorrelatorSubbandAbs sb : this.subbands)
            sb.setContainer(null);
        this.subbands.clear();
        return count;
    }

    /** Numbers the subbands 0, 1, 2... in list order. */
    protected void reindexSubbands() {
        for (int i = 0; i < this.subbands.size(); i++)
            this.subbands.get(i).setIdx(i);
    }

    /** Subbands loaded from storage get their link back to this baseband, and to their groups. */
    protected void createdSubbandsFromPersistentStore() {
        for (CorrelatorSubbandAbs sb : this.subbands) {
            sb.setContainer(this);
            sb.createdProdGrpsFromPersistentStore();
        }
        reindexSubbands();
    }

    /**
     * The low edge of the first of subbandCount adjacent subbands of the given width that are
     * centered in this baseband. subbandBw is changed.
     */
    protected Frequency calcLowEdgeForCentering(Frequency subbandBw, int subbandCount) {
        final Frequency allSubbands = subbandBw.multiplyBy(String.valueOf(subbandCount));
        return getBandwidth().clone().subtract(allSubbands).divideBy("2.0");
    }

    public void host(CorrelatorSubbandVisitor visitor) {
        for (CorrelatorSubbandAbs sb : this.subbands) {
            if (visitor.isDone())
                return;
            sb.host(visitor);
        }
    }

    public void host(CorrelationProductGroupVisitor visitor) {
        for (CorrelatorSubbandAbs sb : this.subbands) {
            if (visitor.isDone())
                return;
            sb.host(visitor);
        }
    }

    /** The copy has no id and no container; its subbands are copies attached to it. */
    @Override
    public CorrelatorBasebandAbs clone() {
        try {
            final CorrelatorBasebandAbs clone = (CorrelatorBasebandAbs)super.clone();
            clone.id = Identifiable.UNIDENTIFIED;
            clone.rowVersion = null;
            clone.subbands = new ArrayList<CorrelatorSubbandAbs>();
            for (CorrelatorSubbandAbs sb : this.subbands) {
                final CorrelatorSubbandAbs sbClone = sb.clone();
                clone.subbands.add(sbClone);
                sbClone.setContainer(clone);
            }
            clone.reindexSubbands();
            return clone;
        }
        catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex);
        }
    }

    // The id and container take no part.
    @Override
    public boolean equals(Object o) {
        if (o == this)
            return true;

        if ((o == null) || !o.getClass().equals(getClass()))
            return false;

        final CorrelatorBasebandAbs other = (CorrelatorBasebandAbs)o;
        return ObjectUtility.objectsAreEqual(other.getName(), getName()) &&
               other.subbands.equals(this.subbands);
    }

    @Override
    public int hashCode() {
        int result = 17;
        result = 37 * result + ((getName() == null) ? 0 : getName().hashCode());
        result = 37 * result + this.subbands.hashCode();
        return result;
    }
}
