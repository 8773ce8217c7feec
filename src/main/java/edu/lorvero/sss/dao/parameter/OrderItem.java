package edu.lorvero.sss.dao.parameter;

/**
 * Used to describe a field that is used in an Order By of an HQL script.
 * 
 */
public class OrderItem {
    /**
     * Values for sortType: true orders ascending, false descending.
     */
    public static final boolean ASCENDING = true;
    public static final boolean DESCENDING = false; 
    
    private String fieldName;
    private boolean sortType;
    
    /**
     * OrderItem Constructor.
     * 
     * @param fieldName the name of the field to use in an Order By clause.
     * @param sortType true if it is ascending, and false if descending.
     */
    public OrderItem(String fieldName, boolean sortType) {
        this.fieldName = fieldName;
        this.sortType  = sortType;
    }

    public String getFieldName() {
        return fieldName;
    }

    public boolean isSortType() {
        return sortType;
    }
    
    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public void setSortType(boolean sortType) {
        this.sortType = sortType;
    }

    /**
     * Builds the HQL ordering fragment for this item.
     * 
     * @param variableName the variable qualifying the field.
     * @return a fragment of HQL.
     */
    public String toHQL(String variableName) {
        // The field name is pasted into HQL text, so only a dotted path of Java identifiers is
        // accepted. For example, "band.name" passes, while "band.", "a b" and "x;y" throw
        // IllegalArgumentException.
        if (!isPropertyPath(fieldName)) {
            throw new IllegalArgumentException("Invalid order field name: " + fieldName);
        }
        return sortType ? variableName + "." + fieldName + " ASC" : variableName + "." + fieldName + " DESC";
    }

    private static boolean isPropertyPath(String name) {
        if (name == null || name.isEmpty()) {
            return false;
        }
        // Limit -1 keeps trailing empty parts, so a trailing or doubled dot fails the empty-part
        // check.
        for (String part : name.split("\\.", -1)) {
            if (part.isEmpty() || !Character.isJavaIdentifierStart(part.charAt(0))) {
                return false;
            }
            for (int i = 1; i < part.length(); i++) {
                if (!Character.isJavaIdentifierPart(part.charAt(i))) {
                    return false;
                }
            }
        }
        return true;
    }
}
