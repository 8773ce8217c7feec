package edu.lorvero.sss.model;

/**
 * Implemented by model objects that can compare their values with another instance of the same
 * type, leaving out identity such as database ids.
 */
public interface ValueEquality<T> {

    /**
     * @return true if other holds the same values as this object.
     */
    public boolean valueEquals(T other);
}
