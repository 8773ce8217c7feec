package edu.lorvero.sss.model.project;

import edu.lorvero.sss.measure.Angle;
import edu.lorvero.sss.measure.LinearVelocity;
import edu.lorvero.sss.measure.LocalSiderealTime;
import edu.lorvero.sss.measure.TimeDuration;
import edu.lorvero.sss.measure.TimeInterval;
import edu.lorvero.sss.measure.TimeUnits;
import edu.lorvero.sss.model.ModelUtility;
import edu.lorvero.sss.util.Commentable;
import edu.lorvero.sss.util.DateUtility;
import edu.lorvero.sss.util.Identifiable;
import edu.lorvero.sss.util.IllegalTransitionException;
import edu.lorvero.sss.util.KeyValue;
import edu.lorvero.sss.util.ObjectUtility;
import edu.lorvero.sss.xml.XMLTransform;
import edu.lorvero.sss.xml.XmlSerializable;
import edu.lorvero.sss.xml.XmlSerializationException;

import java.io.FileNotFoundException;
import java.io.Reader;
import java.io.Writer;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.UUID;

import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlID;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.stream.XMLStreamException;

/** The smallest entity upon which observing status is reported.  An execution block is
* associated with an execution of a somewhat arbitrary script of commands for the observing
* system or with some series of operations performed externally to the observer software.
* <br/><br/>
* 
* Typically used in a fixed application context, ExecutionBlock instances have a direct reference
* to their owning SchedulingBlock.
*/
@XmlRootElement
public class ExecutionBlock implements Cloneable, Identifiable, Commentable, XmlSerializable {


	private static final String EMPTY_SCRIPT = "# This script is empty.";
	

	private Long                                  id;
	@XmlAttribute(required=true)
	@XmlID
	/*protected*/ String                          xmlId;  // for reconstitution from JAXB XML
	private     SchedulingBlock                   schedBlock;
	@XmlAttribute(required=false)
	private     Date                              startTime;
	@XmlAttribute(required=false)
	private     Date                              endTime;   // possible planned end, may be overwritten later
	@XmlAttribute(required=false)
	private     String                            reasonForFailure;
	
	// These two effect a simple state machine
	private     ExecutionStatus                   execStatus;
	private     Date                              execStatusChangeDate;

	private     Map<ObservationPriorityType, ObservationPriority>    obsPriorities;
	private     LinearVelocity                    initWindSpeed;
	private     Angle                             initTropoPhase;
	@XmlAttribute(required=false)
	private     double                            antennaDownHours; // number of hours spent down and otherwise unavailable
	@XmlAttribute(required=true)
	private     int                               successfulIteration;
	private     String                            comments;
	
	/** The current script being executed or expected to be executed by this
	 * execution block, or the empty-script marker if not yet set. Typically used only in a fairly
	 * fixed application context.
	 */
	private StringBuilder     execScript;      
	private List<String>      correlatorInstructions;
	
	private SortedMap<String, String>   userDefinedValues;
	
	private Long rowVersion = null;  // repository support, ignore if 'null'

	@XmlTransient
	private int idx;

	/** Creates a new instance of ExecutionBlock */
	public ExecutionBlock() {
		this(null);
	}

	ExecutionBlock(SchedulingBlock container) {
		// Every new block gets a random XML id, so XML references to it stay unique.
		xmlId = "execBlock-" + UUID.randomUUID().toString();
		schedBlock = container;
        obsPriorities         = new HashMap<ObservationPriorityType, ObservationPriority>();
        correlatorInstructions = new ArrayList<String>();
        userDefinedValues      = new TreeMap<String, String>();
        // initialize() does not touch the three collections, so they must exist before it runs.
        initialize();
	}

    private void initialize() {
		id = Identifiable.UNIDENTIFIED;
		startTime = null;
		endTime = null;
		reasonForFailure = "n/a";
		execStatus             = ExecutionStatus.NOT_SCHEDULED;
		execStatusChangeDate   = new Date();
		initWindSpeed          = null;
		initTropoPhase         = null;
		antennaDownHours       = 0;
		successfulIteration    = 0;
		comments               = "";
		execScript = new StringBuilder(EMPTY_SCRIPT);
	}
	
	//- IdentifiableBean API:
	
	@XmlAttribute
	public Long getId() {
		return id;
	}

	private void setId(Long id) {
		this.id = id;
	}

	public void clearId() {
		id = Identifiable.UNIDENTIFIED;
		// The row version is cleared together with the id so the repository treats the block as
		// new.
		rowVersion = null;
	}

	
	/** We use an index value to resolve "idx" (array index) references
	 * into real execution block references when XML files are parsed.  Here
	 * we set this information for later use.  Since this index is only used
	 * to support "resolveXmlUuids()" in SchedulingBlock, we make the utility
	 * package-scope.
	 * 
	 * @param idx the index that identifies this execution block in the jaxb
	 * XmlRoot file/DOM.
	 */
	void setIdx(int idx) {
		// Set while parsing XML; idx is not compared in equals.
		this.idx = idx;
	}
	
	/** Like "setSchedulingBlock(...)" but used by scheduling block utility to simply
	 * link us to our "earthly parent".
	 * 
	 * @param newSchedBlock 
	 */
	void simplySetSchedulingBlock(SchedulingBlock newSchedBlock) {
		this.schedBlock = newSchedBlock;
	}
	
	/** Returns the scheduling block associated with this schedule, if there is one; null otherwise. */
	public SchedulingBlock getSchedulingBlock() {
		return this.schedBlock;
	}
	
	/** Returns true if there is a scheduling block associated for this. */
	public boolean hasSchedulingBlock() {
		return schedBlock != null;
	}
	
	/** Set the execution script that is currently associated with this execution block.
	 * If the parameter is null, the script is reset to an indication that there was no
	 * observing occurred.  Since only changes by assignment are respected, supplementing 
	 * or restoring portions of a script currently contained in the execution block should 
	 * be accomplished by making sure to pass #getExecScript() as the parameter to this
	 * method.
	 * 
	 * @param newScript ...Optional new script, or null to reset
	 */
	@XmlTransient
	public void setExecScript(StringBuilder newScript) {
		// The existing builder is emptied in place and the argument's text copied in, so later
		// edits to the argument do not reach this block. A null argument restores the empty-script
		// marker, not an empty string.
		this.execScript.delete(0, execScript.length());
		if (newScript != null) {
			this.execScript.append(newScript);
		} else {
			this.execScript.append(EMPTY_SCRIPT);
		}
	}
	
	public StringBuilder getExecScript() {
		// Returns a copy. Edits to it take effect only when passed back through setExecScript.
		return new StringBuilder().append(this.execScript);
	}
	
	@XmlElement
	public void setExecutionScript(String newScript) {
		// A null string resets to the empty-script marker through setExecScript.
		setExecScript((newScript == null) ? null : new StringBuilder(newScript));
	}
	
	public String getExecutionScript() {
		return execScript.toString();
	}
	
	/** Returns the set of correlator instructions associated with the execution script that
	 * was executed or expected to be executed.
	 * 
	 */
	public List<String> getCorrelatorInstructions() {
		return correlatorInstructions;
	}
	
	/** For JAXB only.
	 * 
	 * @param replacements
	 */
	private void setCorrelatorInstructions(List<String> replacements) {
		// The given list is adopted, not copied, so this block and the caller share its contents.
		if (replacements != null) correlatorInstructions = replacements;
		else correlatorInstructions.clear();
	}
	
	/** JAXB-only, translates the internal row-map into a String array for
	 * easy XML-ization and setting as well as translating any bits which the 
	 * XML gods won't permit as-is to/from a format which looks like SQL.
	 * 
	 * @param replacements
	 */
	@XmlElementWrapper(name="correlatorInstructionsList")
	@XmlElement(name="correlatorInstructions")
	private void setCorrelatorCommands(String[] replacements) {
		correlatorInstructions.clear();
		if (replacements != null) {
			for (String s : replacements) {
				correlatorInstructions.add(XMLTransform.decode(s));
			}
		}
	}
	
	/** JAXB-only, returns the set of correlators commands as a String-array
	 * object, suitable for XML serialization.
	 * 
	 * @return
	 */
	private String[] getCorrelatorCommands() {
		// Returns null rather than an empty array so JAXB omits the wrapper element. Each entry is
		// encoded here and decoded again in setCorrelatorCommands.
		if (correlatorInstructions.isEmpty()) return null;
		String[] commands = new String[correlatorInstructions.size()];
		for (int i=0; i<commands.length; ++i) {
			commands[i] = XMLTransform.encode(correlatorInstructions.get(i));
		}
		return commands;
	}

	/** Returns the initial atmospheric phase value observed when the execution began.
	 * 
	 * @return execution, initial api value; may be null for non-execution
	 */
	public Angle getInitialApi() {
		return initTropoPhase;
	}

	/** Attempts to set the initial atmospheric phase value at the beginning of execution.
	 * 
	 * @param newApi the current
	 */
	public void setInitialApi(Angle newApi) {
		initTropoPhase = newApi;
	}

	public boolean hasInitialApi() {
		return getInitialApi() != null;
	}

	/** Returns the value of the initial wind observed at the start of execution,
	 * or null if such information was not available, or until the ExecutionBlock transitions
	 * to RUNNING.
	 * 
	 * @return initial wind speed reading.
	 */
	public LinearVelocity getInitialWindSpeed() {
		return initWindSpeed;
	}

	/** Attempts to set the initial wind speed observed prior to the beginning of execution.
	 * Should normally be done right at the time of transition to RUNNING.
	 * 
	 * @param newSpeed
	 */
	public void setInitialWindSpeed(LinearVelocity newSpeed) {
		initWindSpeed = newSpeed;
	}

	public boolean hasInitialWindSpeed() {
		return getInitialWindSpeed() != null;
	}

	/** Return true if the observation priority has been set. */
	public boolean hasObsPriority() {
		return !obsPriorities.isEmpty();
	}
	
	/** Return true if the observation priority has been set. */
	public boolean hasObsPriority(ObservationPriorityType type) {
		return obsPriorities.containsKey(type);
	}
	
	/** Return the weighted value of all observation priorities for this block. */
	public Double getObsPriority() {
		// NaN, not null or zero, signals that no priority is set; test the result with
		// Double.isNaN.
		return hasObsPriority() ? ObservationPriority.getWeightedValue(obsPriorities.values()) : Double.NaN;
	}
	
	/** Return a specific observation priority, or null if one of the
	 * specified type is not available.
	 * 
	 * @param type the priority type (semester / observing window / merit)
	 * @return the specific type or null
	 */
	public ObservationPriority getObsPriority(ObservationPriorityType type) {
		return obsPriorities.get(type);
	}
	
	/** Return a sorted copy of the observation priorities associated 
	 * with this block.
	 * 
	 * @return the set of observation priorities.
	 */
	public Collection<ObservationPriority> getObsPriorities() {
		ArrayList<ObservationPriority> result = new ArrayList<ObservationPriority>(obsPriorities.values());		
		Collections.sort(result);
		return result;
	}
	
	private void setObsPriorities(Collection<ObservationPriority> replacements) {
		removeObsPriorities();
		addObsPriorities(replacements);
	}
	
	private Map<ObservationPriorityType, ObservationPriority> getObsPriorityMap() {
		return obsPriorities;
	}
	
	private void setObsPriorityMap(Map<ObservationPriorityType, ObservationPriority> newMap) {
		obsPriorities = newMap;
	}
	
	/** Add a new observation priority to what is already set.  If a priority of
	 * the same type as 'newPriority' is already set, it is replaced.
	 * 
	 * @param newPriority the non-null observation priority object to add
	 * @return the priority object that was replaced, or null if none of that type existed.
	 */
	public ObservationPriority addObsPriority(ObservationPriority newPriority) {
		// Priorities are keyed by type, so at most one of each type is kept. newPriority must be
		// non-null.
		return obsPriorities.put(newPriority.getType(), newPriority);
	}
	
	/** Add a set of new observation priorities to what is already set.  Any priorities of
	 * the same type as any in 'newPriorities' are replaced.
	 * 
	 * @param newPriorities the non-null collection of one or more observation priority objects to add
	 */
	public void addObsPriorities(Collection<ObservationPriority> newPriorities) {
		for (ObservationPriority p : newPriorities) addObsPriority(p);
	}
	
	/** Remove a given type of observation priority from this object, if it exists.
	 * 
	 * @param type the type of priority
	 * @return the old pair associated with the request elements, if any existed.
	 */
	public ObservationPriority removeObsPriority(ObservationPriorityType type) {
		return obsPriorities.remove(type);
	}
	
	/** Remove any/all observation priorities from this, restoring it to "default" status
	 */
	public void removeObsPriorities() {
		obsPriorities.clear();
	}
	
	@XmlElementWrapper(name="observationPriorities")
	@XmlElement(name="observationPriority")
	private ObservationPriority[] getObsPriorityArray() {
		// The cast holds because getObsPriorities builds an ArrayList. An empty map yields null,
		// so JAXB writes no wrapper element.
		ArrayList<ObservationPriority> ops = (ArrayList) getObsPriorities();
		int size = ops.size();
		return (size == 0) ? null : ops.toArray(new ObservationPriority[size]);
	}
	
	private void setObsPriorityArray(ObservationPriority[] ops) {
		removeObsPriorities();
		if ((ops != null) && (ops.length > 0)) {
			for (ObservationPriority p : ops) addObsPriority(p);
		}
	}
	
	/** Set comments associated with this.
	 * 
	 * @param replacementComments ...
	 */
	public void setComments(String replacementComments) {
		comments = (replacementComments != null) ? replacementComments : "";
	}
	
	/** Add a comment to what is already extant.  If required, will append
     * a newline to any pre-existing content.
	 * 
	 * @param additionalComments ...
	 */
	public void appendComments(String additionalComments) {
		if ((additionalComments != null) && ! additionalComments.isEmpty()) {
			// Example: "a" followed by "b" gives "a", the line separator, then "b". Appending to
			// empty comments adds no leading separator, and null or empty text is ignored.
			if (! comments.isEmpty()) comments += System.getProperty("line.separator");
			comments += additionalComments;
		}
	}
	
	/** Returns the current comment set. */
	public String getComments() {
		return comments;
	}
	
	/** Returns true if non-empty text has been set for this item. */
	public boolean hasComments() {
		return ! comments.isEmpty();
	}
	
	/** Return true if this has an associated a non-empty script.  Does not imply she was ever run.
	 */
	public boolean hasScript() {
		String script = getExecutionScript();
		// Both an empty script and the empty-script marker count as no script;
		// setExecutionScript("") gives the former.
		return (script.length() > 0) && ! script.equals(EMPTY_SCRIPT);
	}
	
	/** Returns the value set for antenna down time, available after the ExecutionBlock has been
	 * COMPLETED or FAILED, or perhaps be useful in the course of computing/projects scheduling.  
	 * If value has not yet been set, returns zero.  If the scheduler has not yet determined a value
	 * for this field, before or after execution, the value will also be zero.
	 * 
	 * @return the measured, non-negative time duration
	 */
	@XmlTransient
	public TimeDuration getAntennaDownTime() {
		// BigDecimal.valueOf uses the double's shortest decimal form, so 1.5 hours stays exactly
		// 1.5.
		BigDecimal hours = BigDecimal.valueOf(antennaDownHours);
		return new TimeDuration(hours, TimeUnits.HOUR);		
	}
	
	/** Sets the coalesced duration of time that the antenna was down/unavailable during
	 * the course of observing and/or attempts to start observing.  This number is typically
	 * determined by examination of the observing script in a more or less automatic fashion 
	 * after execution has completed, or discovered by other (re)scheduling processes when 
	 * such events may perhaps be inflating an execution end time more than some estimate may
	 * suggest is necessary.
	 * 
	 * @param downTime a valid/non-null time duration
	 */
	public void setAntennaDownTime(TimeDuration downTime) {
		// Unlike the double overload, this one does no range check; downTime must be non-null.
		this.antennaDownHours = downTime.toUnits(TimeUnits.HOUR).doubleValue();
	}
	
	/** Specifically sets down-time in hours directly, a convenience for those interrogating external
	 * systems which supply data in this fashion (e.g., the scripts).
	 * 
	 * @param downHours ...
	 * @throws IllegalArgumentException if the parameter is below zero or otherwise invalid, NaN, etc.
	 */
	public void setAntennaDownTime(double downHours) {
		// Zero is accepted; only negative, infinite or NaN values are rejected.
		if ((downHours < 0) || Double.isInfinite(downHours) || Double.isNaN(downHours)) throw new IllegalArgumentException("downHours must be finite positive number.");
		this.antennaDownHours = downHours;
	}

	/** Returns the iteration number of the SchedulingBlock when this execution was successful.
	 */
	public int getSuccessfulIterationNumber() {
		return successfulIteration;
	}

	/** Returns the map of any/all UDVs. */
	public SortedMap<String, String> getUserDefinedValues() {
		return userDefinedValues;
	}

	/** Take whatever is in 'replacements' as the UDV replacements. 
	 * 
	 * @param replacements null is identical to an empty collection.
	 */
	private void setUserDefinedValues(SortedMap<String, String> replacements) {
		// The given map is adopted without copying.
		userDefinedValues = (replacements == null) ? new TreeMap<String, String>() : replacements;
	}

	/** For JAXB XML transformations.
	 * 
	 * @return available UDVs
	 */
	@XmlElementWrapper(name="userDefinedValues")
	@XmlElement(name="userDefinedValue")	
	private KeyValue.StringString[] getXmlUserDefinedValues() {
		return KeyValue.StringString.mapToArray(this.getUserDefinedValues());
	}
	
	private void setXmlUserDefinedValues(KeyValue.StringString[] values) {
		KeyValue.StringString.arrayToMap(values, this.getUserDefinedValues());
	}

	
	boolean wasAborted() {
		// Only FAILED counts here. abort() removes the block instead of setting a status.
		return ExecutionStatus.FAILED.equals(this.getExecutionStatus());
	}
	
	public boolean isTest() {
		return hasSchedulingBlock() && this.getSchedulingBlock().isTest();
	}
	
	//- Accessors:
	
	/** Returns the 'last changed' timestamp that applies to getExecutionStatus(). */
	public Date getExecutionStatusChangeDate() {
		return execStatusChangeDate;
	}
	
	/** Returns the current observing status of this ExecutionBlock.  The time of the last
	 * change to this value is supplied by #getExecutionStatusChangeDate().
	 * 
	 * @return current execution pass status
	 */
	public ExecutionStatus getExecutionStatus() {
		return execStatus;
	}

	@XmlAttribute(required=true)
	private void setExecutionStatus(ExecutionStatus newStatus) {
		// A missing XML value falls back to NOT_SCHEDULED, the constructor default.
		execStatus = (newStatus != null) ? newStatus : ExecutionStatus.NOT_SCHEDULED;
	}
	
	@XmlAttribute(required=true)
	private void setExecutionStatusChangeDate(Date newDate) {
		// A missing XML value falls back to the current time.
		execStatusChangeDate = (newDate != null) ? newDate : new Date();
	}

	/** Attempt to assign new start and end times for this execution block.  Null 
	 * values mean that #getStartTime or #getEndTime will return not-yet-set defaults.
	 * 
	 * @param newStart the time of commencement to match intended value, or null to reset
	 * @param newEnd the time of conclusion to match intended value, or null to reset
	 * @throws IllegalArgumentException if newEnd is non-null and newStart is null
	 */
	public void changeStartAndEndTimes(Date newStart, Date newEnd) {
		// An end time requires a start time, and equal start and end are accepted. A start alone
		// is allowed, and the end then defaults to the start.
		if (newEnd != null) {
			if (newStart == null) 
				throw new IllegalArgumentException("If newStart is null, newEnd must also be null.");
			if (newStart.compareTo(newEnd) > 0) throw new IllegalArgumentException("newStart cannot be after newEnd.");
		}
		this.startTime = newStart;
		this.endTime = newEnd;
		// Time used on the scheduling block is recomputed only in a final status; otherwise the
		// new times are just stored.
		if (this.execStatus.isFinal() && this.hasSchedulingBlock()) {
			this.getSchedulingBlock().recomputeTimeUsed();
		}
	}
	
	/** The current time when acquisition is (or at least was) believed to have commenced.
     * If not yet set, will return a date after any other legal modern date.
     * 
     * @return acquisition start time or default/distant future time.
	 */
	public Date getStartTime()  {
        // The late sentinel means "not yet set" and compares after any real time.
        return (startTime == null) ? DateUtility.createLateDate() : startTime;
    }
	
    /** If the execution blocks has terminated, the current notion of when execution
     * ceased, whether successfully or not.  If not set explicitly, the result is simply
     * the execution block's start time.
     * 
     * @return file acquisition end time or startTime if not yet set
     */
	public Date getEndTime() {
        // With no end time, the interval collapses to zero length at the start time.
        return (endTime == null) ? getStartTime() : endTime;
    }
	
	/** Returns the interval that has been or minimally will be devoted to executing this
     * specific ExecutionBlock.  The start of the interval will be identically-valued to the return
     * value of #getStartTime(), unless that is after the end time, in which case the end time
     * is used for both edges.
	 * 
	 * @return the interval currently within which the ExecutionBlock should and/or did consume time
	 */
	public TimeInterval getExecutionInterval() {
        Date tStart = getStartTime();
        Date tEnd = getEndTime();
        // if the start is after the end for whatever reason, give start the time of the end.
        if (tStart.compareTo(tEnd) > 0) {
            tStart = tEnd;
        }
        return new TimeInterval(tStart, tEnd);
    }
	
    /** Returns the duration of this execution interval, if valid to specify one.  Normally it will be
     * if the current status is such that it's expected that an ExecutionBlock will have already begun.  
     * This is the conventional, solar duration instance.
     * 
     * @return a positive time duration.
     */
    public TimeDuration getExecutionDuration() {
        return getExecutionInterval().getDuration();
    }
    
    /** Return the equivalent duration of time in sidereal time.
     * 
     * @return ...
     */
    public TimeDuration getExecutionDurationSidereal() {
        return LocalSiderealTime.solarToSidereal(getExecutionDuration());
    }
    
	/**
	 * These are passed as the forcePermission argument of changeStatusTo. False means the
	 * transition rules are checked; true means they are skipped.
	 */
	private static boolean OBEY_TRANSITION_RULES = false;
	private static boolean FORCE_PERMISSION = true;
	
	/** Change the execution status to the parameter.  If ExecutionBlock is a TEST instance, may only be
	 * reverted to NOT_SCHEDULED; otherwise, the usual rules apply, unless permission is forced.
	 * 
	 * @throws IllegalTransitionException whenever the execution status cannot be changed, either due
	 *         to rules for TEST entities, or normal state-transition rules.
	 */
	private void changeStatusTo(ExecutionStatus newStatus, boolean forcePermission) throws IllegalTransitionException {
		// forcePermission skips both the transition table and the TEST-block rule. On refusal
		// nothing changes, and queue, execute, stop, fail and complete leave their times
		// untouched, because they set them only after this returns.
		if (! (forcePermission || mayChangeStatusTo(newStatus)) ) {
			String explanation = isTest() ? "May not make this status transition on a TEST block." : "";
			throw new IllegalTransitionException("executionStatus", getExecutionStatus().toString(), newStatus.toString(), explanation);
		}
		execStatus = newStatus;
		execStatusChangeDate = new Date();
		// Time used is recomputed here, before the calling transition method updates the start or
		// end time. The new times are not yet in place at this point.
		if (this.hasSchedulingBlock()) getSchedulingBlock().recomputeTimeUsed();
	}
	
	boolean mayChangeStatusTo(ExecutionStatus newStatus) {
		boolean allowed = getExecutionStatus().validNextStatuses().contains(newStatus);
		// A TEST block may only move to NOT_SCHEDULED, and only if the current status also lists
		// it as a valid next status.
		if (allowed && isTest()) {
			allowed = newStatus.equals(ExecutionStatus.NOT_SCHEDULED);
		}
		return allowed;
	}
	
	public void queue(Date plannedStart, Date plannedEnd) throws IllegalTransitionException {
		changeStatusTo(ExecutionStatus.QUEUED, OBEY_TRANSITION_RULES);
		// A null plannedStart means now and a null plannedEnd means the late sentinel date, so a
		// queued block always has both times set.
		startTime = (plannedStart != null) ? plannedStart : new Date();
		endTime   = (plannedEnd != null)   ? plannedEnd   : DateUtility.createLateDate();
	}
	
	/**
	 * @param start the time execution started, or now if null.
	 */
	public void execute(Date start, Date plannedEnd) throws IllegalTransitionException {
		changeStatusTo(ExecutionStatus.RUNNING, OBEY_TRANSITION_RULES);
		// Same defaults as queue(): now for the start and the late sentinel for an unknown end.
		startTime = (start != null) ? start : new Date();
		endTime   = (plannedEnd != null)   ? plannedEnd   : DateUtility.createLateDate();
	}
	
	/**
	 * @param probableSuccess if true, moves to PENDING_COMPLETION; if false, to PENDING_FAILURE.
	 */
	public void stop(boolean probableSuccess, Date timeAtStop) throws IllegalTransitionException {
		ExecutionStatus newStatus = probableSuccess ? ExecutionStatus.PENDING_COMPLETION : ExecutionStatus.PENDING_FAILURE;
		changeStatusTo(newStatus, OBEY_TRANSITION_RULES);
		endTime   = (timeAtStop != null)   ? timeAtStop   : new Date();
	}
	
	/**
	 * @param timeAtFailure non-null time point for the failure, or now if null
	 */
	public void fail(Date timeAtFailure, String reason) throws IllegalTransitionException {
		changeStatusTo(ExecutionStatus.FAILED, OBEY_TRANSITION_RULES);
		endTime   = (timeAtFailure != null)   ? timeAtFailure   : new Date();
		if (this.hasSchedulingBlock()) getSchedulingBlock().recomputeTimeUsed();
		// A null or empty reason becomes "Unknown", which differs from the "n/a" set by
		// initialize().
		reasonForFailure = ((reason != null) && (reason.length() > 0)) ? reason : "Unknown";
	}
	
	/** Transition the execution status to FAILED.  Treats the end time of the execution interval
	 * as the time of failure.
	 */
	public void fail(String reason) throws IllegalTransitionException {
		// Uses the stored end time. If none was set, the other overload substitutes the current
		// time.
		fail(endTime, reason);
	}
	
	/** Exclusively for special situations in which it's clear that, despite not having ever fully succeeded, 
	 * an executionBlock should be "moving on" from a COMPLETED status to a FAILED one.
	 * 
	 * @param failureReason a hopefully useful note as to why she's being flipped from a status 
	 *        that really just said "probably went okay."
	 */
	public void changeStatusFromCompletedToFailed(String failureReason) {
		// COMPLETED has no valid next statuses, so permission must be forced. When the current
		// status is anything else, this method does nothing.
		if (this.getExecutionStatus().equals(ExecutionStatus.COMPLETED)) {
			try {
				changeStatusTo(ExecutionStatus.FAILED, FORCE_PERMISSION);
			} catch (IllegalTransitionException ex) {
				// A forced change never consults the rules, so this exception is not expected
				// here.
				throw new RuntimeException("PROGRAMMER ERROR: Unexpected IllegalTransitionException.", ex);
			}
			reasonForFailure = ((failureReason != null) && (failureReason.length() > 0)) ? failureReason : "Unknown";
			// The block is no longer COMPLETED, so the iteration recorded by complete() is reset
			// to 0.
			successfulIteration = 0;
		}
	}

	/** Explanation of why a block fails.  If it was not set when the block was failed,
	 * will return "n/a" instead.
	 * 
	 * @return why now
	 */
	public String getReasonForFailure() {
		return reasonForFailure != null ? reasonForFailure : "n/a";
	}
	
	/**  Transition the ExecutionBlock to COMPLETED. */
	public void complete(Date timeOfCompletion) throws IllegalTransitionException {
		changeStatusTo(ExecutionStatus.COMPLETED, OBEY_TRANSITION_RULES);
		endTime   = (timeOfCompletion != null) ? timeOfCompletion   : new Date();
		if (this.hasSchedulingBlock()) getSchedulingBlock().recomputeTimeUsed();
		// The count is read after the status is already COMPLETED and time used has been
		// recomputed. Without a scheduling block the iteration number keeps its previous value.
		if (schedBlock != null) successfulIteration = schedBlock.getCompletedCount();
	}
	
	public void complete() throws IllegalTransitionException {
		// As with fail(String), an unset end time becomes the current time.
		complete(this.endTime);
	}

	/** Remove this ExecutionBlock permanently from the array of execution blocks associated
	 * with the containing SchedulingBlock.  Normally used to discard a block which is still in 
	 * planning stages; if the block is already in a final status, will be 
	 * a no-op returning 'false'.
	 * 
	 * @returns true if the SchedulingBlock removed this ExecutionBlock
	 */
	public boolean abort() {
		boolean aborted = false;
		// Final blocks stay where they are and false is returned. A non-final block must have a
		// scheduling block, since it is dereferenced here.
		if (! this.getExecutionStatus().isFinal()) {
			aborted = this.getSchedulingBlock().removeExecutionBlock(this);
		}
		return aborted;
	}
	
	//- Helpers related to existence outside any project
	
	/** Create a string holding full XML (only, no schema information) representation
	 * of this, for XML interaction.
	 * 
	 * @return ...
	 */
	public String toXml() throws XmlSerializationException {
		try {
			return ModelUtility.getSharedInstance().getJaxbUtility().objectToXmlString(this);
		} catch (JAXBException ex) {
			throw new XmlSerializationException(ex);
		}
	}
	
	/** Writes XML representation of self as the target of go. */
	public void writeAsXmlTo(Writer go) throws JAXBException {
		ModelUtility.getSharedInstance().getJaxbUtility().writeObjectAsXmlTo(go, this, null);		
	}
	
	/** Return an ExecutionBlock reconstituted by a given XML file.
     * 
	 * @param xmlFile ...
	 * @return an object, subject to checking, of this class or cast()able to this one.
     * @throws JAXBException lower level marsheling exception
     * @throws XMLStreamException exception with underlying stream
     * @throws FileNotFoundException when the file wasn't present
     */
	public static ExecutionBlock fromXml(String xmlFile) throws JAXBException, XMLStreamException, FileNotFoundException {
		return ModelUtility.getSharedInstance().getJaxbUtility().xmlFileToObject(xmlFile, ExecutionBlock.class);
	}
	
	/** Return an ExecutionBlock read from some given source using serialized XML.
	 * 
	 * @param reader ...
	 * @return an object, subject to checking, of this class or cast()able to this one.
	 * @throws JAXBException lower level marshalling exception
	 * @throws XMLStreamException exception with underlying stream
	 */
	public static ExecutionBlock fromXml(Reader reader) throws JAXBException, XMLStreamException {
		return ModelUtility.getSharedInstance().getJaxbUtility().readObjectAsXmlFrom(reader, ExecutionBlock.class, null);
	}
	
	//- Lifecycle:
		
	public ExecutionBlock clone() {
		ExecutionBlock clone = null;

		try {
			clone = (ExecutionBlock) super.clone();
			// The copy is a new, unsaved entity. It has no id and no row version, its own XML id
			// so both can appear in one XML document, and no owning scheduling block.
			clone.id = Identifiable.UNIDENTIFIED;
			clone.rowVersion = null;
			clone.xmlId = "execBlock-" + UUID.randomUUID().toString();
			clone.schedBlock = null;
			// Mutable members are copied so that later changes to either object do not reach the
			// other. Strings are shared because they are immutable; idx is copied as is.
			clone.execStatusChangeDate = (Date) execStatusChangeDate.clone();
			clone.execScript = new StringBuilder(execScript);
            clone.startTime = (this.startTime == null) ? null : (Date) startTime.clone();
            clone.endTime   = (this.endTime == null)   ? null : (Date) endTime.clone();
			clone.obsPriorities = new HashMap<ObservationPriorityType, ObservationPriority>();
			for (ObservationPriority p : this.obsPriorities.values()) {
				clone.obsPriorities.put(p.getType(), p.clone());
			}
			clone.setInitialApi(hasInitialApi() ? this.getInitialApi().clone() : null);
			clone.setInitialWindSpeed(hasInitialWindSpeed() ? this.getInitialWindSpeed().clone() : null);
			clone.correlatorInstructions = new ArrayList<String>(correlatorInstructions);
			clone.setUserDefinedValues(new TreeMap<String, String>(this.getUserDefinedValues()));
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
		return clone;
	}
	
	/**
	 * Identity and ownership (id, xmlId, rowVersion, scheduling block, idx) are left out. A clone
	 * therefore compares equal to its source, provided the copied priorities, angle and speed
	 * compare equal to their originals.
	 */
	public boolean equals(Object o) {
		boolean equal = false;
		
		if (o == null)                       return false;
		if (o == this)                       return true;
		if (! o.getClass().equals(getClass())) return false;
		
		ExecutionBlock other = (ExecutionBlock) o;
		equal = (other.successfulIteration == this.successfulIteration) &&
                (other.antennaDownHours == this.antennaDownHours) &&
			    other.execStatus.equals(this.execStatus) &&
                other.execStatusChangeDate.equals(this.execStatusChangeDate) &&
				other.reasonForFailure.equals(this.reasonForFailure) &&		
                ObjectUtility.objectsAreEqual(other.startTime, this.startTime) &&
				ObjectUtility.objectsAreEqual(other.endTime, this.endTime) &&		
                other.comments.equals(this.comments) &&
				(other.execScript.length() == this.execScript.length()) &&
				(other.execScript.toString().equals(this.execScript.toString())) &&			   
                other.correlatorInstructions.equals(this.correlatorInstructions) &&
				ObjectUtility.objectsAreEqual(other.getInitialApi(), this.getInitialApi()) &&
				ObjectUtility.objectsAreEqual(other.getInitialWindSpeed(), this.getInitialWindSpeed()) &&
			    other.obsPriorities.equals(this.obsPriorities) &&
			    other.getUserDefinedValues().equals(this.getUserDefinedValues());
		
		return equal;
	}
	
	public int hashCode() {
		int result = 17;
		
		result = 37*result + this.successfulIteration;
		result = 37*result + new Double(antennaDownHours).hashCode();
		result = 37*result + this.execStatus.hashCode();
		result = 37*result + this.execStatusChangeDate.hashCode();
		result = 37*result + this.reasonForFailure.hashCode();
		// Null times, phase and wind speed are skipped rather than hashed, matching the
		// null-tolerant comparisons in equals.
		if (this.startTime != null) 
			result = 37*result + this.startTime.hashCode();
		if (this.endTime != null)
			result = 37*result + this.endTime.hashCode();
		result = 37*result + this.comments.hashCode();
		result = 37*result + this.execScript.toString().hashCode();
		result = 37*result + correlatorInstructions.hashCode();
		if (hasInitialApi()) result = 37*result + getInitialApi().hashCode();
		if (hasInitialWindSpeed()) result = 37*result + getInitialWindSpeed().hashCode();
		result = 37*result + obsPriorities.hashCode();
		result = 37*result + getUserDefinedValues().hashCode();

		return result;		
	}
}
