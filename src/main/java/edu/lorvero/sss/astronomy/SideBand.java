/*
 * Names the lower and upper sidebands and parses text to one, first through the shared enum
 * lookup, then by matching the normalized, upper-cased text against each constant's aliases.
 */
package edu.lorvero.sss.astronomy;

import edu.lorvero.sss.util.EnumerationUtility;
import edu.lorvero.sss.util.StringUtil;

import java.util.Arrays;

public enum SideBand {
    LOWER("LSB"),
    UPPER("USB")
    ;

    private final String[] aliases;

    SideBand(String... aliases) {
        this.aliases = aliases;
        // The aliases are sorted because fromString finds them with Arrays.binarySearch.
        Arrays.sort(this.aliases);
    }

    public static SideBand getDefault() { return UPPER; }

    @Override
    public String toString() {
        return EnumerationUtility.getSharedInstance().enumToString(this);
    }

    public static SideBand fromString(String text) {
        SideBand result = EnumerationUtility.getSharedInstance().enumFromString(SideBand.class, text);
        if (result == null) {
            // First try some simple normalizing of the string...
            text = StringUtil.getInstance().normalizeString(text);
            // Check the aliases of each sideband...
            for (SideBand elem : SideBand.values()) {
                if (Arrays.binarySearch(elem.aliases, text.toUpperCase()) >= 0) {
                    result = elem;
                    break;
                }
            }
        }
        // Returns null when neither the enum lookup nor any alias matches.
        return result;
    }

}
