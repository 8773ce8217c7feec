package edu.lorvero.sss.model.project;

import edu.lorvero.sss.validation.FailureSeverity;
import edu.lorvero.sss.validation.ValidationFailure;
import edu.lorvero.sss.validation.ValidationPurpose;

import java.util.ArrayList;
import java.util.List;

/**
 * Walks the schedule of a scheduling block, without tuning, and reports the scans whose timing
 * cannot work: a scan that does not end after it starts, or whose slew leaves it no time on
 * source. A schedule that cannot be walked at all is reported as one failure.
 */
class ScanTimingValidationHelper extends ScheduleIteratorListenerAdapter<ObservationIteratorState> {

    private final List<ValidationFailure> failures = new ArrayList<ValidationFailure>();
    private FailureSeverity severity;

    @SuppressWarnings("unchecked")
    void validateScanTiming(SchedulingBlock sb, ValidationPurpose purpose) {
        failures.clear();
        severity = purpose == ValidationPurpose.CERTIFY_READY_TO_USE ? FailureSeverity.ERROR : FailureSeverity.WARNING;
        ObservationIterator<ObservationIteratorState> iter = new ObservationIterator<ObservationIteratorState>(this);
        iter.setPerformAntennaTuning(false);
        try {
            iter.go(sb, new ObservationIteratorState());
        } catch (ScheduleIteratorException | IllegalArgumentException ex) {
            // IllegalArgumentException: a scan stops before it starts, so its interval cannot be set.
            addFailure(ex.getMessage(), sb);
        }
    }

    List<ValidationFailure> getValidationFailures() {
        return failures;
    }

    public void processScan(ObservationIteratorState s) {
        String scan = "Scan '" + s.getCurrentScan().getName() + "' (" + s.getCurrentScanNumber() + ")";
        if (!s.getScanEnd().after(s.getScanStart())) {
            addFailure(scan + " does not end after it starts.", s.getCurrentScan());
        } else if (!s.getOnSourceDuration().isPositive()) {
            addFailure(scan + " has no time on source: its slew of " + s.getSlewDuration().toString(":", 0, 0)
                + " takes all of its time.", s.getCurrentScan());
        }
    }

    private void addFailure(String msg, Object target) {
        failures.add(new ValidationFailure(msg, msg, severity, target, "", "scan timing"));
    }
}
