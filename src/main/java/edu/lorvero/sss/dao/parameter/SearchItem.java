package edu.lorvero.sss.dao.parameter;

/**
 * Used to describe an item that is used in the WHERE clause of an HQL script.
 * 
 */
public class SearchItem {
    private char escape;
    private String fieldName;
    private String fieldPattern;

    /**
     * Constructor.
     * 
     * @param fieldName a field name in a qualified Java object, where the
     *        qualification is a variable designating an instance of the
     *        qualified object.
     * @param fieldPattern a pattern to plug into the LIKE clause.
     * @param escape the character used in fieldPattern to escape wild card
     *        characters.
     */
    public SearchItem(String fieldName, String fieldPattern, char escape) {
        this.fieldName = fieldName;
        this.fieldPattern = fieldPattern;
        this.escape = escape;
    }

    public char getEscape() {
        return escape;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getFieldPattern() {
        return fieldPattern;
    }

    public void setEscape(char escape) {
        this.escape = escape;
    }
    
    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public void setFieldPattern(String fieldPattern) {
        this.fieldPattern = fieldPattern;
    }

    /**
     * Builds the HQL condition for this item, comparing the uppercased field
     * with a named parameter.
     * 
     * @param variableName the variable qualifying the field.
     * @return a fragment of HQL.
     */
    public String toHQL(String variableName) {
        // fieldName serves both as the property and as the named parameter's name. It must
        // therefore be one plain identifier with no dots, unlike OrderItem paths.
        if (!isIdentifier(fieldName)) {
            throw new IllegalArgumentException("Invalid search field name: " + fieldName);
        }
        // For example, fieldName "entity", variable "p" and escape '\' give "upper(p.entity) LIKE
        // :entity ESCAPE '\'". The bound pattern must be uppercase to match.
        return "upper(" + variableName + "." + fieldName + ") LIKE :" + fieldName + " ESCAPE '" + escape + "'";
    }

    private static boolean isIdentifier(String name) {
        if (name == null || name.isEmpty() || !Character.isJavaIdentifierStart(name.charAt(0))) {
            return false;
        }
        for (int i = 1; i < name.length(); i++) {
            if (!Character.isJavaIdentifierPart(name.charAt(i))) {
                return false;
            }
        }
        return true;
    }
}
