package edu.lorvero.sss.model.parameter;

import edu.lorvero.sss.model.resource.TelescopeConfiguration;
import edu.lorvero.sss.util.Identifiable;

import java.util.Date;

/**
 * One version of a RASCL parameter: the value of a named parameter of an entity (a pad, an
 * antenna or the array setup), optionally for one band, in force from its effective date.
 * Instances are read from the parameter repository.
 */
public class Parameter implements Identifiable {

    private Long id = UNIDENTIFIED;
    private String entity;
    private String parameterName;
    private String value;
    private String band;
    private Date effectiveDate;
    private Integer version;
    private String modifiedBy;

    public Long getId() { return id; }

    public String getEntity() { return entity; }

    public String getParameterName() { return parameterName; }

    public String getValue() { return value; }

    /** @return the band, or null if the parameter applies to all bands */
    public String getBand() { return band; }

    public Date getEffectiveDate() { return effectiveDate; }

    public Integer getVersion() { return version; }

    public String getModifiedBy() { return modifiedBy; }

    /**
     * @return the first entity type whose pattern the whole entity name matches, or null if none
     */
    public EntityType getEntityType() {
        if (entity != null) {
            for (EntityType et : EntityType.values()) {
                if (et.getPattern().matcher(entity).matches())
                    return et;
            }
        }
        return null;
    }

    /**
     * @return the rule for this parameter's name and entity type, or null if there is none
     */
    public ParameterRule getParameterRule() {
        EntityType et = getEntityType();
        return (et == null) ? null : ParameterRules.getInstance().getParameterRule(parameterName, et);
    }

    /** @throws NumberFormatException if the value is not a decimal integer */
    public int getValueAsDecimalInt() {
        return Integer.parseInt(value);
    }

    /** @throws NumberFormatException if the value is not an octal integer */
    public int getValueAsOctalInt() {
        return Integer.parseInt(value, 8);
    }

    /** @throws NumberFormatException if the value is not a number */
    public double getValueAsDouble() {
        return Double.parseDouble(value);
    }

    /** @return the array configuration the value names, or null if it names none */
    public TelescopeConfiguration getValueAsArrayConfiguration() {
        return TelescopeConfiguration.fromString(value);
    }
}
