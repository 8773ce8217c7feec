package edu.lorvero.sss.model.resource.evla;

import edu.lorvero.evla.widar.blbpStatus.BlbpQuality;
import edu.lorvero.evla.widar.blbpStatus.BlbpStatusAllGoodProvider;
import edu.lorvero.evla.widar.blbpStatus.BlbpStatusProvider;
import edu.lorvero.sss.model.resource.CorrelationProductGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * The WIDAR baseline board pairs (BlBPs) of one configuration: how many each correlation product
 * group owns, and which physical BlBPs they were last assigned.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class BlbpPool {

    /** All BlBPs of the correlator: 4 quadrants of 16. */
    static final int BLBP_TOTAL =
        BlbpStatusProvider.QUADRANTS * BlbpStatusProvider.BLBPS_PER_QUADRANT;

    private transient EvlaWidarConfiguration poolOwner;
    private transient BlbpStatusProvider statusProvider;
    /** The physical BlBPs (0-63) of the last assignment that updated this pool, by group id. */
    private transient Map<String, List<Integer>> lastAssigned;

    // v--------------- JAXB --------------v
    /** BlBP counts owned, by correlation product group id. */
    @XmlElement
    private HashMap<String, Integer> owners;

    private BlbpPool() {
        this(null);
    }
    // ^--------------- JAXB --------------^

    BlbpPool(EvlaWidarConfiguration owner) {
        poolOwner = owner;
        statusProvider = new BlbpStatusAllGoodProvider();
        lastAssigned = new HashMap<String, List<Integer>>();
        owners = new HashMap<String, Integer>();
    }

    void setPoolOwner(EvlaWidarConfiguration owner) {
        poolOwner = owner;
    }

    public void setBlbpStatusProvider(BlbpStatusProvider provider) {
        statusProvider = provider;
    }

    /** @return the BlBPs owned by all groups together. */
    public int getBlbpsOwned() {
        int count = 0;
        for (int owned : owners.values()) {
            count += owned;
        }
        return count;
    }

    int getBlbpsOwnedBy(CorrelationProductGroup group) {
        Integer owned = owners.get(group.getUUID());
        return (owned == null) ? 0 : owned;
    }

    /** @return how many of the <code>count</code> BlBPs asked for were free to give. */
    int allocateAdditionalPairsTo(CorrelationProductGroup group, int count) {
        int added = Math.max(0, Math.min(count, BLBP_TOTAL - getBlbpsOwned()));
        setOwned(group.getUUID(), getBlbpsOwnedBy(group) + added);
        return added;
    }

    /** @return how many of the <code>count</code> BlBPs asked for the group gave back. */
    int reclaimPairsFrom(CorrelationProductGroup group, int count) {
        int owned = getBlbpsOwnedBy(group);
        int removed = Math.max(0, Math.min(count, owned));
        setOwned(group.getUUID(), owned - removed);
        return removed;
    }

    private void setOwned(String groupId, int count) {
        if (count > 0) {
            owners.put(groupId, count);
        } else {
            owners.remove(groupId);
        }
    }

    void updateOwnerId(String oldId, String newId) {
        Integer owned = owners.remove(oldId);
        if (owned != null) {
            owners.put(newId, owned);
        }
        List<Integer> assigned = lastAssigned.remove(oldId);
        if (assigned != null) {
            lastAssigned.put(newId, assigned);
        }
    }

    /**
     * Forgets the last assignment, and the owners that are no longer groups of the configuration.
     */
    void clean() {
        lastAssigned.clear();
        if (poolOwner != null) {
            for (Iterator<String> ids = owners.keySet().iterator(); ids.hasNext();) {
                if (poolOwner.findGroup(ids.next()) == null) {
                    ids.remove();
                }
            }
        }
    }

    int getBlbpIncrement(WidarSubband subband) {
        return SubbandChannelCalculator.getInstance().getBlbpIncrement(subband);
    }

    /** @return the most BlBPs the subband may own: its own plus those nobody owns. */
    int getMaxAllowedBlbps(WidarSubband subband) {
        int max = BLBP_TOTAL - getBlbpsOwned() + subband.getBlbpCount();
        int increment = getBlbpIncrement(subband);
        return (max / increment) * increment;
    }

    /** @return the counts the group may own, in steps of its subband's increment, or just 0. */
    List<Integer> getValidBlbpCounts(WidarCorrelationProductGroup group) {
        List<Integer> valid = new ArrayList<Integer>();
        WidarSubband subband = group.getSubband();
        if (subband != null) {
            int increment = getBlbpIncrement(subband);
            for (int count = increment; count <= getMaxAllowedBlbps(subband); count += increment) {
                valid.add(count);
            }
        }
        if (valid.isEmpty()) {
            valid.add(0);
        }
        return valid;
    }

    /**
     * Gives each group of the configuration the BlBPs it owns from the usable (not bad) ones,
     * keeping those of the last assignment where it can.
     */
    BlbpAssignments assignBlbps() {
        BlbpAssignments assignments = new BlbpAssignments();
        if (poolOwner == null) {
            return assignments;
        }
        boolean[] taken = new boolean[BLBP_TOTAL];
        List<WidarCorrelationProductGroup> groups = new ArrayList<WidarCorrelationProductGroup>();
        Map<String, List<Integer>> given = new HashMap<String, List<Integer>>();
        for (WidarBaseband bb : poolOwner.getWidarBasebands()) {
            for (WidarSubband sb : bb.getWidarSubbands()) {
                for (CorrelationProductGroup cpg : sb.getCorrelationProductGroups()) {
                    WidarCorrelationProductGroup group = (WidarCorrelationProductGroup) cpg;
                    // The group takes ownership of its count first, as a copied group may not yet.
                    group.fixBlbpCount();
                    List<Integer> blbps = new ArrayList<Integer>();
                    List<Integer> previous = lastAssigned.get(group.getUUID());
                    if (previous != null) {
                        for (int blbp : previous) {
                            if (blbps.size() < getBlbpsOwnedBy(group) && isUsable(blbp) && !taken[blbp]) {
                                taken[blbp] = true;
                                blbps.add(blbp);
                            }
                        }
                    }
                    groups.add(group);
                    given.put(group.getUUID(), blbps);
                }
            }
        }
        for (WidarCorrelationProductGroup group : groups) {
            List<Integer> blbps = given.get(group.getUUID());
            for (int blbp = 0; blbp < BLBP_TOTAL && blbps.size() < getBlbpsOwnedBy(group); blbp++) {
                if (isUsable(blbp) && !taken[blbp]) {
                    taken[blbp] = true;
                    blbps.add(blbp);
                }
            }
            assignments.assign(group, blbps, getBlbpsOwnedBy(group));
        }
        return assignments;
    }

    /** As assignBlbps, and the next assignment starts from this one. */
    BlbpAssignments assignBlbpsAndUpdateThisPool() {
        BlbpAssignments assignments = assignBlbps();
        lastAssigned = assignments.getBlbpsByGroupId();
        return assignments;
    }

    private boolean isUsable(int blbp) {
        int perQuadrant = BlbpStatusProvider.BLBPS_PER_QUADRANT;
        return statusProvider.getQuality(blbp / perQuadrant + 1, blbp % perQuadrant)
            != BlbpQuality.BAD;
    }
}
