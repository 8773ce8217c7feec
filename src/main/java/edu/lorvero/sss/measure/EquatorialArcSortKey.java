package edu.lorvero.sss.measure;

import edu.lorvero.sss.sort.SortKey;

import java.io.Serializable;

/**
 * Sorts equatorial arcs of one kind (e.g. latitudes) by their values, in the key's sort order.
 * Null arcs sort after all others (before them when descending).
 *
 * @param <A> the kind of arc sorted
 */
public class EquatorialArcSortKey<A extends EquatorialArc<A>> extends SortKey<A, A> implements Serializable {
    private static final long serialVersionUID = 1L;

    @Override
    public int compare(A arc1, A arc2) {
        return compareObjects(arc1, arc2);
    }

    @Override
    protected int compareNatural(A arc1, A arc2) {
        return arc1.compareTo(arc2);
    }

    @Override
    protected int compareAscending(A arc1, A arc2) {
        return compareNatural(arc1, arc2);
    }
}
