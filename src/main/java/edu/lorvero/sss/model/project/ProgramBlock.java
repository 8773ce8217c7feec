/*
 * Models a program block: an ordered list of scheduling blocks (SBs), a set of prerequisite
 * program blocks, an allocated time in hours, and derived flags for time used, completion and
 * submitted SBs, plus user-defined and observation priority values, all mapped to XML through
 * JAXB. Changes to the SB list go through addSchedulingBlock and removeSchedulingBlock, which keep
 * each SB's back-reference and index in step, recompute time and status, and notify listeners. The
 * recompute methods cascade: SB hours are summed into this block, completion is derived from
 * allocation versus successful use, and the owning Project is told to recompute whenever a derived
 * value changes. After JAXB reads a block, fromXml calls updateSchedBlocksCreatedByJaxb and then
 * recomputeTimeAndStatus, because the JAXB setters only fill raw fields.
 */
package edu.lorvero.sss.model.project;

import edu.lorvero.sss.measure.LocalSiderealTime;
import edu.lorvero.sss.measure.TimeDuration;
import edu.lorvero.sss.measure.TimeUnits;
import edu.lorvero.sss.model.ModelUtility;
import edu.lorvero.sss.model.UserAccountable;
import edu.lorvero.sss.model.resource.TelescopeConfiguration;
import edu.lorvero.sss.util.Commentable;
import edu.lorvero.sss.util.Identifiable;
import edu.lorvero.sss.util.IllegalTransitionException;
import edu.lorvero.sss.util.KeyValue;
import edu.lorvero.sss.util.ObjectUtility;
import edu.lorvero.sss.validation.FailureSeverity;
import edu.lorvero.sss.validation.ValidationException;
import edu.lorvero.sss.validation.ValidationFailure;
import edu.lorvero.sss.xml.XmlSerializable;
import edu.lorvero.sss.xml.XmlSerializationException;

import java.io.FileNotFoundException;
import java.io.Reader;
import java.io.Writer;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementRefs;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlID;
import javax.xml.bind.annotation.XmlIDREF;
import javax.xml.bind.annotation.XmlList;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;
import javax.xml.stream.XMLStreamException;

import org.apache.log4j.Logger;

/**
 * propOrder fixes the order of child elements in the XML; several entries, such as
 * xmlObsPriorityValues, xmlUserDefinedValues, prerequisite and schedBlocks, are backed by private
 * accessor pairs that convert to and from XML-friendly arrays.
 */
@XmlRootElement
@XmlType(propOrder = {"createdBy",
                      "createdOn",
                      "lastUpdatedBy",
                      "lastUpdatedOn",
                      "committeeRanking",
                      "xmlObsPriorityValues",
                      "timeAllocated",
                      "acceptableConfigurations",
                      "xmlUserDefinedValues",
                      "comments",
                      "prerequisite",
                      "schedBlocks"
})
public class ProgramBlock implements Identifiable, UserAccountable, Commentable, HasObsPriorityValues, HasTimeOnArray, Cloneable, XmlSerializable {
    private static final Logger LOG = org.apache.log4j.Logger.getLogger(ProgramBlock.class);
    // setName ignores null and empty names, so a block keeps this name until a non-empty legal
    // name is given.
    public static final String DEFAULT_NAME = "[New Program Block]";
    // A block counts as complete once allocated hours minus successfully used hours drops below
    // this tolerance; for example 10.0 allocated and 9.95 used leaves 0.05, which is below 0.1.
    public static final TimeDuration DURATION_TOLERANCE_IN_HOURS = new TimeDuration("0.1", TimeUnits.HOUR);
    // Lower numbers rank better; setCommitteeRanking rejects anything outside 0..9, and new or
    // reset blocks start at the worst value.
    public static final int COMMITTEE_RANKING_BEST = 0;
    public static final int COMMITTEE_RANKING_WORST = 9;


    private Long id;
    private String name;
    // XML identifier that prerequisite references resolve against; it is generated from a random
    // UUID per instance and again per clone, so two blocks in one document do not share an id.
    @XmlAttribute(required=true)
    @XmlID
    String xmlId;
    private Long createdBy;
    private Date createdOn;
    private Long lastUpdatedBy;
    private Date lastUpdatedOn;
    // Order is significant: each SB's index is set from its position by reindexSchedulingBlocks,
    // and listener events report positions in this list.
    private List<SchedulingBlock> schedBlocks;
    private Project project;
    // Cached derived flag, rebuilt by recomputeSubmittedSchedBlockStatus from the SB statuses.
    private boolean hasSubmittedSB;
    // Cached result of the allocation-versus-use test in recomputeCompletionStatus; isCompleted
    // also honours forceComplete.
    private boolean isComplete;

    // Time is held as plain double hours; the TimeDuration getters wrap these values, and the two
    // used-hours fields are recomputed as sums over the SBs.
    private double hoursAllocated;
    private double hoursUsedSuccess;
    private double hoursUsedFailure;
    // When set, forces isCompleted to true regardless of the hours, and is written to XML as an
    // attribute.
    @XmlAttribute(required=false)
    private boolean forceComplete;
    @XmlTransient
    private Set<ProgramBlock> prereqs;
    private List<TelescopeConfiguration> acceptableConfigurations;

    private ObservationType observationType;
    private int committeeRanking;

    private String comments;

    // Sorted by key so the XML array produced from it has a stable order.
    private SortedMap<String, String> userDefinedValues;

    // The observation priority values for this PB.  Any obs priority types that
    // are present in this map are considered set.
    private SortedMap<ObservationPriorityType, Double> obsPriorityValues;

    /** Registered listeners for scheduling block additions and removals. */
    private Set<ProgramBlockListener> listeners = new CopyOnWriteArraySet<ProgramBlockListener>();
    
    // Cleared together with the id by clearId and cloneWithoutPrerequisites.
    private Long rowVersion = null;

    @SuppressWarnings("unused")
    @XmlTransient
    private int idx;

    // All collections are created before initialize runs, because initialize only resets scalar
    // fields and reset later clears these same collections.
    public ProgramBlock() {
        schedBlocks = new ArrayList<SchedulingBlock>();
        prereqs = new HashSet<ProgramBlock>();
        acceptableConfigurations = new ArrayList<TelescopeConfiguration>();
        userDefinedValues = new TreeMap<String, String>();
        obsPriorityValues = new TreeMap<ObservationPriorityType, Double>();
        xmlId = "progBlock-" + UUID.randomUUID().toString();
        initialize();
    }


    // Resets scalar state only; collections are left alone, which is why reset clears them
    // afterwards.
    private void initialize() {
        id = UNIDENTIFIED;
        name = DEFAULT_NAME;
        project = null;
        createdBy = NULL_USER_ID;
        createdOn = new Date();
        lastUpdatedBy = NULL_USER_ID;
        lastUpdatedOn = new Date();
        observationType = ObservationType.getDefault();
        hasSubmittedSB = false;
        isComplete = false;
        forceComplete = false;
        hoursAllocated = 0.0D;
        hoursUsedSuccess = 0.0D;
        hoursUsedFailure = 0.0D;
        committeeRanking = COMMITTEE_RANKING_WORST;
        comments = "";
    }

    // Returns the block to its freshly constructed state, except that xmlId and the registered
    // listeners are kept.
    public void reset() {
        initialize();
        removeAllSchedulingBlocks();
        removeAllPrerequisites();
        acceptableConfigurations.clear();
        getUserDefinedValues().clear();
        getObsPriorityValues().clear();
    }



    @XmlAttribute
    public Long getId() {
        return id;
    }

    void setId(Long id) {
        this.id = id;
    }

    // Clearing cascades to every SB so a whole block tree can be saved again under new identities.
    public void clearId() {
        id = UNIDENTIFIED;
        rowVersion = null;
        for (SchedulingBlock sb : getSchedulingBlocks()) {
            sb.clearId();
        }
    }

    @XmlAttribute(required=true)
    public void setName(String newName) {
        // A null or empty name is silently ignored and the current name kept; a non-empty name
        // that fails the legality check throws the exception built by ModelUtility.
        if (null != newName && !newName.isEmpty()) {
           ModelUtility mu = ModelUtility.getSharedInstance();
           if (!mu.isLegalName(newName)) {
              throw mu.illegalNameException(newName);
           }
           this.name = newName;
        }
    }

    public String getName() {
        return name;
    }

    void setIdx(int idx) {
        this.idx = idx;
    }

    @XmlTransient
    public void setProject(Project newProject) {
        Project formerProject = this.project;
        // Setting the same project again is a no-op.
        if (formerProject == newProject) { return; }

        // The new project's addProgramBlock or the former project's removeProgramBlock maintains
        // the project's side of the link before this block records the new owner.
        if (newProject != null) {
            newProject.addProgramBlock(this);
        }
        else if (formerProject != null) {
            formerProject.removeProgramBlock(this);
        }
        this.project = newProject;
    }

    // Sets only this side of the link, without touching any project's collection of blocks.
    void simplySetProject(Project newProject) {
        this.project = newProject;
    }

    public Project getProject() {
        return project;
    }

    public boolean hasProject() {
        return this.project != null;
    }


    public boolean isProjectPartiallyScheduled() {
        // Always false for a program block.
        return false;
    }


    public SchedulingBlock createSchedulingBlock() {
        // Defaults to a normal scheduling block.
        return new NormalSchedBlock();
    }


    public ManualSchedBlock createManualSchedulingBlock() {
        return new ManualSchedBlock();
    }


    public NormalSchedBlock createNormalSchedulingBlock() {
        return new NormalSchedBlock();
    }


    public void addSchedulingBlock(SchedulingBlock schedBlock) {
        // Appends at the end by passing the current size as the insertion index.
        addSchedulingBlock(schedBlocks.size(), schedBlock);
    }


    public void addSchedulingBlock(int idx, SchedulingBlock schedBlock) {
        // A null SB or one already owned by this block is ignored, so adding twice does not
        // duplicate it.
        if (schedBlock == null || schedBlock.getProgramBlock() == this) { return; }

        ProgramBlock formerProgblock = schedBlock.getProgramBlock();
        if (formerProgblock != null) {
            // Detaches the SB from its former program block's list directly, bypassing that
            // block's prerequisite check, recomputation and listener events.
            formerProgblock.schedBlocks.remove(schedBlock);
        }

        // The valid range is 0..size inclusive; with 3 SBs, index 3 appends and index 4 throws.
        if (idx < 0 || idx > schedBlocks.size()) {
            throw new IndexOutOfBoundsException(idx + " is not within the bounds: (0, " + schedBlocks.size() + ")");
        }

        schedBlocks.add(idx, schedBlock);
        schedBlock.simplySetProgramBlock(this);
        // Only normal SBs carry prerequisite links, so only they are reconciled against this
        // block's list.
        if (schedBlock.isNormal()) {
            addOrAdjustDirectPrereqsOf((NormalSchedBlock) schedBlock);
        }
        // Reindexing runs after the prerequisite step because that step may itself add further SBs
        // to the list.
        reindexSchedulingBlocks();
        // SBs added to a block of a test project lose their execution blocks.
        if (isTest()) {
            schedBlock.removeAllExecutionBlocks(false);
        }
        recomputeTimeAndStatus();
        // Listeners are notified last, after the list, indexes and derived time and status are
        // consistent.
        fireSBAdded(schedBlock, idx);
    }


    // Writes each SB's position in the list into the SB, so indexes run 0..size-1 in list order.
    private void reindexSchedulingBlocks() {
        int i = 0;
        for (SchedulingBlock sb : getSchedulingBlocks()) {
            sb.setIdx(i++);
        }
    }


    // Ensures each direct prerequisite of sb lives in this block. If an equal SB is already here,
    // sb is relinked to that instance; if the prerequisite belongs to another program block, sb is
    // relinked to a detached clone; otherwise the prerequisite is added here, which recursively
    // reconciles its own prerequisites.
    private void addOrAdjustDirectPrereqsOf(SchedulingBlock sb) {
        // Iterates over a copy because the loop removes and adds entries in sb's prerequisite set.
        Set<SchedulingBlock> prereqs = new HashSet<SchedulingBlock>(sb.getDirectPrerequisites());    // Because we'll modify what we're really iterating through.
        for (SchedulingBlock prereq : prereqs) {
            // indexOf matches by equals, so an equal but distinct SB already in the list counts as
            // present.
            int index = schedBlocks.indexOf(prereq);
            if (index >= 0) {
                // Equal SB is already in the Program block so replace this link with the one from
                // the program block.
                NormalSchedBlock equalSB = (NormalSchedBlock) schedBlocks.get(index);
                // Relinking only happens when the match is a different instance; the same instance
                // needs no change.
                if (prereq != equalSB) {
                    sb.removePrerequisite(prereq);
                    sb.addPrerequisite(equalSB);
                }
            }
            else {
                if (prereq.hasProgramBlock()) {
                    // Make a clone of the former prereq.
                    SchedulingBlock copyOfPrereq = prereq.clone();
                    // The clone is detached from any program block so the original prerequisite
                    // stays with its owner.
                    copyOfPrereq.setProgramBlock(null);
                    sb.removePrerequisite(prereq);
                    sb.addPrerequisite(copyOfPrereq);
                }
                else {
                    // Just add the prereq SB to this PB's collection.
                    addSchedulingBlock(prereq);
                }
            }
        }
    }


    public void removeSchedulingBlock(SchedulingBlock schedBlock) throws ValidationException {
        // Null SBs and SBs owned by other program blocks are ignored rather than rejected.
        if (null == schedBlock || schedBlock.getProgramBlock() != this) { return; }

        // Looks up the position by reference, since another SB in the list may be equal to this
        // one.
        int i = ObjectUtility.firstReferenceTo(schedBlocks, schedBlock);
        removeSchedulingBlock(i);
    }


    public void removeSchedulingBlock(int idx) throws ValidationException {
        // An invalid index throws from the list's get before anything is changed.
        SchedulingBlock unwantedSchedBlock = schedBlocks.get(idx);

        // Removal is refused, with a ValidationException naming the dependants, while any other SB
        // still lists this one as a direct prerequisite.
        if (unwantedSchedBlock.isNormal()) {
            NormalSchedBlock unwantedSB = (NormalSchedBlock) unwantedSchedBlock;
            for (SchedulingBlock sb : schedBlocks) {
                if (sb != unwantedSB && unwantedSB.isDirectPrerequisiteOf(sb)) {
                    throw prereqRemovalError(unwantedSB);
                }
            }
        }

        // Set null for the parents of our kids.
        for (SchedulingBlock sb : schedBlocks) {
            if (sb.getParentBlock() == unwantedSchedBlock) {
                sb.setParentBlock(null);
            }
        }

        schedBlocks.remove(idx);
        unwantedSchedBlock.simplySetProgramBlock(null);
        reindexSchedulingBlocks();
        recomputeTimeAndStatus();
        // The event carries the index the SB held before removal.
        fireSBRemoved(unwantedSchedBlock, idx);
    }


    // Builds the error for a blocked removal; with dependants B and C the message starts
    // "Scheduling block 'A' is a direct prerequisite of the following SBs: B, C." It is only
    // called after a dependant was found, so the last character is a comma that gets replaced by a
    // period.
    private ValidationException prereqRemovalError(NormalSchedBlock target) {
        StringBuilder buff = new StringBuilder("Scheduling block '");
        buff.append(target.getName()).append("' is a direct prerequisite of the following SBs:");

        for (SchedulingBlock sb : schedBlocks) {
            if (sb != target && sb.isNormal() && target.isDirectPrerequisiteOf((NormalSchedBlock)sb)) {
                buff.append(' ').append(sb.getName()).append(',');
            }
        }

        // Replace last comma with a period.
        int buffLen = buff.length();
        buff.replace(buffLen - 1, buffLen, ".");

        buff.append("  Because of this, ").append(target.getName()).append(" was not removed.  ")
            .append("Please first remove it from the prerequisite lists of each of the above SBs.");

        ValidationFailure failure = new ValidationFailure(buff.toString(),
                                                          "Attempt to delete prereq SB.",
                                                          FailureSeverity.ERROR,
                                                          target,
                                                          this.getClass().getName(),
                                                          "prereqRemovalError");
        ValidationException exception = new ValidationException("Cannot remove Scheduling Block.");
        exception.getFailures().add(failure);
        return exception;
    }


    // Unlike single removal, this skips the prerequisite check, parent clearing, reindexing and
    // listener events.
    public void removeAllSchedulingBlocks() {
        for (SchedulingBlock schedBlock : schedBlocks) {
            schedBlock.simplySetProgramBlock(null);
        }
        schedBlocks.clear();
        recomputeTimeAndStatus();
    }


    public boolean hasPrerequisites() {
        return prereqs.size() > 0;
    }


    public boolean hasSchedulingBlock() {
        return !schedBlocks.isEmpty();
    }


    public List<SchedulingBlock> getSchedulingBlocks() {
        // Returns a copy, so callers can reorder or modify it without changing this block.
        return new ArrayList<SchedulingBlock>(schedBlocks);
    }


    public List<SchedulingBlock> getSchedulingBlocksSortedByPrereqs() {
        // Sorts a copy; the stored order used for indexes is unchanged.
        List<SchedulingBlock> sbs = getSchedulingBlocks();
        Collections.sort(sbs, SchedulingBlock.getPrerequisiteComparator());
        return sbs;
    }

    // Finds an SB by reference identity rather than equals, returning -1 when that exact instance
    // is not in the list.
    private int getSchedBlockIndex(SchedulingBlock schedBlock) {
        int sbCount = schedBlocks.size();
        int index = -1;
        for (int s = 0; s < sbCount; s++) {
            if (schedBlocks.get(s) == schedBlock) {
                index = s;
                break;
            }
        }
        return index;
    }


    public Collection<ExecutionBlock> getExecutionBlocks(ExecutionStatus execStatus,
                                                         Collection<ExecutionBlock> destination) {
        // A null destination gets a new list; otherwise matches are appended to the caller's
        // collection, SB by SB in list order.
        if (null == destination) {
            destination = new ArrayList<ExecutionBlock>();
        }

        for (SchedulingBlock schedBlock : schedBlocks) {
            schedBlock.getExecutionBlocks(execStatus, destination);
        }

        return destination;
    }


    @XmlElementWrapper(name="schedulingBlocks")
    @XmlElementRefs({
                  @XmlElementRef(type=NormalSchedBlock.class),
                  @XmlElementRef(type=ManualSchedBlock.class)
                  })
    private void setSchedBlocks(SchedulingBlock[] replacements) {
        // JAXB setter: replaces the list and sets back-references only, with no prerequisite
        // reconciliation, recomputation or events; fromXml completes the setup afterwards.
        schedBlocks.clear();
        for (SchedulingBlock sb : replacements) {
            sb.simplySetProgramBlock(this);
            schedBlocks.add(sb);
        }
        reindexSchedulingBlocks();
    }


    private SchedulingBlock[] getSchedBlocks() {
        // Array form of the list for JAXB, which writes each SB under the element of its concrete
        // type.
        return schedBlocks.toArray(new SchedulingBlock[schedBlocks.size()]);
    }


    public boolean addPrerequisite(ProgramBlock newPrereq) {
        // Rejects null, this block itself, and any block that already has this block among its
        // direct or indirect prerequisites, which keeps the graph free of cycles; if B requires A,
        // then A.addPrerequisite(B) returns false. A duplicate also yields false because the set
        // add fails.
        boolean prereqWasAdded = (null != newPrereq && newPrereq != this && !isPrerequisiteOf(newPrereq)) ? prereqs.add(newPrereq) : false;
        if (prereqWasAdded) {
           // A newly added prerequisite is moved into this block's project.
           newPrereq.setProject(project);
        }
        return prereqWasAdded;
    }


    public boolean removePrerequisite(ProgramBlock oldPrereq) {
        return prereqs.remove(oldPrereq);
    }


    public void removeAllPrerequisites() {
        prereqs.clear();
    }


    public boolean isPrerequisiteOf(ProgramBlock progBlock) {
        // Checks the transitive closure, so an indirect prerequisite also counts.
        Set<ProgramBlock> othersPrereqs = progBlock.getAllPrerequisites();
        return othersPrereqs.contains(this);
    }


    public boolean isDirectPrerequisiteOf(ProgramBlock progBlock) {
        Set<ProgramBlock> othersPrereqs = progBlock.getDirectPrerequisites();
        return othersPrereqs.contains(this);
    }


    public Set<ProgramBlock> getDirectPrerequisites() {
        // Read-only view backed by the live set, so later changes show through it.
        return Collections.unmodifiableSet(this.prereqs);
    }


    public Set<ProgramBlock> getAllPrerequisites() {
        Set<ProgramBlock> result = new HashSet<ProgramBlock>();
        addAllPrereqsTo(result);
        return result;
    }


    // Depth-first walk that adds every direct and indirect prerequisite; the set removes
    // duplicates, and the walk ends because addPrerequisite keeps the graph acyclic.
    private void addAllPrereqsTo(Set<ProgramBlock> result) {
        if (result != null) {
            for (ProgramBlock prereq : prereqs) {
                result.add(prereq);
                prereq.addAllPrereqsTo(result);
            }
        }
    }


    public void recomputeTimeAndStatus() {
        // Time used is summed before completion is recomputed because completion compares
        // allocation with the freshly summed successful hours.
        recomputeSubmittedSchedBlockStatus();
        recomputeTimeUsed();
        recomputeCompletionStatus();
    }


    public boolean isTest() {
        return hasProject() && getProject().isTest();
    }

    public boolean isCompleted() {
        // Forced completion overrides the computed flag.
        return forceComplete || isComplete;
    }


    void recomputeCompletionStatus() {
        boolean oldValue = isCompleted();
        // For example, 5.0 allocated and 4.95 used gives 0.05, below 0.1, so the block is
        // complete; a block with zero allocated and zero used is also complete, as is one whose
        // use exceeds its allocation.
        isComplete = hoursAllocated - hoursUsedSuccess < DURATION_TOLERANCE_IN_HOURS.convertTo(TimeUnits.HOUR).getValue().doubleValue();
        boolean newValue = isCompleted();
        // The project is only asked to recompute when the effective completion actually changed.
        if (newValue != oldValue && hasProject()) {
            getProject().recomputeCompletionStatus();
        }
    }


    // Has no effect if completion is already forced; otherwise sets the flag and expires each SB
    // whose status is not final.
    public void forceCompletion() {
        if (!forceComplete) {
            boolean wasComplete = isCompleted();
            forceComplete = true;
            for (SchedulingBlock sb : schedBlocks) {
                if (!sb.getSchedulingStatus().isFinal()) {
                    try {
                        sb.expire(false);
                    }
                    catch (IllegalTransitionException ex) {
                        // A failed expiry is logged and the loop continues with the remaining SBs.
                        LOG.error("Problem expiring a sched block of prog block " + getId(), ex);
                    }
                }
            }
            if (wasComplete != isCompleted() && hasProject()) {
               getProject().recomputeCompletionStatus();
            }
        }

    }

    public void stopForcingCompletion() {
        if (forceComplete) {
            // While forced, isCompleted is necessarily true, so that is the prior state;
            // afterwards completion falls back to the computed hours test.
            boolean wasComplete = true;
            forceComplete = false;
            if (wasComplete != isCompleted() && hasProject()) {
               getProject().recomputeCompletionStatus();
            }
        }

    }

    public boolean isForcingCompletion() {
       return forceComplete;
    }

    /**
     * Returns true if this program block has a scheduling block whose status is something
     * other than NOT_SUBMITTED.  Otherwise, false is returned.
     */
    public boolean hasSubmittedSchedulingBlock() {
        return hasSubmittedSB;
    }


    void recomputeSubmittedSchedBlockStatus() {
        boolean oldValue = hasSubmittedSB;
        hasSubmittedSB = false;
        // Stops at the first SB whose status is anything other than NOT_SUBMITTED.
        for (SchedulingBlock sb : schedBlocks) {
           if (!sb.getSchedulingStatus().equals(SchedulingStatus.NOT_SUBMITTED)) {
              hasSubmittedSB = true;
              break;
           }
        }
        // Propagates to the project only when the flag flips.
        if (hasSubmittedSB != oldValue && hasProject()) {
            getProject().recomputeSubmittedSchedBlockStatus();
        }
    }


    // Sums success and failure hours over every SB; only a change in either total triggers
    // completion recomputation here and time and completion recomputation in the project.
    void recomputeTimeUsed() {
        double oldGoodHours = hoursUsedSuccess;
        double oldBadHours = hoursUsedFailure;
        hoursUsedSuccess = 0.0D;
        hoursUsedFailure = 0.0D;
        for (SchedulingBlock sb : schedBlocks) {
            hoursUsedSuccess += sb.getHoursUsedOnSucccess();
            hoursUsedFailure += sb.getHoursUsedOnFailures();
        }
        boolean changeInHours = hoursUsedSuccess != oldGoodHours || hoursUsedFailure != oldBadHours;
        if (changeInHours) {
            recomputeCompletionStatus();
            if (hasProject()) {
                getProject().recomputeTimeUsed();
                getProject().recomputeCompletionStatus();
            }
        }
    }


    /**
     * Returns the solar time allocated to this ProgramBlock.
     */
    public TimeDuration getTimeAllocated() {
        // BigDecimal.valueOf uses the double's canonical string form, so 1.5 hours becomes exactly
        // 1.5.
        return new TimeDuration(BigDecimal.valueOf(this.hoursAllocated), TimeUnits.HOUR);
    }

    
    /**
     * Returns the sidereal time allocated to this ProgramBlock.
     */
    public TimeDuration getSiderealTimeAllocated() {
        return LocalSiderealTime.solarToSidereal(getTimeAllocated());
    }
    

    /**
     * Set the solar time allocated for this ProgramBlock.
     */
    public void setTimeAllocated(TimeDuration newDuration) {
        double oldHours = this.hoursAllocated;
        // A null duration sets the allocation to zero; other values are converted to hours first.
        this.hoursAllocated = newDuration != null ? newDuration.toUnits(TimeUnits.HOUR).doubleValue() : 0.0D;
        // An unchanged allocation causes no recomputation in this block or its project.
        if (oldHours != this.hoursAllocated) {
            recomputeCompletionStatus();
            if (hasProject()) {
                getProject().recomputeTimeAllocated();
                getProject().recomputeCompletionStatus();
            }
        }
    }


    /**
     * Set the sidereal time allocated for this ProgramBlock.  A null duration
     * sets the allocated time to zero.
     */
    @XmlTransient
    public void setSiderealTimeAllocated(TimeDuration siderealDuration) {
        // A sidereal duration is converted to solar time before storing, so the stored hours are
        // always solar.
        setTimeAllocated(siderealDuration == null ? null : LocalSiderealTime.siderealToSolar(siderealDuration));
    }


    @Override
    public TimeDuration getTimeUsedTotal() {
        // Total is failure hours plus success hours.
        BigDecimal hours = BigDecimal.valueOf(this.hoursUsedFailure + this.hoursUsedSuccess);
        return new TimeDuration(hours, TimeUnits.HOUR);
    }


    @Override
    public TimeDuration getTimeUsedOnSuccesses() {
        BigDecimal hours = BigDecimal.valueOf(this.hoursUsedSuccess);
        return new TimeDuration(hours, TimeUnits.HOUR);
    }


    @Override
    public TimeDuration getTimeUsedOnFailures() {
        BigDecimal hours = BigDecimal.valueOf(this.hoursUsedFailure);
        return new TimeDuration(hours, TimeUnits.HOUR);
    }

    // Raw hour values for package use without building TimeDuration objects.
    double getHoursAllocated() {
        return hoursAllocated;
    }

    double getHoursUsedOnSucccess() {
        return hoursUsedSuccess;
    }

    double getHoursUsedOnFailures() {
        return hoursUsedFailure;
    }

    /**
     * Return the total time scheduled.
     * This is the sum of all SBs' remaining time that are in SCHEDULABLE state.
     */
    public TimeDuration getTimeScheduled() {
        // Sums the cached remaining time of SCHEDULABLE SBs only, accumulating into one
        // TimeDuration through add.
        TimeDuration total = new TimeDuration();
        for (SchedulingBlock sb : getSchedBlocks()) {
            if (sb.getSchedulingStatus().equals(SchedulingStatus.SCHEDULABLE)) {
                total.add(sb.getCachedTimeRemaining());
            }
        }
        return total;
    }

    // Sums the cached remaining time of every SB whose status is not final.
    public TimeDuration getTimeNonFinalSchedBlocks() {
        TimeDuration total = new TimeDuration();
        for (SchedulingBlock sb : getSchedBlocks()) {
            if (!sb.getSchedulingStatus().isFinal()) {
                total.add(sb.getCachedTimeRemaining());
            }
        }
        return total;
        }



    /**
     * Return the time uncommitted in this program block.
     * This is the allocation time remaining minus the remaining time of all
     * non-final SBs, but never less than zero.
     */
    public TimeDuration getTimeUncommitted() {
        TimeDuration total = null;

        // For an open block with 10 h allocated, 3 h used on successes and two non-final SBs
        // needing 4 h and 5 h, the result is 10 - 3 - 4 - 5 = -2, clamped to zero; a completed
        // block returns a newly constructed TimeDuration.
        if (!isCompleted()) {
            total = getTimeAllocated().subtract(getTimeUsedOnSuccesses());
            for (SchedulingBlock sb : getSchedBlocks()) {
               if (!sb.getSchedulingStatus().isFinal()) {
                  total.subtract(sb.getCachedTimeRemaining());
               }
            }
            if (total.isNegative()) {
               total.set(BigDecimal.ZERO, TimeUnits.HOUR);
            }
        }
        else {
            total = new TimeDuration();
        }
        return total;
    }

    public double getAllocationRatio() {
        double ratio = 0d;
        // Ratio of scheduled hours to remaining allocation; with 6 h scheduled, 10 h allocated and
        // 4 h used it is 6 / 6 = 1.0. Completed blocks report 0.
        if (!isCompleted()) {
            double hoursScheduled = getTimeScheduled().toUnits(TimeUnits.HOUR).doubleValue();
            double hoursRemaining = getHoursAllocated() - getHoursUsedOnSucccess();
            ratio = hoursScheduled / hoursRemaining;
        }
        return ratio;
    }


    @Override
    public void setCreatedBy(Long userId) {
        // A null user id is stored as NULL_USER_ID so the field is never null.
        this.createdBy = userId == null ? NULL_USER_ID : userId;
    }


    @Override
    public void setCreatedOn(Date d) {
        // A null date is ignored and the previous timestamp kept.
        if (d != null) {
            this.createdOn = d;
        }
    }


    @Override
    public void setLastUpdatedBy(Long userId) {
        this.lastUpdatedBy = userId == null ? NULL_USER_ID : userId;
    }


    @Override
    public void setLastUpdatedOn(Date d) {
        if (d != null) {
            this.lastUpdatedOn = d;
        }
    }


    @Override
    public Long getCreatedBy() {
        return this.createdBy;
    }


    @Override
    public Date getCreatedOn() {
        return this.createdOn;
    }


    @Override
    public Long getLastUpdatedBy() {
        return this.lastUpdatedBy;
    }


    @Override
    public Date getLastUpdatedOn() {
        return this.lastUpdatedOn;
    }


    public void setComments(String replacementComments) {
        // Null is stored as an empty string, which keeps hasComments and appendComments free of
        // null checks.
        this.comments = replacementComments == null ? "" : replacementComments;
    }


    public void appendComments(String additionalComments) {
        // Null or empty additions are ignored; a platform line separator is inserted only when
        // comments already exist, so "a" then "b" gives "a" and "b" on separate lines.
        if (additionalComments != null && !additionalComments.isEmpty()) {
            if (!this.comments.isEmpty()) {
                this.comments = this.comments + System.getProperty("line.separator");
            }
            this.comments = this.comments + additionalComments;
        }
    }


    public String getComments() {
        return this.comments;
    }

    public boolean hasComments() {
        return !this.comments.isEmpty();
    }
    

    // Serialized as one whitespace-separated list element; the given list is stored as is, and
    // null becomes a new empty list.
    @XmlList
    public void setAcceptableConfigurations(List<TelescopeConfiguration> newList) {
        this.acceptableConfigurations = newList == null ? new ArrayList<TelescopeConfiguration>() : newList;
    }


    public List<TelescopeConfiguration> getAcceptableConfigurations() {
        // Returns the live list, so callers' changes alter this block directly.
        return this.acceptableConfigurations;
    }


    public void setCommitteeRanking(int newValue) {
        // For example, 10 or -1 throws IllegalArgumentException and leaves the current ranking
        // unchanged.
        if (newValue < COMMITTEE_RANKING_BEST || newValue > COMMITTEE_RANKING_WORST) {
            throw new IllegalArgumentException(new StringBuilder().append(newValue)
                                                                  .append(" is not a valid value for committeeRanking.  ")
                                                                  .append("It must be >= ")
                                                                  .append(COMMITTEE_RANKING_BEST)
                                                                  .append(" and <= ")
                                                                  .append(COMMITTEE_RANKING_WORST)
                                                                  .append(".")
                                                                  .toString());
        }

        this.committeeRanking = newValue;
    }


    public int getCommitteeRanking() {
        return this.committeeRanking;
    }

    @XmlTransient
    public void setObservationType(ObservationType newType) {
        // Null falls back to the default type; the type is excluded from XML.
        this.observationType = newType != null ? newType : ObservationType.getDefault();
    }

    public ObservationType getObservationType() {
        return this.observationType;
    }

    public SortedMap<String, String> getUserDefinedValues() {
        // Returns the live map; changes alter this block.
        return this.userDefinedValues;
    }

    private void setUserDefinedValues(SortedMap<String, String> replacements) {
        // Used by cloning; null becomes a new empty map.
        this.userDefinedValues = replacements == null ? new TreeMap<String, String>() : replacements;
    }

    @XmlElementWrapper(name="userDefinedValues")
    @XmlElement(name="userDefinedValue")
    private KeyValue.StringString[] getXmlUserDefinedValues() {
        return KeyValue.StringString.mapToArray(getUserDefinedValues());
    }


    private void setXmlUserDefinedValues(KeyValue.StringString[] replacements) {
        // Entries are written into the existing map instead of replacing it.
        KeyValue.StringString.arrayToMap(replacements, getUserDefinedValues());
    }


    @Override
    public Map<ObservationPriorityType, Double> getObsPriorityValues() {
        return this.obsPriorityValues;
    }


    @Override
    public Map<ObservationPriorityType, Double> getMergedObsPriorityValues() {
        EnumMap<ObservationPriorityType, Double> map = new EnumMap<ObservationPriorityType, Double>(ObservationPriorityType.class);
        Project container = getProject();
        if (container != null) {
            map.putAll(container.getObsPriorityValues());
        }
        map.putAll(getObsPriorityValues());
        return map;
    }


    private void setObsPriorityValues(SortedMap<ObservationPriorityType,Double> newValues) {
       // A non-null map replaces the field; null clears the current map in place.
       if (newValues != null) {
          this.obsPriorityValues = newValues;
       }
       else {
          getObsPriorityValues().clear();
       }
    }


    @XmlElementWrapper(name="observationPriorityValues")
    @XmlElement(name="observationPriorityValue")
    private Project.ObsPriorityValue[] getXmlObsPriorityValues() {
        // JAXB property exposing the priority map as an array, converted by Project's static
        // helper.
        return Project.convertToArray(getObsPriorityValues());
    }


    private void setXmlObsPriorityValues(Project.ObsPriorityValue[] replacements) {
        // Entries are written into the existing map.
        Project.populateMapFromArray(replacements, getObsPriorityValues());
    }


    @Override
    public String toString() {
        // Renders the full XML; any failure falls back to the short name/id summary.
        try {
            return toXml();
        }
        catch (Exception ex) {
            return toSummaryString();
        }
    }

    public String toSummaryString() {
        StringBuilder buff = new StringBuilder();
        buff.append("name=").append(this.name);
        buff.append(", id=").append(this.id);
        return buff.toString();
    }

    public String toXml() throws XmlSerializationException {
        try {
            // JAXB failures are wrapped in XmlSerializationException.
            return ModelUtility.getSharedInstance().getJaxbUtility().objectToXmlString(this);
        }
        catch (JAXBException ex) {
            throw new XmlSerializationException(ex);
        }
    }


    public void writeAsXmlTo(Writer writer) throws JAXBException {
        ModelUtility.getSharedInstance().getJaxbUtility().writeObjectAsXmlTo(writer, this, null);
    }


    public static ProgramBlock fromXml(String xmlFile) throws JAXBException, XMLStreamException, FileNotFoundException {
        return fromXml(xmlFile, ProgramBlock.class);
    }

    public static ProgramBlock fromXml(Reader reader) throws JAXBException, XMLStreamException {
        return fromXml(reader, ProgramBlock.class);
    }


    // After unmarshalling, SB setup must run before recomputeTimeAndStatus, because the recompute
    // reads the SB hours that the setup computes.
    public static <T extends ProgramBlock> T fromXml(String xmlFile, Class<T> pbType) throws JAXBException, XMLStreamException, FileNotFoundException {
        T newBlock = ModelUtility.getSharedInstance().getJaxbUtility().xmlFileToObject(xmlFile, pbType);
        newBlock.updateSchedBlocksCreatedByJaxb();
        newBlock.recomputeTimeAndStatus();
        return newBlock;
    }


   public static <T extends ProgramBlock> T fromXml(Reader reader, Class<T> pbType) throws JAXBException, XMLStreamException {
      // Same post-read sequence as the file variant, reading from a Reader instead.
      T newBlock = ModelUtility.getSharedInstance().getJaxbUtility().readObjectAsXmlFrom(reader, pbType, null);
      newBlock.updateSchedBlocksCreatedByJaxb();
      newBlock.recomputeTimeAndStatus();
      return newBlock;
   }


    /**
     * Finishes setting up the SBs after the complete pb has been read from XML
     * by the fromXml() methods.
     */
    void updateSchedBlocksCreatedByJaxb() throws JAXBException {
        // Normal SBs check their scans and start listening to them; every SB then recomputes its
        // own hours and counts without notifying this block, since fromXml recomputes the block
        // once afterwards.
        for (SchedulingBlock sb : schedBlocks) {
            if (sb.isNormal()) {
               NormalSchedBlock sbNorm = (NormalSchedBlock) sb;
               sbNorm.testScansForResourceFromJaxb();
               sbNorm.listenToScans();
            }
            sb.recomputeTimeUsedAndExecBlockCountsWithoutNotifyingProgramBlock();
            sb.refreshReceiversNeeded();
        }
        reindexSchedulingBlocks();
    }


    // Each prerequisite is written as a reference to its xmlId; the setter adds to the current set
    // rather than replacing it.
    @XmlIDREF
    private void setPrerequisite(Set<ProgramBlock> prerequisites) {
        prereqs.addAll(prerequisites);
    }

    private Set<ProgramBlock> getPrerequisite() {
        return prereqs;
    }


    @Override
    public ProgramBlock clone() {
        // Deep copy: each prerequisite is cloned recursively, including its own prerequisites, and
        // linked to the copy.
        ProgramBlock clone = cloneWithoutPrerequisites();
        for (ProgramBlock sb : this.prereqs) {
            clone.addPrerequisite(sb.clone());
        }
        return clone;
    }


    public ProgramBlock cloneWithoutPrerequisites() {
        ProgramBlock clone = null;
        try {
            // super.clone shares every reference field, so each mutable collection and identity
            // field is replaced below before the copy is used.
            clone = (ProgramBlock)super.clone();
            clone.listeners = new CopyOnWriteArraySet<ProgramBlockListener>();
            clone.id = UNIDENTIFIED;
            clone.rowVersion = null;
            // A fresh xmlId keeps original and copy distinct when both appear in one XML document.
            clone.xmlId = "progBlock-" + UUID.randomUUID().toString();
            clone.createdOn = new Date();
            clone.lastUpdatedOn = clone.createdOn;
            // Every copy is typed as TEST, whatever the original's type.
            clone.observationType = ObservationType.TEST;
            clone.project = null;
            clone.prereqs = new HashSet<ProgramBlock>();
            clone.acceptableConfigurations = new ArrayList<TelescopeConfiguration>();
            for (TelescopeConfiguration tc : this.acceptableConfigurations) {
                clone.acceptableConfigurations.add(tc);
            }
            clone.setUserDefinedValues(new TreeMap<String, String>(getUserDefinedValues()));

            clone.obsPriorityValues = new TreeMap<ObservationPriorityType, Double>();
            clone.obsPriorityValues.putAll(this.obsPriorityValues);

            // The shared list from super.clone is replaced before SBs are added, otherwise the
            // original's list would receive the copies.
            clone.schedBlocks = new ArrayList<SchedulingBlock>();
            for (SchedulingBlock sb : this.schedBlocks) {
                // SBs are cloned without prerequisites, so addSchedulingBlock pulls nothing extra
                // in and the clone list matches the original list position for position.
                clone.addSchedulingBlock(sb.cloneWithoutPrerequisites());
            }
            fixClonesSchedBlockPrereqs(clone);
        }
        catch (Exception ex) {
            // Any failure during copying, checked or not, is rethrown as a RuntimeException.
            throw new RuntimeException(ex);
        }
        return clone;
    }


    // Rebuilds SB prerequisite links in the clone by position: if original SB 2 requires original
    // SB 0, clone SB 2 gets clone SB 0. Prerequisites outside this block yield index -1 and are
    // not copied.
    private void fixClonesSchedBlockPrereqs(ProgramBlock clonedPb) {
        List<SchedulingBlock> sbsOfClone = clonedPb.getSchedulingBlocks();
        int sbCount = this.schedBlocks.size();
        for (int s = 0; s < sbCount; s++) {
            SchedulingBlock mySb = this.schedBlocks.get(s);
            SchedulingBlock mySbClone = sbsOfClone.get(s);
            for (SchedulingBlock prereqOfMySb : mySb.getDirectPrerequisites()) {
                int prereqIndex = getSchedBlockIndex(prereqOfMySb);
                if (prereqIndex >= 0) {
                    mySbClone.addPrerequisite(sbsOfClone.get(prereqIndex));
                }
            }
        }
    }


    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }

        if (o == this) {
            return true;
        }

        if (!o.getClass().equals(this.getClass())) {
            return false;
        }

        ProgramBlock other = (ProgramBlock) o;
        if (other.name.equals(name) &&
            other.isCompleted() == isCompleted() &&
            other.hasSubmittedSchedulingBlock() == hasSubmittedSchedulingBlock() &&
            other.committeeRanking == committeeRanking &&
            other.hoursAllocated == hoursAllocated &&
            other.hoursUsedFailure == hoursUsedFailure &&
            other.hoursUsedSuccess == hoursUsedSuccess &&
            other.comments.equals(comments) &&
            other.getTimeAllocated().equals(getTimeAllocated()) &&
            other.acceptableConfigurations.equals(acceptableConfigurations)) {

            if (!other.getUserDefinedValues().equals(getUserDefinedValues())) {
                return false;
            }

            if (!other.getObsPriorityValues().equals(getObsPriorityValues())) {
                return false;
            }

            if (!other.schedBlocks.equals(this.schedBlocks)) {
                return false;
            }

            // Differing sizes are rejected before building the sets.
            if (other.prereqs.size() != prereqs.size()) {
                return false;
            }

            // Load both prereq sets, they'll take care of unique-ifying ones that are equal
            // but referenced different objects.
            HashSet<ProgramBlock> these = new HashSet<ProgramBlock>(prereqs);
            HashSet<ProgramBlock> those = new HashSet<ProgramBlock>(other.prereqs);

            if (!those.equals(these)) {
                return false;
            }

            return true;
        }
        else {
            return false;
        }
    }


    @Override
    public int hashCode() {
        // Combines the fields equals compares, so equal blocks hash alike.
        int result = 17;
        result = 37 * result + name.hashCode();
        result = 37 * result + Boolean.valueOf(isCompleted()).hashCode();
        result = 37 * result + Boolean.valueOf(hasSubmittedSchedulingBlock()).hashCode();
        result = 37 * result + committeeRanking;
        result = 37 * result + comments.hashCode();
        result = 37 * result + acceptableConfigurations.hashCode();
        result = 37 * result + getTimeAllocated().hashCode();
        result = 37 * result + new Double(hoursAllocated).hashCode();
        result = 37 * result + new Double(hoursUsedFailure).hashCode();
        result = 37 * result + new Double(hoursUsedSuccess).hashCode();
        result = 37 * result + getUserDefinedValues().hashCode();
        result = 37 * result + getObsPriorityValues().hashCode();
        result = 37 * result + schedBlocks.hashCode();
        result = 37 * result + prereqs.hashCode();
        return result;
    }


    private static PrereqComparator PREREQ_COMPARATOR;

    // Orders program blocks so that a PB comes before its prerequisites; unrelated PBs are
    // ordered by descending prerequisite count, then by name.
    public static Comparator<ProgramBlock> getPrequisiteComparator() {
        // Created on first call and shared afterwards.
        if (null == PREREQ_COMPARATOR) {
            PREREQ_COMPARATOR = new PrereqComparator();
        }
        return PREREQ_COMPARATOR;
    }


    private static class PrereqComparator implements Comparator<ProgramBlock> {
        @Override
        public int compare(ProgramBlock a, ProgramBlock b) {
            // A block that is a prerequisite of the other sorts after it; for example, if a must
            // precede b in execution, b comes first in the sorted list.
            if (a.isPrerequisiteOf(b)) {
                return 1;
            }
            else if (b.isPrerequisiteOf(a)) {
                return -1;
            }
            else {
                // Unrelated blocks with more total prerequisites come first; a with 3 and b with 1
                // gives 1 - 3 = -2, placing a first.
                int sizeDiff = b.getAllPrerequisites().size() - a.getAllPrerequisites().size();
                if (sizeDiff != 0) {
                    return sizeDiff;
                }
                else {
                    return a.getName().compareTo(b.getName());
                }
            }
        }
    }


    /**
     * Registers a listener to be told when scheduling blocks are added to or
     * removed from this program block.
     *
     * @param list <tt>ProgramBlockListener</tt> to add
     */
    public void addProgramBlockListener(ProgramBlockListener list) {
        // Null is ignored; the copy-on-write set drops duplicates and lets listeners be added or
        // removed while an event is being fired.
        if (list != null) {
            listeners.add(list);
        }
    }


    /**
     * Removes a registered listener.
     *
     * @param list <tt>ProgramBlockListener</tt> to remove
     */
    public void removeProgramBlockListener(ProgramBlockListener list) {
        if (list != null) {
            listeners.remove(list);
        }
    }


    // Drops every listener at once.
    public void clearProgramBlockListeners() {
        listeners.clear();
    }

    /**
     * Fire SB removed events.
     *
     * @param formerSb the removed SB.
     * @param idx the index the SB was removed from.
     */
    private void fireSBRemoved(SchedulingBlock formerSb, int idx) {
        // Events are skipped for a null SB or negative index.
        if (formerSb != null && idx >= 0) {
            for (ProgramBlockListener l : listeners) {
                l.schedulingBlockRemoved(this, formerSb, idx);
            }
        }
    }

    /**
     * Fire SB added events.
     *
     * @param newSb the newly added SB.
     * @param idx the index where the new SB was added.
     */
    private void fireSBAdded(SchedulingBlock newSb, int idx) {
        // Listeners are called in registration order with the SB's new position.
        if (newSb != null && idx >= 0) {
            for (ProgramBlockListener l : listeners) {
                l.schedulingBlockAdded(this, newSb, idx);
            }
        }
    }
}
