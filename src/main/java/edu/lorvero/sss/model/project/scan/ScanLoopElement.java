package edu.lorvero.sss.model.project.scan;

import edu.lorvero.sss.model.project.NormalSchedBlock;
import edu.lorvero.sss.util.Identifiable;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;

/**
 * An element of a scan loop: a scan or a nested loop. Each element knows the loop that holds it
 * and its position there.
 */
@XmlTransient
public abstract class ScanLoopElement implements Identifiable, Cloneable {

    private Long id;
    private String name;
    private int idx;
    private ScanLoop container;

    ScanLoopElement() {
        id = Identifiable.UNIDENTIFIED;
        name = getDefaultName();
    }

    /**
     * Restores the default name. The id, container and position are kept.
     */
    public void reset() {
        name = getDefaultName();
    }

    public Long getId() {
        return id;
    }

    public void clearId() {
        id = Identifiable.UNIDENTIFIED;
    }

    protected abstract String getDefaultName();

    @XmlAttribute(required = true)
    public String getName() {
        return name;
    }

    /**
     * A null or empty name restores the default name.
     */
    public void setName(String newName) {
        name = (newName == null || newName.isEmpty()) ? getDefaultName() : newName;
    }

    void setIdx(int index) {
        idx = index;
    }

    /**
     * @return the loop that directly holds this element, or null.
     */
    public ScanLoop getContainer() {
        return container;
    }

    // Sets the container only; the loops keep their element lists themselves.
    void simplySetContainer(ScanLoop newContainer) {
        container = newContainer;
    }

    /**
     * @return the scheduling block whose root loop holds this element, or null if it is not held
     *         by one.
     */
    public NormalSchedBlock getSchedulingBlock() {
        return container == null ? null : container.getSchedulingBlock();
    }

    /**
     * Adds the sources of this element's scans to its scheduling block, sharing the block's
     * instances.
     */
    public abstract void syncSourcesWithSchedBlock();

    /** As syncSourcesWithSchedBlock, for the resources. */
    public abstract void syncResourcesWithSchedBlock();

    public void syncSourcesAndResourcesWithSchedBlock() {
        syncSourcesWithSchedBlock();
        syncResourcesWithSchedBlock();
    }

    public abstract boolean isLoop();

    public abstract boolean isRootLoop();

    public abstract void host(ScanLoopElementVisitor visitor);

    public abstract String toSummaryString();

    // The clone has the same id but belongs to no loop.
    @Override
    public ScanLoopElement clone() {
        try {
            ScanLoopElement clone = (ScanLoopElement) super.clone();
            clone.container = null;
            return clone;
        }
        catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex);
        }
    }

    // Elements of the same class with the same name are equal; ids, containers and positions
    // play no part.
    @Override
    public boolean equals(Object o) {
        return o == this || (o != null && o.getClass().equals(getClass())
                && ((ScanLoopElement) o).name.equals(name));
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }
}
