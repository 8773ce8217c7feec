package edu.lorvero.sss.model.resource.vla;

import edu.lorvero.sss.util.EnumerationUtility;

/**
 * The modes of the VLA correlator: continuum, which correlates all four IFs, and the spectral
 * line modes named by the IFs they correlate; PA and PB are the polarization modes on the AC and
 * BD pairs.
 */
public enum CorrelatorMode {
    CONTINUUM("C",  null,           "ABCD"),
    ONE_A    ("1A", IFMode.ONE_IF,  "A"),
    ONE_B    ("1B", IFMode.ONE_IF,  "B"),
    ONE_C    ("1C", IFMode.ONE_IF,  "C"),
    ONE_D    ("1D", IFMode.ONE_IF,  "D"),
    TWO_AB   ("2AB", IFMode.TWO_IF, "AB"),
    TWO_AC   ("2AC", IFMode.TWO_IF, "AC"),
    TWO_AD   ("2AD", IFMode.TWO_IF, "AD"),
    TWO_BC   ("2BC", IFMode.TWO_IF, "BC"),
    TWO_BD   ("2BD", IFMode.TWO_IF, "BD"),
    TWO_CD   ("2CD", IFMode.TWO_IF, "CD"),
    FOUR     ("4",  IFMode.FOUR_IF, "ABCD"),
    PA       ("PA", IFMode.POLARIZATION, "ABCD"),
    PB       ("PB", IFMode.POLARIZATION, "ABCD");

    private final String code;
    private final IFMode ifMode;
    private final String ifs;

    private CorrelatorMode(String code, IFMode ifMode, String ifs) {
        this.code = code;
        this.ifMode = ifMode;
        this.ifs = ifs;
    }

    /** @return the short name of the mode, e.g. "2AC" */
    public String getCode() {
        return code;
    }

    /** @return the spectral line IF mode, or null for continuum */
    public IFMode getCorrespondingIFMode() {
        return ifMode;
    }

    /** @return true if the mode correlates either IF of the pair */
    public boolean uses(IFPair ifPair) {
        for (IFCode ifCode : ifPair.getIfCodes()) {
            if (ifs.contains(ifCode.name())) {
                return true;
            }
        }
        return false;
    }

    /** @return the number of IF pairs the mode uses, 1 or 2 */
    public int getIfPairCount() {
        int count = 0;
        for (IFPair ifPair : IFPair.values()) {
            count += uses(ifPair) ? 1 : 0;
        }
        return count;
    }

    /** @return the code, which fromString also reads */
    @Override
    public String toString() {
        return code;
    }

    public static CorrelatorMode fromString(String text) {
        return EnumerationUtility.getSharedInstance().enumFromString(CorrelatorMode.class, text);
    }
}
