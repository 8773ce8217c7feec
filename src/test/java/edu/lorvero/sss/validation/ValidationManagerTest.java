/*
 * Checks that ValidationManager runs the validator registered for an object's class and reports
 * its failures. SettingValidator gives one validation per FailureSeverity value, each failing only
 * on negative seconds, then a DataNotEnteredValidation on the name. The first test validates three
 * Setting objects and reads getFailures after each call; the second validates a String, which has
 * no registered validator.
 */
package edu.lorvero.sss.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.junit.Test;

public class ValidationManagerTest {

    public static class Setting {
        String name;
        int seconds;

        Setting(String name, int seconds) {
            this.name = name;
            this.seconds = seconds;
        }
    }

    /** One test per severity, each failing when the seconds are negative, plus a name check. */
    public static class SettingValidator extends AbstractValidator<Setting> {
        public SettingValidator() {
            super("setting validator", Setting.class);
        }

        @Override
        protected List<Validation<Setting>> makeValidationList(ValidationPurpose purpose) {
            List<Validation<Setting>> list = new ArrayList<Validation<Setting>>();
            for (final FailureSeverity level : FailureSeverity.values()) {
                // Each pass of the loop adds one anonymous Validation whose instance initializer
                // copies the captured level into the inherited severity field, so there is one
                // check per FailureSeverity value.
                list.add(new Validation<Setting>(this, purpose) {
                    {
                        severity = level;
                    }

                    protected boolean passesTest() {
                        // Zero passes; -1 fails every one of these checks at once.
                        return target.seconds >= 0;
                    }

                    protected String displayMessage() {
                        return level + " time";
                    }

                    protected String debugMessage() {
                        return "seconds=" + target.seconds;
                    }
                });
            }
            // Added after the severity checks, so its failure comes last; the test shows a name of
            // "-" fails it for CERTIFY_READY_TO_USE and a null name fails it for
            // SAVE_IN_REPOSITORY.
            list.add(new DataNotEnteredValidation<Setting>(this, purpose, "setting", "name", "-") {
                protected String getCurrentValue() {
                    specificTargetName = target.name;
                    return target.name;
                }
            });
            return list;
        }
    }

    /**
     * Gives the set of severities seen, so duplicates and order are lost.
     */
    private static EnumSet<FailureSeverity> severities(List<ValidationFailure> failures) {
        EnumSet<FailureSeverity> result = EnumSet.noneOf(FailureSeverity.class);
        for (ValidationFailure f : failures) {
            result.add(f.getSeverity());
        }
        return result;
    }

    /** Job: registered validators give failures of each severity for a bad object, none for a good one. */
    @Test
    public void failuresOfEachSeverityForBadObjectOnly() {
        ValidationManager manager = new ValidationManager();
        manager.registerValidator(new SettingValidator(), Setting.class);

        assertTrue(manager.validate(new Setting("src", 10), ValidationPurpose.CERTIFY_READY_TO_USE));
        assertEquals(0, manager.getFailures().size());

        assertFalse(manager.validate(new Setting("-", -1), ValidationPurpose.CERTIFY_READY_TO_USE));
        // The name check fails once, so the other four failures come from the severity checks.
        assertEquals(5, manager.getFailures().size());
        assertEquals(EnumSet.allOf(FailureSeverity.class), severities(manager.getFailures()));
        // Index 4 is the name check, the last entry in makeValidationList's list.
        assertEquals("No name has been entered for the setting '-'.", manager.getFailures().get(4).getDisplayMessage());
        assertEquals(FailureSeverity.ERROR, manager.getFailures().get(4).getSeverity());

        // Missing data is only a concern while saving.
        assertFalse(manager.validate(new Setting(null, 5), ValidationPurpose.SAVE_IN_REPOSITORY));
        // Only CONCERN is left, so the failures from the previous call were replaced, and 5
        // seconds passes the severity checks.
        assertEquals(EnumSet.of(FailureSeverity.CONCERN), severities(manager.getFailures()));
    }

    /** An object without a validator fails with a failure kept from the user. */
    @Test
    public void missingValidatorIsNotDisplayed() {
        ValidationManager manager = new ValidationManager();
        // A String has no registered validator, so validate returns false and records one WARNING
        // failure that is not displayed.
        assertFalse(manager.validate("no validator for strings", ValidationPurpose.SAVE_IN_REPOSITORY));
        assertEquals(0, manager.getFailures().size());
        assertEquals(1, manager.getNonDisplayableFailures().size());
        assertEquals(FailureSeverity.WARNING, manager.getNonDisplayableFailures().get(0).getSeverity());
    }
}
