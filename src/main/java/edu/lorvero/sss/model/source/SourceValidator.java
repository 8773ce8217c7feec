/*
 * Checks a Source in two stages: its own name rule runs through the inherited validation
 * machinery, then each subsource goes to a separate subsource validator. The failures from those
 * subsource checks are merged in and tagged with the source's name. The subsource validator is
 * found lazily: it is the one set explicitly, else the manager's validator for Subsource, else a
 * new SubsourceValidator. Whenever either validator changes, it is given this validator's manager,
 * so nested failures come from the same manager.
 */
package edu.lorvero.sss.model.source;

import edu.lorvero.sss.validation.AbstractValidator;
import edu.lorvero.sss.validation.FailureSeverity;
import edu.lorvero.sss.validation.Validation;
import edu.lorvero.sss.validation.ValidationFailure;
import edu.lorvero.sss.validation.ValidationManager;
import edu.lorvero.sss.validation.ValidationPurpose;
import edu.lorvero.sss.validation.Validator;

import java.util.ArrayList;
import java.util.List;

public class SourceValidator
    extends AbstractValidator<Source>
{
    /**
     * Upper limit for a name. Going over it is only a warning (see NameValidation), so longer
     * names are still accepted.
     */
    public static final int AIPS_SOURCE_NAME_LEN_MAX = 14;
    /**
     * Lower limit. Because the whitespace check runs first, only the empty string falls below it.
     */
    public static final int SOURCE_NAME_LEN_MIN = 1;

    /**
     * Null until it is set or first requested through getSubsourceValidator, which fills it in.
     */
    private Validator subsourceValidator;
    
    public SourceValidator()
    {
        super(SourceValidator.class.getName(), Source.class);
    }


    /**
     * Passes the new manager on to a subsource validator that already exists. If none exists yet,
     * getSubsourceValidator applies the manager when it creates one.
     */
    @Override
    public void setManager(ValidationManager newManager)
    {
        super.setManager(newManager);
        if (this.subsourceValidator != null)
        {
            this.subsourceValidator.setManager(newManager);
        }
    }

    
    /**
     * Only the name rule is listed for the source itself. Subsources are handled in validate
     * rather than as an entry here.
     */
    @Override
    protected List<Validation<Source>> makeValidationList(ValidationPurpose purpose)
    {
        List<Validation<Source>> validations =
            new ArrayList<Validation<Source>>();

        validations.add(new NameValidation(this, purpose));
        return validations;
    }
    
    @Override
    protected void validate()
    {
        // The inherited checks run first, so the source's own failures come before those of its
        // subsources in this.failures.
        super.validate();
        Validator subsourceVal = getSubsourceValidator();
        
        // Each subsource is validated with the source's own purpose, so a certify pass on the
        // source is also a certify pass on its subsources.
        for (Subsource ss : this.target.getSubsources())
        {
            List<ValidationFailure> newFailures =
                subsourceVal.validate(ss, this.purpose);

            for (ValidationFailure newFailure : newFailures)
            {
                // Only displayable failures get the suffix. For example, a message for a subsource
                // of a source named "Orion" ends with [Source "Orion"], which lets a user tell
                // apart same-named subsources of different sources.
                if (newFailure.isDisplayable())
                {
                    newFailure.setDisplayMessage(newFailure.getDisplayMessage() +
                        " [Source \"" + this.target.getName() + "\"]");
                }
            }

            this.failures.addAll(newFailures);
        }
    }
    
    /**
     * The new validator takes this validator's current manager. Passing null clears the field, so
     * the next getSubsourceValidator call looks one up again.
     */
    public void setSubsourceValidator(Validator newValidator)
    {
        this.subsourceValidator = newValidator;
        if (this.subsourceValidator != null)
        {
            this.subsourceValidator.setManager(getManager());
        }
    }
    
    public Validator getSubsourceValidator()
    {
        ValidationManager mgr = getManager();
        
        if (this.subsourceValidator == null)
        {
            if (mgr != null)
            {
                this.subsourceValidator =
                    mgr.getValidator(Subsource.class);
            }

            if (this.subsourceValidator == null)
            {
                this.subsourceValidator = new SubsourceValidator();
            }
        }

        // Reapplied on every call, so a cached validator always has the manager this validator
        // holds now, even if the manager changed after caching.
        this.subsourceValidator.setManager(mgr);
        return this.subsourceValidator;
    }
    

    /**
     * Single rule for a source's name. A null, padded or empty name is an ERROR, while an overlong
     * one fails as a WARNING. The flags set by passesTest decide which message displayMessage and
     * debugMessage build.
     */
    class NameValidation
        extends Validation<Source>
    {
        /**
         * Outcome flags from the last passesTest run. Both message methods read them, so they only
         * mean something after a test.
         */
        private boolean nameIsNull;
        private boolean badWhitespace;
        private boolean tooShort;
        private boolean tooLong;

        protected NameValidation(AbstractValidator<Source> validationContainer,
                ValidationPurpose reasonForValidation)
        {
            super(validationContainer, reasonForValidation);
            // ERROR is the default. passesTest resets the severity to this on each run and lowers
            // it only for the too-long case.
            this.severity = FailureSeverity.ERROR;
        }

        /**
         * The flags and the severity are reset first because the messages below read them after
         * this test has run. Each check runs only if the one before it passed, so at most one flag ends up set.
         * Examples: " " sets badWhitespace, "" sets tooShort, and a 15-character name sets
         * tooLong.
         */
        @Override
        protected boolean passesTest()
        {
            this.severity = FailureSeverity.ERROR;
            this.badWhitespace = false;
            this.tooShort = false;
            this.tooLong = false;
            String name = target.getName();
            this.nameIsNull = (name == null);

            if (!this.nameIsNull)
            {
                String trimmed = name.trim();
                this.badWhitespace = !trimmed.equals(name);

                if (!this.badWhitespace)
                {
                    int length = trimmed.length();
                    this.tooShort = length < SOURCE_NAME_LEN_MIN;
                    if (!this.tooShort)
                    {
                        this.tooLong = length > AIPS_SOURCE_NAME_LEN_MAX;
                    }
                    // tooLong is the only failure that is downgraded. A 20-character name fails
                    // the test but is reported as a WARNING.
                    if (this.tooLong)
                    {
                        this.severity = FailureSeverity.WARNING;
                    }
                }
            }
            
            return !this.nameIsNull && !this.badWhitespace &&
                !this.tooShort && !this.tooLong;
        }

        @Override
        protected String displayMessage()
        {
            String name = target.getName();
            StringBuilder buff = new StringBuilder("The name of source '");
            buff.append(name);

            // A too-long name takes the warning branch, and every other failure shares the "is not
            // valid because" wording. A null name prints as null inside the quotes, since
            // StringBuilder appends a null String that way.
            if (!this.tooLong)
            {
                buff.append("' is not valid because it ");

                if (this.nameIsNull)
                {
                    buff.append("is blank.");
                }
                else if (this.badWhitespace)
                {
                    buff.append(
                        "has leading and/or trailing whitespace.");
                }
                else if (this.tooShort)
                {
                    buff.append("is shorter than the minimum length of ").
                        append(SOURCE_NAME_LEN_MIN).append('.');
                }
                else
                {
                    // Reached only if the message is built while no flag is set, for example
                    // before passesTest has run.
                    buff.append("has some problem the validator does not understand");
                }
            }
            else
            {
                //  Warning case.
                buff.append("' is longer than the ");
                buff.append(AIPS_SOURCE_NAME_LEN_MAX).append(" characters suggested by AIPS.  ");
                buff.append("You may still use this name but should be aware that if you use ");
                buff.append("this source in a VLA observation the software will truncate this ");
                buff.append("name to comply with the AIPS limit.");
            }

            return buff.toString();
        }

        @Override
        protected String debugMessage()
        {
            String name = target.getName();
            StringBuilder buff = new StringBuilder("Source '");
            buff.append(name).append("' ");

            // The checks follow the same order as passesTest, so the one flag it set is the one
            // reported.
            if (this.nameIsNull)
            {
                buff.append("is NULL.");
            }
            else if (this.badWhitespace)
            {
                buff.append("has leading and/or trailing whitespace.");
            }
            else if (this.tooShort)
            {
                buff.append("is too short; min = ").append(SOURCE_NAME_LEN_MIN);
            }
            else if (this.tooLong)
            {
                buff.append("is too long; max = ").append(AIPS_SOURCE_NAME_LEN_MAX);
            }
            else
            {
                buff.append("has some problem the validator does not understand");
            }

            return buff.toString();
        }
    }
}
