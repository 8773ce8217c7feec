/*
 * Filters scheduling blocks by telescope configuration, in memory through allows and in the
 * database through a SQL restriction. updateValue stores a null configuration as
 * TelescopeConfiguration.ANY, whether the null is passed in directly or parsed from a blank
 * string. As a result, the value set by either constructor is never null. Choosing ANY turns the
 * database restriction off.
 */
package edu.lorvero.sss.dao.filter;

import edu.lorvero.sss.model.project.SchedulingBlock;
import edu.lorvero.sss.model.resource.TelescopeConfiguration;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.criterion.Junction;
import org.hibernate.criterion.Restrictions;

public class ConfigurationFilter
        extends ExternalDataFilter<SchedulingBlock, TelescopeConfiguration>
{
    private static final Logger log = Logger.getLogger(ConfigurationFilter.class);
    private static final String DISPLAY_NAME = "Telescope Configuration";

    public ConfigurationFilter() {
        super(DISPLAY_NAME);
        setValue((TelescopeConfiguration) null);
    }
    
    public ConfigurationFilter(TelescopeConfiguration config) {
        super(DISPLAY_NAME);
        setValue(config);
    }

    @Override
    public boolean allows(SchedulingBlock sb) {
        if(isActive()) {
            // A block is allowed when the chosen configuration is compatible with at least one of
            // its program block's acceptable configurations; an empty list falls through to false.
            for(TelescopeConfiguration c : sb.getProgramBlock().getAcceptableConfigurations()) {
                if(value.isCompatibleWith(c))
                    return true;
            }

            return false;
        }

        return true;

    }

    @Override
    public void addRestrictions(Criteria c, Junction j) {
        
        // ANY matches every block, so no restriction is added.
        if(!isActive() || getValue().equals(TelescopeConfiguration.ANY))
            return;
        
        // Builds ('<ANY name>' in (...) OR '<chosen name>' in (...)), so blocks whose program
        // block lists either ANY or the chosen configuration pass.
        StringBuilder sql = new StringBuilder("(");
        addRestrictions(sql, TelescopeConfiguration.ANY);
        sql.append(" OR ");
        addRestrictions(sql, getValue());
        sql.append(")");
        
        addRestriction(c, j, Restrictions.sqlRestriction(sql.toString()));
    }
    
    private void addRestrictions(StringBuilder sql, TelescopeConfiguration cfg) {
        sql.append("'");
        sql.append(cfg.name());
        sql.append("' in (");
        
        sql.append("select progblock_teleconfig.configuration from progblock_teleconfig, schedblock ");
        // Hibernate replaces {alias} with the alias of the root schedblock table, which ties the
        // subquery to the row being tested.
        sql.append("where schedblock.id = {alias}.id and schedblock.progblock_id = progblock_teleconfig.progblock_id)");
    }

    @Override
    protected void updateValue(TelescopeConfiguration config) {
        value = (config == null) ? TelescopeConfiguration.ANY : config;
    }
    
    protected TelescopeConfiguration parseValue(String config) throws IllegalArgumentException {
        if(config != null) {
            config = config.trim();
            
            //an empty string means the filter accepts anything,
            //so leave the value as null.
            if(config.length() > 0) {
                return TelescopeConfiguration.fromString(config);
            }
        }
        return null;
    }
    
    protected void refreshValue() {
        return;
    }
}
