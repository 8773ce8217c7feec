package edu.lorvero.sss.model.project;

import edu.lorvero.sss.math.MathUtil;
import edu.lorvero.sss.measure.JulianDate;
import edu.lorvero.sss.measure.LocalSiderealTime;
import edu.lorvero.sss.measure.TimeDuration;
import edu.lorvero.sss.measure.TimeInterval;
import edu.lorvero.sss.measure.TimeOfDay;
import edu.lorvero.sss.measure.TimeOfDayInterval;
import edu.lorvero.sss.measure.TimeUnits;
import edu.lorvero.sss.model.ModelUtility;
import edu.lorvero.sss.model.UserAccountable;
import edu.lorvero.sss.model.resource.ReceiverBand;
import edu.lorvero.sss.util.AlterationStatus;
import edu.lorvero.sss.util.Commentable;
import edu.lorvero.sss.util.DateUtility;
import edu.lorvero.sss.util.Identifiable;
import edu.lorvero.sss.util.IllegalTransitionException;
import edu.lorvero.sss.util.KeyValue;
import edu.lorvero.sss.util.ObjectUtility;
import edu.lorvero.sss.validation.ValidationException;
import edu.lorvero.sss.xml.XmlSerializable;
import edu.lorvero.sss.xml.XmlSerializationException;

import java.io.Writer;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.UUID;

import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlID;
import javax.xml.bind.annotation.XmlIDREF;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

import org.apache.log4j.Logger;

/**
 * Every name in propOrder must match a mapped JAXB property, including those backed by private
 * accessor pairs (execBlocks, prerequisite, xmlObsPriorityValues, xmlUserDefinedValues). Renaming
 * one of them without updating this list makes creating the JAXB context fail.
 */
@XmlType(name = "schedBlock", propOrder = { 
		"createdBy", "createdOn", "lastUpdatedBy", "lastUpdatedOn", 
		"submitterId", "submittedOn",
		"approverId", "approvedOn",
		"blesserId", "blessedOn",
		"fixedStartTime", "alterationStatus", "authorizedCount", 
		"completedCount", "abortedCount",
		"preferredDateRange", "lstStartRanges", "monitoringInterval",
		"serviceCalibrations",
		"environmentalConstraints",
		"xmlObsPriorityValues", "xmlUserDefinedValues",
		"comments",
		"prerequisite", "parentBlock",
		"execBlocks" })
public abstract class SchedulingBlock implements Cloneable,
		Identifiable,
		Commentable,
		UserAccountable,
		HasObsPriorityValues, HasTimeOnArray, 
		XmlSerializable {
    // fields
	private static final Logger LOG = Logger.getLogger(SchedulingBlock.class); 
    public static final String DEFAULT_NAME = "[New Scheduling Block]";

    public static final double MIN_DURATION_HOURS = 0.5;
    

    private Long id; // getId, for Identifiable
    private String name; // getName
    // This is random per instance and per clone. @XmlIDREF properties (prerequisite, parentBlock)
    // refer to blocks by this value.
    @XmlAttribute(required=true) @XmlID String xmlId; // used to identify @XmlIDREFs

	private Long createdBy; 
	private Date createdOn;
	private Long lastUpdatedBy;
	private Date lastUpdatedOn;

	private Long submitterId;
	private Long approverId;
	private Long blesserId;
	private Date submittedOn;
	private Date approvedOn;
	private Date blessedOn;

    private ProgramBlock programBlock;
    private List<ExecutionBlock> executionBlocks;
    private Set<SchedulingBlock> prereqs;
    
    private SchedulingBlock parentBlock;

    @XmlAttribute(required = true)
    private SchedulingType type; // fixed-date vs. dynamic status of the scheduling block
    
    private SchedulingStatus schedulingStatus; // state the scheduling block is in.. a finite state machine 
    private AlterationStatus alterationStatus;
    
    @XmlElement
    private int authorizedCount;	// how many iterations originally authorized
    @XmlElement
    private int completedCount;		// @see setCompletedCount vs getAuthorizedCount
    @XmlElement
    private int abortedCount;		// iterations whose execution ended in a final state other than COMPLETED

    @XmlElement
    private Date fixedStartTime;		// null if not in fixed-time state
    private TimeInterval preferredDateRange;
    private List<TimeOfDayInterval> lstStartRanges; // feasible LST windows for the observation start
    private TimeDuration monitoringInterval;
    private Double cachedHoursPerIteration;
    private double hoursUsedSuccess; // recomputed from the execution blocks
    private double hoursUsedFailure; // by recomputeTimeUsedAndExecBlockCountsWithoutNotifyingProgramBlock

    private EnvironmentalConstraints environmentalConstraints;

    private SortedMap<ObservationPriorityType, Double> obsPriorityValues;
    private List<ServiceCalibration> serviceCalibrations;

    private Map<ReceiverBand, Integer> receiversNeeded;

    private String comments;

    private SortedMap<String, String> userDefinedValues;

    private Long rowVersion = null;
	
    @XmlTransient
    private int idx;
    
    // methods
    public SchedulingBlock() {
        prereqs = new HashSet<SchedulingBlock>();
        // The execution block list must exist before anything reads it, since getExecBlockList
        // scans it for nulls on every call.
        this.setExecBlockList(new ArrayList<>());
        lstStartRanges = new ArrayList<TimeOfDayInterval>();
        monitoringInterval = new TimeDuration();
        environmentalConstraints = new EnvironmentalConstraints();
        serviceCalibrations = new ArrayList<ServiceCalibration>();
        userDefinedValues = new TreeMap<String, String>();
        obsPriorityValues = new TreeMap<>();
        setReceiversNeededMap(new HashMap<ReceiverBand, Integer>());
        
        xmlId = "schedBlock-"+UUID.randomUUID().toString();

        // initialize runs after the collections exist because it clears and refills
        // lstStartRanges.
        initialize();
    }

	private void initialize() {
		setId(Identifiable.UNIDENTIFIED);
        setName(DEFAULT_NAME);
        programBlock = null;
        parentBlock = null;
        
        this.setCreatedBy(null);
        this.setLastUpdatedBy(null);
        Date now = new Date();
        this.setCreatedOn(now);
        this.setLastUpdatedOn(now);
        
        getLstStartRanges().clear();
        // A new block starts with one default LST window; reset leaves the list empty instead.
        getLstStartRanges().add(new TimeOfDayInterval());
        preferredDateRange = new TimeInterval();
        preferredDateRange.set(now, preferredDateRange.getEnd());

        // The status setters turn null into UserAccountable.NULL_USER_ID and
        // DateUtility.createLateDate(), so cleared fields hold those values, not null.
        clearStatusIdsAndDates();
        setSchedulingStatus(SchedulingStatus.NOT_SUBMITTED);
        type = SchedulingType.getDefault();
        alterationStatus = AlterationStatus.UNKNOWN;

        // One iteration is authorized by default, so a fresh block is not complete (0 completed <
        // 1 authorized).
        authorizedCount = 1;
        completedCount = 0;
        abortedCount = 0;
        setCachedHoursPerIteration(Double.valueOf(0.0));
        hoursUsedSuccess = 0.0;
        hoursUsedFailure = 0.0;

        fixedStartTime = null;
        setComments(null);
	}

	private void clearStatusIdsAndDates() {
		this.setSubmitterId(null); 
        this.setSubmittedOn(null);
        this.setApproverId(null);
        this.setApprovedOn(null);
        this.setBlesserId(null);
        this.setBlessedOn(null);
	}

    public void reset() {
        initialize();
        // initialize created a preferred range starting now; resetting it leaves it in its default
        // state.
        preferredDateRange.reset();
        monitoringInterval.reset();
        getLstStartRanges().clear();
        
        setCachedHoursPerIteration(Double.valueOf(0.0));
        environmentalConstraints.reset();
        getUserDefinedValues().clear();
        getObsPriorityValues().clear();
        serviceCalibrations.clear();
        getReceiversNeededMap().clear();
    }

    /** @see Identifiable#getId() */
    @XmlAttribute
    public Long getId() {
        return id;
    }
    
    void setId(Long id) {
        this.id = id;
    }
    
    public void clearId() {
    	// The database identity of this block and of all its execution blocks is cleared together,
    	// along with rowVersion.
    	setId(Identifiable.UNIDENTIFIED);
    	rowVersion = null;
    	for (ExecutionBlock eb: getExecBlockList())
    		eb.clearId();
    }
    
    /** Set the scheduling block's name only if the name is valid i.e. follows naming rules.
     * A null or empty name is ignored.
     * 
     * @param newName
     * @throws IllegalNameException if newName contains illegal characters
     * @see ModelUtility#isLegalName(String)
     */
    @XmlAttribute(required=true)
    public void setName(String newName) {
        // Null or empty names are ignored and the previous name stays; illegal names throw.
        // DEFAULT_NAME is set through here, so it must itself pass isLegalName.
        if (newName == null || newName.isEmpty()) return;
        final ModelUtility mu = ModelUtility.getSharedInstance();
        if (!mu.isLegalName(newName)) {
            throw mu.illegalNameException(newName);
        }
        
        this.name = newName;
    }
    
    /** @see #setName(String) */
    public String getName() {
        return name;
    }
    
    void setIdx(int idx) { this.idx = idx; }
    
    public abstract boolean isManual();
    
    public abstract boolean isNormal();
    
    public String getProgramName() {
        String name = "";
        if (programBlock != null) {
            name = programBlock.getName();
        }
        return name;
    }
    
    public String getProjectName() {
        String name = "";
        Project proj = getProject();
        if (proj != null) {
            name = proj.getProjectCode();
        }
        return name;
    }
    
    public String getProposalName() {
        String name = "";
        Project proj = getProject();
        if (proj != null) {
            name = proj.getProposalCode();
        }
        return name;
    }
    
    /**
     * Return the Project that owns this Scheduling Block's program block.
     * 
     * @return {@link Project}, or null if there is no program block
     */
    public Project getProject() {
		return this.hasProgramBlock() 
				? programBlock.getProject()
				: null;
	}

    /** Set the SchedulingBlock's owning ProgramBlock.
     * @param newProgBlock 
     * @see #getProgramBlock()
     * @see #hasProgramBlock()
     * @see ProgramBlock#addSchedulingBlock(SchedulingBlock)
     */
    @XmlTransient
    public void setProgramBlock(ProgramBlock newProgBlock) {
    	ProgramBlock formerProgramBlock = this.programBlock;
    	if (formerProgramBlock == newProgBlock) return;
    	
    	// The program block is told before the field is assigned. Removal from the former program
    	// block happens here only when detaching to null.
    	if (newProgBlock != null)
    		newProgBlock.addSchedulingBlock(this);
    	else
    		if (formerProgramBlock != null) formerProgramBlock.removeSchedulingBlock(this);
    	
        programBlock = newProgBlock;
    }
    
    /**
     * Same as {@link #setProgramBlock(ProgramBlock)} but does not call {@link ProgramBlock#addSchedulingBlock(SchedulingBlock)}.  
     * @param newProgBlock
     */
    void simplySetProgramBlock(ProgramBlock newProgBlock) {
        programBlock = newProgBlock;
    }
    
    /** @return the SchedulingBlock's owning ProgramBlock, or null
     * @see #setProgramBlock(ProgramBlock)
     * @see #hasProgramBlock()
     */
    public ProgramBlock getProgramBlock() { return programBlock; }
    
    /** @return true if the SchedulingBlock is owned by a ProgramBlock
     * 
     * @see #setProgramBlock(ProgramBlock)
     */
    public boolean hasProgramBlock() { return programBlock != null; }
    

    public boolean hasParentBlock() { return parentBlock != null; }

    @XmlIDREF
    public SchedulingBlock getParentBlock() { return parentBlock; }

    void setParentBlock(SchedulingBlock newParent) { parentBlock = newParent; }

    /**
     * Set the Scheduling Block's Scheduling Type; a null type means the default type.  When the type
     * changes, the fixed start time is set to now for {@link SchedulingType#FIXED_DATE} (and the LST start
     * ranges are cleared), or cleared for any other type.  If the type is unchanged, no action is taken.
     * 
     * @param newType
     */
    public void setType(SchedulingType newType) {
    	// A null argument never matches here, so passing null resets the fixed start time even
    	// when the type is already the default.
    	if (type.equals(newType)) return; 
    	
        // The type is assigned before setFixedStartTime below, which calls setType(FIXED_DATE)
        // again. That nested call returns at the equality check, which ends the recursion.
        type = newType != null ? newType : SchedulingType.getDefault();
        
        boolean newTypeIsFixed = type.equals(SchedulingType.FIXED_DATE);
        // Switching to FIXED_DATE stamps the current time as the fixed start and drops the LST
        // windows. Switching to any other type clears the fixed start time.
        this.setFixedStartTime(newTypeIsFixed ? new Date() : null);    	
        if (newTypeIsFixed) getLstStartRanges().clear();
    }
    
    /**
     * @see SchedulingType
     * @return type
     */
    @XmlTransient
    public SchedulingType getType() { return type; }
    
    public boolean mayBeScheduledDynamically() {
    	return !this.getType().equals(SchedulingType.FIXED_DATE);
    }

    void setAlterationStatus(AlterationStatus newStatus) {
    	alterationStatus = newStatus != null ? newStatus : AlterationStatus.UNKNOWN;
    }
    
    @XmlElement
    public AlterationStatus getAlterationStatus() { return alterationStatus; }

	public boolean isTest() {
		// This is false when there is no program block.
		return hasProgramBlock() && this.getProgramBlock().isTest();
	}

	/**
	 * Sets the status, using {@link SchedulingStatus#NOT_SUBMITTED} for null.
	 *
	 * @param newStatus
	 */
    @XmlAttribute(required = true)
    private void setSchedulingStatus(SchedulingStatus newStatus) { 
    	schedulingStatus = newStatus != null ? newStatus : SchedulingStatus.NOT_SUBMITTED; 
    }
    
    public SchedulingStatus getSchedulingStatus() { return schedulingStatus; }

    /** Calculate and set the values returned by {@link #getTimeUsedTotal()} and {@link #getTimeUsedOnSuccesses()}
     * based on the elapsed times of the {@link #getExecutionBlocks()}, and update the owning ProgramBlock if
     * the hours used have changed.
     */
    public void recomputeTimeUsed() {
    	// The program block's recomputeTimeUsed runs only when either hour total changed. A change
    	// in counts alone does not trigger it here, though setCompletedCount may already have
    	// asked for a completion recompute.
    	double oldGoodHours = hoursUsedSuccess;
    	double oldBadHours = hoursUsedFailure;    	
    	
    	this.recomputeTimeUsedAndExecBlockCountsWithoutNotifyingProgramBlock();    	
    	boolean changeInHours = hoursUsedSuccess != oldGoodHours || 
    			hoursUsedFailure != oldBadHours;
    	
        if (changeInHours && hasProgramBlock())
            getProgramBlock().recomputeTimeUsed();
    }
    
    /**
     * Same as {@link #recomputeTimeUsed()} but does not notify the owning program block.
     */
    void recomputeTimeUsedAndExecBlockCountsWithoutNotifyingProgramBlock() {
    	TimeDuration goodRuns = new TimeDuration();
        TimeDuration badRuns = new TimeDuration();
        int newAbortedCount = 0;
        int newCompletedCount = 0;
        
    	for (ExecutionBlock eb : getExecBlockList()) {
            ExecutionStatus ebStatus = eb.getExecutionStatus();
            // Only final execution blocks count; queued or running ones add neither time nor
            // counts. COMPLETED is the only success, and every other final status is a failure.
            if (ebStatus.isFinal()) {
                TimeDuration ebDuration = eb.getExecutionInterval().getDuration();
                if (ebStatus.equals(ExecutionStatus.COMPLETED)) {
                    goodRuns.add(ebDuration);
                    newCompletedCount++;
                } else {
                    badRuns.add(ebDuration);
                    newAbortedCount++;
                }
            }
        }
    	hoursUsedSuccess = goodRuns.toUnits(TimeUnits.HOUR).doubleValue();
        hoursUsedFailure = badRuns.toUnits(TimeUnits.HOUR).doubleValue();
        // The aborted count is stored before the completed count. It is then already current when
        // setCompletedCount changes the status and calls the program block.
        this.setAbortedCount(newAbortedCount);
        this.setCompletedCount(newCompletedCount);
    }
    
    /** Changes the scheduling block status to the state represented by the newStatus parameter only if the
     * transition is a valid one.
     * 
     * @param newStatus
     * @throws IllegalTransitionException when the transition is not legal
     * @see #setSchedulingStatus(SchedulingStatus)
     * @see edu.lorvero.sss.model.project.SchedulingStatus#validNextStatuses()
     */
    private void changeStatusTo(SchedulingStatus newStatus) throws IllegalTransitionException {
    	// null means the transition is allowed
    	String explanation = null;
    	// Test blocks bypass the transition table: NOT_SUBMITTED is their only allowed target,
    	// from any status.
    	if (isTest()) {
    		if (!newStatus.equals(SchedulingStatus.NOT_SUBMITTED)) explanation = "TEST blocks must remain in the NOT_SUBMITTED state.";     			
    	} else {
    		// A transition missing from validNextStatuses is rejected with an empty explanation. A
    		// listed move to NOT_SUBMITTED, ON_HOLD or EXPIRED is still refused while
    		// getNonFinalExecBlockCount is above zero.
    		if (!getSchedulingStatus().validNextStatuses().contains(newStatus))
    			explanation = "";
    		else if ((newStatus.equals(SchedulingStatus.NOT_SUBMITTED) ||
    				newStatus.equals(SchedulingStatus.ON_HOLD) ||
    				newStatus.equals(SchedulingStatus.EXPIRED)) &&     				
    				this.hasNonFinalExecBlocks()) 
    			explanation = "This is because one or more iterations of this block are either already queued or running.";
    	}

    	if (explanation == null) {
    		this.setSchedulingStatus(newStatus);
    	} else {
        	throw new IllegalTransitionException("schedulingStatus", getSchedulingStatus().toString(), newStatus.toString(), explanation);    		
    	}
    }

    /**
     * Changes state to {@link SchedulingStatus#SUBMITTED} and sets {@link #submitterId}
     * @param submitterId 
     */
    public void submit(Long submitterId) throws IllegalTransitionException {
    	// The transition runs first, so a refused submit leaves the submitter id and date
    	// unchanged. onSubmit runs last, after the program block has recomputed.
    	this.changeStatusTo(SchedulingStatus.SUBMITTED);
        this.setSubmitterId(submitterId);
        this.setSubmittedOn(new Date());
    	if (this.hasProgramBlock()) this.getProgramBlock().recomputeSubmittedSchedBlockStatus();
        this.onSubmit();
    }
    
    /** Gives the concrete class a hook into the submit event.
     * 
     */
    protected abstract void onSubmit();

    /**
     * Only changes state to {@link SchedulingStatus#APPROVED} and sets {@link #approverId}.  Does NOT 
     * change to {@link SchedulingStatus#SCHEDULABLE}. 
     * @param approverId 
     */
    public void approve(Long approverId) throws IllegalTransitionException {
    	this.changeStatusTo(SchedulingStatus.APPROVED);
        this.setApproverId(approverId);
        this.setApprovedOn(new Date());
    }
    
    /**
     * Approves this block and then blesses it, using the same user id for both.
     * 
     * @param approverId
     * @throws IllegalTransitionException
     */
    public void approveAndBless(Long approverId) throws IllegalTransitionException { approve(approverId); bless(approverId); }
    
    /**
     * Changes state to {@link SchedulingStatus#SCHEDULABLE} and sets {@link #blesserId}.  If that transition
     * is not legal, an {@link IllegalTransitionException} is thrown.
     * 
     * @param blesserId
     * @throws IllegalTransitionException  
     */
    public void bless(Long blesserId) throws IllegalTransitionException {
    	this.changeStatusTo(SchedulingStatus.SCHEDULABLE);
        this.setBlesserId(blesserId);
        this.setBlessedOn(new Date());
    }
    
    /**
     * Changes status to {@link SchedulingStatus#NOT_SUBMITTED}.  If no iterations have completed or aborted,
     * the execution blocks are cleared and null is returned.  Otherwise this block is marked
     * {@link SchedulingStatus#COMPLETED} with its authorized count reduced to the completed count, and a
     * clone covering the remaining iterations, if any, is returned.
     * 
     * @return the replacement block for the iterations not completed, or null
     */
    public SchedulingBlock unsubmit() throws IllegalTransitionException {
        // The status change comes first, so a refused transition throws before any count,
        // execution block or id is touched.
        this.changeStatusTo(SchedulingStatus.NOT_SUBMITTED);
        
        // Test blocks are always allowed back to NOT_SUBMITTED, and zeroing their counts sends
        // them down the blank-slate branch.
        if (this.isTest()) {
        	// test is always clean slate
            this.setCompletedCount(0);
            this.setAbortedCount(0);
        }
        
    	int successfulIterations = getCompletedCount();
    	// A blank slate applies only when nothing has reached a final state. Even one aborted
    	// iteration keeps the history on this block and moves the rest to a replacement.
    	if (successfulIterations == 0 && getAbortedCount() == 0) {
    		
    		// blank slate: no replacement block needed
            this.getExecBlockList().clear();
            clearStatusIdsAndDates();
            if (this.hasProgramBlock()) this.getProgramBlock().recomputeSubmittedSchedBlockStatus();
    		return null;
    	}
    
        this.setSchedulingStatus(SchedulingStatus.COMPLETED);

        // reduce authorized count by successful iterations
    	int newAuthCount = getAuthorizedCount() - successfulIterations;
    	// authorizedCount is assigned directly, not through setAuthorizedCount, so the status
    	// logic in setCompletedCount does not run. With 5 authorized and 2 completed, this block
    	// keeps 2 and the replacement gets 3. With only aborted runs, this block ends with 0
    	// authorized and the replacement gets the full count.
    	authorizedCount = successfulIterations;
    	
    	SchedulingBlock  replacementBlock = null;			
		// No replacement is made when every authorized iteration already completed.
		if (newAuthCount > 0) {
			// clone as template for new replacement block
			replacementBlock = this.clone();
			// The clone was taken after this block became COMPLETED and copies its counts, hours,
			// ids and cloned prerequisites, so those are reset below.
			replacementBlock.authorizedCount = newAuthCount;
			// The status must be set before the setCompletedCount(0) below. With the cloned
			// COMPLETED status still in place, that call would turn the replacement SCHEDULABLE
			// instead.
			replacementBlock.setSchedulingStatus(SchedulingStatus.NOT_SUBMITTED);
			
			// clone() copies this block's execution blocks; the replacement starts with none.
			replacementBlock.getExecBlockList().clear();
			replacementBlock.clearStatusIdsAndDates();

			replacementBlock.hoursUsedSuccess = 0.0;
		    replacementBlock.hoursUsedFailure = 0.0;
		    	
			replacementBlock.setAbortedCount(0);
	        replacementBlock.setCompletedCount(0);
	        
	        // The clone always starts with a null parent, so the link to the block it continues is
	        // set here.
	        replacementBlock.parentBlock = this;

	        // The clone has no program block of its own; it joins this block's program block
	        // through addSchedulingBlock.
	        if (this.programBlock != null) this.programBlock.addSchedulingBlock(replacementBlock);	        
	        
		}
		
        // This is recomputed after the replacement is added, so the program block sees both
        // blocks.
        if (this.hasProgramBlock()) this.getProgramBlock().recomputeSubmittedSchedBlockStatus();

		return replacementBlock;
    }

    /** Change status to Expired, then ask owning ProgramBlock to recompute it's status.
     * 
     * @throws IllegalTransitionException
     */
    public void expire() throws IllegalTransitionException {
    	this.expire(true);
    }
    
    /**
     * Undoes {@link #expire()} and asks the owning ProgramBlock to recompute it's status.
     */
    public void unexpire() {
    	this.unexpire(true);
    }
    
    /** Sets {@link SchedulingStatus#EXPIRED} without changing {@link #completedCount} and optionally recomputes 
     * owning ProgramBlock's status.
     * @param updateProgBlock if true, recompute owning ProgramBlock's status
     * @throws IllegalTransitionException
     */
    void expire(boolean updateProgBlock) throws IllegalTransitionException {
    	// This is refused while iterations are queued or running. The completed count is kept so
    	// unexpire can pick the status to return to.
    	this.changeStatusTo(SchedulingStatus.EXPIRED);
        if (updateProgBlock && hasProgramBlock())
            this.getProgramBlock().recomputeCompletionStatus();
   }
    
    /** If the status is {@link SchedulingStatus#EXPIRED}, sets it to {@link SchedulingStatus#NOT_SUBMITTED} or
     * {@link SchedulingStatus#SCHEDULABLE}, depending on if any iterations have been completed, without changing
     * {@link #completedCount} and optionally recomputes owning ProgramBlock's status.  
     * 
     * @param updateProgBlock if true, recompute owning ProgramBlock's status
     */
    void unexpire(boolean updateProgBlock) {
    	if (schedulingStatus.equals(SchedulingStatus.EXPIRED)) {
            // This bypasses changeStatusTo and its transition rules. With no completed iteration
            // the block returns to NOT_SUBMITTED, otherwise to SCHEDULABLE; aborted iterations
            // alone do not count.
            schedulingStatus = (getCompletedCount() == 0) ? SchedulingStatus.NOT_SUBMITTED
            		: SchedulingStatus.SCHEDULABLE;
            if (updateProgBlock && hasProgramBlock())
                this.getProgramBlock().recomputeCompletionStatus();
    	}
   }
    
    public void hold() throws IllegalTransitionException {
        this.changeStatusTo(SchedulingStatus.ON_HOLD);
    }
    
    /**
     * Changes status to {@link SchedulingStatus#SCHEDULABLE}.
     * @throws IllegalTransitionException if that transition is not legal
     */
    public void release() throws IllegalTransitionException {
        this.changeStatusTo(SchedulingStatus.SCHEDULABLE);
    }


    /** Changes the state of this block to Submitted with it's {@link #submitterId} set to submitterIdText
     * parsed as a Long.  If the text cannot be parsed, a warning is logged and a null id is used.
     * @param submitterIdText
     * @throws IllegalTransitionException If this block cannot transition to Submitted state.
     * @see #changeStatusTo(SchedulingStatus)
     * @see SchedulingStatus#SUBMITTED
     */
    public void submit(String submitterIdText) throws IllegalTransitionException {
    	this.submit(userIdFromText(submitterIdText, "submitterIdText"));
    }

    /** Changes the state of this block to Approved with it's {@link #approverId} set to approverIdText
     * parsed as a Long.  If the text cannot be parsed, a warning is logged and a null id is used.
     * @param approverIdText
     * @throws IllegalTransitionException If this block cannot transition to Approved state.
     * @see #changeStatusTo(SchedulingStatus)
     * @see SchedulingStatus#APPROVED
     */
    public void approve(String approverIdText) throws IllegalTransitionException {
    	this.approve(userIdFromText(approverIdText, "approverIdText"));
    }

    /**
     * Approves this block and then blesses it, using the same user id text for both.
     *
     * @param approverIdText
     * @throws IllegalTransitionException
     */
    public void approveAndBless(String approverIdText) throws IllegalTransitionException {
        // The id text is parsed once per step. If bless fails, the approval already made stays in
        // place.
        this.approve(approverIdText);
    	this.bless(approverIdText);
    }
    
    /** Changes the state of this block to Schedulable with it's {@link #blesserId} set to blesserIdText
     * parsed as a Long.  If the text cannot be parsed, a warning is logged and a null id is used.
     * @param blesserIdText
     * @throws IllegalTransitionException If this block cannot transition to Schedulable state.
     * @see #changeStatusTo(SchedulingStatus)
     * @see SchedulingStatus#SCHEDULABLE
     */
    public void bless(String blesserIdText) throws IllegalTransitionException {
    	this.bless(userIdFromText(blesserIdText, "blesserIdText"));
    }
    
    private Long userIdFromText(String idText, String varName) {
    	Long userId;
    	try { 
    		// Any parse failure, including null or blank text, yields null after a logged warning.
    		// The setters then store NULL_USER_ID, so the transition still happens without a user
    		// id.
    		userId = Long.parseLong(idText);
    	} catch (Exception ex) {
    		userId = null;
    		LOG.warn("Could not turn "+varName+" '"+idText+"' to a number.", ex);
    	}
    	
    	return userId;
    }
    
    /**
     * If this block has remaining executions, creates, queues, adds, and links to an execution block based on
     * the inputs.  Returns null if there are no remaining executions.
     * @param plannedStart
     * @param plannedEnd
     * @return the new, queued execution block, or null
     */
    public ExecutionBlock accept(Date plannedStart, Date plannedEnd) {
    	ExecutionBlock newBlock = null;
    	// With 3 authorized, 1 completed and 1 queued, 1 remains, so a second call would return
    	// null.
    	if (this.getRemainingExecutions() > 0) {
	        newBlock = new ExecutionBlock(this);
	        try {
	        	// The block is added to the list only after queueing succeeds. On failure its link
	        	// back to this block is cleared, so the discarded block does not point here.
	        	newBlock.queue(plannedStart, plannedEnd);
                    this.getExecBlockList().add(newBlock);
                    reindexExecutionBlocks();
	        } catch (IllegalTransitionException ex) {
	        	newBlock.simplySetSchedulingBlock(null);
	        	throw new RuntimeException("PROGRAMMER ERROR: Should have been able to schedule a newly created ExecutionBlock.", ex);
	        }
    	}
        return newBlock;
    }

    /**
     * Just add a new execution block, without queueing it.
     * 
     * @return the new execution block, or null if there are no remaining executions
     */
    public ExecutionBlock accept() {
    	ExecutionBlock newBlock = null;
    	if (this.getRemainingExecutions() > 0) {
	        newBlock = new ExecutionBlock(this);
                this.getExecBlockList().add(newBlock);
                reindexExecutionBlocks();
    	}
        return newBlock;
    }

    public Long getSubmitterId() { return submitterId; }
    @XmlElement
    private void setSubmitterId(Long newId) { submitterId = newId != null ? newId : UserAccountable.NULL_USER_ID; }
    
    public Date getSubmittedOn() { return submittedOn; }
    @XmlElement
    private void setSubmittedOn(Date newTime) { submittedOn = newTime != null ? newTime : DateUtility.createLateDate(); }

    public Long getApproverId() { return approverId; }
    @XmlElement
    private void setApproverId(Long newId) { approverId = newId != null ? newId : UserAccountable.NULL_USER_ID; }
    
    public Date getApprovedOn() { return approvedOn; }
    @XmlElement
    private void setApprovedOn(Date newTime) { approvedOn = newTime != null ? newTime : DateUtility.createLateDate(); }

    public Long getBlesserId() { return blesserId; }
    @XmlElement
    private void setBlesserId(Long newId) { blesserId = newId != null ? newId : UserAccountable.NULL_USER_ID; }

    public Date getBlessedOn() { return blessedOn; }
    @XmlElement
    private void setBlessedOn(Date newTime) { blessedOn = newTime != null ? newTime : DateUtility.createLateDate(); }


    /** Retrieve how many times this data collection should be tried, including already successful runs.
     * 
     * @return the value of {@link #authorizedCount}
     * @see #setAuthorizedCount(int)
     */
    @XmlTransient
    public int getAuthorizedCount() { return authorizedCount; }

    /** Sets the {@link #authorizedCount} to the maximum of newCount or the current value returned by 
     * {@link #getCompletedCount()}.
     * 
     * @param newCount
     * @see #getAuthorizedCount()
     * @see #reset()
     */
    public void setAuthorizedCount(int newCount) {
    	int completedCnt = getCompletedCount();
    	// The authorized count never falls below the completed count: asking for 1 with 3
    	// completed stores 3.
    	authorizedCount = Math.max(newCount, completedCnt);
        // The same completed count is re-applied only to re-evaluate status against the new limit.
        // 3 of 3 completed is COMPLETED; raising authorization to 5 reopens it as SCHEDULABLE.
        this.setCompletedCount(completedCnt);
    }

    /** Retrieve how many iterations of this block have completed.
     * 
     * @return the value of the instance field {@link #completedCount}
     * @see #setCompletedCount(int)
     */
    @XmlTransient
    public int getCompletedCount() { return completedCount; }

    /** Sets the {@link #completedCount} and changes the {@link SchedulingStatus} to 
     * {@link SchedulingStatus#COMPLETED} if the new value is greater than or equal to
     * {@link #getAuthorizedCount()}, or changes the {@link SchedulingStatus} 
     * to {@link SchedulingStatus#SCHEDULABLE} if the new value is less than
     * {@link #getAuthorizedCount()} and the {@link SchedulingStatus} is currently set to
     * {@link SchedulingStatus#COMPLETED}. 
     * 
     * @see #getAuthorizedCount()
     * @see SchedulingStatus
     */
    private void setCompletedCount(int newCount) {
        completedCount = newCount;

        // A count at or above the authorized count closes the block as COMPLETED, whatever the
        // current status, and asks the program block to recompute completion. Zero completed
        // against zero authorized also counts as complete.
        if (completedCount >= getAuthorizedCount()) {
            this.setSchedulingStatus(SchedulingStatus.COMPLETED);
        	if (hasProgramBlock())
        		this.getProgramBlock().recomputeCompletionStatus();
        	
        } else if (this.getSchedulingStatus().equals(SchedulingStatus.COMPLETED)) {
            // Dropping below the authorized count only reopens a COMPLETED block, and always as
            // SCHEDULABLE; any other status is left as it is.
            this.setSchedulingStatus(SchedulingStatus.SCHEDULABLE);
        	
        } 
    }

    @XmlTransient
	public int getAbortedCount() { return abortedCount; }

	private void setAbortedCount(int newCount) { 
		if (newCount < 0)
			throw new IllegalArgumentException("newCount may not be negative");
		
		abortedCount = newCount; 
	}
	
    /**
     * Returns the number of ExecutionBlocks that are neither counted as completed nor as aborted.
     * @return the count of "unfinished" ExecutionBlocks
     * @see SchedulingBlock#getExecutionBlocks(ExecutionStatus, Collection)
     */
    public int getNonFinalExecBlockCount() { 
    	// The count is derived, not tallied: list size minus completed and aborted counts. For
    	// example, 4 blocks with 2 completed and 1 aborted gives 1. It relies on those counts
    	// having been refreshed from the list.
    	return getExecBlockList().size() - getCompletedCount() - getAbortedCount();
    }

    /**
     * @return true if this block has ExecutionBlocks that are still running or waiting in the queue.
     */
    public boolean hasNonFinalExecBlocks() { return getNonFinalExecBlockCount() > 0; }
    
    /** Return the number of times this block could still be executed given the authorized count,
     * completed count and count of non-final execution blocks.
     * 
     * @return the number of remaining executions
     */
    public int getRemainingExecutions() {
    	// Algebraically this is authorized − list size + aborted, so aborted iterations do not use
    	// up authorization. 3 authorized and 3 blocks, 1 of them aborted, leaves 1.
    	return getAuthorizedCount() - getCompletedCount() - getNonFinalExecBlockCount();
    }
    
    public boolean hasExecutionBlock() { return !getExecBlockList().isEmpty(); }
    
    /** Retrieve all the ExecutionBlocks with the specified status.
     * 
     * @param execStatus the status to filter on
     * @param destination if provided, the method copies the results of the search to the 
     * 			provided collection and returns it. If this parameter is null,
     * 			a new Collection will be constructed and returned.
     * 
     * @return {@link Collection<ExecutionBlock>}
     * @see #getExecutionBlocks()
     */
    public Collection<ExecutionBlock> getExecutionBlocks(ExecutionStatus execStatus, 
    		Collection<ExecutionBlock> destination) {
    	// Matching blocks are appended to destination without clearing it first.
    	if (destination == null) destination = new ArrayList<ExecutionBlock>();
    	
    	Iterator<ExecutionBlock> iter = getExecBlockList().iterator();
    	while (iter.hasNext()) {
    		ExecutionBlock entry = iter.next();
    		if ( entry.getExecutionStatus().equals(execStatus) ) 
    			destination.add(entry);
    	}
    	
    	return destination;
    }
    
    public List<ExecutionBlock> getExecutionBlocks() { 
    	// This returns a copy; changing it does not change this block's list.
    	return new ArrayList<>(getExecBlockList()); 
    }
    
    /**
     * Same as removeAllExecutionBlocks(true).  This signature calls back
     * up to the parent program block to recompute its completion status.
     * This method also resets the scheduling block's {@link SchedulingStatus} to
     * {@link SchedulingStatus#NOT_SUBMITTED}.
     */
    public void removeAllExecutionBlocks() {
    	this.removeAllExecutionBlocks(true); 
    }
    
    void removeAllExecutionBlocks(boolean updateProgBlock) {
		// Back-references are cleared before the list is emptied.
		for (ExecutionBlock eb : getExecBlockList())
			eb.simplySetSchedulingBlock(null);
    	getExecBlockList().clear();
    	// The status is set before setCompletedCount(0), which leaves it at NOT_SUBMITTED when at
    	// least one iteration is authorized; with 0 authorized it becomes COMPLETED.
    	this.setSchedulingStatus(SchedulingStatus.NOT_SUBMITTED);
    	this.clearStatusIdsAndDates();
    	this.setCompletedCount(0);
    	this.setAbortedCount(0);
		// The recompute runs on the empty list and zeroes the hours; the program block is notified
		// only if hours were nonzero before.
		recomputeTimeUsed();
        if (updateProgBlock && hasProgramBlock())
            this.getProgramBlock().recomputeCompletionStatus();
    }
    
    /**
     * Removes the argument from {@link #executionBlocks} and, if it was there, unlinks it from this
     * scheduling block.
     * @param unwantedEB execution to unlink from this scheduling block
     * @return true if the execution block was removed, false if the list did not have it
     */
    boolean removeExecutionBlock(ExecutionBlock unwantedEB) {
    	// Counts and hours are not recomputed here.
    	boolean removed = getExecBlockList().remove(unwantedEB);
    	if (removed) {
    		unwantedEB.simplySetSchedulingBlock(null);
                reindexExecutionBlocks();
    	} 
    	
    	return removed;
    }
    
    // This JAXB setter refills the existing list in place, links each block back to this one, then
    // renumbers idx.
    @XmlElementWrapper(name="executionBlocks")
    @XmlElement(name="executionBlock")
    private void setExecBlocks(ExecutionBlock[] replacements) {
        List<ExecutionBlock> execBlocks = getExecBlockList();
    	execBlocks.clear();
    	for (ExecutionBlock eb: replacements) {
    		eb.simplySetSchedulingBlock(this);
    		execBlocks.add(eb);
    	}
        reindexExecutionBlocks();
    }
    
    private ExecutionBlock[] getExecBlocks() {
        List<ExecutionBlock> execBlocks = getExecBlockList();
    	// An empty list is returned as null, so no executionBlocks wrapper element is written.
    	return execBlocks.size() == 0 ? null : execBlocks.toArray(new ExecutionBlock[execBlocks.size()]);
    }
    
    /**
     * If a list of ExecutionBlock objects had been set, make sure it does not lead to a NPE
     * by making sure the list does not contain null elements.
     * @return non-null list
     */
    private List<ExecutionBlock> getExecBlockList() {
    	// Nulls are purged lazily on access, and the purge reindexes. That reindex calls back here
    	// but finds no nulls, so it goes no deeper.
    	if (hasNullExecBlock(executionBlocks)) removeNullExecBlocks();
        return executionBlocks;
    }
    
    private void setExecBlockList(List<ExecutionBlock> newList) {
       executionBlocks = newList;
       reindexExecutionBlocks();
    }
    
    private boolean hasNullExecBlock(List<ExecutionBlock> ebList) {
    	boolean foundNull = false;
    	for (ExecutionBlock eb: ebList) {
    		if (eb == null) {
    			foundNull = true;
    			LOG.warn("A NULL ExecutionBlock was found in inst var executionBlocks.");
    			break;
    		}
    	}
    	return foundNull;
    }
    
    private void removeNullExecBlocks() {
    	ArrayList<ExecutionBlock> nonNullBlocks = new ArrayList<>();
    	for (ExecutionBlock eb: executionBlocks) if (eb != null) nonNullBlocks.add(eb);
    	executionBlocks.clear();
    	executionBlocks.addAll(nonNullBlocks);
        reindexExecutionBlocks();
    }
    
    private void reindexExecutionBlocks() {
        int i = 0;
        // idx is each execution block's position in the list, 0 to n-1, so every add or removal is
        // followed by this call.
        for (ExecutionBlock eb : getExecBlockList()) eb.setIdx(i++);
    }
    
    /**
     * If newPrereq is not null and this block is not already a prerequisite of it, adds it.
     * Also gives the {@link #getProgramBlock() parent program block} to the added prerequisite. 
     * @param newPrereq
     * @return true if successfully added, false if not
     */
    public boolean addPrerequisite(SchedulingBlock newPrereq) { 
    	boolean prereqWasAdded;
    	
    	// A block that already needs this one, directly or transitively, is rejected because
    	// adding it would close a cycle. A duplicate is rejected by the set.
    	if ( newPrereq == null || newPrereq == this || isPrerequisiteOf(newPrereq) ) {
    		prereqWasAdded = false;
    		
    	} else {
    		prereqWasAdded = prereqs.add(newPrereq);
    	}
    	
    	// The added prerequisite moves into this block's program block. If this block has none,
    	// the prerequisite is detached from its own.
    	if (prereqWasAdded) newPrereq.setProgramBlock( getProgramBlock() );
    	
        return prereqWasAdded;
    }

    /**
     * Removes a direct prerequisite.
     * @param oldPrereq to remove
     * @return true if oldPrereq was found and removed, false otherwise
     */
    public boolean removePrerequisite(SchedulingBlock oldPrereq) { return prereqs.remove(oldPrereq); }

    /** Removes all direct prerequisites of this block.
     * 
     */
    public void removeAllPrerequisites() {
        prereqs.clear();
    }
    
    public boolean isPrerequisiteOf(SchedulingBlock schedBlock) {
        Set<SchedulingBlock> othersPrereqs = schedBlock.getAllPrerequisites();
        return othersPrereqs.contains(this);
    }
    
    public boolean isDirectPrerequisiteOf(SchedulingBlock schedBlock) {
        Set<SchedulingBlock> othersPrereqs = schedBlock.getDirectPrerequisites();
        return othersPrereqs.contains(this);
    }
    
    public boolean hasPrerequisites() { return prereqs.size() > 0; }
    
    /**
     * @see #getAllPrerequisites
     * @return {@link Set<SchedulingBlock>} unmodifiable view of the direct prerequisites
     */
    public Set<SchedulingBlock> getDirectPrerequisites() { return Collections.unmodifiableSet(prereqs); }
    
    /**
     * Returns the direct prerequisites together with all of their prerequisites, recursively.
     * @see #getDirectPrerequisites
     * @return {@link Set<SchedulingBlock>} prerequisite closure
     */
    public Set<SchedulingBlock> getAllPrerequisites() { 
    	Set<SchedulingBlock> result = new HashSet<SchedulingBlock>();
    	this.addAllPrereqsTo(result);
        return result;
    }
    
    private void addAllPrereqsTo(Set<SchedulingBlock> result) {
    	if (result != null) {
    		// There is no visited set: the recursion relies on an acyclic graph, and a block
    		// reachable by two paths is walked twice.
    		for (SchedulingBlock prereq : prereqs) {
    			result.add(prereq);
    			prereq.addAllPrereqsTo(result);
    		}
    	}    	
    }
    
    @XmlIDREF
    private void setPrerequisite(Set<SchedulingBlock> prerequisites) {
        // This JAXB setter adds to the current prerequisites rather than replacing them.
        prereqs.addAll(prerequisites);
    }
    
    private Set<SchedulingBlock> getPrerequisite() {
        return prereqs;
    }
    
    public boolean hasFixedStartTime() { return fixedStartTime != null; }

    @XmlTransient
    public Date getFixedStartTime() { return fixedStartTime; }

    public void setFixedStartTime(Date startTime) {
    	if(startTime != null) {
    		// A non-null time forces FIXED_DATE first. If the type changes, setType stamps the
    		// current time and clears the LST ranges, and the given time then overwrites that
    		// stamp. A null time clears the field but leaves the type unchanged.
    		this.setType(SchedulingType.FIXED_DATE);
    	}
    	fixedStartTime = startTime;
    }
    
    public abstract Date calculateDefaultStartTime();
    
    /**
     * Get the execution time for one iteration of this scheduling block
     * @return TimeDuration
     */
    public TimeDuration calculateTimePerExecution() {
    	return this.calculateTimePerExecution(null);
    }

	/**
	 *
	 * Calculate the time it would take to run this SB
	 *
	 * @return TimeDuration
	 */
    public abstract TimeDuration calculateTimePerExecution(JulianDate date);

    public TimeDuration calculateTotalTime() {
    	TimeDuration totalTime = calculateTimePerExecution();
    	totalTime.multiplyBy( new BigDecimal( getAuthorizedCount() ));
    	return totalTime;
    }
    
    Double getCachedHoursPerIteration() { return cachedHoursPerIteration; }

    void setCachedHoursPerIteration(Double newHours) { cachedHoursPerIteration = newHours; }
    
    public TimeDuration getCachedTimePerExecution() {
    	Double cachedHrs = getCachedHoursPerIteration();
    	// Null and 0.0 both count as not cached. A ValidationException from the calculation is
    	// swallowed and stores 0.0.
    	if (cachedHrs == null || cachedHrs.doubleValue() == 0.0) {
    		try {
    			calculateTimePerExecution();
    		} catch (ValidationException ex) {
    			this.setCachedHoursPerIteration(Double.valueOf(0.0));
    		}
    		cachedHrs = getCachedHoursPerIteration();
    	}
    	// A null cache yields a zero duration.
    	BigDecimal hours = (cachedHrs != null) ? BigDecimal.valueOf(cachedHrs.doubleValue()) : BigDecimal.ZERO;   	
    	return new TimeDuration(hours, TimeUnits.HOUR);    	
    }
    
    public TimeDuration getCachedTotalTime() {
    	TimeDuration totalTime = getCachedTimePerExecution();
    	// This is per-iteration hours × authorized count, e.g. 1.5 h × 4 = 6 h.
    	totalTime.multiplyBy( new BigDecimal( getAuthorizedCount() ));
    	return totalTime;
    }
    
    public TimeDuration getCachedTimeRemaining() {
    	TimeDuration totalTime = getCachedTimePerExecution();
    	// Only remaining executions are counted, so completed, queued and running iterations are
    	// excluded: 1.5 h × 1 remaining = 1.5 h.
    	totalTime.multiplyBy( new BigDecimal( getRemainingExecutions() ) );
    	return totalTime;
    }

    /** Return the elapsed time of all the Execution Blocks associated with this Scheduling Block
     * with a status that is final.
     * 
     *  The amount is saved in hours internally, then converted to a TimeDuration using TimeUnits the HOUR
     *  
     * @return {@link TimeDuration}
     */
    @Override
    public TimeDuration getTimeUsedTotal() {
    	// Failed and successful final runs are summed; queued or running iterations add nothing.
    	BigDecimal hours = BigDecimal.valueOf(hoursUsedFailure + hoursUsedSuccess);
    	return new TimeDuration(hours, TimeUnits.HOUR);
	}

    /** Return the elapsed time of all the Execution Blocks associated with this Scheduling Block
     * with ExecutionStatus COMPLETED. 
     * 
     *  The amount is saved in hours internally, then converted to a TimeDuration using TimeUnits the HOUR
     * @return {@link TimeDuration}
     */
    @Override
    public TimeDuration getTimeUsedOnSuccesses() {
		BigDecimal hours = BigDecimal.valueOf(hoursUsedSuccess);
    	return new TimeDuration(hours, TimeUnits.HOUR);
    }

    /** Return the elapsed time of all the Execution Blocks associated with this Scheduling Block
     * with a final ExecutionStatus other than COMPLETED. 
     * 
     *  The amount is saved in hours internally, then converted to a TimeDuration using TimeUnits the HOUR
     * @return {@link TimeDuration}
     */
    @Override
    public TimeDuration getTimeUsedOnFailures() {
		BigDecimal hours = BigDecimal.valueOf(hoursUsedFailure);
    	return new TimeDuration(hours, TimeUnits.HOUR);
    }

    /**
     * @see #getTimeUsedOnSuccesses()
     */
    double getHoursUsedOnSucccess() { return hoursUsedSuccess; }
    
    /**
     * @see #getTimeUsedOnFailures()
     */
    double getHoursUsedOnFailures() { return hoursUsedFailure; }
    
    public void setPreferredDateRange(TimeInterval range) {
    	if (range == null) {
    		preferredDateRange.reset();
    	} else {
    		preferredDateRange = range.clone();
    	}
    }
    
    @XmlElement
    public TimeInterval getPreferredDateRange() { return preferredDateRange.clone(); }
    
    public void setLstStartRanges(List<TimeOfDayInterval> newRanges) {
    	if (newRanges != null) {
    		// The caller's list is adopted, not copied, so later changes through it show up here.
    		// Null clears the current list in place.
    		lstStartRanges = newRanges;    		
    	} else {
    		lstStartRanges.clear();
    	}
    }

    @XmlElementWrapper(name="lstStartRanges")
    @XmlElement(name="lstStartRange")
    public List<TimeOfDayInterval> getLstStartRanges() { return lstStartRanges; }
    
	public List<TimeOfDayInterval> getLstStartRangesSortedAndCompressed() {
		return TimeOfDayInterval.toSortedAndCompressed(getLstStartRanges());
	}

	@Deprecated 
	public void setLstStartRange(TimeOfDayInterval range) {
		TimeOfDayInterval lstStartRange = (range != null) ? range : new TimeOfDayInterval();
		// A non-default range on a block with a fixed start time switches it to DYNAMIC, which
		// also clears the fixed start time.
		if (!lstStartRange.isInDefaultState() && this.hasFixedStartTime())
			this.setType(SchedulingType.DYNAMIC);				

		getLstStartRanges().clear();
		getLstStartRanges().add(lstStartRange);
	}
	
	@XmlTransient
	@Deprecated 
	public TimeOfDayInterval getLstStartRange() { 
		// This getter adds a default range when the list is empty, so reading it can modify the
		// block.
		if (this.getLstStartRanges().size() == 0)
			this.getLstStartRanges().add(new TimeOfDayInterval());
			
		return this.getLstStartRanges().get(0);		
	}
	
	
    public void setMonitoringInterval(TimeDuration interval) {
    	monitoringInterval = interval != null ? interval : new TimeDuration();
    }
    public TimeDuration getMonitoringInterval() { return monitoringInterval; }
    
    /** Calculates the weight that this SchedulingBlock applies to each of a series of LST hour bins.
     * Note that if the SchedulingBlock or its ProgramBlock has completed, or the ProgramBlock has no
     * positive time allocated, an empty map will be returned.
     * 
     * @param pointsPerHour
     * @return map of bin start (in LST hours) to weight
     */
	public SortedMap<Double, Double> getLstPressure(int pointsPerHour) {
		TreeMap<Double, Double> bins = new TreeMap<Double, Double>();

		ProgramBlock pb = this.getProgramBlock();
		// Blocks in a final status, completed program blocks and program blocks with no positive
		// allocation contribute nothing, and the map stays empty. The program block is
		// dereferenced here, so this requires a block that has one.
		if (!this.getSchedulingStatus().isFinal() && !pb.isCompleted() && pb.getTimeAllocated().isPositive()) {
	    	// The per-execution time is converted from solar to sidereal length because the bins
	    	// are in LST. A zero cached time yields an empty map at the next line.
	    	TimeDuration sbLength = LocalSiderealTime.solarToSidereal( this.getCachedTimePerExecution() )	;		    	
			if (!sbLength.isPositive()) return bins;
				
			TimeDuration oneBinsWorth =  new TimeDuration(BigDecimal.ONE).divideBy( new BigDecimal(pointsPerHour) );

			// This is the number of bins one run covers, split into whole and fractional parts;
			// one bin is 1/pointsPerHour of a unit duration. A run 2.6 bins long gives 2 whole
			// bins and a remainder of 0.6 for a partly used last bin.
			BigDecimal[] binUsage = sbLength.dividedBy(oneBinsWorth).divideAndRemainder(BigDecimal.ONE);
			int wholeBinsPerRun = (int) Math.floor(binUsage[0].doubleValue());									
			double remainingSbExecutions = this.getRemainingExecutions();
			// Each remaining execution adds full weight to every bin the run covers, so 3
			// remaining executions give a whole-bin weight of 3 before any scaling.
			double fullWeight = remainingSbExecutions;
			
			TimeDuration timeRemaining = pb.getTimeAllocated().subtract( pb.getTimeUsedOnSuccesses() );
			// This is the ratio of the time still needed by the program's non-final scheduling
			// blocks to its unused allocation (allocated minus time used on successes). Above 1
			// the program is oversubscribed, and the weight is divided by the ratio: 30 needed
			// over 20 left gives 1.5, turning a weight of 3 into 2.
			double pbRatio = pb.getTimeNonFinalSchedBlocks().dividedBy(timeRemaining).doubleValue();
			
			if (pbRatio > 1.0) fullWeight /= pbRatio;
			// The partial last bin is weighted by the fraction of it the run uses, e.g. 0.6 × 2 =
			// 1.2, rounded to 8 decimals. Values under 0.001 become zero and add no bin entry.
			double lastBinWeight = MathUtil.round( binUsage[1].doubleValue() * fullWeight, 8);
			if (lastBinWeight < 1e-3 && lastBinWeight != 0.0) lastBinWeight = 0.0;
			
			boolean foundFullDay = false;
			double timesScheduled = 0.0;
			// Ranges are sorted and merged first, so overlapping windows are combined before
			// starts are counted. A full-day range ends the scan and is handled after the loop.
			for (TimeOfDayInterval startInterval : this.getLstStartRangesSortedAndCompressed()) {	    					
				if (startInterval.isFullDay()) {
					foundFullDay = true;
					break;
				}
				
				// Candidate start times step through the window one bin apart. Each start stamps
				// wholeBinsPerRun consecutive bins with the full weight and the next bin with the
				// partial weight.
				Iterator<TimeOfDay> lstIterator = startInterval.iterator(oneBinsWorth);
				while (lstIterator.hasNext()) {
					TimeOfDay sbLstStart = lstIterator.next();
					
					TimeOfDay binTime = sbLstStart.clone();
					for (int i = 1; i <= wholeBinsPerRun; ++i) {
						updateBin(bins, binTime.getTimeSinceMidnight().toUnits(TimeUnits.HOUR).doubleValue(), fullWeight);
						binTime.add(oneBinsWorth);
					}
					
					if (lastBinWeight > 0.0)
						updateBin(bins, binTime.getTimeSinceMidnight().toUnits(TimeUnits.HOUR).doubleValue(), lastBinWeight);
					
					// Each start counts as one way of scheduling the run. After the scan, when
					// more than one start was found, every bin is divided by this count, so each
					// start is treated as equally likely. A one-bin run with two possible starts
					// leaves half the weight in each of the two bins. Replacing values of existing
					// keys while iterating the TreeMap's entry set does not change its structure,
					// so the iteration does not fail with a ConcurrentModificationException.
					++timesScheduled;
			    }		    		
    		}
			
			// A full-day window spreads the load evenly. Every bin from 0 to 24 hours gets run
			// hours × remaining executions / 24, e.g. 2 h × 3 / 24 = 0.25. These puts replace any
			// values left by earlier ranges. timesScheduled is forced to 1 so the division by
			// start count is skipped.
			if (foundFullDay) {
				timesScheduled = 1.0;
				double binLengthHours = oneBinsWorth.toUnits(TimeUnits.HOUR).doubleValue();
				double binWeight = sbLength.toUnits(TimeUnits.HOUR).doubleValue() * this.getRemainingExecutions() / 24;
				for (double b = 0.0; b < 24.0; b += binLengthHours) {
					bins.put(b, binWeight);
				}
			}
			
    		// apply scheduling probability when more than one option of LST start
    		if (timesScheduled > 1.0)
    	    	for (Map.Entry<Double, Double> bin : bins.entrySet())
    	    		bins.put(bin.getKey(), bin.getValue() / timesScheduled);    			

		}

		return bins;
	}

	// This adds to a bin, treating a missing key as zero, so several starts landing on the same
	// bin accumulate.
	private void updateBin(SortedMap<Double, Double> bins, Double binKey, Double increment) {
		Double oldValue = bins.get(binKey);
		if (oldValue == null) oldValue = Double.valueOf(0.0);
		bins.put(binKey, oldValue + increment);
	}
	
    
    public EnvironmentalConstraints getEnvironmentalConstraints() { return environmentalConstraints; }
    @XmlElement
    private void setEnvironmentalConstraints(EnvironmentalConstraints newEC) { environmentalConstraints = newEC != null ? newEC : new EnvironmentalConstraints(); }
    
    @Override
	public Map<ObservationPriorityType, Double> getObsPriorityValues() {
		return obsPriorityValues;
	}
	
	@Override
	public Map<ObservationPriorityType, Double> getMergedObsPriorityValues() {
        EnumMap<ObservationPriorityType, Double> map = new EnumMap<>(ObservationPriorityType.class);
        
        ProgramBlock container = getProgramBlock();
        // Program block values go in first, and this block's values replace them key by key.
        if (container != null) map.putAll(container.getMergedObsPriorityValues());
        
        // this block's own values override those of the program block
        map.putAll(getObsPriorityValues());
		
		return map;
	}
    
    private void setObsPriorityValues(SortedMap<ObservationPriorityType, Double> newValues) {
    	if (newValues != null) {
    		// The caller's map is adopted, not copied. Null clears the current map in place.
    		obsPriorityValues = newValues;
    	} else {
    		getObsPriorityValues().clear();
    	}
    }
    
    @XmlElementWrapper(name="observationPriorityValues")
    @XmlElement(name="observationPriorityValue")
    private Project.ObsPriorityValue[] getXmlObsPriorityValues() { return Project.convertToArray(this.getObsPriorityValues()); }
    private void setXmlObsPriorityValues(Project.ObsPriorityValue[] opvs) { Project.populateMapFromArray(opvs, this.getObsPriorityValues()); }

    @XmlElementWrapper
    @XmlElement(name="serviceCalibration")
    public void setServiceCalibrations(List<ServiceCalibration> replacementList) { serviceCalibrations = replacementList != null ? replacementList : new ArrayList<ServiceCalibration>(); }
    public List<ServiceCalibration> getServiceCalibrations() { return serviceCalibrations; }
    
    Map<ReceiverBand, Integer> getReceiversNeededMap() { return receiversNeeded; }
    void setReceiversNeededMap(Map<ReceiverBand, Integer> newMap) { receiversNeeded = newMap; }
    
    public List<ReceiverBand> getReceiversNeeded() {
    	Set<ReceiverBand> receivers = getReceiversNeededMap().keySet();
    	// An empty key set returns a new empty list without sorting.
    	return receivers.size() < 1 ? new ArrayList<ReceiverBand>() : ReceiverBand.sortByFrequencyLowToHigh(receivers);
    }

    /** Finds all the unique ReceiverBands required by this block, then sets
     * those receivers as the return value of {@link #getReceiversNeeded()}.
     * 
     * @return newly computed List of unique ReceiverBands needed for this block 
     */
    public abstract List<ReceiverBand> refreshReceiversNeeded();

	@Override
	public void setCreatedBy(Long userId) { createdBy = userId== null ? UserAccountable.NULL_USER_ID : userId; }

	@Override
	public void setCreatedOn(Date d) { if (d != null) createdOn = d; }

	@Override
	public void setLastUpdatedBy(Long userId) { lastUpdatedBy = userId== null ? UserAccountable.NULL_USER_ID : userId; }

	@Override
	public void setLastUpdatedOn(Date d) { if (d != null) lastUpdatedOn = d; }

	@Override
	public Long getCreatedBy() { return createdBy; }

	@Override
	public Date getCreatedOn() { return createdOn; }

	@Override
	public Long getLastUpdatedBy() { return lastUpdatedBy; }

	@Override
	public Date getLastUpdatedOn() { return lastUpdatedOn; }

	public void setComments(String replacementComments) { comments = replacementComments != null ? replacementComments : ""; }
    /** Appends the specified additionalComments to the current comments inserting a system end-of-line
     * between the current comments and the appended comments.
     * @param additionalComments
     */
    public void appendComments(String additionalComments) {
    	if (additionalComments == null || additionalComments.isEmpty()) return;
    	
    	String currentComments = getComments();
    	// A separator goes in only between existing and new text. Appending "b" to "a" gives "a",
    	// line.separator, "b"; appending to "" gives "b".
    	if (!currentComments.isEmpty()) currentComments += System.getProperty("line.separator");
    	setComments(currentComments + additionalComments);
    }
    
    public String getComments() { return comments; }
    
    /**
     * @return true if there is some comments text
     */
    public boolean hasComments() { return !getComments().isEmpty(); }

	public boolean hasCommentsToOperator() {
    	return false;
	}
    
	public String getCommentsToOperator() {
		return "";
	}

	/**
     * Notifies the visitor that one of it's specific visit method of interest should be called based on
     * the concrete type of this instance.
     */
	public abstract void host(SchedulingBlockVisitor visitor);
	
	/** all user-def key-values */
    public SortedMap<String, String> getUserDefinedValues() { return userDefinedValues; }

    /** replace all user-def key-values */ 
    private void setUserDefinedValues(SortedMap<String, String> replacements) {
    	userDefinedValues = replacements == null ? new TreeMap<>() : replacements;
    }

    @XmlElementWrapper(name="userDefinedValues")
    @XmlElement(name="userDefinedValue")
    private KeyValue.StringString[] getXmlUserDefinedValues() {
    	return KeyValue.StringString.mapToArray( this.getUserDefinedValues() ); 
    }
    private void setXmlUserDefinedValues(KeyValue.StringString[] yyy) {
    	KeyValue.StringString.arrayToMap(yyy, this.getUserDefinedValues()); 
    }


    /** Returns this object serialized as an XML string.  If an exception is thrown, returns a
     * String generated by the {@link #toSummaryString} method.
     * 
     */
    @Override public String toString() {
    	// Any exception from serialization, checked or not, falls back to the name and id summary.
    	try {
    		return this.toXml();
    	} catch (Exception ex) {
    		return this.toSummaryString();
    	}
    }
    
    public String toSummaryString() {
        StringBuilder buff = new StringBuilder();

        buff.append("name=").append(this.getName()).append("\n");
        buff.append("id=").append(this.getId()).append("\n");

        return buff.toString();
    }
    
	public String toXml() throws XmlSerializationException {
		try {
			return ModelUtility.getSharedInstance().getJaxbUtility().objectToXmlString(this);
		} catch (JAXBException ex) {
			throw new XmlSerializationException(ex);
		}
	}

    public void writeAsXmlTo(Writer writer) throws JAXBException {
    	ModelUtility.getSharedInstance().getJaxbUtility().writeObjectAsXmlTo(writer, this, null);
    }
    
    /** Construct an SchedulingBlock object with the same values as this object.  
     * The cloned SchedulingBlock will have it's {@link #id} set to {@link Identifiable#UNIDENTIFIED}
     * and it's {@link #programBlock} set to null, as those values are unique to the original SchedulingBlock.
     * 
     * @return new non-Identifiable SchedulingBlock object with the same values as this object.
     */
    @Override public SchedulingBlock clone() {
    	SchedulingBlock clone = this.cloneWithoutPrerequisites();
    	
    	// Each prerequisite is cloned in full, recursively. addPrerequisite passes the clone's
    	// program block, which is null here, so the cloned prerequisites also have none.
    	for (SchedulingBlock sb: prereqs) clone.addPrerequisite( sb.clone() );
    	
    	return clone;
    }
    
    public SchedulingBlock cloneWithoutPrerequisites() {
        SchedulingBlock clone = null;
        
        try {
            // super.clone is shallow. Each mutable field below is replaced, so clone and original
            // share none of those objects. Counts, hours, status, type, and the submitter,
            // approver and blesser ids and dates are copied as they are.
            clone = (SchedulingBlock) super.clone();
            clone.setId(Identifiable.UNIDENTIFIED);
            clone.rowVersion = null;
            // A new xmlId keeps IDs unique when original and clone are written to the same
            // document, since prerequisite and parent references resolve by it.
            clone.xmlId = "schedBlock-"+UUID.randomUUID().toString();
            clone.createdOn = new Date();
            clone.lastUpdatedOn = clone.createdOn;
            clone.programBlock = null;
            clone.parentBlock = null;
            if (fixedStartTime != null) clone.fixedStartTime = (Date) fixedStartTime.clone();
            clone.preferredDateRange = preferredDateRange.clone();
            clone.monitoringInterval = monitoringInterval.clone();
            
            ArrayList<TimeOfDayInterval> clonedLstRanges = new ArrayList<TimeOfDayInterval>();
            for (TimeOfDayInterval lstRange : getLstStartRanges())
            	clonedLstRanges.add( lstRange.clone() );
            clone.setLstStartRanges(clonedLstRanges);
            
            clone.environmentalConstraints = environmentalConstraints.clone();
            // Prerequisites are left empty here; clone() adds cloned ones.
            clone.prereqs = new HashSet<SchedulingBlock>();
            
            clone.setUserDefinedValues( new TreeMap<String, String>(getUserDefinedValues()) );
            
            clone.obsPriorityValues = new TreeMap<>();
            clone.obsPriorityValues.putAll(obsPriorityValues);
            
            clone.serviceCalibrations = new ArrayList<ServiceCalibration>();
            for (ServiceCalibration sc: serviceCalibrations)
            	clone.serviceCalibrations.add( sc.clone() );
            
            clone.setReceiversNeededMap(new HashMap<ReceiverBand, Integer>());
            clone.getReceiversNeededMap().putAll( getReceiversNeededMap() );
            
            List<ExecutionBlock> clonedExecBlocks = new ArrayList<>();
            for (ExecutionBlock eb: getExecBlockList())
            	clonedExecBlocks.add( eb.clone() );
            // setExecBlockList also renumbers the cloned blocks' idx.
            clone.setExecBlockList(clonedExecBlocks);
            
        } catch (Exception ex) {
        	// Any failure, including CloneNotSupportedException, is rethrown unchecked.
        	throw new RuntimeException(ex);
        }
        
        return clone;
    }
    
    @Override
    public boolean equals(Object o) {
    	if (o == null) return false; 	 
    	
    	if (o == this) return true;
        
        // must be of exactly the same class
        if (!o.getClass().equals(this.getClass())) return false;
        
        SchedulingBlock other = (SchedulingBlock) o;
        
        // Database id, xmlId, audit fields, status ids and dates, program block, parent block and
        // execution blocks are not compared. Two separately stored blocks with the same content
        // are equal.
        if (other.getName().equals(this.getName()) &&
	        other.getComments().equals(this.getComments()) &&
	        other.getType().equals(this.getType()) &&
	        other.getAuthorizedCount() == this.getAuthorizedCount() &&
	        other.getCompletedCount() == this.getCompletedCount() &&
	        other.getAbortedCount() == this.getAbortedCount() &&
	        other.hoursUsedFailure == this.hoursUsedFailure &&
	        other.hoursUsedSuccess == this.hoursUsedSuccess &&
	        other.getSchedulingStatus().equals(this.getSchedulingStatus())) {
	    	
	    	if (!ObjectUtility.objectsAreEqual(this.fixedStartTime, other.fixedStartTime))
	    		return false;
	    	
	    	if  (!other.preferredDateRange.equals(this.preferredDateRange) ||
	    		 !other.monitoringInterval.equals(this.monitoringInterval)) 
	    		return false;
	    	
	    	if (!other.environmentalConstraints.equals(this.environmentalConstraints))
	    		return false;
	    	
	    	if (!other.getUserDefinedValues().equals(this.getUserDefinedValues()))
	    		return false;

	    	if (!other.getObsPriorityValues().equals(this.getObsPriorityValues()))
	    		return false;
	    	
	    	if (!other.getLstStartRanges().equals(this.getLstStartRanges()))
	    		return false;

	    	if (!other.serviceCalibrations.equals(this.serviceCalibrations))
	    		return false;

	    	// Prerequisites are compared by size and containment, which calls equals on each
	    	// prerequisite and so walks the whole prerequisite graph.
	    	if ((other.prereqs.size() != this.prereqs.size())) return false;
	    	List<SchedulingBlock> these = new ArrayList<SchedulingBlock> (this.prereqs);
	    	List<SchedulingBlock> those = new ArrayList<SchedulingBlock> (other.prereqs);
	    	if (!those.containsAll(these)) return false;
	    	
	        return true;
        }
        
    	return false;
    }
    
    // Every field hashed here is mutable, and blocks are stored in HashSets (prereqs,
    // getAllPrerequisites). Changing the name, status or counts of a block already in such a set
    // can leave it in the wrong bucket, so contains and remove may miss it. The hashed fields are
    // the ones compared by equals.
    @Override public int hashCode() {
        int result = 17;

        result = 37 * result + this.getName().hashCode();
        result = 37 * result + this.getComments().hashCode();
        result = 37 * result + this.getType().hashCode();
        result = 37 * result + this.getAuthorizedCount();
        result = 37 * result + this.getCompletedCount();
        result = 37 * result + this.getAbortedCount();
        result = 37 * result + this.getSchedulingStatus().hashCode();
        result = 37 * result + new Double(hoursUsedFailure).hashCode();
        result = 37 * result + new Double(hoursUsedSuccess).hashCode();
        result = 37 * result + ObjectUtility.hashCode(fixedStartTime);
        result = 37 * result + preferredDateRange.hashCode();
        result = 37 * result + this.getLstStartRanges().hashCode();
        result = 37 * result + monitoringInterval.hashCode();
        result = 37 * result + environmentalConstraints.hashCode();
        result = 37 * result + this.getObsPriorityValues().hashCode();
        result = 37 * result + serviceCalibrations.hashCode();
        result = 37 * result + prereqs.hashCode();
        result = 37 * result + this.getUserDefinedValues().hashCode();
        
        return result;

    }
    
    private static PrereqComparator PREREQ_COMPARATOR;

	public static Comparator<SchedulingBlock> getPrerequisiteComparator() {
    	if (PREREQ_COMPARATOR == null)
    		PREREQ_COMPARATOR = new PrereqComparator();
    	return PREREQ_COMPARATOR;    	
    }

    private static class PrereqComparator implements Comparator<SchedulingBlock> {
		@Override
		public int compare(SchedulingBlock a, SchedulingBlock b) {

			// A block that is a prerequisite of the other sorts after it. Next, blocks with more
			// transitive prerequisites sort first, and ties fall back to the name.
			if (a.isPrerequisiteOf(b)) return  1; 
			if (b.isPrerequisiteOf(a)) return -1;			
			
			// blocks with more prerequisites come first
			int sizeDiff = b.getAllPrerequisites().size() - a.getAllPrerequisites().size();
			if (sizeDiff != 0) return sizeDiff;

			// finally sort alphabetically
			return a.getName().compareTo(b.getName());
		}
    }
}
