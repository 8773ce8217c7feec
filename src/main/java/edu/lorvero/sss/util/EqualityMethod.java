package edu.lorvero.sss.util;

/**
 * How two objects are tested for being the same: by identity (==) or by equals().
 */
public enum EqualityMethod
{
    REFERENCE,
    EQUALS
}
