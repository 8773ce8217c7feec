/*
 * Matches scheduling blocks whose project's proposal code equals a string value, in memory through
 * allows and in a Hibernate query through addRestrictions. The value, isActive and addRestriction
 * are inherited from ExternalDataFilter, and the text given to parseValue is used unchanged as the
 * value.
 */
package edu.lorvero.sss.dao.filter;

import edu.lorvero.sss.model.project.SchedulingBlock;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.criterion.Junction;
import org.hibernate.criterion.Restrictions;

/**
 * Filters scheduling blocks by the proposal code of their project.
 *
 */
public class PropCodeFilter extends ExternalDataFilter<SchedulingBlock, String> {
    @SuppressWarnings("unused")
    private static final Logger log = Logger.getLogger(PropCodeFilter.class);
    
    private final static String DISPLAY_NAME = "Proposal Code";

    /**
     * Constructs a new filter with a name of "Proposal Code".
     */
    public PropCodeFilter() {
        super(DISPLAY_NAME);
    }

    @Override
    public boolean allows(SchedulingBlock sb) {
        // An inactive filter lets every block through; otherwise the block's own proposal code
        // must equal the value.
        return !isActive() || 
        		sb.getProgramBlock()
        		.getProject()
        		.getProposalCode()
        		.equals((String)value);
    }

    @Override
    public void addRestrictions(Criteria c, Junction j) {
    	
    	// Joins from the block to its program block and aliases that block's project as
    	// propcf_proj, so the restriction below can name the proposal code through the alias.
    	c.createCriteria("programBlock")
    	.createAlias("project", "propcf_proj");
        addRestriction(c, j, Restrictions.eq("propcf_proj.proposalCode", getValue()));
    }

    @Override
	protected void updateValue(String code) {
        value = code;
    }
    
    @Override
    protected void refreshValue() {
    }
    
    @Override
    protected String parseValue(String code) {
    	return code;
    }

}
