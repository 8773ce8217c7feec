/*
 * Binds one user element of a query result through JAXB field access. Annotations map the
 * hyphenated element names onto camel-case fields, and the nested Name, AffiliationInfo and
 * Affiliation types bind the nested elements. The fields are protected so that the User subclass
 * can copy them directly.
 */
package edu.lorvero.user;

import javax.xml.bind.annotation.XmlElement;

/**
 * One user record of a query result, as the XML holds it.
 */
public class UserType {

    /**
     * Kept as text, even though EvlaScriptBuilder looks users up by a Long global ID and stores
     * Long.toString of that ID here for placeholder users.
     */
    @XmlElement(name = "global-id")
    protected String globalId;
    protected Name name;
    protected String phone;
    protected String email;
    @XmlElement(name = "affiliation-info")
    protected AffiliationInfo affiliationInfo;

    public String getGlobalId() {
        return globalId;
    }

    public void setGlobalId(String globalId) {
        this.globalId = globalId;
    }

    public Name getName() {
        return name;
    }

    public void setName(Name name) {
        this.name = name;
    }

    /**
     * Phone and email have setters but no getters here. User reads them through
     * getDefaultPhoneNumber and getDefaultEmail, which turn null into an empty string.
     */
    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public AffiliationInfo getAffiliationInfo() {
        return affiliationInfo;
    }

    /**
     * Static, so JAXB can create it without an enclosing UserType. The setters let code build a
     * name by hand, as the placeholder user does.
     */
    public static class Name {

        private String prefix;
        @XmlElement(name = "first-name")
        private String firstName;
        @XmlElement(name = "last-name")
        private String lastName;
        private String suffix;

        public String getPrefix() {
            return prefix;
        }

        public void setPrefix(String prefix) {
            this.prefix = prefix;
        }

        public String getFirstName() {
            return firstName;
        }

        public void setFirstName(String firstName) {
            this.firstName = firstName;
        }

        public String getLastName() {
            return lastName;
        }

        public void setLastName(String lastName) {
            this.lastName = lastName;
        }

        public String getSuffix() {
            return suffix;
        }

        public void setSuffix(String suffix) {
            this.suffix = suffix;
        }
    }

    /**
     * Only the default affiliation is bound. Callers must check both this object and its default
     * affiliation for null before reading the formal name.
     */
    public static class AffiliationInfo {

        @XmlElement(name = "default-affiliation")
        private Affiliation defaultAffiliation;

        public Affiliation getDefaultAffiliation() {
            return defaultAffiliation;
        }
    }

    public static class Affiliation {

        @XmlElement(name = "formal-name")
        private String formalName;

        public String getFormalName() {
            return formalName;
        }
    }
}
