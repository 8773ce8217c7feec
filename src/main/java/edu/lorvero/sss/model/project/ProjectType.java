package edu.lorvero.sss.model.project;

import edu.lorvero.sss.util.EnumerationUtility;

import javax.xml.bind.annotation.XmlType;

/**
 * The kind of an observing project.
 */
@XmlType
public enum ProjectType {
    REGULAR;

    /**
     * @return the type given to new projects, REGULAR
     */
    public static ProjectType getDefault() {
        return REGULAR;
    }

    @Override
    public String toString() {
        return EnumerationUtility.getSharedInstance().enumToString(this);
    }

    public static ProjectType fromString(String text) {
        return EnumerationUtility.getSharedInstance().enumFromString(ProjectType.class, text);
    }
}
