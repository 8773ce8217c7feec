package edu.lorvero.sss.model.author;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * An author of a project, known by the global id of the user account behind it.  Name, email
 * and phone live with the user account and are looked up through that id.
 */
public class ProjectAuthor implements Cloneable {

    @XmlAttribute(required=true)
    private Long globalId;

    /** Authors who were on the proposal get the project's email. */
    @XmlAttribute
    private boolean receivesEmail;

    /** No-argument constructor for JAXB. */
    ProjectAuthor() {
        this(-1L, false);
    }

    public ProjectAuthor(long globalId, boolean onProposal) {
        this.globalId = globalId;
        this.receivesEmail = onProposal;
    }

    public Long getGlobalId() {
        return globalId;
    }

    /** For Hibernate, which stores the id under this property name. */
    private void setGlobalId(Long globalId) {
        this.globalId = globalId;
    }

    public boolean getReceivesEmail() {
        return receivesEmail;
    }

    @Override
    public ProjectAuthor clone() {
        try {
            return (ProjectAuthor) super.clone();
        }
        catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (o == null || !o.getClass().equals(getClass())) return false;
        ProjectAuthor other = (ProjectAuthor) o;
        return other.globalId.equals(globalId) && other.receivesEmail == receivesEmail;
    }

    @Override
    public int hashCode() {
        return 37 * (17 + globalId.hashCode()) + (receivesEmail ? 1 : 0);
    }
}
