package edu.lorvero.sss.sort;

/**
 * An object whose comparisons follow a {@link SortOrder} that can be changed.
 */
public interface Orderable
{
    void setOrder(SortOrder newOrder);

    SortOrder getOrder();
}
