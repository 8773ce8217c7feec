/*
 * Validates one switch setting with three data-entry checks: its source, its resource and its time
 * at setting. Each check turns its property into a string through getCurrentValue. The pass/fail
 * decision and the wording are left to the DataNotEnteredValidation base, together with the labels
 * passed to its constructor.
 */
package edu.lorvero.sss.model.project.scan;

import edu.lorvero.sss.model.resource.Resource;
import edu.lorvero.sss.model.source.Source;
import edu.lorvero.sss.validation.AbstractValidator;
import edu.lorvero.sss.validation.DataNotEnteredValidation;
import edu.lorvero.sss.validation.Validation;
import edu.lorvero.sss.validation.ValidationPurpose;

import java.util.ArrayList;
import java.util.List;

public class SwitchSettingValidator
    extends AbstractValidator<SwitchSetting>
{
    
    public SwitchSettingValidator() {
        super(SwitchSettingValidator.class.getName(), SwitchSetting.class);
    }


    /**
     * The <code>AbstractValidator</code> instantiates any validations
     * that it might need.
     */
    @Override
    protected List<Validation<SwitchSetting>> makeValidationList(ValidationPurpose purpose) {
        // A fresh list is built on each call, and each check gets the purpose the validator is
        // running for.
        List<Validation<SwitchSetting>> validations = new ArrayList<Validation<SwitchSetting>>();

        // test for source
        validations.add(new HasSource(this, purpose));

        // test for resource
        validations.add(new HasResource(this, purpose));

        // test for time
        validations.add(new HasTime(this, purpose));

        return validations;
    }

    class HasResource extends DataNotEnteredValidation<SwitchSetting> {
        protected HasResource(AbstractValidator<SwitchSetting> targetValidator,
                ValidationPurpose reasonForValidation) {
            super(targetValidator, reasonForValidation, "switch setting", "resource", null);
        }

        protected String getCurrentValue() {
            Resource rsrc = target.getResource();
            // A missing resource is reported as null instead of a name.
            return (rsrc == null ? null : rsrc.getName());
        }
    }

    class HasSource extends DataNotEnteredValidation<SwitchSetting> {
        protected HasSource(AbstractValidator<SwitchSetting> targetValidator,
                ValidationPurpose reasonForValidation) {
            super(targetValidator, reasonForValidation, "switch setting", "source", null);
        }

        protected String getCurrentValue() {
            // getSource() resolves the catalog entry for the current date, so a lookup-table entry
            // is judged by today's source. The result is null when there is no entry or the entry
            // yields no source for that date.
            Source src = target.getSource();
            return (src == null ? null : src.getName());
        }
    }

    class HasTime extends DataNotEnteredValidation<SwitchSetting> {
        protected HasTime(AbstractValidator<SwitchSetting> targetValidator,
                ValidationPurpose reasonForValidation) {
            // Unlike the other two checks, the final argument here is the string "0.0", the same
            // form getCurrentValue produces when the duration's value prints as 0.0.
            super(targetValidator, reasonForValidation, "switch setting", "time at setting", "0.0");
        }

        protected String getCurrentValue() {
            // getTimeAtSetting never returns null, because SwitchSetting replaces a null duration
            // with a new TimeDuration, so the chain reaches the value's toString without checking
            // the duration for null.
            return target.getTimeAtSetting().getValue().toString();
        }
    }
}
