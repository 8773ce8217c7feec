package edu.lorvero.sss.model.project.scan;

import edu.lorvero.sss.validation.AbstractValidator;
import edu.lorvero.sss.validation.DataNotEnteredValidation;
import edu.lorvero.sss.validation.Validation;
import edu.lorvero.sss.validation.ValidationManager;
import edu.lorvero.sss.validation.ValidationPurpose;
import edu.lorvero.sss.validation.Validator;

import java.util.List;

/** A Validator class to validate FocusScans.
 */
public class FocusScanValidator extends ScanValidator<FocusScan>
{
	/**
	 * Created lazily by getFocusOffsetValidator. It stays null until then, or after a null is set.
	 */
	private Validator focusOffsetValidator;

	public FocusScanValidator()
		{ super(FocusScanValidator.class.getName(), FocusScan.class); }

	/** Overrides the super method in order to add to the list of Validations
	 * to be checked.
	 * 
	 * Adds the following Validation check:
	 * 	<ol>
	 * 	<li>Must have at least one FocusOffset.</li>
	 * 	</ol>
	 * 
	 * @param purpose The reason the validation is being done.
	 * 
	 * @return The initial list of Validations to be run against the target object.
	 */
	@Override
	protected List<Validation<FocusScan>> makeValidationList(ValidationPurpose purpose)
	{
		List<Validation<FocusScan>> validations = super.makeValidationList(purpose);
		// The offset check is appended after all inherited validations.
		validations.add(new HasOffset(this, purpose));
		return validations;
	}
	
	/** Overrides the super method in order to also validate each FocusOffset
	 * on its own merits.
	 * 
	 * Note any failures encountered are added to the failure list for this 
	 * focus scan validator.
	 */
	@Override
	protected void validate()
	{
		super.validate();
		// Uses the getter rather than the field, so a validator exists and shares this validator's
		// manager.
		Validator foVal = getFocusOffsetValidator();
		// Each offset's failures are merged into this validator's list. An empty list adds nothing
		// here; HasOffset reports that case.
		for(FocusOffset fo : target.getOffsets())
			{ failures.addAll(foVal.validate(fo, purpose)); }
	}
	
	/** Overrides the super method in order to set this FocusScanValidator's
	 * ValidationManager, and to set the ValidationManager value for the 
	 * {@link FocusOffset} Validator as well.
	 * 
	 * @param newManager The new ValidationManager to be set for both this 
	 * 		FocusScanValidator and the FocusOffset Validator.
	 */
	@Override
	public void setManager(ValidationManager newManager)
	{
		super.setManager(newManager);
		// Only pushed when a validator already exists. Otherwise the getter applies the manager
		// when it creates one.
		if(focusOffsetValidator != null)
			{ focusOffsetValidator.setManager(newManager); }
	}
	
	/** Sets the validator to be used for validating FocusOffsets associated with 
	 * the FocusScan.  If <code>newValidator</code> is not null, its ValidationManager 
	 * will be set to this FocusScanValidator's.
	 * 
	 * @param newValidator The new Validator to be used.
	 */
	public void setFocusOffsetValidator(Validator newValidator)
	{
		focusOffsetValidator = newValidator;
		if(focusOffsetValidator != null)
			{ focusOffsetValidator.setManager(getManager()); }
	}
	
	/** Gets the validator being used to validate focus offsets.  Will create a 
	 * default validator if needed.  
	 * 
	 * Note the ValidationManager for the focus offset Validator is always set to 
	 * this FocusScanValidator's ValidationManager.
	 * 
	 * @return The focus offset validator associated with this validator.
	 */
	public Validator getFocusOffsetValidator()
	{
		ValidationManager mgr = getManager();
		// Lookup order is the manager's registered validator first, then a new
		// FocusOffsetValidator. Once set, it is kept even if the manager changes.
		if(focusOffsetValidator == null) {
			if(mgr != null) 
				{ focusOffsetValidator = mgr.getValidator(FocusOffset.class); }
			if(focusOffsetValidator == null)
				{ focusOffsetValidator = new FocusOffsetValidator(); }
		}
		// Reapplied on every call, so it always matches this validator's current manager, even
		// when that is null.
		focusOffsetValidator.setManager(mgr);
		return focusOffsetValidator;
	}

	class HasOffset extends DataNotEnteredValidation<FocusScan>
	{
		protected HasOffset(AbstractValidator<FocusScan> validationContainer, ValidationPurpose reasonForValidation)
			{ super(validationContainer, reasonForValidation, "focus scan", "focus offset", "0"); }
		
		/**
		 * Reports the offset count as text, so an empty list yields "0", the value given to the
		 * super constructor.
		 */
		protected String getCurrentValue()
		{
			// Records the scan's name as a side effect on every call.
			specificTargetName = target.getName();
			return Integer.toString(target.getOffsets().size());
		}
	}
}
