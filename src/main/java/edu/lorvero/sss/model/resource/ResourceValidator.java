/*
 * Validates a Resource with two checks of its own, then hands the antenna electronics and each
 * backend to component validators and merges their failures into this validator's failures. The
 * tuning-spec validator comes first from the per-telescope map, then from the manager by the
 * electronics' runtime class, then from the telescope's own factory. Each delegate gets this
 * validator's manager, and any ResourceComponentValidator also gets the resource. Displayable
 * delegate messages are tagged with the configuration name so the user can tell which resource
 * failed.
 */
package edu.lorvero.sss.model.resource;

import edu.lorvero.sss.validation.AbstractValidator;
import edu.lorvero.sss.validation.FailureSeverity;
import edu.lorvero.sss.validation.Validation;
import edu.lorvero.sss.validation.ValidationFailure;
import edu.lorvero.sss.validation.ValidationManager;
import edu.lorvero.sss.validation.ValidationPurpose;
import edu.lorvero.sss.validation.Validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

public class ResourceValidator extends AbstractValidator<Resource>
{
    /**
     * Maps each telescope to the validator used for its antenna electronics. Null values can be
     * stored; validate treats a null entry like a missing one and falls back to the other lookups.
     */
    private Map<TelescopeType, Validator> tuningSpecValidators =
        new HashMap<TelescopeType, Validator>();

    public ResourceValidator()
    {
        super(ResourceValidator.class.getName(), Resource.class);
    }

    @Override
    public void setManager(ValidationManager newManager)
    {
        super.setManager(newManager);
        // Keeps every registered tuning-spec validator on the same manager as this one. Null
        // entries are skipped.
        for (Validator tsValidator : tuningSpecValidators.values())
        {
            if (tsValidator != null)
            {
                tsValidator.setManager(newManager);
            }
        }
    }

    public void setTuningSpecValidator(TelescopeType telescope,
        Validator tsValidator)
    {
        // Replaces any earlier validator for this telescope. Passing null leaves a null entry, so
        // validate falls back to the lookups for that telescope.
        tuningSpecValidators.put(telescope, tsValidator);
        if (tsValidator != null)
        {
            // getManager may still be null here. A later setManager call then passes the manager
            // on through the loop above.
            tsValidator.setManager(getManager());
        }
    }

    @Override
    protected List<Validation<Resource>> makeValidationList(
        ValidationPurpose purpose)
    {
        List<Validation<Resource>> validations =
            new ArrayList<Validation<Resource>> ();
        // Each validation is built with the given purpose. BackendNameValidation relies on that
        // purpose to decide whether it checks anything at all.
        validations.add(new TelescopeReceiverComboValidation(this, purpose));
        validations.add(new BackendNameValidation(this, purpose));
        return validations;
    }

    @Override
    protected void validate()
    {
        // The base validation runs before the delegated component checks below add their failures.
        super.validate();

        ValidationManager myMgr = getManager();
        // With no manager, one is created and installed through setManager, which also hands it to
        // the registered tuning-spec validators.
        if (myMgr == null)
        {
            myMgr = new ValidationManager();
            setManager(myMgr);
        }

        TelescopeType telescope = target.getTelescope();

        // Lookup order: an explicit per-telescope entry wins, then a manager-registered validator
        // for the electronics class, then the telescope's own factory.
        Validator tsValidator = tuningSpecValidators.get(telescope);
        if (tsValidator == null)
        {
            tsValidator = myMgr.getValidator(
                target.getAntennaElectronics().getClass());
            if (tsValidator == null)
                tsValidator = telescope.makeTuningSpecValidator();
        }
        // If all three lookups give null, the tuning checks are skipped and no failure is recorded
        // for that.
        if (tsValidator != null)
        {
            tsValidator.setManager(myMgr);
            // A component validator is given the whole resource, not just the component passed to
            // validate.
            if (tsValidator instanceof ResourceComponentValidator)
            {
                ((ResourceComponentValidator) tsValidator).setResource(
                    target);
            }
            List<ValidationFailure> tuningFailures =
                tsValidator.validate(
                    target.getAntennaElectronics(), purpose);
            for (ValidationFailure tuningFailure : tuningFailures)
            {
                // Only displayable failures are tagged. For example, "Bad tuning" on configuration
                // C1 becomes: Bad tuning [Configuration "C1"].
                if (tuningFailure.isDisplayable())
                    tuningFailure.setDisplayMessage(
                        tuningFailure.getDisplayMessage() +
                        " [Configuration \"" + target.getName() + "\"]");
            }
            failures.addAll(tuningFailures);
        }
        for (TelescopeBackend tbe : target.getBackends())
        {
            // Backends are looked up by runtime class. A backend with no registered validator is
            // not checked.
            Validator tbeVal = myMgr.getValidator(tbe.getClass());
            if (tbeVal != null)
            {
                tbeVal.setManager(myMgr);
                if (tbeVal instanceof ResourceComponentValidator)
                {
                    ((ResourceComponentValidator) tbeVal).setResource(
                        target);
                }
                List<ValidationFailure> backendFailures =
                    tbeVal.validate(tbe, purpose);
                for (ValidationFailure beFailure : backendFailures)
                {
                    if (beFailure.isDisplayable())
                        beFailure.setDisplayMessage(
                            beFailure.getDisplayMessage() +
                            " [Configuration \"" + target.getName() + "\"]");
                }
                failures.addAll(backendFailures);
            }
        }
    }

    // -----------------------------------------------------------------------
    class TelescopeReceiverComboValidation extends Validation<Resource>
    {
        /**
         * Both sets are filled by passesTest and read by displayMessage and debugMessage. The
         * messages are therefore only meaningful after passesTest has run on the same target.
         */
        Set<ReceiverBand> invalidReceivers;
        Set<ReceiverBand> invalidCombo;

        protected TelescopeReceiverComboValidation(
            AbstractValidator<Resource> validationContainer,
            ValidationPurpose reasonForValidation)
        {
            super(validationContainer, reasonForValidation);
            severity = FailureSeverity.ERROR;
            invalidReceivers = new HashSet<ReceiverBand> ();
            invalidCombo = new HashSet<ReceiverBand> ();
        }

        protected boolean passesTest()
        {
            boolean passes = true;

            // Clearing both sets stops results from an earlier run from showing up in the
            // messages.
            invalidReceivers.clear();
            invalidCombo.clear();

            SortedSet<ReceiverBand> selectedReceivers =
                target.getAntennaElectronics().getActiveReceivers();
            TelescopeType telescope = target.getTelescope();
            Set<ReceiverBand> validReceivers = telescope.getReceivers();

            // Every selected receiver must be one the telescope supports. Each receiver that is
            // not goes into invalidReceivers.
            for (ReceiverBand rb : selectedReceivers)
            {
                if (!validReceivers.contains(rb))
                {
                    passes = false;
                    invalidReceivers.add(rb);
                }
            }

            // The combination test runs only when every receiver is individually allowed and more
            // than one is selected. Zero or one receiver passes here. A match requires exact set
            // equality: selecting {A,B} passes only if some valid combination is exactly {A,B},
            // and a combination {A,B,C} does not count.
            if (passes && (selectedReceivers.size() > 1))
            {
                passes = false;
                for (Set<ReceiverBand> validCombo :
                         telescope.getValidReceiverCombinations())
                {
                    if (selectedReceivers.equals(validCombo))
                    {
                        passes = true;
                        break;
                    }
                }
                // The whole selection is recorded, because no single receiver is at fault.
                if (!passes)
                    invalidCombo.addAll(selectedReceivers);
            }

            return passes;
        }

        protected String displayMessage()
        {
            StringBuilder msg = new StringBuilder();

            // Invalid receivers take precedence over an invalid combination, matching the order of
            // the checks in passesTest. If neither set is filled, a generic text is returned.
            if (invalidReceivers.size() > 0)
            {
                msg.append("You selected the following receivers to use with the ");
                msg.append(target.getTelescope()).append(" telescope:");
                for (ReceiverBand rb : target.getAntennaElectronics().
                         getActiveReceivers())
                {
                    msg.append(' ').append(rb).append(',');
                }
                // Replaces the trailing comma with ". ", so " L, C," ends as " L, C. ".
                int msgLen = msg.length();
                msg.replace(msgLen - 1, msgLen, ". ");
                msg.append("However, the following receivers are ");
                msg.append("not allowed with that telescope:");
                for (ReceiverBand rb : invalidReceivers)
                {
                    msg.append(' ').append(rb).append(',');
                }
                msgLen = msg.length();
                msg.replace(msgLen - 1, msgLen, ". ");
                msg.append("Please remove the disallowed receivers.");
            }
            else if (invalidCombo.size() > 0)
            {
                msg.append("You selected the following receivers to use with the ");
                msg.append(target.getTelescope()).append(" telescope:");
                for (ReceiverBand rb : target.getAntennaElectronics().
                         getActiveReceivers())
                {
                    msg.append(' ').append(rb).append(',');
                }
                int msgLen = msg.length();
                msg.replace(msgLen - 1, msgLen, ". ");
                msg.append("However, this combination is not allowed ");
                msg.append("with that telescope. ");
                msg.append("Please adjust your selection.");
            }
            else
                msg.append("A validation failure relating to the combination of ").
                    append("telescope and receiver(s) was detected, but the nature ").
                    append("of the failure is unknown.  Contact NRAO.");

            return msg.toString();
        }

        protected String debugMessage()
        {
            StringBuilder msg = new StringBuilder();

            if (invalidReceivers.size() > 0)
            {
                msg.append("Telescope=").append(target.getTelescope());
                msg.append(", receivers=").append(
                    target.getAntennaElectronics().getActiveReceivers());
                msg.append(", invalid=").append(invalidReceivers);
            }
            else if (invalidCombo.size() > 0)
            {
                msg.append("Telescope=").append(target.getTelescope());
                msg.append(", receivers=").append(
                    target.getAntennaElectronics().getActiveReceivers());
                msg.append(".  Combo is invalid.");
            }
            else
                msg.append("Both receivers and combo are fine.");

            return msg.toString();
        }
    }

    class BackendNameValidation extends Validation<Resource>
    {
        /**
         * Set by passesTest. When true, displayMessage explains that the backends are unspecified
         * rather than naming the VLA correlator.
         */
        private boolean emptyBackends = false;

        protected BackendNameValidation(
            AbstractValidator<Resource> validationContainer,
            ValidationPurpose reasonForValidation)
        {
            super(validationContainer, reasonForValidation);
            this.severity = FailureSeverity.ERROR;
        }

        protected boolean passesTest()
        {
            boolean passes = true;
            // Reset so an earlier empty-backend result cannot affect the wording for a later run.
            emptyBackends = false;

            // Only the CERTIFY_READY_TO_USE purpose is checked. Every other purpose passes.
            if (ValidationPurpose.CERTIFY_READY_TO_USE.equals(
                    this.purpose))
            {
                List<TelescopeBackend> bes = target.getBackends();
                emptyBackends = bes.isEmpty();
                // Only the first backend's name is compared. The short-circuit && means get(0)
                // never runs on an empty list.
                passes = !emptyBackends && !CorrelatorName.VLA.equals(
                    bes.get(0).getName());
            }

            return passes;
        }

        protected String displayMessage()
        {
            StringBuilder msg = new StringBuilder();

            msg.append("You cannot use resource '");
            msg.append(target.getName());
            msg.append("' because the EVLA does not support ");
            if (emptyBackends)
                msg.append("resources with unspecified backends.");
            else
                msg.append("the VLA Correlator any longer.");

            return msg.toString();
        }

        protected String debugMessage()
        {
            // Uses the same text as the user-facing message.
            return displayMessage();
        }
    }
}
