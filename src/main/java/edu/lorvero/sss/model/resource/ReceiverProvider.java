package edu.lorvero.sss.model.resource;

import java.util.List;
import java.util.Set;

/**
 * A source of receivers, and of the combinations of them that may be used together.
 */
public interface ReceiverProvider {

    public Set<ReceiverBand> getReceivers();

    public List<Set<ReceiverBand>> getValidReceiverCombinations();
}
