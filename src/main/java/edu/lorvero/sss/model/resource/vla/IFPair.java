package edu.lorvero.sss.model.resource.vla;

import edu.lorvero.sss.util.EnumerationUtility;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The two pairs of IFs of the VLA, each pair the two polarizations of one frequency band.
 */
public enum IFPair {
    AC(IFCode.A, IFCode.C),
    BD(IFCode.B, IFCode.D);

    private final List<IFCode> ifCodes;

    private IFPair(IFCode... codes) {
        ifCodes = Collections.unmodifiableList(Arrays.asList(codes));
    }

    /** @return the IFs of this pair, first IF first */
    public List<IFCode> getIfCodes() {
        return ifCodes;
    }

    /** @return the IFs joined by a slash, e.g. "A/C", which fromString also reads */
    @Override
    public String toString() {
        return ifCodes.get(0) + "/" + ifCodes.get(1);
    }

    public static IFPair fromString(String text) {
        return EnumerationUtility.getSharedInstance().enumFromString(IFPair.class, text);
    }
}
