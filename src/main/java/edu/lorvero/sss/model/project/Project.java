package edu.lorvero.sss.model.project;

import edu.lorvero.sss.measure.LocalSiderealTime;
import edu.lorvero.sss.measure.TimeDuration;
import edu.lorvero.sss.measure.TimeUnits;
import edu.lorvero.sss.model.ModelUtility;
import edu.lorvero.sss.model.UserAccountable;
import edu.lorvero.sss.model.author.ProjectAuthor;
import edu.lorvero.sss.model.resource.ResourceCatalog;
import edu.lorvero.sss.model.resource.ResourceGroup;
import edu.lorvero.sss.model.resource.TelescopeType;
import edu.lorvero.sss.model.source.SourceCatalog;
import edu.lorvero.sss.model.source.SourceGroup;
import edu.lorvero.sss.sort.IntSortKey;
import edu.lorvero.sss.sort.SortOrder;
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
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;
import javax.xml.stream.XMLStreamException;

/**
 * Represents an observing project, with its authors, its proposal code
 * and its program blocks.
 *
 * Because this is an observing project, it has some information about how
 * much telescope time has been allocated, and how much it has used.
 *
 */
@XmlRootElement
@XmlType(propOrder = {"createdBy", "createdOn", "lastUpdatedBy", 
                      "lastUpdatedOn", "principalInvestigator", "contactAuthor",
                      "coauthorsList", "xmlUserPriorities", "refereeMedian",
                      "xmlObsPriorityValues", "xmlUserDefinedValues",
                      "comments", "progBlocks"})
public class Project
    implements Identifiable, UserAccountable, Commentable, HasObsPriorityValues,
               HasTimeOnArray, Cloneable, XmlSerializable 
{
    /** Value to display for non-selected projects. */
    static final String NO_PROJECT_CODE = "[None]";
    /** Value to display for non-selected proposals. */
    static final String NO_PROPOSAL_CODE = "[None]";
    /** Value to display for an uninitialized title. */
    static final String UNINIT_TITLE = "[New Project]";

    /** Minimum value for referee median. */
    public static final double REFEREE_MEDIAN_BEST = 0;
    /** Maximum value for referee median. */
    public static final double REFEREE_MEDIAN_WORST = 4;
    
    /** ID for serialization and database management. */
    private Long id;
    
    /**
     * The textual code for this observing project, as it is known scientifically.
     */
    private String projectCode;

    /** User-friendly title of the project */
    private String title;
    /** The scheduler user ID of the person that initially created this object. */
    private Long createdBy;
    /** Date/time when the project was created. */
    private Date createdOn;
    /** The last scheduler user ID of the person who changed this object. */
    private Long lastUpdatedBy;
    /** Date/time when the project was last changed. */
    private Date lastUpdatedOn;
    
    /**
     * Principal investigator of this project.
     */
    private ProjectAuthor principalInvestigator;
    /**
     * Contact author, if one is given and different from the principal investigator.
     */
    private ProjectAuthor contactAuthor;
    /**
     * Author(s), exclusive of the PI and the contact author.
     */
    private List<ProjectAuthor> coauthors;

    /**
     * Proposal code(s) associated with this project.
     */
    private String proposalCode;

    /** List of program blocks associated with this project. */
    private List<ProgramBlock> progBlocks;
    /** True if any of the program blocks has a submitted scheduling block. */
    private boolean hasSubmittedSB;
    /**
     * True if this project has program blocks and all of them are completed.
     */
    private boolean isComplete;
    /** Hours allocated. */
    private double hoursAllocated;
    /** Hours used up by executions of this project, where the execution resulted in SUCCESS. */
    private double hoursUsedSuccess;
    /** Hours used up by executions of this project, where the execution resulted in FAILURE. */
    private double hoursUsedFailure;

    /**
     * If true, this project should be considered a test project only.
     */
    private boolean isTest;
    /** Type of this project. */
    private ProjectType projectType;
     /** Telescope for which this project was requested. */
    private TelescopeType telescope;
    /** Referee median for the proposal.  This is a value between 0 (best) and 4 (worst). */
    private double refereeMedian;
    /** Comments related to this project. */
    private String comments;
    /** For any user-defined values associated with a project. */
    private SortedMap<String, String> userDefinedValues;
    /** For retaining user-specified observing priority values. */
    private SortedMap<ObservationPriorityType, Double> obsPriorityValues;
    /**
     * Retains the numeric priorities users have for this project, keyed by
     * global user ID.  A value of Integer.MIN_VALUE signifies "no interest."
     */
    private SortedMap<Long, Integer> priorities; 

    /** Version assigned to the database row when this thing was last persisted. */
    private Long rowVersion = null;

    /** Listeners for events in this object. */
    private Set<ProjectListener> listeners = new CopyOnWriteArraySet<ProjectListener>();

    /**
     * Creates a new empty, but properly initialized project object.
     */
    public static Project createProject (TelescopeType telescope) {
        if (telescope == null) {
            // Null selects the default telescope.
            telescope = TelescopeType.getDefault();
        }
        Project newProject = new Project ();
        newProject.setTelescope (telescope);
        return newProject;
    }

    public Project () { 
        // The collections are created here rather than in initialize. reset clears them in place
        // and keeps the same instances.
        progBlocks = new ArrayList<ProgramBlock>();
        coauthors = new ArrayList<ProjectAuthor>();
        priorities = new TreeMap<Long, Integer> ();
        userDefinedValues = new TreeMap<String, String> ();
        obsPriorityValues = new TreeMap<ObservationPriorityType, Double> ();
        initialize();
    }

    /**
     * Sets all member vars to reasonable default values.
     */
    private void initialize () {
        id = Identifiable.UNIDENTIFIED;
        projectCode = NO_PROJECT_CODE;
        title = UNINIT_TITLE;
        createdBy = UserAccountable.NULL_USER_ID;
        createdOn = new Date ();
        lastUpdatedBy = UserAccountable.NULL_USER_ID;;
        lastUpdatedOn = new Date ();
        principalInvestigator = null;
        contactAuthor = null;
        proposalCode = NO_PROPOSAL_CODE;
        // New projects start as test projects with the worst referee median.
        isTest = true;
        projectType = ProjectType.getDefault();
        telescope = TelescopeType.getDefault();
        refereeMedian = REFEREE_MEDIAN_WORST;
        hasSubmittedSB = false;
        isComplete = false;
        hoursAllocated = 0;
        hoursUsedSuccess = 0;
        hoursUsedFailure = 0;
        comments = "";
    }

    /**
     * Resets this instance to essentially an uninitialized project, clearing 
     * all member vars and removing all program blocks.
     * 
     */
    public void reset () {
        // The listeners and row version are kept. removeAllProgramBlocks recomputes the cached
        // totals after initialize zeroes them.
        initialize ();         
        removeAllProgramBlocks();
        coauthors.clear();
        getPriorities().clear ();
        getUserDefinedValues().clear();
        getObsPriorityValues ().clear();
    }

    @XmlAttribute
    public Long getId() { return id; }
    void setId(Long id) { this.id = id; }
    /**
     * Removes the ID if this thing has one, thus making it look like a
     * newly created instance.  This is a handy method for cloning objects.
     */
    public void clearId () {
        // The row version and every block ID are cleared too, so persisting treats the whole tree
        // as new.
        id = Identifiable.UNIDENTIFIED;
        rowVersion = null;
        for (ProgramBlock pb : getProgramBlocks()) {
            pb.clearId();
        }
    }

    @XmlAttribute(required=true)
    public void setProjectCode(String newCode) { 
        // Null maps to the placeholder, so the code is never null.
        projectCode = (newCode == null) ? NO_PROJECT_CODE : newCode;
    }
    public String getProjectCode () { return projectCode; }

    @XmlAttribute(required=true)
    public void setTitle(String newTitle) { 
        title = (newTitle == null) ? UNINIT_TITLE : newTitle;
    }
    public String getTitle () { return title; }

    public boolean hasProposal() {
        // A proposal code set to exactly the placeholder counts as no proposal.
        return !NO_PROPOSAL_CODE.equals (proposalCode);
    }

    @XmlAttribute(required=true)
    public String getProposalCode () { return proposalCode; }

    public void setProposalCode (String newCode) 
    {
        proposalCode = (newCode == null) ? NO_PROPOSAL_CODE : newCode;
    }

    public ProgramBlock createProgramBlock () { return new ProgramBlock(); }
    /**
     * Adds the given program block at the end of the existing ones.
     */
    public void addProgramBlock (ProgramBlock progBlock) 
    {
        addProgramBlock (progBlocks.size(), progBlock);            
    }
    public void addProgramBlock (int idx, ProgramBlock progBlock) 
    {
        // Null is ignored, and so is a block this project already owns. Adding it again does not
        // move it, and because this return comes before the bounds check, a bad index passed with
        // such a block does not throw.
        if ((progBlock == null) ||
            (progBlock.getProject() == this)) 
        {
            return;
        }

        // Valid positions run from 0 to size inclusive, and size means append. With 3 blocks, idx
        // 3 appends and idx 4 throws.
        if ((idx < 0) || (idx > progBlocks.size())) {
            throw new IndexOutOfBoundsException(idx + " is not within the bounds: (0, " + progBlocks.size() + ")");            
        }

        // A block belongs to at most one project. Only the former project's list entry is dropped
        // here. Its listeners are not told, and its cached hours and status are not recomputed by
        // this call.
        Project formerProject = progBlock.getProject ();
        if (formerProject != null) {
            formerProject.progBlocks.remove (progBlock);
        }

        progBlocks.add (idx, progBlock);
        progBlock.simplySetProject (this);
        // This must follow the ownership change. Prerequisites with no project are then added to
        // this project recursively. They are appended after this block and their added events fire
        // before this one, so idx still names this block's position.
        addOrAdjustDirectPrereqsOf (progBlock);
        // A test project keeps no execution blocks.
        if (isTest ()) {
            // This runs before the recompute below, so the block's hours used reflect its emptied
            // scheduling blocks. New projects start as test projects, so blocks added before
            // setTest(false) lose their execution blocks.
            for (SchedulingBlock sb : progBlock.getSchedulingBlocks ()) {
                sb.removeAllExecutionBlocks (false);
            }
            progBlock.recomputeTimeAndStatus ();
        }
        else {
            recomputeTimeAndStatus();
        }

        reindexProgramBlocks ();
        recomputeTimeAndStatus ();
        firePBAdded (progBlock, idx);
    }
    private void reindexProgramBlocks () {
        int i = 0;
        for (ProgramBlock pb : getProgramBlocks ()) {
            pb.setIdx (i++);
        }
    }
    // Afterwards each direct prerequisite of pb is either the instance held in this project's list
    // or a detached copy. An equal block already here replaces the given object. A block owned by
    // another project is swapped for a clone that has no project, so that block is not taken away.
    // A block with no project is pulled into this project.
    private void addOrAdjustDirectPrereqsOf (ProgramBlock pb)
    {
        // The loop iterates over a snapshot, so the removals and additions made inside it do not
        // disturb the iteration.
        Set<ProgramBlock> prereqs = new HashSet<ProgramBlock> (
                                                pb.getDirectPrerequisites ());
        for (ProgramBlock prereq : prereqs) {
            int index = progBlocks.indexOf (prereq);
            // If prereq already in project, then we'll assert that it
            // is the same PB as the prereq; thus, prereqs with the
            // same logical identity are really the same object.
            if (index >= 0) {
                ProgramBlock equalPB = progBlocks.get (index);
                if (prereq != equalPB) {
                    pb.removePrerequisite (prereq);
                    pb.addPrerequisite (equalPB);
                }
            }
            else {
                if (prereq.hasProject ()) {
                    // The copy is left without a project and is not added to this project's list.
                    ProgramBlock copyOfPrereq = prereq.clone ();
                    copyOfPrereq.setProject (null);
                    pb.removePrerequisite (prereq);
                    pb.addPrerequisite (copyOfPrereq);
                }
                else {
                    addProgramBlock (prereq);
                }
            }
        }
    }

    public void removeProgramBlock (ProgramBlock progBlock) 
    {            
        if ((progBlock == null) ||
            (progBlock.getProject () != this)) 
        {
            return;
        }

        // The block is searched for by identity, not equals, so an equal but distinct block in the
        // list is never removed in its place.
        int i = ObjectUtility.firstReferenceTo (progBlocks, progBlock);
        removeProgramBlock (i);
    }
    // An index outside the list throws from List.get. If any other block names this one as a
    // direct prerequisite, the unchecked ValidationException is thrown before anything changes.
    public void removeProgramBlock (int idx) 
    {
        ProgramBlock progBlock = progBlocks.get (idx);
        for (ProgramBlock pb : progBlocks) {
            if ((pb != progBlock) && progBlock.isDirectPrerequisiteOf (pb)) {
                throw prereqRemovalError (progBlock);
            }
        }
        progBlocks.remove (idx);
        progBlock.simplySetProject (null);
        reindexProgramBlocks ();
        recomputeTimeAndStatus();
        firePBRemoved (progBlock, idx);
    }

    private ValidationException prereqRemovalError (ProgramBlock target)
    {
        StringBuilder buff = new StringBuilder ("Program block '");
        buff.append (target.getName ());
        buff.append ("' is a direct prerequisite of the following PBs:");
        for (ProgramBlock pb : progBlocks) {
            if ((pb != target) && target.isDirectPrerequisiteOf (pb))
            {
                buff.append (' ');
                buff.append (pb.getName ());
                buff.append (',');
            }
        }
        // This turns the trailing comma into a period. "...following PBs: B, C," becomes
        // "...following PBs: B, C."
        int buffLen = buff.length ();
        buff.replace (buffLen-1, buffLen, ".");
        buff.append ("  Because of this, ");
        buff.append (target.getName ());
        buff.append (" was not removed.  Please first remove it ");
        buff.append ("from the prerequisite lists of each of the above PBs.");

        ValidationFailure failure = new ValidationFailure (
            buff.toString (), //message
            "Attempt to delete prereq PB.", //description
            FailureSeverity.ERROR, //severity
            target, //affected object
            getClass ().getName (), //qualify class
            "prereqRemovalError"); //qualify method
        ValidationException exception =
            new ValidationException ("Cannot remove Program Block.");
        exception.getFailures ().add (failure);       
        return exception;
    }

    // No prerequisite check, reindexing or listener events happen here. Each block is detached,
    // and the cached totals are reset by the recompute.
    public void removeAllProgramBlocks () {
        for (ProgramBlock p : progBlocks) {
            p.simplySetProject (null);
        }
        progBlocks.clear();
        recomputeTimeAndStatus ();
    }

    /**
     * Return true if this has one or more program blocks.
     */
    public boolean hasProgramBlock () {
        return !progBlocks.isEmpty ();
    }

    // This is a copy of the list, so changing it does not change the project. The block objects
    // themselves are shared.
    public List<ProgramBlock> getProgramBlocks () {
        return new ArrayList<ProgramBlock> (progBlocks);
    }    

    /**
     * Returns all of the program blocks on this project, sorted by their
     * prerequisites.
     */
    public List<ProgramBlock> getProgramBlocksSortedByPrereqs () {
        List<ProgramBlock> pbs = getProgramBlocks ();
        Collections.sort (pbs, ProgramBlock.getPrequisiteComparator ());
        return pbs;
    }

    // This searches by identity and returns -1 if the block is absent. List.indexOf, used in
    // addOrAdjustDirectPrereqsOf, uses equals instead.
    private int getProgBlockIndex (ProgramBlock progBlock) {
        int pbCount = progBlocks.size ();
        int index = -1;

        for (int p = 0; p < pbCount; p++) {
            if (progBlocks.get (p) == progBlock) {
                index = p;
                break;
            }
        }
        return index;
    }

    /**
     * Returns the {@link ExecutionBlock}s with the given status.
     * 
     * @param execStatus ExecutionStatus of interest.
     * @param destination the destination where the execution blocks are to be 
     *            placed.  Pass null if you want a new collection to be 
     *            created specifically for you.
     * @return The collection that was passed in as the second parameter, or
     *            the newly created one if that was null.
     */
    
    public Collection<ExecutionBlock> getExecutionBlocks (
        ExecutionStatus execStatus, 
        Collection<ExecutionBlock> destination)
    {
        // Matching blocks are appended to whatever the destination already holds. It is not
        // cleared first.
        if (destination == null) {
            destination = new ArrayList<ExecutionBlock> ();
        }

        for (ProgramBlock progBlock : progBlocks) {
            progBlock.getExecutionBlocks (execStatus, destination);
        }
        return destination;
    }

    /**
     * Replaces all of the program blocks on this project, no matter how             
     * many there were at the start of this call.                                    
     */                                                                              
    @XmlElementWrapper(name="programBlocks")
    @XmlElement(name="programBlock")
    private void setProgBlocks (ProgramBlock[] replacements) 
    {
        progBlocks.clear ();
        for (ProgramBlock pb : replacements) {
            pb.simplySetProject (this);
            progBlocks.add (pb);
        }
        reindexProgramBlocks ();
    }

    private ProgramBlock[] getProgBlocks () {
        return progBlocks.toArray (new ProgramBlock [progBlocks.size ()]);
    }

    // Only normal scheduling blocks contribute. Each group is named after its block, with the ID
    // added once persisted, as in "Cal SB (42)".
    public SourceCatalog makeSourceCatalog () {
        SourceCatalog catalog = new SourceCatalog ("Project " + projectCode);
        for (ProgramBlock pb : progBlocks) {
            for (SchedulingBlock sb : pb.getSchedulingBlocks ()) {
                if (sb.isNormal ()) {
                    NormalSchedBlock normalSb = (NormalSchedBlock) sb;
                    SourceGroup group = (SourceGroup) normalSb.getSourceProvider ();
                    String groupName = normalSb.getName ();
                    if (normalSb.getId () != Identifiable.UNIDENTIFIED) {
                        groupName += (" (" + normalSb.getId () + ")");
                    }
                    group.setName (groupName);
                    catalog.addGroup (group);
                }
            }
        }
        catalog.getNotes ().add (makeCatalogNotes ());
        return catalog;
    }

    public ResourceCatalog makeResourceCatalog () {
        ResourceCatalog catalog = new ResourceCatalog ("Project " + projectCode);
        for (ProgramBlock pb : progBlocks) {
            for (SchedulingBlock sb : pb.getSchedulingBlocks ()) {
                if (sb.isNormal ()) {
                    NormalSchedBlock normalSb = (NormalSchedBlock) sb;
                    ResourceGroup group = (ResourceGroup) normalSb.getResourceProvider ();
                    String groupName = normalSb.getName ();
                    if (normalSb.getId () != Identifiable.UNIDENTIFIED) {
                        groupName += (" (" + normalSb.getId () + ")");
                    }
                    group.setName (groupName);
                    catalog.addGroup (group);
                }
            }
        }
        catalog.getNotes ().add (makeCatalogNotes ());
        return catalog;
    }

    private String makeCatalogNotes () {
        StringBuilder notes = new StringBuilder ("Generated by software from Project ");
        notes.append (projectCode);
        notes.append (" at ");
        notes.append (new Date ());
        notes.append ('.');
        return notes.toString ();
    }

    /**
     * Forces all aspects of this project's state to be recalculated based
     * on its current program blocks.
     */
    void recomputeTimeAndStatus () 
    {
        recomputeSubmittedSchedBlockStatus ();
        recomputeTimeAllocated ();
        recomputeTimeUsed ();
        recomputeCompletionStatus ();
    }

    public boolean isCompleted () { return isComplete; }

    void recomputeCompletionStatus () {
        // An empty project is never complete.
        if (!progBlocks.isEmpty ()) {
            isComplete = true;
            for (ProgramBlock pb : progBlocks) {
                if (!pb.isCompleted ()) {
                    isComplete = false;
                    break;
                }
            }
        }
        else {
            isComplete = false;
        }
    }

    public boolean hasSubmittedSchedulingBlock () { return hasSubmittedSB; }

    void recomputeSubmittedSchedBlockStatus () {
        hasSubmittedSB = false;
        for (ProgramBlock pb : progBlocks) {
            if (pb.hasSubmittedSchedulingBlock ()) {
                hasSubmittedSB = true;
                break;
            }
        }
    }

    /**
     * Returns the total hours allocated from all program blocks on this project.
     */
    public TimeDuration getTimeAllocated () {
        // BigDecimal.valueOf uses the double's shortest decimal form, so 0.1 hours becomes exactly
        // 0.1 rather than its binary expansion.
        return new TimeDuration (BigDecimal.valueOf (hoursAllocated), TimeUnits.HOUR);
    }

    /**
     * Returns the total time allocated from all program blocks on this project,
     * converted to sidereal time.
     * The {@link #getTimeAllocated()} method should be called to get the
     * solar time.
     */
    public TimeDuration getSiderealTimeAllocated () {
        return LocalSiderealTime.solarToSidereal (getTimeAllocated ());
    }

    /**
     * Recomputes the cached value for the time allocated to this project by
     * summing its program block values.
     */
    void recomputeTimeAllocated () {
        hoursAllocated = 0;
        for (ProgramBlock pb : progBlocks) {
            hoursAllocated += pb.getHoursAllocated ();
        }
    }

    /**
     * Updates our cached value for the used hours by summing the used hours 
     * in all of our program blocks.
     */
    void recomputeTimeUsed () 
    {
        hoursUsedSuccess = 0;
        hoursUsedFailure = 0;
        for (ProgramBlock pb : progBlocks) {
            hoursUsedSuccess += pb.getHoursUsedOnSucccess ();
            hoursUsedFailure += pb.getHoursUsedOnFailures ();
        }
    }

    /**
     * Gets a copy of our time used so far.
     */
    @Override
    public TimeDuration getTimeUsedTotal () 
    {
        BigDecimal hours = BigDecimal.valueOf (hoursUsedFailure +hoursUsedSuccess);
        return new TimeDuration (hours, TimeUnits.HOUR);                    
    }

    @Override
    public TimeDuration getTimeUsedOnSuccesses () 
    {
        BigDecimal hours = BigDecimal.valueOf (hoursUsedSuccess);
        return new TimeDuration (hours, TimeUnits.HOUR);                    
    }

    @Override
    public TimeDuration getTimeUsedOnFailures () 
    {
        BigDecimal hours = BigDecimal.valueOf (hoursUsedFailure);
        return new TimeDuration (hours, TimeUnits.HOUR);                    
    }


    @XmlAttribute(required=true)
    public void setTelescope (TelescopeType telescope) 
    { 
        // The shown check always returns false, so every call currently takes effect. Null selects
        // the default telescope.
        if (!isTooLateToChangeTelescope ()) {
            this.telescope = ((telescope == null) ? TelescopeType.getDefault () : telescope);
        }
    }

    /** 
     * Check to see if changing telescopes at this point will be disruptive.
     * Currently this is never the case.
     */
    private boolean isTooLateToChangeTelescope () {
        return false;
    }

    public TelescopeType getTelescope () { return telescope; }

    /**
     * Sets a new referee median value for this project.  This is a value between
     * {@link #REFEREE_MEDIAN_BEST} (==0) and {@link #REFEREE_MEDIAN_WORST} (==4).  
     * @param newValue The new referee median for the proposal, a value in the inclusive
     *        range [0, 4].
     * @throws IllegalArgumentException Thrown if the referee median is outside the valid
     *     bounds of [0, 4].
     */
    public void setRefereeMedian (double newValue) 
    {
        // Both bounds are inclusive. 0 and 4 are accepted, and 4.01 throws.
        if ((newValue < REFEREE_MEDIAN_BEST) || (newValue > REFEREE_MEDIAN_WORST)) 
        {
            throw new IllegalArgumentException (newValue + " is not a valid value " +
                    "for refereeMedian.  It must be >= " + REFEREE_MEDIAN_BEST + 
                    " and <= " + REFEREE_MEDIAN_WORST + ".");
        }
        refereeMedian = newValue;
    }
    public double getRefereeMedian () { return refereeMedian; }

    @XmlAttribute(required=true)
    public void setTest (boolean projectIsTest) {
        // After a scheduling block has been submitted, the project can still be made non-test but
        // not switched back to test. forceSetTest does that. hasSubmittedSB is only as fresh as
        // the last recompute.
        if (!hasSubmittedSB || !projectIsTest) {
            isTest = projectIsTest;
        }
    }

    /**
     * Sets the test flag to true, even if at least one SB has been submitted,
     * and tries to unsubmit all scheduling blocks.
     * Returns false if any scheduling block could not be unsubmitted.
     */
    public boolean forceSetTest () {
        // The flag is set before unsubmitting. Every scheduling block is still tried after a
        // failure, and failures are reported only through the return value. A project that is
        // already a test project returns true without touching its blocks.
        boolean success = true;

        if (!isTest) {
            isTest = true;
            for (ProgramBlock pb : progBlocks) {
                for (SchedulingBlock sb : pb.getSchedulingBlocks ()) {
                    try {
                        sb.unsubmit ();
                    }
                    catch (IllegalTransitionException ex) {
                        success = false;
                    }
                }
            }
        }
        return success;
    }

    public boolean isTest () { return isTest; }

    @XmlAttribute(required=true)
    public void setProjectType (ProjectType type)  { 
        projectType = ((type == null) ? ProjectType.getDefault () : type);
    }

    public ProjectType getProjectType () {
        return projectType;
    }

    public SortedMap<String, String> getUserDefinedValues () { return userDefinedValues; }

    // Null becomes a new empty map, so the getter never returns null.
    private void setUserDefinedValues (SortedMap<String, String> replacements) { 
        userDefinedValues = (replacements == null) ? new TreeMap<String, String> () : replacements; 
    }

    @XmlElementWrapper(name="userDefinedValues")
    @XmlElement(name="userDefinedValue")
    private KeyValue.StringString[] getXmlUserDefinedValues () {
        return KeyValue.StringString.mapToArray (getUserDefinedValues ());
    }

    private void setXmlUserDefinedValues (KeyValue.StringString[] keyValues) {
        KeyValue.StringString.arrayToMap (keyValues, getUserDefinedValues ());
    }

    /**
     * For a project, the merged values are the same as the direct values.
     * @see #getObsPriorityValues()
     */
    @Override
    public Map<ObservationPriorityType, Double> getMergedObsPriorityValues () {
        return getObsPriorityValues ();
    }
    @Override
    public Map<ObservationPriorityType, Double> getObsPriorityValues () 
    { 
        return obsPriorityValues; 
    }

    // A non-null map is kept by reference. Null clears the current map instead of storing null.
    private void setObsPriorityValues (SortedMap<ObservationPriorityType, Double> newValues) {
        if (newValues != null) {
            obsPriorityValues = newValues;
        }
        else {
            getObsPriorityValues ().clear ();
        }
    }

    @XmlElementWrapper (name="observationPriorityValues")
    @XmlElement (name="observationPriorityValue")
    private ObsPriorityValue[] getXmlObsPriorityValues () {
        return convertToArray (getObsPriorityValues ());
    }

    private void setXmlObsPriorityValues (ObsPriorityValue[] opvs) {
        populateMapFromArray (opvs, getObsPriorityValues ());
    }

    // This returns null rather than an empty array for a null or empty map, so JAXB leaves the
    // wrapper element out.
    static ObsPriorityValue[] convertToArray (Map<ObservationPriorityType, Double> opvMap) {
        int mapSize = (opvMap != null) ? opvMap.size () : 0;
        if (mapSize == 0) {
            return null;
        }
        ObsPriorityValue[] result = new ObsPriorityValue [mapSize];
        int e = 0;
        for (Map.Entry<ObservationPriorityType, Double> op : opvMap.entrySet ()) {
            result [e++] = new ObsPriorityValue (op.getKey(), op.getValue ());
        }
        return result;
    }

    // The target is cleared first, so a null array leaves it empty. A repeated type keeps the last
    // value read.
    static void populateMapFromArray (ObsPriorityValue[] opvs, 
                                      Map<ObservationPriorityType, Double> opvMap) 
    {
        opvMap.clear ();
        if (opvs == null) return;
        for (ObsPriorityValue op : opvs) {
            opvMap.put (op.type, op.value);
        }
    }

    /**
     * Simple capsule for representing an {@link ObservationPriorityType}/Double
     * pair as an object that can be expressed in XML, with both pieces of
     * data as attributes.
     */
    static class ObsPriorityValue {
        @XmlAttribute ObservationPriorityType type;
        @XmlAttribute Double value;

        /**
         * No-argument constructor for JAXB. The type starts null and the value 0.
         */
        ObsPriorityValue () { this (null, 0d); }

        ObsPriorityValue (ObservationPriorityType key, Double value) {
            type = key;
            this.value = value;
        }
    }

    // === UserAccountable methods =================================

    @Override
    public void setCreatedBy (Long userId) { 
        createdBy = ((userId == null) ? UserAccountable.NULL_USER_ID : userId);
    }

    @Override
    public void setCreatedOn (Date d) { if (d != null) createdOn = d; }

    @Override
    public void setLastUpdatedBy (Long userId) {
        lastUpdatedBy = ((userId == null) ? UserAccountable.NULL_USER_ID : userId);
    }

    @Override
    public void setLastUpdatedOn (Date d) { if (d != null) lastUpdatedOn = d; }

    @Override
    public Long getCreatedBy () { return createdBy; }
    @Override
    public Date getCreatedOn () { return createdOn; }
    @Override
    public Long getLastUpdatedBy () { return lastUpdatedBy; }
    @Override
    public Date getLastUpdatedOn () { return lastUpdatedOn; }

    // === Authors =================================

    public void setPrincipalInvestigator (ProjectAuthor pi) {
        // Any coauthor with the PI's global ID is removed so the person is not listed twice. The
        // contact author is not compared, and null leaves the coauthors untouched.
        principalInvestigator = pi;

        if ((pi != null) && (coauthors != null)) {
            removeCoauthorsByGlobalId (pi.getGlobalId ());
        }
    }
    public ProjectAuthor getPrincipalInvestigator () {
        return principalInvestigator;
    }

    public void setContactAuthor (ProjectAuthor contact) {
        contactAuthor = contact;

        if ((contact != null) && (coauthors != null)) {
            removeCoauthorsByGlobalId (contact.getGlobalId ());
        }
    }
    public ProjectAuthor getContactAuthor () {
        return contactAuthor;
    }

    // The order is PI, then contact, then coauthors. PI and contact are each included even if they
    // are the same person.
    public List<ProjectAuthor> getAuthors () {
        List<ProjectAuthor> authors = new ArrayList<ProjectAuthor> ();
        ProjectAuthor pi = getPrincipalInvestigator ();
        if (pi != null) {
            authors.add (pi);
        }
        ProjectAuthor contact = getContactAuthor ();
        if (contact != null) {
            authors.add (contact);
        }
        List<ProjectAuthor> cas = getCoauthors ();
        if (cas != null) {
            authors.addAll (cas);
        }
        return authors;
    }

    // Matching is by global ID, not equals.
    public boolean hasAuthor (ProjectAuthor author) {
        return (author != null) ? hasAuthor (author.getGlobalId ()) : false;
    }

    public boolean hasAuthor (Long globalId) {
        if (globalId != null) {
            for (ProjectAuthor a : getAuthors ()) {
                if (globalId.equals (a.getGlobalId ())) {
                    return true;
                }
            }           
        }
        return false;
    }

    // The PI and contact are always included. Coauthors are included only if they receive email.
    public List<ProjectAuthor> getContactableAuthors () {
        List<ProjectAuthor> contacts = new ArrayList<ProjectAuthor> ();

        ProjectAuthor pi = getPrincipalInvestigator ();
        if (pi != null) {
            contacts.add (pi);
        }

        ProjectAuthor contact = getContactAuthor ();
        if (contact != null) {
            contacts.add (contact);
        }

        List<ProjectAuthor> coauthorList = getCoauthors ();
        if (coauthorList != null) {
            for (ProjectAuthor author : coauthorList) {
                if (author.getReceivesEmail ()) {
                    contacts.add (author);
                }
            }
        }
        return contacts;
    }

    @XmlElementWrapper(name="coauthors")
    @XmlElement(name="author")
    private List<ProjectAuthor> getCoauthorsList () { return coauthors; }

    // JAXB and clone store the list by reference here.
    private void setCoauthorsList (List<ProjectAuthor> coauthors) {
        this.coauthors = (coauthors == null) ? null : coauthors;
    }

    @XmlTransient
    public List<ProjectAuthor> getCoauthors () { 
        return new ArrayList<ProjectAuthor> (getCoauthorsList ());
    }

    // Each entry goes through addCoauthor, so nulls and anyone already an author are skipped. With
    // A as PI, [A, B, B] leaves [B].
    public void setCoauthors (List<ProjectAuthor> newAuthors) {
        getCoauthorsList ().clear ();
        for (ProjectAuthor a : newAuthors) {
            addCoauthor (a);
        }
    }

    // This returns false for null or for anyone whose global ID already belongs to an author,
    // including the PI or contact.
    public boolean addCoauthor (ProjectAuthor coauthor) {
        if ((coauthor == null) || hasAuthor (coauthor)) {
            return false;
        }
        getCoauthorsList ().add (coauthor);
        return true;
    }

    public boolean addCoauthor (int i, ProjectAuthor coauthor) {
        if ((coauthor == null) || hasAuthor (coauthor)) {
            return false;
        }
        getCoauthorsList ().add (i, coauthor);
        return true;
    }

    // Removal uses equals, unlike removeCoauthorsByGlobalId.
    public boolean removeCoauthor (ProjectAuthor coauthor) {
        return getCoauthorsList ().remove (coauthor);
    }
    public void removeCoauthor (int i) {
        getCoauthorsList ().remove (i);
    }

    /**
     * Removes all coauthors with the given global ID.
     * Returns true if any coauthor was removed.
     */
    public boolean removeCoauthorsByGlobalId (Long globalUID) 
    {
        boolean removed = false;
        List<ProjectAuthor> copy  = getCoauthors ();
        List<ProjectAuthor> real = getCoauthorsList ();

        // The copy has the same order as the real list. Walking backwards means each removal only
        // shifts entries already visited. With IDs [5, 7, 5], removing 5 drops index 2, then index
        // 0, leaving [7].
        for (int i = copy.size () - 1; i >= 0; i--) {
            ProjectAuthor a = copy.get (i);
            if (a.getGlobalId ().equals (globalUID)) {
                real.remove (i);
                removed = true;
            }
        }
        return removed;
    }

    // ==== other user stuff

    private void setPriorities (SortedMap<Long, Integer> newPriorities) {
        if (newPriorities != null) {
            priorities = newPriorities;
        }
        else {
            getPriorities ().clear ();
        }
    }

    /**
     * Priorities is a mapping from global user ID (representing all fellow
     * "interested parties") to priorities.
     * 
     * @return A map from user IDs to scalar priority values, a higher value
     *         for a user indicating greater priority for the project w.r.t. 
     *         that user.  The key set may or may not include the project owner ID.
     */
    private SortedMap<Long, Integer> getPriorities () { return priorities; }

    /**
     * Sets the priority of the project for the project owner.
     */
    @XmlTransient
    public void setOwnerPriority (int newPriority) {
        // The owner is the principal investigator, who must be set. The entry is keyed by the
        // current PI's global ID, so a later PI change leaves this entry under the old ID.
        getPriorities ().put (principalInvestigator.getGlobalId (), newPriority);
    }

    /**
     * Returns priority for owner (see {@link #setOwnerPriority(int)})
     */
    public int getOwnerPriority () {
        Integer op = getPriorities ().get (principalInvestigator.getGlobalId ());
        // A missing owner entry gives 0, whereas getPriority gives Integer.MIN_VALUE.
        return (op != null) ? op : 0;
    }

    /**
     * Sets a numeric priority for a specific user.  Using a value of
     * Integer.MIN_VALUE as the second parameter is equivalent to asking for
     * the priority to not be set (for this user).
     */
    public void setPriority (Long interestedPartyGlobalId, 
                             int newPriority) 
    {
        if (interestedPartyGlobalId != null) {
            // MIN_VALUE is stored as an ordinary entry, and isInterestingTo reads it as no
            // interest. A null ID is ignored.
            getPriorities ().put (interestedPartyGlobalId, newPriority);            
        }
    }

    /**
     * Removes the priority set for the given user.
     * 
     * @param interestedPartyGlobalId The user ID for which there will be no more
     *            priorities.
     * @return The priority value that was removed, or Integer.MIN_VALUE if there wasn't
     *         one with this user ID.
     */
    public int removePriority (Long interestedPartyGlobalId) {
        Integer priority = getPriorities ().remove (interestedPartyGlobalId);
        // Integer.MIN_VALUE doubles as "nothing removed", so it cannot be told apart from a stored
        // MIN_VALUE.
        return (priority != null) ? priority : Integer.MIN_VALUE;
    }

    /**
     * Returns the numeric priority set for a specific user, and
     * Integer.MIN_VALUE if none was set.
     */
    public int getPriority (Long interestedPartyGlobalId) {
        Integer priority = getPriorities ().get (interestedPartyGlobalId);
        return (priority == null) ? Integer.MIN_VALUE : priority;
    }

    /**
     * True if the given person is an author of this project or has set
     * a priority for it.
     * @param interestedPartyGlobalId global ID of the person
     * @return true if this project is of interest to the person
     */
    public boolean isInterestingTo (Long interestedPartyGlobalId)
    {
        boolean isInteresting = false;
        // A person counts as interested if they match an author by global ID or hold a priority
        // other than MIN_VALUE. The stored Integer is unboxed for that comparison.
        if (interestedPartyGlobalId != null) {           
            for (ProjectAuthor a : getAuthors ()) {
                isInteresting =  ObjectUtility.objectsAreEqual (interestedPartyGlobalId, 
                                                                a.getGlobalId ());
                if (isInteresting)
                    break;
            }

            if (!isInteresting) {
                isInteresting = getPriorities ().containsKey (interestedPartyGlobalId) &&
                    (getPriorities ().get (interestedPartyGlobalId) != Integer.MIN_VALUE);
            }
        }
        return isInteresting;
    }

    /** factory method for the owner priority comparator. */
    public static Comparator<Project> makeOwnerPriorityComparator () 
    {
        return new OwnerPriorityComparator ();
    }

    /** factory method for priority comparison for a specific user. */
    public static Comparator<Project> makePriorityComparator (long userGlobalId) 
    {
        return new PriorityComparator (userGlobalId);
    }

    private static class OwnerPriorityComparator extends IntSortKey<Project> {
        /**
         * Projects are sorted with the highest owner priority first. getOwnerPriority never yields
         * null.
         */
        OwnerPriorityComparator () { setOrder (SortOrder.DESCENDING); }
        @Override protected int nullOrdering (Integer o1, Integer o2) {
            return super.nullOrdering (o2, o1);
        }
        @Override
        public int compare (Project p1, Project p2) {
            return compareObjects (p1.getOwnerPriority (), 
                                   p2.getOwnerPriority ());
        }
    }

    private static class PriorityComparator extends IntSortKey<Project> {
        private long userId = -1;

        PriorityComparator (long globalId) {
            setOrder (SortOrder.DESCENDING);
            userId = globalId;
        }
        @Override protected int nullOrdering (Integer o1, Integer o2) {
            return super.nullOrdering (o2, o1);
        }
        @Override
        public int compare (Project p1, Project p2) {
            // If the user is a project's PI, the owner priority is used, defaulting to 0.
            // Otherwise the raw map value is used, which is null if the user set none. Both
            // projects need a PI.
            Integer pr1 = userId == p1.getPrincipalInvestigator ().getGlobalId ()
                ? p1.getOwnerPriority  ()
                : p1.getPriorities ().get (userId);
            Integer pr2 = userId == p2.getPrincipalInvestigator ().getGlobalId ()
                ? p2.getOwnerPriority  ()
                : p2.getPriorities ().get (userId);

            return compareObjects (pr1, pr2);
        }
    }

    @XmlElementWrapper (name="userPriorities")
    @XmlElement (name="userPriority")
    private UserPriority[] getXmlUserPriorities () {
        int valueCount = getPriorities ().size ();
        // Returns null for no entries, so the wrapper element is omitted.
        if (valueCount == 0) {
            return null;
        }
        UserPriority[] result = new UserPriority [valueCount];
        int e = 0;
        for (Map.Entry<Long, Integer> up : getPriorities ().entrySet ()) {
            result [e++] = new UserPriority (up.getKey(), up.getValue ());
        }
        return result;
    }
    
    private void setXmlUserPriorities (UserPriority[] ups) {
        // The map is cleared and then refilled. A later entry with the same user ID replaces an
        // earlier one.
        getPriorities ().clear ();
        for (UserPriority up : ups) {
            getPriorities ().put (up.userId, up.value);
        }
    }

    /**
     * Simple capsule of user priority, identified by unique ID.
     * This class is the type of object put into the array
     * returned by {@link Project#getXmlUserPriorities()} and used
     * to populate the priorities map by {@link Project#setXmlUserPriorities(UserPriority[])}
     */
    static class UserPriority {
        @XmlAttribute Long userId;
        @XmlAttribute Integer value;

        /**
         * No-argument constructor for JAXB.
         */
        UserPriority () { this (0l, 0); }

        UserPriority (Long key, Integer value) {
            userId = key;
            this.value = value;
        }
    }

    // ============== Commentable interface =======================

    public void setComments (String replacementComments) {
        comments = ((replacementComments == null) ? "" : replacementComments);
    }

    public void appendComments (String additionalComments) {
        if ((additionalComments != null) && !additionalComments.isEmpty()) {
            // Entries are joined with the platform line separator, with none before the first.
            // Null or empty text is ignored.
            if (!comments.isEmpty ()) {
                comments += System.getProperty ("line.separator");
            }
            comments += additionalComments;
        }
    }

    public String getComments () {
        return comments;
    }

    public boolean hasComments () {
        return !comments.isEmpty ();
    }

    // ===================================================

    @Override
    public String toString () {
        try {
            // This serializes the whole project tree, blocks included. Any failure falls back to
            // the short summary.
            return toXml ();
        }
        catch (Exception ex) {
            return toSummaryString ();
        }
    }

    public String toSummaryString () {
        StringBuilder buff = new StringBuilder ();
        buff.append ("code=").append (projectCode);
        buff.append (", id=").append (id);
        buff.append (", title=").append (title);
        buff.append (", proposal=").append (proposalCode);
        return buff.toString ();
    }

    public String toXml () throws XmlSerializationException {
        try {
            return ModelUtility.getSharedInstance ().getJaxbUtility ().objectToXmlString (this);            
        }
        catch (JAXBException ex) {
            throw new XmlSerializationException (ex);
        }
    }

    public void writeAsXmlTo (Writer writer)
        throws JAXBException
    {
        ModelUtility.getSharedInstance ().getJaxbUtility ().writeObjectAsXmlTo (writer, this, null);
    }

    public static Project fromXml (String xmlFile)
        throws JAXBException, XMLStreamException, FileNotFoundException
    {
        Project newProj =
            ModelUtility.getSharedInstance ().getJaxbUtility ().xmlFileToObject (
                xmlFile, Project.class);
        // Blocks filled through setProgBlocks must first rebuild their scheduling blocks and
        // per-block caches. Only then are the project's sums valid.
        newProj.updateProgBlocksCreatedByJaxb ();
        newProj.recomputeTimeAndStatus ();
        return newProj;
    }

    public static Project fromXml (Reader reader)
        throws JAXBException, XMLStreamException
    {
        Project newProj =
            ModelUtility.getSharedInstance ().getJaxbUtility ().readObjectAsXmlFrom (
                reader, Project.class, null);
        newProj.updateProgBlocksCreatedByJaxb ();
        newProj.recomputeTimeAndStatus ();
        return newProj;
    }

    private void updateProgBlocksCreatedByJaxb ()
        throws JAXBException
    {
        for (ProgramBlock pb : progBlocks) {
            pb.updateSchedBlocksCreatedByJaxb ();
            pb.recomputeSubmittedSchedBlockStatus ();
            pb.recomputeCompletionStatus ();
            pb.recomputeTimeUsed ();
        }
        // Indexes follow list order as read from the XML.
        reindexProgramBlocks ();
    }

    /**
     * Creates a clone of this object.  The ID, row version and listeners are
     * not copied; program blocks, authors and value maps are copied, and
     * the prerequisite relationships among the program blocks are rebuilt
     * on the cloned program blocks.
     */
    @Override
    public Project clone () 
    {
        Project clone = null;
        try {
            // The super.clone copy shares every reference with this project. Each mutable field
            // below must be replaced so neither object's changes show in the other.
            clone = (Project) super.clone ();
            // The listener set is replaced before any blocks are added, so the original's
            // listeners never hear the clone's added events.
            clone.listeners = new CopyOnWriteArraySet<ProjectListener> ();
            clone.id = Identifiable.UNIDENTIFIED;
            clone.rowVersion = null;
            // createdBy and lastUpdatedBy are kept from this project. Both dates become the
            // clone's creation time.
            clone.createdOn = new Date ();
            clone.lastUpdatedOn = clone.createdOn;
            // A fresh list is needed before adding, since the copied reference is this project's
            // own list.
            clone.progBlocks = new ArrayList<ProgramBlock> ();
            for (ProgramBlock pb : progBlocks) {
                // Blocks are added without prerequisites so that addOrAdjustDirectPrereqsOf adds
                // nothing extra. The clone's list then matches this one position for position. If
                // this is a test project, the cloned blocks lose their execution blocks.
                clone.addProgramBlock (pb.cloneWithoutPrerequisites ());
            }
            List<ProjectAuthor> clonedCoauths = new ArrayList<ProjectAuthor> ();
            for (ProjectAuthor a : getCoauthorsList ()) {
                clonedCoauths.add (a.clone ());
            }
            clone.setCoauthorsList (clonedCoauths);
            if (principalInvestigator != null) {
                clone.principalInvestigator = principalInvestigator.clone ();
            }
            if (contactAuthor != null) {
                clone.contactAuthor = contactAuthor.clone ();
            }
            clone.setPriorities (new TreeMap<Long, Integer> (getPriorities ()));
            clone.setUserDefinedValues (new TreeMap<String, String> (getUserDefinedValues ()));
            clone.obsPriorityValues = new TreeMap<ObservationPriorityType, Double> ();
            clone.obsPriorityValues.putAll (obsPriorityValues);

            // This must run after all blocks are added, because it pairs blocks by position.
            fixClonesSchedBlockPrereqs (clone);            
        }
        catch (Exception ex) {
            throw new RuntimeException (ex);
        }
        return clone;
    }

    /**
     * Gives the program blocks of the cloned project the same prerequisite
     * relationships as our own program blocks, pointing to the corresponding
     * cloned program blocks.
     */
    private void fixClonesSchedBlockPrereqs (Project clonedProj) 
    {
        List<ProgramBlock> pbsOfClone = clonedProj.getProgramBlocks ();
        int pbCount = progBlocks.size ();
        for (int p = 0; p < pbCount; p++) {
            ProgramBlock myPb      = progBlocks.get   (p);
            ProgramBlock myPbClone = pbsOfClone.get (p);
            // Prerequisites are found by identity in this project. A prerequisite outside this
            // project's list is not carried over to the clone.
            for (ProgramBlock prereqOfMyPb : myPb.getDirectPrerequisites ()) {
                int prereqIndex = getProgBlockIndex (prereqOfMyPb);
                if (prereqIndex >= 0) {
                    myPbClone.addPrerequisite (pbsOfClone.get (prereqIndex));
                }
            }
        }
    }

    public void addProjectListener (ProjectListener list) {
        if (list != null) {
            listeners.add (list);
        }
    }

    public void removeProjectListener (ProjectListener list) {
        if (list != null) {
            listeners.remove (list);
        }
    }

    public void clearProjectListeners () {
        listeners.clear ();
    }

    private void firePBRemoved (ProgramBlock formerPb, int idx) {
        if ((formerPb != null) && (idx >= 0)) {
            // The copy-on-write set lets a listener add or remove listeners while being notified.
            // Null blocks and negative indexes raise no event.
            for (ProjectListener l : listeners) {
                l.programBlockRemoved (this, formerPb, idx);
            }           
        }
    }

    private void firePBAdded (ProgramBlock newPb, int idx) {
        if ((newPb != null) && (idx >= 0)) {
            for (ProjectListener l : listeners) {
                l.programBlockAdded (this, newPb, idx);
            }           
        }
    }

    /**
     * Returns true if this and the given object have the same values.
     * Any member variables that refer to other objects must have their
     * own equals(o) methods for this call to work properly.
     */
    @Override
    public boolean equals (Object o) {
        if (o == null) { return false; }
        if (o == this) { return true; }
        // The classes must match exactly, so a subclass instance is never equal. ID, row version,
        // audit fields and user priorities are not compared.
        if (!o.getClass ().equals (getClass ())) { return false; }

        Project other = (Project) o;
        // simple checks first
        if (  !other.projectCode.equals (projectCode) 
            || (other.isTest != isTest)
            || (other.isCompleted () != isCompleted ())
            || (other.hasSubmittedSchedulingBlock () != hasSubmittedSchedulingBlock ())
            || !other.title.equals (title)
            || !ObjectUtility.objectsAreEqual (other.principalInvestigator,
                                               principalInvestigator)
            || !ObjectUtility.objectsAreEqual (other.contactAuthor, contactAuthor)
            || !other.proposalCode.equals (proposalCode)
            || !other.projectType.equals (projectType)
            || !other.telescope.equals (telescope)
            || (other.refereeMedian != refereeMedian)
            || !other.comments.equals (comments)
            || (other.hoursAllocated != hoursAllocated)
            || (other.hoursUsedFailure != hoursUsedFailure)
            || (other.hoursUsedSuccess != hoursUsedSuccess))
        {
            return false;
        }
        
        if (!other.getUserDefinedValues ().equals (getUserDefinedValues ())) {
            return false;
        }

        if (!other.getObsPriorityValues ().equals (getObsPriorityValues ())) {
            return false;
        }

        // more complex objects last
        if (!other.progBlocks.equals (progBlocks)) {
            return false;
        }
        if (!other.getCoauthorsList ().equals (getCoauthorsList ())) {
            return false;
        }
        
        return true;
    }

    /**
     * Returns an integer representing this object based on its values.
     * This method follows the advice of "Effective Java", Item 8.
     */
    @Override
    public int hashCode () {
        // This uses the fields equals compares. A null PI or contact author is skipped rather than
        // hashed.
        int result = 17;
        
        result = 37 * result + projectCode.hashCode ();
        result = 37 * result + Boolean.valueOf (isTest).hashCode (); 
        result = 37 * result + Boolean.valueOf (isCompleted ()).hashCode (); 
        result = 37 * result + Boolean.valueOf (hasSubmittedSchedulingBlock ()).hashCode (); 
        result = 37 * result + title.hashCode ();
        if (principalInvestigator != null) {
            result = 37 * result + principalInvestigator.hashCode ();
        }
        if (contactAuthor != null) {         
            result = 37 * result + contactAuthor.hashCode ();
        }
        result = 37 * result + proposalCode.hashCode ();
        result = 37 * result + projectType.hashCode ();
        result = 37 * result + telescope.hashCode ();
        result = 37 * result + new Double (refereeMedian).hashCode ();
        result = 37 * result + comments.hashCode ();
        result = 37 * result + new Double (hoursAllocated).hashCode ();
        result = 37 * result + new Double (hoursUsedFailure).hashCode ();
        result = 37 * result + new Double (hoursUsedSuccess).hashCode ();
        result = 37 * result + getUserDefinedValues ().hashCode ();
        result = 37 * result + getUserDefinedValues ().hashCode ();
        result = 37 * result + getObsPriorityValues ().hashCode ();
        result = 37 * result + progBlocks.hashCode ();
        result = 37 * result + getCoauthorsList ().hashCode ();

        return result;
    }
}
