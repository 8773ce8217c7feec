/*
 * Checks a program block for a name, at least one scheduling block, and planned time within its
 * allocation. It then validates each of its scheduling blocks with a shared scheduling-block
 * validator and merges those failures into its own. That validator is resolved lazily and kept
 * attached to this validator's manager.
 */
package edu.lorvero.sss.model.project;

import edu.lorvero.sss.measure.LocalSiderealTime;
import edu.lorvero.sss.measure.TimeDuration;
import edu.lorvero.sss.measure.TimeUnits;
import edu.lorvero.sss.util.StringUtil;
import edu.lorvero.sss.validation.AbstractValidator;
import edu.lorvero.sss.validation.FailureSeverity;
import edu.lorvero.sss.validation.Validation;
import edu.lorvero.sss.validation.ValidationManager;
import edu.lorvero.sss.validation.ValidationPurpose;
import edu.lorvero.sss.validation.Validator;

import java.util.ArrayList;
import java.util.List;

public class ProgramBlockValidator extends AbstractValidator<ProgramBlock> {
  
  /**
   * Lazily resolved by `getSchedulingBlockValidator`, and may also be injected through the setter.
   */
  private Validator schedBlockValidator;

  public ProgramBlockValidator() {
    super(ProgramBlockValidator.class.getName(), ProgramBlock.class);
  }

  @Override
  protected List<Validation<ProgramBlock>> makeValidationList(ValidationPurpose purpose) {
    List<Validation<ProgramBlock>> validations = new ArrayList<Validation<ProgramBlock>>();
    validations.add(new HasName(this, purpose));
    validations.add(new HasSchedulingBlock(this, purpose));
    validations.add(new NotOverTimeAllocation(this, purpose));
    return validations;
  }
    
  protected void validate() {
    // Runs this class's own checks first, then appends each scheduling block's failures to the
    // same list under the same purpose.
    super.validate();
    Validator sbVal = getSchedulingBlockValidator();
    for (SchedulingBlock sb : target.getSchedulingBlocks()) {
      failures.addAll(sbVal.validate(sb, purpose));
    }
  }
  
  public void setManager(ValidationManager newManager) {
    super.setManager(newManager);
    // Keeps the child validator on the same manager as this one.
    if (schedBlockValidator != null) {
      schedBlockValidator.setManager(newManager);
    }
  }
  
  public void setSchedulingBlockValidator(Validator newValidator) {
    this.schedBlockValidator = newValidator;
    if (schedBlockValidator != null) {
      schedBlockValidator.setManager(getManager());
    }
  }
  
  public Validator getSchedulingBlockValidator() {
    ValidationManager mgr = getManager();
    // Resolution order is the cached instance, then the manager's registered validator for
    // scheduling blocks, then a new `SchedulingBlockValidator`. The manager is reassigned on every
    // call, even when it is null.
    if (schedBlockValidator == null) {
      if (mgr != null) {
        schedBlockValidator = mgr.getValidator(SchedulingBlock.class);
      }
      if (schedBlockValidator == null) {
        schedBlockValidator = new SchedulingBlockValidator();
      }
    }
    schedBlockValidator.setManager(mgr);
    return schedBlockValidator;
  }
  
  
  // Validation Objects ----------------
  
  private class HasName extends HasNameValidation<ProgramBlock> {
    
    protected HasName(AbstractValidator<ProgramBlock> validationContainer, ValidationPurpose reasonForValidation) {
      super(validationContainer, reasonForValidation, "program blocks");
    }

    @Override
    protected boolean passesTest() {
      // A block still carrying the default placeholder name counts as unnamed.
      return !ProgramBlockValidator.this.target.getName().equals("[New Program Block]");      
    }    
    
  }


  private class HasSchedulingBlock extends Validation<ProgramBlock> {

    protected HasSchedulingBlock(AbstractValidator<ProgramBlock> validationContainer, ValidationPurpose reasonForValidation) {
      super(validationContainer, reasonForValidation);
      // Missing scheduling blocks are a hard error only when certifying ready to use, and a
      // warning for any other purpose.
      severity = reasonForValidation == ValidationPurpose.CERTIFY_READY_TO_USE ?
                    FailureSeverity.ERROR : FailureSeverity.WARNING;
    }

    @Override
    protected boolean passesTest() {
      return ProgramBlockValidator.this.target.getSchedulingBlocks().size() > 0;
    }
    
    @Override
    protected String displayMessage() {
      StringBuilder buff = new StringBuilder("Program block '") ;
      buff.append(ProgramBlockValidator.this.target.getName())
        .append("' of project '").append(ProgramBlockValidator.this.target.getProject().getProjectCode());
      buff
        .append("' has no scheduling blocks.  ")
        ;
      // The wording follows the severity chosen in the constructor for the same purpose.
      if (purpose == ValidationPurpose.CERTIFY_READY_TO_USE) {
        buff
        .append("A program block must have at least one scheduling block")
        .append(" in order to be executed.  Please add a scheduling block")
        .append(" to this program block, or remove this program block from")
        .append(" project '").append(ProgramBlockValidator.this.target.getProject().getTitle())
        .append("'.");
      }
      else {
        buff
        .append("This is fine for now, ")
        .append("but you will need to add at least")
        .append(" one scheduling block before this program block")
        .append(" is ready")
        .append(" for execution.");
      }
      return buff.toString();
    }
    

    @Override
    protected String debugMessage() {
      StringBuilder buff = new StringBuilder("ProgBlock '") ;
      buff.append(ProgramBlockValidator.this.target.getName()).append("' has no scheduling blocks.");
      return buff.toString();
    }
  }
  
  private class NotOverTimeAllocation extends Validation<ProgramBlock> {
    private TimeDuration schedBlockDuration;

    protected NotOverTimeAllocation(AbstractValidator<ProgramBlock> validationContainer, ValidationPurpose reasonForValidation) {
      super(validationContainer, reasonForValidation);
      this.severity = FailureSeverity.WARNING;
      schedBlockDuration = new TimeDuration();
    }

    @Override
    protected boolean passesTest() {
      // The field is reused across runs, so it is reset before summing.
      schedBlockDuration.set("0");
      for (SchedulingBlock sb : ProgramBlockValidator.this.target.getSchedulingBlocks()) {        
        schedBlockDuration.add(sb.getCachedTotalTime());
      }
      // Scheduling block totals are summed as solar time and then converted, so they are compared
      // with the sidereal allocation in the same units. For example, blocks of 2 h and 3 h sum to
      // 5 h solar before conversion.
      schedBlockDuration = LocalSiderealTime.solarToSidereal(schedBlockDuration);
      // The allocation plus `DURATION_TOLERANCE_IN_HOURS` is the ceiling, and planned time equal
      // to it still passes.
      TimeDuration allocated =
        ProgramBlockValidator.this.target.getSiderealTimeAllocated().add
           (ProgramBlock.DURATION_TOLERANCE_IN_HOURS);
      return schedBlockDuration.compareTo(allocated) <= 0;
    }    
    
    @Override
    protected String displayMessage() {
      StringBuilder buff = new StringBuilder("Program block '") ;
      buff.append(ProgramBlockValidator.this.target.getName()).append("' of project '").append(ProgramBlockValidator.this.target.getProject().getProjectCode());
      String allocHrs = StringUtil.getInstance().formatNoScientificNotation(ProgramBlockValidator.this.target.getSiderealTimeAllocated().toUnits(TimeUnits.HOUR), 1, 1);
      // Reads the converted total left by `passesTest`, so this message is only meaningful after
      // the test has run.
      String plannedHrs = StringUtil.getInstance().formatNoScientificNotation(schedBlockDuration.toUnits(TimeUnits.HOUR), 1, 1);
      buff
        .append("' was granted ").append(allocHrs).append(" hours of telescope time")
        .append(" but its scheduling blocks are attempting to consume ")
        .append(plannedHrs).append(" hours.  ")
        ;
      buff.append("You need take no action but should be aware that the scheduling software will not run everything you have requested.");
      return buff.toString();
    }

    @Override
    protected String debugMessage() {
      StringBuilder buff = new StringBuilder("ProgBlock '") ;
      buff
        .append(ProgramBlockValidator.this.target.getName())
        .append("' allocated ")
        .append(ProgramBlockValidator.this.target.getSiderealTimeAllocated())
        .append(" but its SBs use ")
        .append(schedBlockDuration);
      return buff.toString();
    }
    
  }

}
