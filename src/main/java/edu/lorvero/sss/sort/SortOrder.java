package edu.lorvero.sss.sort;

/**
 * The orders an {@link Orderable} can sort in. AS_IS leaves the order unchanged, DESCENDING is
 * the reverse of ASCENDING, and CUSTOM follows an order given by the user.
 */
public enum SortOrder
{
    AS_IS,
    NATURAL,
    ASCENDING,
    DESCENDING,
    CUSTOM
}
