package edu.lorvero.sss.model.parameter;

import edu.lorvero.sss.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Singleton lookup of ParameterRule by parameter name and entity type, built once from every enum
 * constant.
 */
public class ParameterRules {

    /**
     * Static, but filled in the constructor. getInstance constructs once, so the map is built once
     * per SINGLETON.
     */
    private static HashMap<String,ParameterRule> map;
    private static ParameterRules SINGLETON;

    /**
     * Return the sole instance, creating it on first use.
     *
     * @return the sole instance of a ParameterRules object
     *
     */

    public static ParameterRules getInstance() {
        if (SINGLETON == null) {
            SINGLETON = new ParameterRules();
        }
        return SINGLETON;
    }

    /**
     * Private constructor enforces singleton pattern. Rules are keyed by
     * parameter name and entity type name.
     *
     */

    private ParameterRules() {
        map = new HashMap<String,ParameterRule>();
        for (ParameterRule prp : ParameterRule.values()) {
            // The key is the name, a comma, then the entity type name. PADEWTILT and ANTEWTILT
            // share "EWTILT" and are kept apart only by the second half.
            map.put(prp.getName() + "," + prp.getEntityType().getName(), prp);
        }
    }

    /**
     * Cloning is not allowed.
     *
     * @return never returns normally
     *
     */

    @Override
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    /**
     * Return a string consisting of a string representation, comma separated,
     * of all parameter names.
     *
     * @return the parameter names
     *
     */

    public String getParameterNames() {

        List<String> namesList = new ArrayList<String>();
        // A name used by several entity types appears once per type, so "EWTILT" is listed twice.
        for (ParameterRule pr : map.values()) {
            namesList.add(pr.getName());
        }
        Collections.sort(namesList);
        return StringUtil.getInstance().fromCollection(namesList, ", ");
    }

    /**
     * Return a string consisting of string representation, comma separated, of
     * the parameter names associated with an entity type.
     *
     * @param et the entity type in question
     * @return the parameter names
     *
     */

    public String getParameterNames(EntityType et) {

        List<String> namesList = new ArrayList<String>();
        for (ParameterRule pr : map.values()) {
            // A null et never equals an entity type, so the result is empty.
            if (pr.getEntityType().equals(et)) {
                namesList.add(pr.getName());
            }
        }
        Collections.sort(namesList);
        return StringUtil.getInstance().fromCollection(namesList, ", ");
    }

    /**
     * Return a sorted list of all parameter names.
     *
     * @return the list of parameter names
     *
     */

    public List<String> getParameterNamesList() {

        List<String> namesList = new ArrayList<String>();
        for (ParameterRule pr : map.values()) {
            namesList.add(pr.getName());
        }
        Collections.sort(namesList);
        return namesList;
    }

    /**
     * Return a sorted list of the parameter names associated with an entity
     * type.
     *
     * @param et the entity type in question
     * @return the list of parameter names
     *
     */

    public List<String> getParameterNamesList(EntityType et) {

        List<String> namesList = new ArrayList<String>();
        for (ParameterRule pr : map.values()) {
            if (pr.getEntityType().equals(et)) {
                namesList.add(pr.getName());
            }
        }
        Collections.sort(namesList);
        return namesList;
    }

    /**
     * Given a parameter name and an entity type, return the matching rule or
     * null if the combination isn't recognized.
     *
     * @param parameterName the parameter name
     * @param et the entity type
     */

    public ParameterRule getParameterRule(String parameterName, EntityType et) {
        // et must not be null. A null parameterName builds the key "null,<entity>", which no rule
        // has, so the result is null.
        return map.get(parameterName + "," + et.getName());
    }
}
