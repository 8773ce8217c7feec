package edu.lorvero.sss.model.project;

import edu.lorvero.sss.measure.ArcUnits;
import edu.lorvero.sss.measure.LinearVelocityUnits;
import edu.lorvero.sss.measure.TimeDuration;
import edu.lorvero.sss.measure.TimeUnits;
import edu.lorvero.sss.model.project.scan.Scan;
import edu.lorvero.sss.model.project.scan.ScanIntent;
import edu.lorvero.sss.model.project.scan.ScanMode;
import edu.lorvero.sss.model.project.scan.ScanTimeType;
import edu.lorvero.sss.model.resource.ReceiverBand;
import edu.lorvero.sss.model.resource.Resource;
import edu.lorvero.sss.model.source.Source;

import java.math.BigDecimal;
import java.util.Date;

/** Scheduling blocks and scans for the validation and iteration tests. */
final class ScheduleFixtures {

    /** 2010-01-01 12:00 UT. */
    static final Date START = new Date(1262347200000L);

    private ScheduleFixtures() {
    }

    /**
     * A dynamic block that SchedulingBlockValidator accepts: named, with API and wind limits, a
     * setup scan first, long enough for any slew from the default pointing, and a flux calibration
     * scan.
     */
    static NormalSchedBlock goodBlock() {
        NormalSchedBlock sb = new NormalSchedBlock();
        sb.setName("Good SB");
        sb.setAuthorizedCount(1);
        EnvironmentalConstraints ec = sb.getEnvironmentalConstraints();
        ec.getMaxAllowableApi().set(new BigDecimal("10"), ArcUnits.DEGREE);
        ec.getMaxAllowableWindSpeed().set(new BigDecimal("5"), LinearVelocityUnits.METERS_PER_SECOND);
        sb.getScanLoop().add(scan("J1331+3030", ScanIntent.SET_ATTENUATOR_GAIN, 600));
        sb.getScanLoop().add(scan("3C286", ScanIntent.CALIBRATE_FLUX_DENSITY_SCALE, 60));
        return sb;
    }

    /** A standard scan of the named source with one intent, an X band resource and a UT duration. */
    static Scan scan(String sourceName, ScanIntent intent, int seconds) {
        Scan scan = Scan.createFor(ScanMode.STANDARD_OBSERVING);
        scan.getIntents().clear();
        scan.getIntents().add(intent);
        scan.setSourceCatalogEntry(new Source(sourceName));
        Resource resource = new Resource("X band");
        resource.getAntennaElectronics().configureFor(ReceiverBand.EVLA_X);
        scan.setResource(resource);
        scan.getTimeSpec().set(ScanTimeType.DURATION_UT, new TimeDuration(Integer.toString(seconds), TimeUnits.SECOND));
        return scan;
    }
}
