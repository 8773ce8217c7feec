/*
 * Carries to a listener the basebands gained and lost in one change, together with the source
 * object kept by EventObject.
 */
package edu.lorvero.sss.model.resource;

import java.util.EventObject;
import java.util.List;

/**
 * The basebands that a correlator configuration gained and lost in one change.
 */
@SuppressWarnings("serial")
public class BasebandCollectionEvent extends EventObject {

    private final List<CorrelatorBaseband> added;
    private final List<CorrelatorBaseband> removed;

    public BasebandCollectionEvent(Object source, List<CorrelatorBaseband> added,
                                   List<CorrelatorBaseband> removed) {
        super(source);
        // Both lists are stored as passed in, not copied, and the getters return those same list
        // objects.
        this.added = added;
        this.removed = removed;
    }

    public List<CorrelatorBaseband> getAddedBasebands() {
        return this.added;
    }

    public List<CorrelatorBaseband> getRemovedBasebands() {
        return this.removed;
    }
}
