package edu.lorvero.sss.model.parameter;

import edu.lorvero.sss.util.EnumerationUtility;

/**
 * The forms a parameter's value may take; ParameterValidation checks the value against it.
 */
public enum ValueType {
    DOUBLE,
    DECIMAL_INT,
    OCTAL_INT,
    PAD_NAME,
    ARRAY_CONFIG;

    public String getName() {
        return name();
    }

    @Override
    public String toString() {
        return EnumerationUtility.getSharedInstance().enumToString(this);
    }

    public static ValueType fromString(String text) {
        return EnumerationUtility.getSharedInstance().enumFromString(ValueType.class, text);
    }
}
