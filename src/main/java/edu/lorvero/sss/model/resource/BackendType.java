/*
 * Lists the backend kinds, of which there is one, the correlator, and converts them to and from
 * text through the shared EnumerationUtility instance.
 */
package edu.lorvero.sss.model.resource;

import edu.lorvero.sss.util.EnumerationUtility;

/**
 * The kinds of telescope backend.
 */
public enum BackendType {
    CORRELATOR;

    @Override
    public String toString() {
        return EnumerationUtility.getSharedInstance().enumToString(this);
    }

    public static BackendType fromString(String text) {
        return EnumerationUtility.getSharedInstance().enumFromString(BackendType.class, text);
    }
}
