package edu.lorvero.sss.model.parameter;

import edu.lorvero.sss.util.EnumerationUtility;

import java.util.regex.Pattern;

/**
 * The kinds of entity a parameter can belong to, each with the pattern its entity names follow:
 * pads such as "W12", antennas such as "ea05", and the array setup, "SETUP".
 */
public enum EntityType {
    PAD("(?i)[NEW][0-9]+"),
    ANTENNA("(?i)ea[0-9]+"),
    SETUP("(?i)SETUP");

    private final Pattern pattern;

    private EntityType(String regex) {
        pattern = Pattern.compile(regex);
    }

    /**
     * @return the name that ParameterRules combines with a parameter name
     */
    public String getName() {
        return name();
    }

    /**
     * @return the pattern that an entity name of this type matches as a whole
     */
    public Pattern getPattern() {
        return pattern;
    }

    @Override
    public String toString() {
        return EnumerationUtility.getSharedInstance().enumToString(this);
    }

    public static EntityType fromString(String text) {
        return EnumerationUtility.getSharedInstance().enumFromString(EntityType.class, text);
    }
}
