package edu.lorvero.sss.dao.parameter;

import edu.lorvero.sss.model.parameter.ParameterFilter;

import java.util.regex.Pattern;

import org.hibernate.Session;
import org.hibernate.criterion.Conjunction;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Restrictions;

/**
 * Constructs a restriction on a query added to a Criteria based on the pattern
 * fields of a ParameterFilter object.
 * 
 */
public class ParameterFilterCriteria {

    private Session session = null;
    private ParameterFilter filter = null;

    /**
     * Construct a ParameterFilterCriteria instance to interpret the given
     * 'pf' fields.
     * 
     * @param sess
     * @param pf
     */
    public ParameterFilterCriteria(Session sess, ParameterFilter pf) {
        session = sess;
        filter = pf;
    }

    /**
     * Returns a restriction based on the ParameterFilter fields.
     * 
     * Any returned Criterion are combined in a Conjunction.
     * 
     * @return Criterion
     */
    public Criterion toHQL() {
        Conjunction everything = Restrictions.conjunction();
        
        // These are SQL column names, not properties (modified_by, parameter). A null pattern adds
        // nothing, so an all-null filter leaves an empty conjunction that restricts no rows.
        // filter itself must be non-null.
        addRestriction(everything, "entity", filter.getEntityPattern());
        addRestriction(everything, "modified_by", filter.getModifiedByPattern());
        addRestriction(everything, "parameter", filter.getParameterPattern());
        addRestriction(everything, "value", filter.getValuePattern());

        // BLANK_PATTERN selects the rows without a band, as ParameterFilter does, instead of a
        // regex match.
        if (filter.getBandPattern() != null &&
                        filter.getBandPattern().equals(ParameterFilter.BLANK_PATTERN)) {

           everything.add(Restrictions.isNull("band"));

        } else {

            addRestriction(everything, "band", filter.getBandPattern());
        }

        return everything;
    }

    /**
     * Add a Pattern to a Conjunction by way of a SqlRestriction.
     * <p>
     * The column is matched against the pattern with the SQL regular
     * expression operator.
     * 
     * @param c Conjunction
     * @param columnName String
     * @param p Pattern
     */
    private void addRestriction(Conjunction c, String columnName, Pattern p) {
        if (p != null) {
           // ~ is the PostgreSQL POSIX regular-expression match. E'...' is an escape string in
           // which backslash is special, so the pattern passes through quote(). For example, a\d'x
           // becomes E'a\\d''x'.
           c.add(Restrictions.sqlRestriction(
                           String.format("{alias}.%s ~ E'%s'", columnName,
                                                               quote(p.pattern()))));
        }
    }

    /**
     * Quote backslashes and single quotes for an escape string literal.
     * 
     * @param s String
     * @return String
     */
    private String quote(String s) {
        // Backslashes are doubled for the E'' literal and single quotes are doubled to stay inside
        // it. The replacement "''" has no $ or \, so replaceAll inserts it literally.
        return Pattern.compile("'").matcher(s.replace("\\", "\\\\")).replaceAll("''");
    }
}
