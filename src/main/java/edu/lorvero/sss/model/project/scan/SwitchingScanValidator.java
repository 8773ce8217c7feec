package edu.lorvero.sss.model.project.scan;

import edu.lorvero.sss.validation.AbstractValidator;
import edu.lorvero.sss.validation.DataNotEnteredValidation;
import edu.lorvero.sss.validation.Validation;
import edu.lorvero.sss.validation.ValidationManager;
import edu.lorvero.sss.validation.ValidationPurpose;
import edu.lorvero.sss.validation.Validator;

import java.util.List;

/**
 * A class for validating {@link SwitchingScan}s.  A <code>SwitchingScan</code>
 * consists of {@link SwitchSetting}s, and those are validated as well, using
 * a {@link SwitchSettingValidator} by default.
 *
 */
public class SwitchingScanValidator
    extends ScanValidator<SwitchingScan>
{

    /**
     * Filled lazily by getSwitchSettingValidator; it is null until then, or after it is set to
     * null.
     */
    private Validator switchSettingValidator;

    /**
     * Constructs a new {@link SwitchingScanValidator} object.
     */
    public SwitchingScanValidator() {
        super(SwitchingScanValidator.class.getName(), SwitchingScan.class);
    }


    /**
     * The <code>AbstractValidator</code> instantiates any validations
     * that it might need.
     */
    @Override
    protected List<Validation<SwitchingScan>> makeValidationList(ValidationPurpose purpose) {
        // The inherited scan checks come first; the switching-specific ones are appended.
        List<Validation<SwitchingScan>> validations = super.makeValidationList(purpose);

        validations.add(new HasTime(this, purpose));

        validations.add(new HasSetting(this, purpose));

        return validations;
    }

    /**
     * This <code>validate</code> method will validate against all {@link
     * SwitchSetting} instances.
     */
    @Override
    protected void validate() {
        // first, do the normal scan validation tests.
        super.validate();

        // next, validate the switch settings.  This assumes that need to
        // validate against all settings.
        Validator ssVal = getSwitchSettingValidator();
        // getSwitchSettings also re-links each setting to the target. Each setting's failures are
        // added to this scan's list. An empty list adds nothing here, and HasSetting reports that
        // case.
        for (SwitchSetting ss : target.getSwitchSettings()) {
            failures.addAll(ssVal.validate(ss, purpose));
        }
    }
    
    /**
     * Sets the <code>manager</code> of this validator and of its switch
     * setting validator, if one is present.
     */
    public void setManager( ValidationManager newManager ) {
        // note that manager may be null, and this is okay.
        super.setManager(newManager);
        // Keeps the nested validator on the same manager as this one.
        if (switchSettingValidator != null) {
            switchSettingValidator.setManager(newManager);
        }
    }

    public void setSwitchSettingValidator(Validator newValidator) {
        switchSettingValidator = newValidator;
        if (switchSettingValidator != null) {
            // A newly set validator adopts the current manager.
            switchSettingValidator.setManager(getManager());
        }
    }

    public Validator getSwitchSettingValidator() {
        ValidationManager mgr = getManager();
        // Lookup order is: an already held validator, then the manager's validator for
        // SwitchSetting, then a new default. Once found it is kept, so a later manager change does
        // not replace it.
        if (switchSettingValidator == null) {
            if (mgr != null) {
                switchSettingValidator = mgr.getValidator(SwitchSetting.class);
            }
            // if the manager didn't specify one, then just use the default one.
            if (switchSettingValidator == null) {
                switchSettingValidator = new SwitchSettingValidator();
            }
        }
        // The current manager, possibly null, is reapplied on every call, so even a cached
        // validator follows it.
        switchSettingValidator.setManager(mgr);
        return switchSettingValidator;
    }

    /**
     * Class <code>HasSetting</code> checks that the switching scan has at
     * least one switch setting.
     */
    class HasSetting extends DataNotEnteredValidation<SwitchingScan> {
        protected HasSetting(AbstractValidator<SwitchingScan> targetValidator,
                ValidationPurpose reasonForValidation) {
            super(targetValidator, reasonForValidation, "switching scan", "switch setting", "0");
        }

        protected String getCurrentValue() {
            // Records the scan's name before the count is reported.
            specificTargetName = target.getName();
            // The count is passed as text and checked against "0".
            return Integer.toString(target.getSwitchSettings().size());
        }
    }

    class HasTime extends DataNotEnteredValidation<SwitchingScan> {
        protected HasTime(AbstractValidator<SwitchingScan> targetValidator,
                ValidationPurpose reasonForValidation) {
            super(targetValidator, reasonForValidation, "switching scan", "time on target", "0.0");
        }

        protected String getCurrentValue() {
            // timeOnTarget is never null in SwitchingScan, so only getValue needs to be non-null
            // here.
            return target.getTimeOnTarget().getValue().toString();
        }
    }
}
