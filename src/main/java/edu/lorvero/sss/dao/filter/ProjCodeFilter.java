/*
 * Compares project codes as exact strings. In memory it walks from the block to its program block
 * to the project; in the database it joins those same associations.
 */
package edu.lorvero.sss.dao.filter;

import edu.lorvero.sss.model.project.SchedulingBlock;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.criterion.Junction;
import org.hibernate.criterion.Restrictions;

/**
 * Allows scheduling blocks whose program block's project has the filter's project code.
 * 
 */
public class ProjCodeFilter
        extends ExternalDataFilter<SchedulingBlock, String>
{
    private static final Logger log = Logger.getLogger(ProjCodeFilter.class);
    private static final String DISPLAY_NAME = "Project Code";

    public ProjCodeFilter() {
        super(DISPLAY_NAME);
    }
    
    @Override
    public boolean allows(SchedulingBlock sb) {
        // The equals check is case-sensitive, and a null value blocks every block while the filter
        // is active.
        return (!isActive() || sb.getProgramBlock().getProject().getProjectCode().equals(value));
        
    }

    @Override
    public void addRestrictions(Criteria c, Junction j) {
        // Creates a sub-criteria for programBlock and aliases its project as projcf_proj, the name
        // the restriction below uses.
        c.createCriteria("programBlock").createAlias("project", "projcf_proj");
        addRestriction(c, j, Restrictions.eq("projcf_proj.ProjectCode", getValue()));
    }

    @Override
    protected void updateValue(String code) {
        value = code;
    }

    @Override
    protected String parseValue(String code) {
        // The text is returned untrimmed, so surrounding spaces become part of the code and a
        // blank string is kept rather than turned into null.
        return code;
    }

    @Override
    protected void refreshValue() {
        return;
    }

}
