/*
 * Models a repeatable, nestable group of scans: a loop holds an ordered list of elements (scans or
 * further loops), an iteration count, a bracketed flag and a maximum duration. Every mutation
 * keeps each child's container link and position index in step through simplySetContainer and
 * reindexScanElements, and adds and removals notify the registered ScanLoopListeners. toScanList
 * flattens the tree into the run order by repeating each loop's contents per iteration and, when
 * bracketed, appending its first element once more. XML binding goes through the array-valued
 * element accessors, and fromXml checks each distinct scan's resource after unmarshalling.
 */
package edu.lorvero.sss.model.project.scan;

import edu.lorvero.sss.measure.TimeDuration;
import edu.lorvero.sss.measure.TimeUnits;
import edu.lorvero.sss.model.ModelUtility;
import edu.lorvero.sss.model.project.SchedulingBlock;
import edu.lorvero.sss.util.EqualityMethod;

import java.io.FileNotFoundException;
import java.io.Reader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementRefs;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.stream.XMLStreamException;

@XmlRootElement
@XmlType(propOrder = {"maximumDuration", "xmlElements"})
public class ScanLoop
extends ScanLoopElement
{
    // Default maximum duration; reset applies it in hours, and setMaximumDuration falls back to it
    // for null.
    private static final BigDecimal LOTS_OF_HOURS = new BigDecimal("999.0");
    private static final String DEFAULT_NAME = "[New Loop]";
    
    private int iterationCount = 1; // minimum allowed value
    private boolean bracketed = false; // default setting
    private TimeDuration maximumDuration = new TimeDuration(LOTS_OF_HOURS); // default time
    private List<ScanLoopElement> elements = new ArrayList<ScanLoopElement>();
    // A copy-on-write list, so the fire methods iterate a snapshot and a listener may add or
    // remove listeners from inside a callback without disturbing the loop.
    private List<ScanLoopListener> listeners = new CopyOnWriteArrayList<ScanLoopListener>();
    
    
    // A fresh loop has no container yet, so its own index starts at 0.
    public ScanLoop() {
        setIdx(0); // loops always start at the top
    }

    @Override
    public void reset() {
        // Removal happens before the listeners are cleared, so listeners still registered hear an
        // elementRemoved event for each child.
        super.reset();
        iterationCount = 1; // minimum allowed value
        bracketed = false; // default setting
        // The default is written into the existing TimeDuration object, so any caller holding the
        // instance from getMaximumDuration sees the change.
        maximumDuration.set(LOTS_OF_HOURS, TimeUnits.HOUR); // default time
        removeAll();
        clearScanLoopListeners();
    }

    
    @Override
    protected String getDefaultName() {
        return DEFAULT_NAME;
    }

    
    @Override
    public boolean isLoop() { return true; }

    /**
     * @see edu.lorvero.sss.model.project.scan.ScanLoopElement#isRootLoop()
     */
    @Override
    public boolean isRootLoop() {  return false; }

    // Required in the XML, so unmarshalling passes through this check too; zero or negative counts
    // throw IllegalArgumentException and leave the old count in place.
    @XmlAttribute(required=true)
    public void setIterationCount(int count) {
        if (count > 0) {
            iterationCount = count;
        }
        else {
            throw new IllegalArgumentException("Iteration count of " + count + " is not valid.  Must be > 0.");
        }
    }
    
    public int getIterationCount() { return iterationCount; }

    @XmlAttribute(required=false)
    public void setBracketed(boolean b) {
        bracketed = b;
    }
    
    public boolean getBracketed() {
        return bracketed;
    }

    // Stores the given instance itself rather than a copy; a null argument gets a new default of
    // 999 rather than leaving the field null.
    public void setMaximumDuration(TimeDuration maxTime) {
        if (maxTime != null) {
            maximumDuration = maxTime;
        }
        else {
            maximumDuration = new TimeDuration(LOTS_OF_HOURS);
        }
    }
    
    public TimeDuration getMaximumDuration() {
        return maximumDuration;
    }

    public int size() { return elements.size(); }
    
    // Counts scans as run, with nested loops contributing their own full count. For example,
    // [scanA, inner loop worth 4, scanB] with 3 iterations gives (1+4+1)*3 = 18, and bracketing
    // adds the first element once more for 19.
    public int getScanCount() {
        int count = 0;
        for (ScanLoopElement sle : elements) {
            if (sle.isLoop()) {
                count += ((ScanLoop)sle).getScanCount();
            }
            else {
                count++;
            }
        }

        count *= iterationCount;
        
        // also count bracketed scan
        if (bracketed && elements.size() > 0) {
            ScanLoopElement sle = elements.get(0);
            if (sle.isLoop()) {
                count += ((ScanLoop)sle).getScanCount();
            }
            else {
                count++;
            }
        }
        
        return count;
    }
    
    // Returns a copy, so callers cannot change membership without going through add and remove.
    public List<ScanLoopElement> getElements() {
        return new ArrayList<ScanLoopElement>(elements);
    }

    @XmlElementWrapper(name="elements")
    @XmlElementRefs({
        @XmlElementRef(type=FocusScan.class),
        @XmlElementRef(type=HolographyScan.class),
        @XmlElementRef(type=MosaicScan.class),
        @XmlElementRef(type=PointingScan.class),
        @XmlElementRef(type=ScanLoop.class),
        @XmlElementRef(type=SimpleScan.class),
        @XmlElementRef(type=StationaryScan.class),
        @XmlElementRef(type=SwitchingScan.class),
        @XmlElementRef(type=TippingScan.class)
    })
    ScanLoopElement[] getXmlElements() {
        // Array form of the elements, used for XML binding.
        List<ScanLoopElement> localList = getElements();
        return localList.toArray(new ScanLoopElement[localList.size()]);
    }

    // Bypasses add, so none of its checks run and no listener hears anything; only the container
    // links and indexes are set.
    void setXmlElements(ScanLoopElement[] replacements) {
        // Replaces the elements with those read from XML.
        elements.clear();
        for (ScanLoopElement sle : replacements) {
            elements.add(sle);
            sle.simplySetContainer(this);
        }
        reindexScanElements();
    }
    
    // Null when there is no element at the index, e.g. in an empty loop.
    public ScanLoopElement getElement(int index) {
        return (index >= 0 && index < elements.size()) ? elements.get(index) : null;
    }

    /**
     * Returns true if this container has a one-to-one direct containment
     * relationship with the given ScanLoopElement; false otherwise.  Does not
     * inspect any nested loops.
     */
    public boolean containsDirectly(ScanLoopElement element, EqualityMethod equalityMethod) {
        // REFERENCE tests identity; any other method uses List.contains, which relies on the
        // elements' equals.
        if (equalityMethod.equals(EqualityMethod.REFERENCE)) {
            for (ScanLoopElement e : elements) {
                if (e == element) {
                    return true;
                }
            }
            return false;
        }

        return elements.contains(element);        
    }

    /**
     * Returns true if this container has a one-to-many indirect containment
     * relationship with the given ScanLoopElement; false otherwise.  Does
     * inspect nested loops.
     */
    public boolean contains(ScanLoopElement element, EqualityMethod equalityMethod) {
        // Searches depth-first, checking this loop's own elements before descending into each
        // nested loop in order.
        if (containsDirectly(element, equalityMethod)) {
            return true;
        }
        
        for (ScanLoopElement e : elements) {
            if (e instanceof ScanLoop) {
                if (((ScanLoop) e).contains(element, equalityMethod)) {
                    return true;
                }
            }
        }
        
        return false;
    }

    /**
     * Adds the given element to the end of this loop.
     */
    public void add(ScanLoopElement newElement) {
        add(elements.size(), newElement);
    }

    /**
     * Adds the given element to the loop immediately before the element that
     * currently has the given index.
     */
    public void add(int index, ScanLoopElement newElement) {
        // The checks run before anything changes, so a rejected element leaves both this loop and
        // its current container untouched.
        if (newElement == null) {
            throw new IllegalArgumentException("May not add NULL element to a ScanLoop.");
        }
        else if (newElement == this) {
            throw new IllegalArgumentException("May not add a loop to itself.");
        }
        else if (newElement.isRootLoop()) {
            throw new IllegalArgumentException("May not add a root loop to a ScanLoop.");
        }
        else if (newElement.getContainer() == this) {
            // Rejects an element already in this loop by container; an equal but distinct instance
            // is still accepted.
            throw new IllegalArgumentException("May not add the same instance of an element to the loop in more than one place.");
        }
        else if (wouldCreateOrphanedCircle(newElement)) {
            throw new IllegalArgumentException("May not add containing loop as an element.");
        }
        
        // An out-of-range index makes ArrayList.add throw here, before the element is detached
        // from its former container.
        elements.add(index, newElement);
        
        // The former container is never this loop because of the check above, so removing the
        // element from it cannot shift indexes in this list; that container fires its own removal
        // event.
        ScanLoop formerContainer = newElement.getContainer();
        if (formerContainer != null) {
            formerContainer.remove(newElement);
        }
        newElement.simplySetContainer(this);
        
        reindexScanElements();
        fireElementAdded(newElement, index);
    }
    
    public void addAll(Collection<ScanLoopElement> newElements) {
        addAll(elements.size(), newElements);
        reindexScanElements();
    }
    
    // Incrementing the index keeps the collection's order, e.g. inserting [X, Y] at 2 puts X at 2
    // and Y at 3; each add performs all checks, so a bad element throws after the earlier ones
    // have already been inserted.
    public void addAll(int index, Collection<ScanLoopElement> newElements) {
        for (ScanLoopElement element : newElements) {
            add(index++, element);
        }
        reindexScanElements();
    }
    
    // Walks upward from this loop through its containers, stopping at a root loop or a null
    // container, and reports true if the new element is one of those ancestors, since nesting a
    // loop inside its own descendant would form a cycle.
    private boolean wouldCreateOrphanedCircle(ScanLoopElement e) {
        boolean circular = false;
        if (e.isLoop()) {
            // See if one of the ancestors of this ScanLoopElement is the
            // new element to be added.
            ScanLoop container = this;
            while (container != null && !container.isRootLoop()) {
                if (e == container) {
                    circular = true;
                    break;
                }
                else {
                    container = container.getContainer();
                }
            }
        }
        return circular;
    }
    
    // Finds the element with equals, first match; returns false when it is absent or already last,
    // and no listener is notified of the move.
    public boolean incrementIndexOf(ScanLoopElement element) {
        int currentIndex = elements.indexOf(element);
        int highestIndex = elements.size() - 1;
        boolean move = (0 <= currentIndex) && (currentIndex < highestIndex);
        if (move) {
            elements.remove(currentIndex);
            elements.add(currentIndex + 1, element);
        }

        reindexScanElements();
        return move;
    }

    public boolean decrementIndexOf(ScanLoopElement element) {
        // Uses lastIndexOf, the opposite end from incrementIndexOf, so with equal duplicates the
        // two methods may move different elements.
        int currentIndex = elements.lastIndexOf(element);
        boolean move = (0 < currentIndex);
        if (move) {
            elements.remove(currentIndex);
            elements.add(currentIndex - 1, element);
        }

        reindexScanElements();
        return move;
    }

    public boolean incrementIndexOfElementAt(int index) {
        int highestIndex = elements.size() - 1;
        boolean move = (0 <= index) && (index < highestIndex);
        if (move) {
            ScanLoopElement wanderer = elements.get(index);
            elements.remove(index);
            elements.add(index + 1, wanderer);
        }

        reindexScanElements();
        return move;
    }

    public boolean decrementIndexOfElementAt(int index) {
        int highestIndex = elements.size() - 1;
        // Moves the element at index one place earlier; index 0 or an index past the end returns
        // false without error.
        boolean move = (0 < index) && (index <= highestIndex);
        if (move) {
            ScanLoopElement wanderer = elements.get(index);
            elements.remove(index);
            elements.add(index - 1, wanderer);
        }

        reindexScanElements();
        return move;
    }

    // Removes and re-adds at the higher index first so the lower position is not shifted. For
    // example, swapping 0 and 2 in [A,B,C] goes to [A,B,A] and then [C,B,A]. An index out of range
    // throws from elements.get, and no listener is notified.
    public boolean swapElements(int index1, int index2) {
        boolean swap = index1 != index2;
        if (swap) {
            int low = Math.min(index1, index2);
            int high = Math.max(index1, index2);
            ScanLoopElement lowElem = elements.get(low);
            ScanLoopElement highElem = elements.get(high);
            elements.remove(high);
            elements.add(high, lowElem);
            elements.remove(low);
            elements.add(low, highElem);
        }

        reindexScanElements();
        return swap;
    }

    public ScanLoopElement remove(final int index) {
        // ArrayList.remove throws for an index out of range; the event carries the index the
        // element had before removal.
        ScanLoopElement removedElement = elements.remove(index);
        if (removedElement != null) {
            removedElement.simplySetContainer(null);
            reindexScanElements();
            fireElementRemoved(removedElement, index);
        }
        return removedElement;
    }
    
    /**
     * Removes the given element.
     */
    public ScanLoopElement remove(ScanLoopElement unwantedElement) {
        // Matches by identity from the end, so with one instance present at most one position can
        // match.
        if (unwantedElement != null) {
            for (int index=elements.size()-1; index >= 0; index--) {
                if (elements.get(index) == unwantedElement) {
                    return remove(index);
                }
            }
        }
        return null;
    }

    public ScanLoopElement removeFirstElementEqualTo(ScanLoopElement unwantedElement) {
        // Unlike remove(ScanLoopElement), this matches with equals and takes the first such
        // element.
        int index = elements.indexOf(unwantedElement);
        return index < 0 ? null : remove(index);
    }

    public ScanLoopElement removeById(long idOfUnwantedElement) {
        // Scans from the end, so if several elements share the id the last one is removed.
        for (int index=elements.size()-1; index >= 0; index--) {
            if (elements.get(index).getId().longValue() == idOfUnwantedElement) {
                return remove(index);
            }
        }
        return null;
    }
    
    public void removeAll() {
        // Works on a snapshot: the list is already empty when listeners hear about each removal,
        // from the last original index down to 0. Detached elements are not reindexed.
        List<ScanLoopElement> removedElements = new ArrayList<ScanLoopElement>(elements);
        elements.clear();
        for (int i = removedElements.size() - 1; i >= 0; i--) {
            ScanLoopElement e = removedElements.get(i);
            e.simplySetContainer(null);
            fireElementRemoved(e, i);
        }
    }
    
    @Override
    public void syncSourcesWithSchedBlock() {
        for (ScanLoopElement e : elements) {
            e.syncSourcesWithSchedBlock();
        }
    }

    @Override
    public void syncResourcesWithSchedBlock() {
        for (ScanLoopElement e : elements) {
            e.syncResourcesWithSchedBlock();
        }
    }

    /**
     * Builds and returns a list by recursively expanding all the scans in the
     * correct order as they would be run at the telescope (based on the
     * assumption that everything completely fits in the time available).
     */
    public List<Scan> toScanList() {
        List<Scan> result = new ArrayList<Scan>();
        for (int i=0; i < iterationCount; i++) {
            expand(result);
        }
        if (bracketed && elements.size() > 0) {
            ScanLoopElement first = elements.get(0);
            if (first instanceof ScanLoop) {
                result.addAll(((ScanLoop)first).toScanList());
            }
            else {
                result.add((Scan)first);
            }
        }
        return result;
    }

    /**
     * Builds and returns a list by recursively expanding all the scans in the
     * correct order as they would be run at the telescope **for a single
     * iteration only**.
     */
    public List<Scan> toSingleIterationScanList() {
        // Ignores iteration counts and bracketing at every level, this loop included, so each scan
        // appears once per position in the tree.
        return expandWithoutIteration(new ArrayList<Scan>());
    }

    /**
     * Add all the scans in this loop--but NOT repeated for multiple iterations--
     * to the given list expanded recursively into their constituent scans in the
     * correct order as they would be run at the telescope.
     */
    private List<Scan> expandWithoutIteration(List<Scan> dest) {
        for (ScanLoopElement element : elements) {
            if (element instanceof ScanLoop) {
                ((ScanLoop)element).expandWithoutIteration(dest);
            }
            else {
                dest.add((Scan)element);
            }
        }
        return dest;
    }
    
    /**
     * Add all the scans to the given list recursively expanded into their
     * constituent scans in the correct order as they would be run at the
     * telescope.
     */
    private void expand(List<Scan> dest) {
        for (ScanLoopElement element : elements) {
            if (element instanceof ScanLoop) {
                dest.addAll(((ScanLoop)element).toScanList());
            }
            else {
                dest.add((Scan)element);                
            }
        }        
    }
    
    /**
     * Returns list of unique Scans in this loop obtained by recursively
     * expanding any ScanLoopElements to unique Scans.
     */
    private List<Scan> getAllUniqueScans() {
        // ScanWrapper compares by identity, so a Scan instance reached through several paths is
        // kept once while distinct but equal scans are all kept; the result follows HashSet order,
        // not run order.
        Set<ScanWrapper> wrappers = new HashSet<ScanWrapper>();
        addUniqueScansTo(wrappers);
        List<Scan> result = new ArrayList<Scan>(wrappers.size());
        for (ScanWrapper wrapper : wrappers) {
            result.add(wrapper.scan);
        }
        return result;
    }
    
    private void addUniqueScansTo(Set<ScanWrapper> dest) {
        for (ScanLoopElement element : elements) {
            if (element instanceof ScanLoop) {
                ((ScanLoop)element).addUniqueScansTo(dest);
            }
            else {
                dest.add(new ScanWrapper((Scan)element));
            }
        }        
    }

    /**
     * Ensures that all of the nested ScanLoopElements know each of their
     * positions in the direct loop that contains them.
     */
    private void reindexScanElements() {
        int i = 0;
        // Walks a copy of the list and sets each element's idx to its position, which is what the
        // move and add methods rely on after reordering.
        for (ScanLoopElement s : getElements()) {
            s.setIdx(i++);
        }
    }

    private class ScanWrapper {
        Scan scan;
        ScanWrapper(Scan s) { scan = s; }
        public boolean equals(Object o) {
            return o instanceof ScanWrapper && scan == ((ScanWrapper) o).scan;
        }
        public int hashCode() { return System.identityHashCode(scan); }
    }
    
    // ScanLoopListeners
    
    /**
     * Adds the given listener.
     */
    public void addScanLoopListener(ScanLoopListener newListener) {
        // Ignores null and any listener already registered by identity, so a listener is never
        // called twice for one event.
        if (newListener != null && !hasScanLoopListener(newListener)) {
            listeners.add(newListener);
        }
    }
    
    /**
     * Removes the instance of the given listener, if there is one.
     */
    public void removeScanLoopListener(ScanLoopListener unwantedListener) {
        // Removes every identity match, scanning from the end so earlier indexes stay valid after
        // each removal.
        if (unwantedListener != null && unwantedListener != null) {
            for (int i=listeners.size()-1; i >= 0; i--) {
                if (listeners.get(i) == unwantedListener) {
                    listeners.remove(i);
                }
            }
        }
    }
    
    public boolean hasScanLoopListener(ScanLoopListener listener) {
        for (ScanLoopListener sll : listeners) {
            if (sll == listener) {
                return true;
            }
        }
        return false;
    }
    
    public void clearScanLoopListeners() {
        listeners.clear();
    }
    
    private void fireElementRemoved(ScanLoopElement formerElement, int idx) {
        // Each listener receives the scheduling block, this loop, the element and its index;
        // negative indexes or a null element produce no event.
        SchedulingBlock sb = this.getSchedulingBlock();
        if (formerElement != null && idx >= 0) {
            for (ScanLoopListener l : listeners) {
                l.elementRemoved(sb, this, formerElement, idx);
            }
        }
    }
    
    private void fireElementAdded(ScanLoopElement newElement, int idx) {
        SchedulingBlock sb = this.getSchedulingBlock();
        if (newElement != null && idx >= 0) {
            for (ScanLoopListener l : listeners) {
                l.elementAdded(sb, this, newElement, idx);
            }
        }
    }
    
    
    // Visitor methods

    @Override
    public void host(ScanLoopElementVisitor visitor) {
        // Visits in pre-order, this loop before its children, and checks isDone before each child
        // so a visitor can stop the walk early.
        if (!visitor.isDone()) {
            visitor.visit(this);
            for (ScanLoopElement e : elements) {
                if (visitor.isDone()) {
                    break;
                }
                else {
                    e.host(visitor);
                }
            }
        }
    }

    
    // Display
    
    public String toString(boolean contentsOnly) {
        return ScanTextReader.toText(this, contentsOnly, 0);
    }

    @Override
    public String toSummaryString() {
        StringBuilder buff = new StringBuilder();
        buff.append("id=").append(getId());
        buff.append(", size=").append(elements.size());
        buff.append(", maxDur=").append(maximumDuration);
        return buff.toString();     
    }

    
    // Automatic Loading
    
    public static ScanLoop fromXml(String xmlFile)
            throws JAXBException, XMLStreamException, FileNotFoundException {
    	// After unmarshalling, every distinct scan in the tree gets its resource check once
    	// through testScansForResourceFromJaxb.
    	ScanLoop newLoop = ModelUtility.getSharedInstance().getJaxbUtility().xmlFileToObject(xmlFile, ScanLoop.class);
        newLoop.testScansForResourceFromJaxb();
        return newLoop;
    }
    
    public static ScanLoop fromXml(Reader reader)
            throws JAXBException, XMLStreamException  {
        ScanLoop newLoop = ModelUtility.getSharedInstance().getJaxbUtility().readObjectAsXmlFrom(reader, ScanLoop.class, null);
        newLoop.testScansForResourceFromJaxb();
        return newLoop;
    }
    
    public void testScansForResourceFromJaxb() throws JAXBException {
        // Each Scan instance is checked once even if it is reachable from several places in the
        // tree.
        for (Scan s : getAllUniqueScans()) {
            s.testForResourceFromJaxb();
        }        
    }

    
    // Cloneable methods
    
    @Override
    public void clearId() {
        // Clears this loop's id and then, recursively, every child's id.
        super.clearId();
        for (ScanLoopElement e : this.getElements()) {
            e.clearId();
        }
    }

    
    @Override
    public ScanLoop clone() {
        try {
            // super.clone copies fields shallowly, so the lists and the duration would be shared
            // with the original until they are replaced below.
            ScanLoop clone = (ScanLoop) super.clone();
            clone.listeners = new CopyOnWriteArrayList<ScanLoopListener>();
            clone.maximumDuration = this.maximumDuration.clone();
            clone.elements = new ArrayList<ScanLoopElement>();
            for (ScanLoopElement sle : elements) {
                // Children are cloned and re-added through add, which sets their container to the
                // clone and reindexes them; the clone's listener list is already empty, so no one
                // is notified.
                clone.add(sle.clone());
            }
            return clone;
        }
        catch (Exception ex) {
            // Any failure during cloning is rethrown unchecked, wrapped in a RuntimeException.
            throw new RuntimeException(ex);
        }
    }
    

    // Object subclass methods
    
    @Override
    public boolean equals(Object o) {
        // Compares iteration count, bracketed flag, size, maximum duration and the elements in
        // order. Listeners play no part.
        if (o == this) { return true; }
        if (!super.equals(o)) { return false; }

        ScanLoop other = (ScanLoop)o;
        if (other.iterationCount != this.iterationCount
            || other.bracketed != this.bracketed
            || other.size() != this.size()
            || !other.maximumDuration.equals(this.maximumDuration))
        {
            return false;
        }

        for (int e=0; e < this.size(); e++) {
            // Elements are compared pairwise by position, so the same elements in a different
            // order are unequal.
            if (!other.elements.get(e).equals(this.elements.get(e))) {
                return false;
            }
        }

        return true;
    }


    @Override
    public int hashCode() {
        // Combines the same fields equals compares, with multiplier 37, and the list hash depends
        // on element order, so equal loops hash alike.
        int result = super.hashCode();
        result = 37 * result + new Integer(iterationCount).hashCode();
        result = 37 * result + (bracketed ? 1 : 0);
        result = 37 * result + maximumDuration.hashCode();
        result = 37 * result + elements.hashCode();
        return result;
    }

}
