/*
 * Builds a block with a setup scan and a flux scan on 3C286's position, followed by a loop L run
 * twice on J1407+2827, all sharing one C-band WIDAR resource, and runs it through two script
 * builders. ObserveScriptBuilder writes the script and one VCI file to a folder; for an invalid
 * block it returns false and keeps its validation failures. EvlaScriptBuilder is driven as the
 * listener of an ObservationIterator and holds the script and VCI text until writeFiles. The
 * expected texts fix the scan numbers, slew and on-source times, source positions in radians, and
 * the BlBP pairs chosen under an ideal or a file-based BlBP status.
 */
package edu.lorvero.sss.model.project;

import static edu.lorvero.sss.model.project.ScheduleFixtures.START;
import static edu.lorvero.sss.model.project.ScheduleFixtures.goodBlock;
import static edu.lorvero.sss.model.project.ScheduleFixtures.scan;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import edu.lorvero.evla.widar.blbpStatus.BlbpStatusFileBasedProvider;
import edu.lorvero.sss.astronomy.DopplerSpecification;
import edu.lorvero.sss.astronomy.SimpleSkyPosition;
import edu.lorvero.sss.measure.Frequency;
import edu.lorvero.sss.measure.FrequencyUnits;
import edu.lorvero.sss.measure.Latitude;
import edu.lorvero.sss.measure.Longitude;
import edu.lorvero.sss.measure.TimeDuration;
import edu.lorvero.sss.measure.TimeUnits;
import edu.lorvero.sss.model.author.ProjectAuthor;
import edu.lorvero.sss.model.project.scan.Scan;
import edu.lorvero.sss.model.project.scan.ScanIntent;
import edu.lorvero.sss.model.project.scan.ScanLoop;
import edu.lorvero.sss.model.resource.CorrelatorName;
import edu.lorvero.sss.model.resource.ReceiverBand;
import edu.lorvero.sss.model.resource.Resource;
import edu.lorvero.sss.model.resource.TuningSpecification;
import edu.lorvero.sss.model.resource.evla.EvlaWidarConfiguration;
import edu.lorvero.sss.model.resource.evla.WidarBaseband;
import edu.lorvero.sss.model.resource.evla.WidarCorrelationProductGroup;
import edu.lorvero.sss.model.resource.evla.WidarSubband;
import edu.lorvero.sss.validation.ValidationFailure;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.SortedMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The OBSERVE and EVLA script builders turning one block (setup and flux scans, then a loop of
 * two target scans, all on one C-band WIDAR setup) into a script and its VCI files.
 */
public class ScriptBuildersTest {

    /**
     * TemporaryFolder gives each test its own folder and removes it afterwards, so files written
     * by different tests never collide.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** C band at 5 and 7 GHz; one 64 MHz subband on A0/C0 with four products on 8 BlBPs. */
    private static Resource widarResource() {
        Resource r = new Resource("C widar");
        // The cast relies on getBackend returning the WIDAR configuration. The baseband and
        // subband settings below are made on this object, and the VCI checks read them back from
        // the resource's output.
        EvlaWidarConfiguration widar = (EvlaWidarConfiguration) r.getBackend(CorrelatorName.WIDAR);
        r.getAntennaElectronics().configureFor(ReceiverBand.EVLA_C);
        r.getAntennaElectronics().tuneTo(null, new TuningSpecification("A0/C0", new Frequency("5.0")),
                                         new TuningSpecification("B0/D0", new Frequency("7.0")));
        WidarBaseband ac = widar.getWidarBaseband("A0/C0");
        // makeNewSubband only creates the subband; addSubband attaches it to the baseband before
        // its first product group is configured.
        WidarSubband sub = ac.makeNewSubband();
        ac.addSubband(sub);
        sub.setBandwidth(new Frequency("64", FrequencyUnits.MEGAHERTZ));
        WidarCorrelationProductGroup pg = (WidarCorrelationProductGroup) sub.getCorrelationProductGroups().get(0);
        pg.addAllAllowablePolarizationProducts();
        pg.setTotalIntegrationTime(new TimeDuration("2.0", TimeUnits.SECOND));
        // Eight BlBPs is what the VCI checks expect: one run of 8 from pair 0 when all BlBPs are
        // good, or 2 + 6 around a bad BlBP 2.
        pg.setBlbpCount(8);
        return r;
    }

    /** Puts the scan's source at the J2000 RA and Dec given in degrees, and gives it the resource. */
    private static Scan at(Scan scan, String ra, String dec, Resource resource) {
        // Changes the scan's source position in place; the cast assumes the position is a
        // SimpleSkyPosition.
        SimpleSkyPosition pos = (SimpleSkyPosition) scan.getSource().getPosition();
        pos.setLongitude(new Longitude(ra));
        pos.setLatitude(new Latitude(dec));
        scan.setResource(resource);
        return scan;
    }

    /** Project TEST-01: 3C286 for setup and flux, then the loop L of 2 on J1407+2827. */
    private static NormalSchedBlock block() {
        Project project = Project.createProject(null);
        project.setProjectCode("TEST-01");
        project.setPrincipalInvestigator(new ProjectAuthor(42L, true));
        ProgramBlock pb = project.createProgramBlock();
        pb.setTimeAllocated(new TimeDuration("1", TimeUnits.HOUR));
        project.addProgramBlock(pb);
        // goodBlock's two scans are reused. Adding the block to this project's program block puts
        // TEST-01 into the script and file names.
        NormalSchedBlock sb = goodBlock();
        pb.addSchedulingBlock(sb);
        Resource widar = widarResource();
        // Both of the first scans get the same coordinates, but the setup scan keeps the name
        // J1331+3030, as the script headers show.
        at((Scan) sb.getScanLoop().getElement(0), "202.7845833", "30.5091667", widar);
        at((Scan) sb.getScanLoop().getElement(1), "202.7845833", "30.5091667", widar);
        ScanLoop loop = new ScanLoop();
        loop.setName("L");
        // The two passes of L become scans 3 and 4, so the script numbers four scans in all.
        loop.setIterationCount(2);
        loop.add(at(scan("J1407+2827", ScanIntent.OBSERVE_TARGET, 120), "211.7517083", "28.4545556", widar));
        sb.getScanLoop().add(loop);
        return sb;
    }

    @Test
    public void observeScriptBuilderWritesTheScriptAndItsVciFilesAndRefusesAnInvalidBlock() throws Exception {
        NormalSchedBlock sb = block();
        ObserveScriptBuilder builder = new ObserveScriptBuilder();
        File dir = tmp.newFolder("out");
        assertTrue(builder.writeTo(dir, sb, START));
        String[] files = dir.list();
        // dir.list returns names in no fixed order, so they are sorted. "." sorts before "_",
        // which puts the .evla script at files[0] and the .vci file at files[1].
        Arrays.sort(files);
        assertEquals(Arrays.asList("TEST-01_sb-1_1.evla", "TEST-01_sb-1_1_scan1.vci"), Arrays.asList(files));
        for (String name : files) {
            // None of the written files may be writable by others.
            assertFalse(Files.getPosixFilePermissions(new File(dir, name).toPath()).contains(PosixFilePermission.OTHERS_WRITE));
        }
        String script = new String(Files.readAllBytes(new File(dir, files[0]).toPath()), StandardCharsets.UTF_8);
        // Only the text before "This File Created" is compared between the written file and
        // generateScript.
        assertEquals(script.substring(0, script.indexOf("This File Created")),
            builder.generateScript(sb, START).substring(0, script.indexOf("This File Created")));
        // The VCI directory is the absolute output folder with a trailing slash, and the VCI file
        // is named after the project, the block and scan 1.
        assertTrue(script.contains("vciDirectory = '" + dir.getAbsolutePath() + "/'\n\nvciFile1 = 'TEST-01_sb-1_1_scan1.vci'"));
        // Positions are in radians: 202.7845833° × π/180 ≈ 3.53926 and 30.5091667° × π/180 ≈
        // 0.53249 for src2. src3 is J1407+2827's 211.7517083° and 28.4545556° converted the same
        // way.
        assertTrue(script.contains("src2 = Source(3.5392586509, 0.5324854110)\nsrc3 = Source(3.6957645066, 0.4966256824)\n"));
        assertTrue(script.contains("src2.setName(\"3C286\")"));
        // Each scan: its number, source, times (sidereal seconds) and, where they change, its intents.
        assertTrue(script.contains("# Scan num. 1, 'J1331+3030', DB ID -1\n# Time: total = 602s, slew = 210s, on source = 392s\n"
            + "intents.addIntent('ScanIntent=\"SYSTEM_CONFIGURATION\"')\n"));
        // The 600 s UT setup scan totals 602 sidereal seconds (600 × 1.00274 ≈ 601.6), of which
        // 210 s are slewing. The flux scan sits at the same position, so it has no slew and all 60
        // s are on source.
        assertTrue(script.contains("# Scan num. 2, '3C286', DB ID -1\n# Time: total = 60s, slew = 0s, on source = 60s\n"
            + "intents.addIntent('ScanIntent=\"CALIBRATE_FLUX\"')\nintents.addIntent('CalibratorCode=\"E\"')\n"
            + "subarray.setSource(src2)\n"));
        // Moving to J1407+2827 takes 31 s of slew out of the 120 s scan, leaving 89 s on source.
        // The second pass stays on the same source, so its slew is 0.
        assertTrue(script.contains("# Scan num. 3, 'J1407+2827', DB ID -1\n# Time: total = 120s, slew = 31s, on source = 89s\n"
            + "intents.addIntent('ScanIntent=\"OBSERVE_TARGET\"')\n"));
        assertTrue(script.contains("# Scan num. 4, 'J1407+2827', DB ID -1\n# Time: total = 120s, slew = 0s, on source = 120s\n"
            + "printTime('startTime=',55197.50902778)\n"));
        assertTrue(script.contains("subarray.setSource(srcLAST)\nsubarray.execute(55197.51041667)\n"));
        String vci = new String(Files.readAllBytes(new File(dir, files[1]).toPath()), StandardCharsets.UTF_8);
        // The activation id matches the VCI file name, and the activation time is START, 12:00 UT.
        assertTrue(vci.contains("activationId=\"TEST-01_sb-1_1_scan1\" activationTime=\"2010-01-01T12:00:00.000Z\""));
        // The subband's 8 BlBPs form one run starting at pair 0 in quadrant 1.
        assertTrue(vci.contains("<widar:blbPair quadrant=\"1\" firstBlbPair=\"0\" numBlbPairs=\"8\"/>"));

        ((Scan) sb.getScanLoop().getElement(1)).setResource(null);
        File refused = tmp.newFolder("refused");
        // With the flux scan's resource removed, writeTo returns false. The builder's failures are
        // the block note, which now counts 4 scans, followed by the scan's own missing-resource
        // message.
        assertFalse(builder.writeTo(refused, sb, START));
        List<String> messages = new ArrayList<String>();
        for (ValidationFailure f : builder.getValidationFailures()) {
            messages.add(f.getDisplayMessage());
        }
        assertEquals(Arrays.asList("Scheduling block 'Good SB' of project 'TEST-01': The current scan, 3C286, has no"
            + " resource. (scan 2 of 4, '3C286')", "No resource has been entered for the scan '3C286'."), messages);
    }

    @Test
    public void observeScriptBuilderTunesEachScanWithScanBoundaryDopplerTracking() throws Exception {
        NormalSchedBlock sb = block();
        sb.setScanBoundaryDopplerTracking(true);
        // The setup scan's resource is the object every scan shares, so editing its tuning specs
        // changes all of them.
        Resource widar = ((Scan) sb.getScanLoop().getElement(0)).getResource();
        for (TuningSpecification ts : widar.getAntennaElectronics().getTuningSpecs()) {
            ts.setRestFrequency(ts.getFrequency());
            ts.setDopplerSpecifications(new DopplerSpecification());
        }
        // With scan-boundary Doppler tracking, a rest frequency and a Doppler specification on
        // each tuning, the script gains LO/IF setups, found here as loif2.
        assertTrue(new ObserveScriptBuilder().generateScript(sb, START).toString().contains("loif2 = LoIfSetup("));
    }

    /**
     * The builder is the iterator's listener, so the script and VCI text build up inside it as the
     * scans are walked.
     */
    private static void iterate(EvlaScriptBuilder builder, NormalSchedBlock sb) throws ScheduleIteratorException {
        ObservationIterator<ObservationIteratorState> iter = new ObservationIterator<ObservationIteratorState>(builder);
        iter.setIterationStart(START);
        iter.go(sb, new ObservationIteratorState());
    }

    @Test
    public void evlaScriptBuilderMakesScriptAndVciWithIdealAndFileBasedBlbpStatus() throws Exception {
        NormalSchedBlock sb = block();
        // The temporary root is given as the output folder, and writeFiles later writes into it.
        EvlaScriptBuilder ideal = new EvlaScriptBuilder(null, null, "test", "1", null, tmp.getRoot().getPath());
        ideal.useIdealBlbpStatus();
        iterate(ideal, sb);
        String script = ideal.getScript().toString();
        assertTrue(script.contains("WIDAR BlBP Status Provider:   Ideal correlator (all BlBPs good)"));
        // Scan 4 is the second pass of loop L and follows that pass's iteration header; this
        // builder labels its times as approximate sidereal.
        assertTrue(script.contains("# ==========| Start iteration 2 of 2 for loop L\n\n\n# Scan num. 4, 'J1407+2827', DB ID -1\n"
            + "# Approx sidereal time: total = 120s, slew = 0s, on source = 120s\n"));
        // This builder ends its VCI names with "_" before ".vci", and it keeps a single VCI
        // message for the block, keyed by that name.
        assertTrue(script.contains("vciFile1 = 'TEST-01_sb-1_1_scan1_.vci'"));
        SortedMap<String, StringBuilder> vci = ideal.getVciMessages();
        assertEquals(Arrays.asList("TEST-01_sb-1_1_scan1_.vci"), Arrays.asList(vci.keySet().toArray()));
        assertTrue(vci.get(vci.firstKey()).toString().contains(
            "<widar:blbPair quadrant=\"1\" firstBlbPair=\"0\" numBlbPairs=\"8\"/>"));
        // writeFiles puts both the script and the VCI file in the root folder given to the
        // constructor.
        assertTrue(ideal.writeFiles());
        assertTrue(new File(tmp.getRoot(), "TEST-01_sb-1_1.evla").exists());
        assertTrue(new File(tmp.getRoot(), "TEST-01_sb-1_1_scan1_.vci").exists());

        // BlBP 2 of quadrant 1 is bad: the 8 BlBPs go around it.
        File quality = tmp.newFile("quality.xml");
        Files.write(quality.toPath(), "<widarBlbpQuality><blbp quadrant='1' index='2' quality='BAD'/></widarBlbpQuality>"
            .getBytes(StandardCharsets.UTF_8));
        BlbpStatusFileBasedProvider status = new BlbpStatusFileBasedProvider();
        // setDataSource returns true for this quality file, and the builder's script then names
        // the file's path as its provider.
        assertTrue(status.setDataSource(quality.getPath()));
        EvlaScriptBuilder actual = new EvlaScriptBuilder();
        actual.setBlbpStatusProvider(status);
        iterate(actual, sb);
        assertTrue(actual.getScript().toString().contains("WIDAR BlBP Status Provider:   " + quality.getPath()));
        String request = actual.getVciMessages().values().iterator().next().toString();
        // Skipping the bad BlBP 2 splits the 8 BlBPs into 2 pairs from 0 and 6 pairs from 3, which
        // adds up to 2 + 6 = 8.
        assertTrue(request.contains("<widar:blbPair quadrant=\"1\" firstBlbPair=\"0\" numBlbPairs=\"2\"/>"
            + "\n                        <widar:blbPair quadrant=\"1\" firstBlbPair=\"3\" numBlbPairs=\"6\"/>"));
    }
}
