/*
 * Binds the shared BaseEnumConverter base class to the TelescopeConfiguration enum by passing that
 * enum's class to the superclass constructor.
 */
package edu.lorvero.sss.dao.resource;

import edu.lorvero.sss.dao.BaseEnumConverter;
import edu.lorvero.sss.model.resource.TelescopeConfiguration;

public class TelescopeConfigurationConverter extends BaseEnumConverter<TelescopeConfiguration> {

    public TelescopeConfigurationConverter() {
        super(TelescopeConfiguration.class);
    }

}
