/*
 * Lists every parameter the system accepts as fixed enum constants, each binding a parameter name
 * to the entity type it belongs to, the kind of value it takes and whether a band must go with it.
 * ParameterRules indexes these constants by name and entity type name. ParameterValidation reads
 * the matching rule's value type and band flag to decide whether a parameter's value and band are
 * acceptable. Rules are immutable once built.
 */
package edu.lorvero.sss.model.parameter;

/**
 * The parameters that may be set, each with the entity type it applies to,
 * the type of its value and whether a band is required. Only parameters
 * listed here are deemed acceptable.
 *
 */
public enum ParameterRule {

    /**
     * The string argument, not the constant's identifier, is the name parameters are matched on.
     * PADEWTILT and ANTEWTILT both answer to EWTILT and differ only by entity type. ParameterRules
     * keys each rule as name, comma, entity type name, so a second constant with the same pair
     * would replace the first in its map.
     */
    PADAZ("PADAZ", EntityType.PAD, ValueType.DOUBLE, false),
    PADEWTILT("EWTILT", EntityType.PAD, ValueType.DOUBLE, false),
    PADNSTILT("NSTILT", EntityType.PAD, ValueType.DOUBLE, false),
    PADAZENCZERO("AZENCZERO", EntityType.PAD, ValueType.DOUBLE, false),
    PADX("X", EntityType.PAD, ValueType.DOUBLE, false),
    PADY("Y", EntityType.PAD, ValueType.DOUBLE, false),
    PADZ("Z", EntityType.PAD, ValueType.DOUBLE, false),
    WGDELAY("WGDELAY", EntityType.PAD, ValueType.DOUBLE, false),
    FIBERDELAY("FIBERDELAY", EntityType.PAD, ValueType.DOUBLE, false),
    LOFIBERLENGHT("LOFIBERLENGTH", EntityType.PAD, ValueType.DOUBLE, false),
    PARKAZIMUTH("PARKAZIMUTH", EntityType.PAD, ValueType.DOUBLE, false),
    /**
     * Validation accepts a PAD_NAME value only when the whole value matches the pad entity type's
     * pattern.
     */
    LOCATION("LOCATION", EntityType.ANTENNA, ValueType.PAD_NAME, false),
    ANTEWTILT("EWTILT", EntityType.ANTENNA, ValueType.DOUBLE, false),
    ANTNSTILT("NSTILT", EntityType.ANTENNA, ValueType.DOUBLE, false),
    ANTAZENCZERO("AZENCZERO", EntityType.ANTENNA, ValueType.DOUBLE, false),
    PERPENDICULARITY("PERPENDICULARITY", EntityType.ANTENNA, ValueType.DOUBLE, false),
    AZCENTERINGCOS("AZCENTERINGCOS", EntityType.ANTENNA, ValueType.DOUBLE, false),
    AZCENTERINGSIN("AZCENTERINGSIN", EntityType.ANTENNA, ValueType.DOUBLE, false),
    ELCENTERINGCOS("ELCENTERINGCOS", EntityType.ANTENNA, ValueType.DOUBLE, false),
    ELCENTERINGSIN("ELCENTERINGSIN", EntityType.ANTENNA, ValueType.DOUBLE, false),
    ANTX("X", EntityType.ANTENNA, ValueType.DOUBLE, false),
    ANTY("Y", EntityType.ANTENNA, ValueType.DOUBLE, false),
    ANTZ("Z", EntityType.ANTENNA, ValueType.DOUBLE, false),
    /**
     * OCTAL_INT and DECIMAL_INT differ only in which Parameter parse method validation calls; the
     * value passes when that method does not throw NumberFormatException.
     */
    DCS("DCS", EntityType.ANTENNA, ValueType.OCTAL_INT, false),
    KTERM("KTERM", EntityType.ANTENNA, ValueType.DOUBLE, false),
    WGCHAN("WGCHAN", EntityType.ANTENNA, ValueType.DECIMAL_INT, false),
    DELAY("DELAY", EntityType.ANTENNA, ValueType.DOUBLE, false),
    DIGITIZERA("DIGITIZERA", EntityType.ANTENNA, ValueType.DOUBLE, false),
    DIGITIZERA1("DIGITIZERA1", EntityType.ANTENNA, ValueType.DOUBLE, false),
    DIGITIZERA2("DIGITIZERA2", EntityType.ANTENNA, ValueType.DOUBLE, false),
    DIGITIZERB("DIGITIZERB", EntityType.ANTENNA, ValueType.DOUBLE, false),
    DIGITIZERB1("DIGITIZERB1", EntityType.ANTENNA, ValueType.DOUBLE, false),
    DIGITIZERB2("DIGITIZERB2", EntityType.ANTENNA, ValueType.DOUBLE, false),
    DIGITIZERC("DIGITIZERC", EntityType.ANTENNA, ValueType.DOUBLE, false),
    DIGITIZERC1("DIGITIZERC1", EntityType.ANTENNA, ValueType.DOUBLE, false),
    DIGITIZERC2("DIGITIZERC2", EntityType.ANTENNA, ValueType.DOUBLE, false),
    DIGITIZERD("DIGITIZERD", EntityType.ANTENNA, ValueType.DOUBLE, false),
    DIGITIZERD1("DIGITIZERD1", EntityType.ANTENNA, ValueType.DOUBLE, false),
    DIGITIZERD2("DIGITIZERD2", EntityType.ANTENNA, ValueType.DOUBLE, false),
    SUBROTUP("SUBROTUP", EntityType.ANTENNA, ValueType.DOUBLE, false),
    WIDAR("WIDAR", EntityType.ANTENNA, ValueType.DECIMAL_INT, false),
    WIDARDELAYADJ("WIDARDELAYADJ", EntityType.ANTENNA, ValueType.DOUBLE, false),
    /**
     * This rule and the antenna rules through IFDOUTA require a band. Validation rejects them when
     * the band is null, empty or unknown to Bands. For rules with false, the band is never
     * examined.
     */
    AZCOLIMATION("AZCOLIMATION", EntityType.ANTENNA, ValueType.DOUBLE, true),
    ELCOLIMATION("ELCOLIMATION", EntityType.ANTENNA, ValueType.DOUBLE, true),
    ROTATION("ROTATION", EntityType.ANTENNA, ValueType.DOUBLE, true),
    FOCUS("FOCUS", EntityType.ANTENNA, ValueType.DOUBLE, true),
    DELAYA("DELAYA", EntityType.ANTENNA, ValueType.DOUBLE, true),
    DELAYB("DELAYB", EntityType.ANTENNA, ValueType.DOUBLE, true),
    DELAYC("DELAYC", EntityType.ANTENNA, ValueType.DOUBLE, true),
    DELAYD("DELAYD", EntityType.ANTENNA, ValueType.DOUBLE, true),
    TCALA("TCALA", EntityType.ANTENNA, ValueType.DOUBLE, true),
    TCALB("TCALB", EntityType.ANTENNA, ValueType.DOUBLE, true),
    TCALC("TCALC", EntityType.ANTENNA, ValueType.DOUBLE, true),
    TCALD("TCALD", EntityType.ANTENNA, ValueType.DOUBLE, true),
    IFARFA("IFARFA", EntityType.ANTENNA, ValueType.DECIMAL_INT, true),
    IFBRFA("IFBRFA", EntityType.ANTENNA, ValueType.DECIMAL_INT, true),
    IFCRFA("IFCRFA", EntityType.ANTENNA, ValueType.DECIMAL_INT, true),
    IFDRFA("IFDRFA", EntityType.ANTENNA, ValueType.DECIMAL_INT, true),
    IFAOUTA("IFAOUTA", EntityType.ANTENNA, ValueType.DECIMAL_INT, true),
    IFBOUTA("IFBOUTA", EntityType.ANTENNA, ValueType.DECIMAL_INT, true),
    IFCOUTA("IFCOUTA", EntityType.ANTENNA, ValueType.DECIMAL_INT, true),
    IFDOUTA("IFDOUTA", EntityType.ANTENNA, ValueType.DECIMAL_INT, true),
    /**
     * Setup rules follow: the first nineteen take no band, and the four after ARRAYCONFIG do.
     */
    GROUPVEL1("GROUPVEL1", EntityType.SETUP, ValueType.DOUBLE, false),
    GROUPVEL2("GROUPVEL2", EntityType.SETUP, ValueType.DOUBLE, false),
    GROUPVEL3("GROUPVEL3", EntityType.SETUP, ValueType.DOUBLE, false),
    GROUPVEL4("GROUPVEL4", EntityType.SETUP, ValueType.DOUBLE, false),
    GROUPVEL5("GROUPVEL5", EntityType.SETUP, ValueType.DOUBLE, false),
    GROUPVEL6("GROUPVEL6", EntityType.SETUP, ValueType.DOUBLE, false),
    GROUPVEL7("GROUPVEL7", EntityType.SETUP, ValueType.DOUBLE, false),
    GROUPVEL8("GROUPVEL8", EntityType.SETUP, ValueType.DOUBLE, false),
    GROUPVEL9("GROUPVEL9", EntityType.SETUP, ValueType.DOUBLE, false),
    WG201("WG201", EntityType.SETUP, ValueType.DOUBLE, false),
    WG202("WG202", EntityType.SETUP, ValueType.DOUBLE, false),
    WG203("WG203", EntityType.SETUP, ValueType.DOUBLE, false),
    WG204("WG204", EntityType.SETUP, ValueType.DOUBLE, false),
    WG205("WG205", EntityType.SETUP, ValueType.DOUBLE, false),
    WG206("WG206", EntityType.SETUP, ValueType.DOUBLE, false),
    WG207("WG207", EntityType.SETUP, ValueType.DOUBLE, false),
    WG208("WG208", EntityType.SETUP, ValueType.DOUBLE, false),
    WG209("WG209", EntityType.SETUP, ValueType.DOUBLE, false),
    /**
     * Validation fails this value when getValueAsArrayConfiguration returns null, rather than on a
     * thrown exception.
     */
    ARRAYCONFIG("ARRAYCONFIG", EntityType.SETUP, ValueType.ARRAY_CONFIG, false),
    DEFAULTACFREQ("DEFAULTACFREQ", EntityType.SETUP, ValueType.DOUBLE, true),
    DEFAULBDFREQ("DEFAULTBDFREQ", EntityType.SETUP, ValueType.DOUBLE, true),
    FOCUSCHANGE("FOCUSCHANGE", EntityType.SETUP, ValueType.DOUBLE, true),
    /**
     * A rule added before this semicolon reaches ParameterRules without further code, because its
     * constructor walks values().
     */
    ROTATIONCHANGE( "ROTATIONCHANGE", EntityType.SETUP, ValueType.DOUBLE, true);

    /**
     * Set only by the constructor, so each rule is fixed for the life of the program.
     */
    private final String name;
    private final EntityType entityType;
    private final ValueType valueType;
    private final boolean bandRequired;

    /**
     * Each parameter rule has a name, an entity type, a value type and
     * whether or not a band is required.
     *
     */

    private ParameterRule(String name, EntityType entityType,
                    ValueType valueType, boolean bandRequired) {
        this.name = name;
        this.entityType = entityType;
        this.valueType = valueType;
        this.bandRequired = bandRequired;
    }

    /**
     * Get the parameter rule name.
     *
     * @return the parameter rule name
     *
     */

    public String getName() {
        // Returns the name passed in, which can differ from the enum's own name(); for PADX this
        // gives X, not PADX.
        return this.name;
    }

    /**
     * Get the entity type.
     *
     * @return the entity type
     *
     */

    public EntityType getEntityType() {
        // ParameterRules calls getName on this result for every rule while building its map, so
        // each constant supplies a non-null type.
        return this.entityType;
    }

    /**
     * Get the value type.
     *
     * @return the value type
     *
     */

    public ValueType getValueType() {
        return this.valueType;
    }

    /**
     * Get the band requirement.
     *
     * @return true if a band is required and false if it isn't
     *
     */

    public boolean isBandRequired() {
        return this.bandRequired;
    }

    /**
     * Return a textual and meaningful representation of the parameter rule.
     *
     */

    @Override
    public String toString() {
        // Builds four newline-terminated lines in the order name, entity type, band, value type,
        // which differs from the constructor's order; for FOCUS the third line reads band:   true.
        StringBuilder result = new StringBuilder();

        result.append("name:   " + this.getName() + "\n");

        // With a null entity type the line reads entity type: null instead of throwing.
        if (this.getEntityType() == null) {
            result.append("entity type: null\n");
        } else {
            result.append("entity type: " + this.getEntityType().getName() + "\n");
        }

        // Prints whether a band is required, since a rule carries no band value of its own.
        result.append("band:   " + this.isBandRequired() + "\n");

        if (this.getValueType() == null) {
            result.append("value type: null\n");
        } else {
            result.append("value type: " + this.getValueType().getName() + "\n");
        }

        return result.toString();
    }
}
