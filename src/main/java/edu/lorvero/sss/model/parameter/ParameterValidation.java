/*
 * Checks a single Parameter, taken from its validator's target, for required fields, a known
 * entity type, a known parameter name, a band where the rule demands one, and a value in the
 * rule's format. passesTest runs these checks in fixed order, stops at the first failure and
 * records it in errorType. debugMessage and displayMessage then report that failure, so they
 * belong after a failing passesTest. ParameterValidator creates one instance per purpose, and the
 * purpose sets how severe a failure is.
 */
package edu.lorvero.sss.model.parameter;

import edu.lorvero.sss.validation.AbstractValidator;
import edu.lorvero.sss.validation.FailureSeverity;
import edu.lorvero.sss.validation.Validation;
import edu.lorvero.sss.validation.ValidationPurpose;

/**
 * This class represents the different ways a RASCL parameter can be validated.
 *
 *
 */

public class ParameterValidation
extends Validation<Parameter> {

    /**
     * Null at the start of each test and after a pass; otherwise it holds the first check that
     * failed.
     */
    private ErrorType errorType;

    protected ParameterValidation(
                    AbstractValidator<Parameter> validationContainer,
                    ValidationPurpose reasonForValidation) {
        super(validationContainer, reasonForValidation);

        // Only CERTIFY_READY_TO_USE makes failures errors; any other purpose yields a warning.
        // severity is inherited from Validation.
        this.severity = (reasonForValidation == ValidationPurpose.CERTIFY_READY_TO_USE) ?
                        FailureSeverity.ERROR : FailureSeverity.WARNING;
    }

    /**
     * The five value-format errors share the debug text illegal value, so only their display text
     * tells them apart.
     */
    protected enum ErrorType {

        BADDECINTVALUE(
                        "illegal value",
                        "illegal value is set, expected a decimal integer"
        ),
        BADFLOATVALUE(
                        "illegal value",
                        "illegal value is set, expected a floating point number"
        ),
        BADOCTINTVALUE(
                        "illegal value",
                        "illegal value is set, expected an octal integer"
        ),
        BADPADNAMEVALUE(
                        "illegal value",
                        "illegal value is set, expected a pad name"
        ),
        BADARRAYCONFIGVALUE(
                        "illegal value",
                        "illegal value is set, expected an array configuration"
        ),
        EMPTYEFFECTIVEDATE(
                        "empty effective date",
                        "the effective date is empty"
        ),
        EMPTYENTITY(
                        "empty entity",
                        "the entity field is empty"
        ),
        EMPTYMODIFIEDBY(
                        "empty modified by",
                        "the modified by field is empty"
        ),
        EMPTYPARAMETERNAME(
                        "empty parameter name",
                        "the parameter name field is empty"
        ),
        EMPTYVALUE(
                        "empty value",
                        "the value field is empty"
        ),
        EMPTYVERSION(
                        "empty version",
                        "the version field is emtpy"
        ),
        UNKNOWNBAND(
                        "unknown band",
                        "the band is unknown"
        ),
        BANDREQUIRED(
                        "band required",
                        "the band is required and not provided"
        ),
        UNKNOWNENTITY(
                        "unknown entity",
                        "the entity is unknown"
        ),
        UNKNOWNPARAMETERNAME(
                        "unknown parameter name",
                        "the parameter name is unknown"
        );

        private final String debugMessage;
        private final String displayMessage;

        private ErrorType(String debugMessage, String displayMessage) {
            this.debugMessage = debugMessage;
            this.displayMessage = displayMessage;
        }

        public String getDebugMessage() {
            return this.debugMessage;
        }

        public String getDisplayMessage() {
            return this.displayMessage;
        }
    }

    /**
     * Get the debug message ascribe to why the last validation failed.
     *
     * @return the debug message
     *
     */

    protected String debugMessage() {
        // Precondition: passesTest has just returned false. After a pass errorType is null, and
        // this call throws NullPointerException.
        return this.errorType.getDebugMessage();
    }

    /**
     * Get the display message ascribe to why the last validation failed.
     *
     * @return the display message
     *
     */

    protected String displayMessage() {
        // Same precondition as debugMessage.
        return this.errorType.getDisplayMessage();
    }

    /**
     * Perform an action on an object and return true if the action passes.
     *
     * @return true if the action passes
     *
     */

    protected boolean passesTest() {

        Parameter parameter = null;
        ParameterRule parameterRule = null;
        // container is the validator passed to the constructor. Its target must be non-null, since
        // the field checks below call it directly.
        parameter = this.container.getTarget();

        // Clearing first keeps a failure from an earlier run from being reported after this run
        // passes.
        this.errorType = null;

        // Only the first missing field is reported: a parameter lacking both entity and value
        // yields EMPTYENTITY. Empty strings are not caught here, only nulls.
        if (parameter.getEntity() == null) {
            this.errorType = ErrorType.EMPTYENTITY;
        } else if (parameter.getParameterName() == null) {
            this.errorType = ErrorType.EMPTYPARAMETERNAME;
        } else if (parameter.getValue() == null) {
            this.errorType = ErrorType.EMPTYVALUE;
        } else if (parameter.getEffectiveDate() == null) {
            this.errorType = ErrorType.EMPTYEFFECTIVEDATE;
        } else if (parameter.getVersion() == null) {
            this.errorType = ErrorType.EMPTYVERSION;
        } else if (parameter.getModifiedBy() == null) {
            this.errorType = ErrorType.EMPTYMODIFIEDBY;
        }

        if (this.errorType != null) {
            return false;
        }

        // The entity must be of a known entity type

        if (parameter.getEntityType() == null) {
            this.errorType = ErrorType.UNKNOWNENTITY;
            return false;
        }

        // Every parameter name must be known to SSS

        if ((parameterRule = parameter.getParameterRule()) == null) {
            // Every later check reads the rule, so stopping here also keeps them from using a null
            // rule.
            this.errorType = ErrorType.UNKNOWNPARAMETERNAME;
            return false;
        }

        // Validate band if it's required (also check whether or not the
        // band itself is a valid band name)

        if (parameterRule.isBandRequired()) {
            // An empty band counts as missing, so a band of "" gives BANDREQUIRED rather than
            // UNKNOWNBAND.
            if ((parameter.getBand() == null) || (parameter.getBand().length() == 0)) {
                this.errorType = ErrorType.BANDREQUIRED;
                return false;
            }

            if (Bands.getInstance().getBand(parameter.getBand()) == null) {
                this.errorType = ErrorType.UNKNOWNBAND;
                return false;
            }
        }

        // Check the value format. Make sure that DCS is a legal octal number
        // and various other things are as well.

        switch (parameterRule.getValueType()) {
            // Only whether the value converts is checked; conversion results are discarded.
            case DECIMAL_INT:
                try {
                    // Exceptions other than NumberFormatException are not caught and propagate out
                    // of passesTest.
                    parameter.getValueAsDecimalInt();
                } catch (NumberFormatException ex) {
                    this.errorType = ErrorType.BADDECINTVALUE;
                    return false;
                }

                break;
            case OCTAL_INT:
                try {
                    parameter.getValueAsOctalInt();
                } catch (NumberFormatException ex) {
                    this.errorType = ErrorType.BADOCTINTVALUE;
                    return false;
                }

                break;
            case DOUBLE:
                try {
                    parameter.getValueAsDouble();
                } catch (NumberFormatException ex) {
                    this.errorType = ErrorType.BADFLOATVALUE;
                    return false;
                }

                break;
            case PAD_NAME:
                // matches() needs the whole value to fit the pad pattern, not just a prefix.
                if (!EntityType.PAD.getPattern().matcher(parameter.getValue()).matches()) {
                    this.errorType = ErrorType.BADPADNAMEVALUE;
                    return false;
                }

                break;
            case ARRAY_CONFIG:
                if (parameter.getValueAsArrayConfiguration() == null) {
                    this.errorType = ErrorType.BADARRAYCONFIGVALUE;
                    return false;
                }
                break;
            // A value type with no case here passes without any format check.
            default:
                break;
        }

        // The parameter is valid since it passed every check.

        return true;
    }
}
