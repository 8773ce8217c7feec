package edu.lorvero.sss.testPgms.m2s;

import edu.lorvero.sss.astronomy.SimpleSkyPosition;
import edu.lorvero.sss.dao.UpdateInterceptor;
import edu.lorvero.sss.dao.project.HibernateProjectDao;
import edu.lorvero.sss.measure.ArcUnits;
import edu.lorvero.sss.measure.Frequency;
import edu.lorvero.sss.measure.FrequencyUnits;
import edu.lorvero.sss.measure.Latitude;
import edu.lorvero.sss.measure.LinearVelocityUnits;
import edu.lorvero.sss.measure.Longitude;
import edu.lorvero.sss.measure.TimeDuration;
import edu.lorvero.sss.measure.TimeUnits;
import edu.lorvero.sss.model.RepositoryException;
import edu.lorvero.sss.model.author.ProjectAuthor;
import edu.lorvero.sss.model.project.EnvironmentalConstraints;
import edu.lorvero.sss.model.project.NormalSchedBlock;
import edu.lorvero.sss.model.project.ProgramBlock;
import edu.lorvero.sss.model.project.Project;
import edu.lorvero.sss.model.project.SchedulingBlock;
import edu.lorvero.sss.model.project.scan.Scan;
import edu.lorvero.sss.model.project.scan.ScanIntent;
import edu.lorvero.sss.model.project.scan.ScanLoop;
import edu.lorvero.sss.model.project.scan.ScanMode;
import edu.lorvero.sss.model.project.scan.ScanTimeType;
import edu.lorvero.sss.model.resource.CorrelatorName;
import edu.lorvero.sss.model.resource.ReceiverBand;
import edu.lorvero.sss.model.resource.Resource;
import edu.lorvero.sss.model.resource.TelescopeConfiguration;
import edu.lorvero.sss.model.resource.TuningSpecification;
import edu.lorvero.sss.model.resource.evla.EvlaWidarConfiguration;
import edu.lorvero.sss.model.resource.evla.WidarBaseband;
import edu.lorvero.sss.model.resource.evla.WidarCorrelationProductGroup;
import edu.lorvero.sss.model.resource.evla.WidarSubband;
import edu.lorvero.sss.model.source.Source;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Puts a project into one of the m2s project databases (prod, test or local, in the folder of
 * -Dsss.db.dir) through HibernateProjectDao, as a user's database holds it: project M2S-01 of PI
 * 1001 (a user of the CAS stand-in) whose program block holds C-band WIDAR scheduling blocks.
 * With no ids it saves the block "Good SB" and the block "No resource", whose flux scan lacks its
 * resource; with ids it saves one good block at each id.
 * <pre>java ... M2sDatabase local|test|prod [id ...]</pre>
 */
public class M2sDatabase {

    /** Saves the project and returns its scheduling blocks' ids. */
    static List<Long> seed(String runType, long... ids) throws RepositoryException {
        Dao dao = new Dao("/project_hibernate_" + runType + ".cfg.xml");
        Project project = new Project();
        project.setProjectCode("M2S-01");
        project.setTitle("Model to script");
        project.setPrincipalInvestigator(new ProjectAuthor(1001L, true));
        ProgramBlock pb = new ProgramBlock();
        pb.getAcceptableConfigurations().add(TelescopeConfiguration.VLA_C);
        project.addProgramBlock(pb);
        if (ids.length == 0) {
            pb.addSchedulingBlock(block("Good SB"));
            NormalSchedBlock bad = block("No resource");
            ((Scan) bad.getScanLoop().getElement(1)).setResource(null);
            pb.addSchedulingBlock(bad);
            dao.save(project);
            dao.commitTransaction();
        }
        for (long id : ids) {
            dao.restartIdsAt(id);
            pb.addSchedulingBlock(block("SB " + id));
            dao.save(project);
            dao.commitTransaction();
        }
        dao.closeSession();
        List<Long> saved = new ArrayList<Long>();
        for (SchedulingBlock sb : pb.getSchedulingBlocks())
            saved.add(sb.getId());
        return saved;
    }

    /** 3C286 for setup and flux density, then a loop of 2 on J1407+2827, all at C band on WIDAR. */
    private static NormalSchedBlock block(String name) {
        NormalSchedBlock sb = new NormalSchedBlock();
        sb.setName(name);
        sb.setAuthorizedCount(1);
        EnvironmentalConstraints ec = sb.getEnvironmentalConstraints();
        ec.getMaxAllowableApi().set(new BigDecimal("10"), ArcUnits.DEGREE);
        ec.getMaxAllowableWindSpeed().set(new BigDecimal("5"), LinearVelocityUnits.METERS_PER_SECOND);
        Resource widar = widarResource();
        sb.getScanLoop().add(scan("J1331+3030", "202.7845833", "30.5091667", ScanIntent.SET_ATTENUATOR_GAIN, 600, widar));
        sb.getScanLoop().add(scan("3C286", "202.7845833", "30.5091667", ScanIntent.CALIBRATE_FLUX_DENSITY_SCALE, 60, widar));
        ScanLoop loop = new ScanLoop();
        loop.setName("L");
        loop.setIterationCount(2);
        loop.add(scan("J1407+2827", "211.7517083", "28.4545556", ScanIntent.OBSERVE_TARGET, 120, widar));
        sb.getScanLoop().add(loop);
        return sb;
    }

    private static Scan scan(String source, String ra, String dec, ScanIntent intent, int seconds, Resource resource) {
        Scan scan = Scan.createFor(ScanMode.STANDARD_OBSERVING);
        scan.getIntents().clear();
        scan.getIntents().add(intent);
        scan.setSourceCatalogEntry(new Source(source));
        SimpleSkyPosition pos = (SimpleSkyPosition) scan.getSource().getPosition();
        pos.setLongitude(new Longitude(ra));
        pos.setLatitude(new Latitude(dec));
        scan.setResource(resource);
        scan.getTimeSpec().set(ScanTimeType.DURATION_UT, new TimeDuration(Integer.toString(seconds), TimeUnits.SECOND));
        return scan;
    }

    /** C band at 5 and 7 GHz; one 64 MHz subband on A0/C0 with four products on 8 BlBPs. */
    private static Resource widarResource() {
        Resource r = new Resource("C widar");
        EvlaWidarConfiguration widar = (EvlaWidarConfiguration) r.getBackend(CorrelatorName.WIDAR);
        r.getAntennaElectronics().configureFor(ReceiverBand.EVLA_C);
        r.getAntennaElectronics().tuneTo(null, new TuningSpecification("A0/C0", new Frequency("5.0")),
                                         new TuningSpecification("B0/D0", new Frequency("7.0")));
        WidarBaseband ac = widar.getWidarBaseband("A0/C0");
        WidarSubband sub = ac.makeNewSubband();
        ac.addSubband(sub);
        sub.setBandwidth(new Frequency("64", FrequencyUnits.MEGAHERTZ));
        WidarCorrelationProductGroup pg = (WidarCorrelationProductGroup) sub.getCorrelationProductGroups().get(0);
        pg.addAllAllowablePolarizationProducts();
        pg.setTotalIntegrationTime(new TimeDuration("2.0", TimeUnits.SECOND));
        pg.setBlbpCount(8);
        return r;
    }

    /** The project DAO, able to set the id that the database gives the next scheduling block. */
    private static class Dao extends HibernateProjectDao {
        Dao(String cfg) {
            super(cfg, new UpdateInterceptor(1L));
        }

        void restartIdsAt(long id) throws RepositoryException {
            // DDL takes no parameters; the id is a number.
            getSession().createSQLQuery("ALTER TABLE schedblock ALTER COLUMN id RESTART WITH " + id).executeUpdate();
        }
    }

    public static void main(String[] args) throws Exception {
        long[] ids = new long[args.length - 1];
        for (int i = 1; i < args.length; i++)
            ids[i - 1] = Long.parseLong(args[i]);
        System.out.println("Project M2S-01 saved to the " + args[0] + " database; scheduling block ids " + seed(args[0], ids));
    }
}
