package edu.lorvero.sss.model.resource.evla;

import ca.nrc.widar.jaxb.vci.BaseBand;
import ca.nrc.widar.jaxb.vci.BlbPair;
import ca.nrc.widar.jaxb.vci.SubBand;

import edu.lorvero.evla.widar.blbpStatus.BlbpStatusProvider;
import edu.lorvero.sss.model.resource.CorrelationProductGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * The physical baseline board pairs (0-63) that a BlbpPool gave each correlation product group,
 * with a message for each group that got fewer than it owns.
 */
public class BlbpAssignments {

    private Map<String, List<Integer>> byGroupId = new HashMap<String, List<Integer>>();
    /** The BlBPs of each subband, keyed by the VCI baseband's BB ids and the VCI subband id. */
    private Map<String, TreeSet<Integer>> byVciSubband = new HashMap<String, TreeSet<Integer>>();
    private List<String> messages = new ArrayList<String>();

    BlbpAssignments() {
    }

    void assign(WidarCorrelationProductGroup group, List<Integer> blbps, int owned) {
        byGroupId.put(group.getUUID(), blbps);
        WidarSubband sb = group.getSubband();
        WidarBaseband bb = sb.getBaseband();
        String key = bb.getWidarBbIdText(sb.getSbId() < WidarBaseband.VCI_MAX_SB_PER_BB)
            + "#" + (sb.getSbId() % WidarBaseband.VCI_MAX_SB_PER_BB);
        if (!byVciSubband.containsKey(key)) {
            byVciSubband.put(key, new TreeSet<Integer>());
        }
        byVciSubband.get(key).addAll(blbps);
        if (blbps.size() < owned) {
            messages.add("Subband " + sb.getName() + " of baseband " + bb.getName() + " needs "
                + owned + " baseline board pairs but only " + blbps.size() + " could be assigned.");
        }
    }

    Map<String, List<Integer>> getBlbpsByGroupId() {
        return new HashMap<String, List<Integer>>(byGroupId);
    }

    /** @return the problems found while assigning; empty if every group got all it owns. */
    public List<String> getMessages() {
        return messages;
    }

    public int getBlbpCountAssigned(WidarSubband sb) {
        int count = 0;
        for (CorrelationProductGroup group : sb.getCorrelationProductGroups()) {
            List<Integer> blbps = byGroupId.get(group.getUUID());
            count += (blbps == null) ? 0 : blbps.size();
        }
        return count;
    }

    /** Adds the BlBPs of the VCI subband, one element for each run within a quadrant. */
    void appendTo(List<BlbPair> dest, BaseBand vciBB, SubBand vciSB) {
        String key = vciBB.getBbA() + ((vciBB.getBbB() == null) ? "" : "," + vciBB.getBbB())
            + "#" + vciSB.getSbid();
        TreeSet<Integer> blbps = byVciSubband.get(key);
        if (blbps == null) {
            return;
        }
        int perQuadrant = BlbpStatusProvider.BLBPS_PER_QUADRANT;
        BlbPair run = null;
        for (int blbp : blbps) {
            int quadrant = blbp / perQuadrant + 1;
            if (run == null || run.getQuadrant() != quadrant
                    || run.getFirstBlbPair() + run.getNumBlbPairs() != blbp % perQuadrant) {
                run = new BlbPair();
                run.setQuadrant(quadrant);
                run.setFirstBlbPair(blbp % perQuadrant);
                dest.add(run);
            }
            run.setNumBlbPairs(run.getNumBlbPairs() + 1);
        }
    }
}
