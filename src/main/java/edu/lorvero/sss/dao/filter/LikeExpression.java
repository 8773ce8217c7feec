/*
 * Wraps Hibernate's LikeExpression and adds a two-argument shortcut constructor.
 */
package edu.lorvero.sss.dao.filter;

public class LikeExpression
         extends org.hibernate.criterion.LikeExpression
{
    public LikeExpression(String propertyName, String likeExp) {
        // The shortcut defaults to '$' as the escape character and to case-insensitive matching.
        super(propertyName, likeExp, '$', true);
    }
    
    public LikeExpression(String propertyName, String likeExp, char escape, boolean ignoreCase) {
        super(propertyName, likeExp, escape, ignoreCase);
    }
    
}
