/*
 * Turns a Vex2Opt XML document into EVLA Resource objects and collects an error message for
 * anything that cannot be honoured. read parses the XML into a Vex2Opt tree and passes each
 * SimpleResource to configureResource. That method builds a Resource and tunes its antenna
 * electronics from the baseband centers of the first correlator mode it finds. It then builds
 * WIDAR subbands into wsbMap, adds them to the basebands and checks baseline board pair
 * allocation. The helpers share per-resource fields set at the start of configureResource, so they
 * only work during that call. A resource that caused any new error is dropped.
 */
package edu.lorvero.sss.model.resource.evla;

import ca.nrc.widar.jaxb.vci.Vdif;

import edu.lorvero.sss.astronomy.StokesParameter;
import edu.lorvero.sss.measure.Frequency;
import edu.lorvero.sss.measure.FrequencyUnits;
import edu.lorvero.sss.measure.TimeDuration;
import edu.lorvero.sss.measure.TimeUnits;
import edu.lorvero.sss.model.resource.CorrelationProductGroup;
import edu.lorvero.sss.model.resource.CorrelatorName;
import edu.lorvero.sss.model.resource.CorrelatorSubband;
import edu.lorvero.sss.model.resource.CorrelatorSubbandVisitor;
import edu.lorvero.sss.model.resource.ReceiverBand;
import edu.lorvero.sss.model.resource.Resource;
import edu.lorvero.sss.model.resource.TelescopeType;
import edu.lorvero.sss.vex2opt.EightAndThreeBit;
import edu.lorvero.sss.vex2opt.EightBit;
import edu.lorvero.sss.vex2opt.EightBitBaseband;
import edu.lorvero.sss.vex2opt.PolarizationProduct;
import edu.lorvero.sss.vex2opt.SimpleResource;
import edu.lorvero.sss.vex2opt.Subband;
import edu.lorvero.sss.vex2opt.ThreeAndEightBit;
import edu.lorvero.sss.vex2opt.ThreeBit;
import edu.lorvero.sss.vex2opt.ThreeBitBaseband;
import edu.lorvero.sss.vex2opt.Vex2Opt;
import edu.lorvero.sss.vex2opt.Vex2OptUtil;

import java.io.Reader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * One reader holds results across a whole read call and per-resource scratch fields that are valid
 * only inside configureResource.
 */
@SuppressWarnings("javadoc")
class Vex2OptXmlReader extends Vex2OptReader {

    private static final Logger LOG = Logger.getLogger(Vex2OptXmlReader.class);

    /**
     * Only resources that were configured without adding any error end up here; emptied in place
     * by reset at the start of each read.
     */
    private List<Resource> goodResources;
    private List<String> errors;
    /**
     * Stays -1 until a document parses; then it holds the version taken from the parsed root.
     */
    private int versionRead;

    // Resource-by-resource handoffs:
    private boolean arraySumming;
    /**
     * Integration time of the resource being configured; it must be set before makeSubbands runs,
     * because makeSubband copies it into every correlation product group.
     */
    private TimeDuration tInt;

    /**
     * Taken from the new Resource in initResource and used by the mode handlers to tune the LOs;
     * null between resources.
     */
    private EvlaAntennaElectronics antElec;
    /**
     * WIDAR backend of the resource being configured; supplies basebands by name and the baseline
     * board pool.
     */
    private EvlaWidarConfiguration widar;
    /**
     * Supplies the resource name used to prefix every error message written while this resource is
     * configured.
     */
    private SimpleResource currentVexResource;
    // baseband name -> [ subband ]
    private Map<String, List<WidarSubband>> wsbMap;

    /**
     * A version of -1 marks that nothing has been read yet.
     */
    Vex2OptXmlReader() {
        goodResources = new ArrayList<Resource>();
        errors = new ArrayList<String>();
        versionRead = -1;
    }

    /**
     * Clears the existing lists instead of replacing them, so each read starts with no resources,
     * no errors and an unread version.
     */
    private void reset() {
        fetchResourceList().clear();
        fetchErrorList().clear();
        setVersionRead(-1);
    }

    @Override
    public int getVersionRead() {
        return versionRead;
    }

    private void setVersionRead(int i) {
        versionRead = i;
    }

    private List<Resource> fetchResourceList() {
        return goodResources;
    }

    private List<String> fetchErrorList() {
        return errors;
    }

    @Override
    List<Resource> getResources() {
        // Returns a copy, so a caller changing the returned list does not change the reader's own
        // list.
        return new ArrayList<Resource>(fetchResourceList());
    }

    @Override
    List<String> getErrors() {
        return new ArrayList<String>(fetchErrorList());
    }

    @Override
    boolean foundError() {
        // True when at least one message was recorded by the last read.
        return !fetchErrorList().isEmpty();
    }

    @Override
    boolean read(Reader in) {
        // Without this reset, resources and errors from an earlier read would mix with this one.
        reset();
        Vex2Opt root = xmlToObject(in);
        // A null root means xmlToObject has already recorded why; the version stays -1.
        if (root == null) {
            return false;
        }
        setVersionRead(root.getVersion());

        // Resources are configured one by one; a failed one is skipped, but its errors stay, so
        // read returns false even when other resources were accepted.
        for (SimpleResource simpleResource : root.getResource()) {
            Resource resource = configureResource(simpleResource);
            if (resource != null) {
                fetchResourceList().add(resource);
            }
        }

        return fetchErrorList().isEmpty();
    }

    /**
     * Two stages, getting the utility and parsing; a failure in either is recorded as an error and
     * logged rather than thrown, and the result is then null.
     */
    private Vex2Opt xmlToObject(Reader source) {
        Vex2Opt root = null;
        Vex2OptUtil vexUtil = null;
        try {
            vexUtil = Vex2OptUtil.getInstance();
        } catch (Exception ex) {
            fetchErrorList().add("Could not create Vex2OptUtil.  Msg = " + ex.getMessage());
            LOG.error(ex);
        }
        if (vexUtil != null) {
            try {
                root = vexUtil.readFrom(source);
            } catch (Exception ex) {
                String msg = null;
                // Walks the cause chain to the first throwable that has a message, so a wrapper
                // with no message still reports its cause's text; if no throwable in the chain has
                // one, msg stays null and the text ends in "null".
                for (Throwable t = ex; t != null && (msg = t.getMessage()) == null; t = t.getCause()) {}
                fetchErrorList().add("Problem converting XML to object.  Msg = " + msg);
                LOG.error(ex);
            }
        }
        return root;
    }

    /**
     * The error count taken here is compared at the end: for example 2 errors before and 3 after
     * means this resource failed and null is returned.
     */
    private Resource configureResource(SimpleResource sr) {
        currentVexResource = sr;
        int errorCount = fetchErrorList().size();
        // A fresh map per resource keeps subbands of one resource from reaching another's
        // basebands.
        wsbMap = new HashMap<String, List<WidarSubband>>();

        // Must run before the mode handlers, because it sets widar and antElec, which they use.
        Resource r = initResource(sr.getName(), sr.getBand());
        arraySumming = sr.isArraySumming();

        // Fetch integration time, default to 1 second
        Double seconds = sr.getTInt();
        // A missing integration time defaults to 1 second.
        if (seconds == null) {
            seconds = Double.valueOf(1);
        }
        // BigDecimal.valueOf(double) goes through the double's shortest string form, so 0.1
        // becomes exactly 0.1, not its binary expansion.
        tInt = new TimeDuration(BigDecimal.valueOf(seconds.doubleValue()), TimeUnits.SECOND);

        // Switch on correlator mode.
        if (sr.getEightBit() != null) {
            // The modes are tested in a fixed order and only the first one present is used; any
            // later mode elements in the same resource are ignored.
            twoByEight(sr.getEightBit());
        } else if (sr.getThreeBit() != null) {
            fourByThree(sr.getThreeBit());
        } else if (sr.getEightAndThreeBit() != null) {
            eightAndThree(sr.getEightAndThreeBit());
        } else if (sr.getThreeAndEightBit() != null) {
            threeAndEight(sr.getThreeAndEightBit());
        } else {
            // With no mode present the resource gets an error and will be rejected, yet the
            // allocation check below still runs.
            fetchErrorList().add("Resource '" + sr.getName() + "' had no child elements. Skipping.");
        }
        // Runs after all subbands have been added, so every requested pair count is checked
        // against one allocation pass for the whole backend.
        testBlbpAllocation();

        // Null out all the instance data that were specific to this resource
        tInt        = null;
        antElec     = null;
        widar       = null;
        wsbMap      = null;
        currentVexResource = null;

        // Any error recorded since the snapshot rejects the resource, including errors from
        // tuning, products or allocation.
        return (fetchErrorList().size() > errorCount) ? null : r;
    }

    /**
     * The band code gets an "EVLA_" prefix before lookup, so "K" is looked up as "EVLA_K". An
     * unknown band records an error but the resource is still returned, so configuration goes on
     * and the resource is rejected later by the error count.
     */
    private Resource initResource(String name, String bandCode) {
        Resource resource = new Resource(name);
        resource.setTelescope(TelescopeType.EVLA);
        // These casts throw ClassCastException if the backend or electronics object is of another
        // type.
        widar    = (EvlaWidarConfiguration) resource.getBackend(CorrelatorName.WIDAR);
        antElec  = (EvlaAntennaElectronics) resource.getAntennaElectronics();

        ReceiverBand band = ReceiverBand.fromString("EVLA_" + bandCode);
        if (band == null) {
            fetchErrorList().add(
                    "Resource '" + currentVexResource.getName() + "': could not find receiver band '" + bandCode + "'.");
        } else {
            antElec.configureFor(band);
        }

        return resource;
    }

    // Set up a single IF based on the contents of the given two 8-bit baseband nodes.
    private void twoByEight(EightBit bbRoot) {
        // The names line up by index with bbList and bbCenters; a missing center goes to
        // deduceBasebandCenter, which throws and ends the whole read.
        String bbNames[] = new String[] { "A0/C0", "B0/D0" };
        EightBitBaseband bbList[] = new EightBitBaseband[] { bbRoot.getA0C0(), bbRoot.getB0D0() };
        Double bbCenters[] = new Double[bbNames.length];

        // Extract our two sets of subband nodes
        for (int i = 0; i < bbNames.length; ++i) {
            EightBitBaseband bb = bbList[i];
            makeSubbands(bbNames[i], bb.getSubband());
            bbCenters[i] = bb.getCenterGHz();
            if (bbCenters[i] == null) {
                bbCenters[i] = deduceBasebandCenter(wsbMap.get(bbNames[i]));
            }
        }

        // Compute the LO values and set them.
        Frequency ac0 = new Frequency(BigDecimal.valueOf(bbCenters[0].doubleValue()));
        Frequency bd0 = new Frequency(BigDecimal.valueOf(bbCenters[1].doubleValue()));
        // Tuning happens before any subband is added, so subbands are placed against the tuned
        // basebands. Unused basebands are passed to testTuning as null and are not checked.
        antElec.tuneTo(ac0, bd0);
        testTuning(ac0, null, null, bd0, null, null);

        // Add the subbands to the basebands
        for (String bbName : bbNames) {
            // Every name here has an entry in wsbMap because the loop above called makeSubbands
            // for each one.
            addSubbandsToBaseband(widar.getWidarBaseband(bbName), wsbMap.get(bbName));
        }
    }

    // Set up two IFs based on the contents of the given four 3-bit baseband nodes.
    private void fourByThree(ThreeBit bbRoot) {
        // The order matters: indexes 0 to 3 become ac1, ac2, bd1 and bd2 in the tuneTo call below.
        String bbNames[] = new String[] { "A1/C1", "A2/C2", "B1/D1", "B2/D2" };
        ThreeBitBaseband bbList[] = new ThreeBitBaseband[] {
                bbRoot.getA1C1(),
                bbRoot.getA2C2(),
                bbRoot.getB1D1(),
                bbRoot.getB2D2()
        };
        Double bbCenters[] = new Double[bbNames.length];

        // Extract our four sets of subband nodes
        for (int i = 0; i < bbNames.length; ++i) {
            ThreeBitBaseband bb = bbList[i];
            makeSubbands(bbNames[i], bb.getSubband());
            bbCenters[i] = bb.getCenterGHz();
            if (bbCenters[i] == null) {
                bbCenters[i] = deduceBasebandCenter(wsbMap.get(bbNames[i]));
            }
        }

        // Compute the LO values and set them.
        Frequency ac1 = new Frequency(BigDecimal.valueOf(bbCenters[0].doubleValue()));
        Frequency ac2 = new Frequency(BigDecimal.valueOf(bbCenters[1].doubleValue()));
        Frequency bd1 = new Frequency(BigDecimal.valueOf(bbCenters[2].doubleValue()));
        Frequency bd2 = new Frequency(BigDecimal.valueOf(bbCenters[3].doubleValue()));
        // Two 3-bit centers per IF: A/C gets ac1 and ac2, B/D gets bd1 and bd2.
        antElec.tuneTo(ac1, ac2, bd1, bd2);
        testTuning(null, ac1, ac2, null, bd1, bd2);

        // Add the subbands to the basebands
        for (String bbName : bbNames) {
            addSubbandsToBaseband(widar.getWidarBaseband(bbName), wsbMap.get(bbName));
        }
    }

    // Set up two IFs based on the contents of the given three baseband nodes,
    // two of which are 3-bit and the third is 8-bit.
    private void eightAndThree(EightAndThreeBit bbRoot) {
        // The 8-bit baseband is on the A/C side and the two 3-bit basebands are on the B/D side.
        String name8Bit = "A0/C0";
        String name3Bit1 = "B1/D1";
        String name3Bit2 = "B2/D2";

        // Extract our three sets of subband nodes and their center freqs.
        EightBitBaseband vexA0C0 = bbRoot.getA0C0();
        ThreeBitBaseband vexB1D1 = bbRoot.getB1D1();
        ThreeBitBaseband vexB2D2 = bbRoot.getB2D2();
        makeSubbands(name8Bit, vexA0C0.getSubband());
        makeSubbands(name3Bit1, vexB1D1.getSubband());
        makeSubbands(name3Bit2, vexB2D2.getSubband());
        Double centerAC  = vexA0C0.getCenterGHz();
        Double centerBD1 = vexB1D1.getCenterGHz();
        Double centerBD2 = vexB2D2.getCenterGHz();
        if (centerAC == null) {
            centerAC = deduceBasebandCenter(wsbMap.get(name8Bit));
        }
        if (centerBD1 == null) {
            centerBD1 = deduceBasebandCenter(wsbMap.get(name3Bit1));
        }
        if (centerBD2 == null) {
            centerBD2 = deduceBasebandCenter(wsbMap.get(name3Bit2));
        }

        Frequency ac0  = new Frequency(BigDecimal.valueOf(centerAC.doubleValue()));
        Frequency bd1  = new Frequency(BigDecimal.valueOf(centerBD1.doubleValue()));
        Frequency bd2  = new Frequency(BigDecimal.valueOf(centerBD2.doubleValue()));
        // The two 3-bit centers come first and the 8-bit center last, with true; threeAndEight
        // uses the same order with false.
        antElec.tuneTo(bd1, bd2, ac0, true);
        testTuning(ac0, null, null, null, bd1, bd2);

        addSubbandsToBaseband(widar.getWidarBaseband(name8Bit), wsbMap.get(name8Bit));
        addSubbandsToBaseband(widar.getWidarBaseband(name3Bit1), wsbMap.get(name3Bit1));
        addSubbandsToBaseband(widar.getWidarBaseband(name3Bit2), wsbMap.get(name3Bit2));
    }

    // Set up two IFs based on the contents of the given three baseband nodes,
    // two of which are 3-bit and the third is 8-bit.
    private void threeAndEight(ThreeAndEightBit bbRoot) {
        // Mirror of eightAndThree: the 3-bit pair is on A/C and the 8-bit baseband is on B/D.
        String name3Bit1 = "A1/C1";
        String name3Bit2 = "A2/C2";
        String name8Bit = "B0/D0";

        // Extract our three sets of subband nodes and their center freqs.
        ThreeBitBaseband vexA1C1 = bbRoot.getA1C1();
        ThreeBitBaseband vexA2C2 = bbRoot.getA2C2();
        EightBitBaseband vexB0D0 = bbRoot.getB0D0();
        makeSubbands(name3Bit1, vexA1C1.getSubband());
        makeSubbands(name3Bit2, vexA2C2.getSubband());
        makeSubbands(name8Bit, vexB0D0.getSubband());
        Double centerAC1 = vexA1C1.getCenterGHz();
        Double centerAC2 = vexA2C2.getCenterGHz();
        Double centerBD  = vexB0D0.getCenterGHz();
        if (centerAC1 == null) {
            centerAC1 = deduceBasebandCenter(wsbMap.get(name3Bit1));
        }
        if (centerAC2 == null) {
            centerAC2 = deduceBasebandCenter(wsbMap.get(name3Bit2));
        }
        if (centerBD == null) {
            centerBD = deduceBasebandCenter(wsbMap.get(name8Bit));
        }

        Frequency ac1 = new Frequency(BigDecimal.valueOf(centerAC1.doubleValue()));
        Frequency ac2 = new Frequency(BigDecimal.valueOf(centerAC2.doubleValue()));
        Frequency bd0 = new Frequency(BigDecimal.valueOf(centerBD.doubleValue()));

        // Same argument order as in eightAndThree (3-bit, 3-bit, 8-bit), but with false.
        antElec.tuneTo(ac1, ac2, bd0, false);
        testTuning(null, ac1, ac2, bd0, null, null);

        addSubbandsToBaseband(widar.getWidarBaseband(name3Bit1), wsbMap.get(name3Bit1));
        addSubbandsToBaseband(widar.getWidarBaseband(name3Bit2), wsbMap.get(name3Bit2));
        addSubbandsToBaseband(widar.getWidarBaseband(name8Bit), wsbMap.get(name8Bit));
    }

    // Would return GHz; currently always fails.
    private double deduceBasebandCenter(List<WidarSubband> subbands) {
        // TODO: handle this a bit more robustly
        throw new RuntimeException(
                "Resource '" + currentVexResource.getName() + "': this parser is not ready to deal w/ missing BB center freqs");
    }

    // Create all the subband children for one baseband node from vex XML
    private void makeSubbands(String bbName, List<Subband> vexSubbands) {
        // Replaces any earlier list stored under the same name; an empty vex list stores an empty
        // list, so nothing is added to that baseband.
        ArrayList<WidarSubband> wsbList = new ArrayList<WidarSubband>();
        for (Subband vexSubband : vexSubbands) {
            wsbList.add(makeSubband(vexSubband));
        }
        wsbMap.put(bbName, wsbList);
    }

    // Create a single subband child for one baseband node from vex XML
    private WidarSubband makeSubband(Subband vexSubband) {
        // Bandwidth is read in MHz; the center uses the one-argument Frequency constructor, like
        // the baseband centers.
        WidarSubband wsb = new WidarSubband();
        wsb.setBandwidth(new Frequency(BigDecimal.valueOf(vexSubband.getBwMHz()), FrequencyUnits.MEGAHERTZ));
        wsb.setCentralProxiedFrequency(new Frequency(BigDecimal.valueOf(vexSubband.getCenterGHz())));

        // Uses the first correlation product group; get(0) throws if the new subband has none.
        WidarCorrelationProductGroup cpg =
                (WidarCorrelationProductGroup) wsb.getCorrelationProductGroups().get(0);
        // Relies on tInt having been set by configureResource before the mode handler ran.
        cpg.setTotalIntegrationTime(tInt);
        // The requested pair count set here is what addSubbandsToBaseband and testBlbpAllocation
        // later compare against.
        cpg.setBlbpCount(vexSubband.getBlbps());
        setProducts(cpg, vexSubband.getProducts());

        // VDIF threads apply only to array-summed subbands; a thread missing from the XML leaves
        // the existing value alone.
        if (arraySumming) {
            Vdif vdif = wsb.overrideDefaultSummedArray(true).getVdif();
            Integer id = vexSubband.getVdifThreadA();
            if (id != null) {
                vdif.setAThread(id);
            }
            id = vexSubband.getVdifThreadB();
            if (id != null) {
                vdif.setBThread(id);
            }
        }
        return wsb;
    }

    /**
     * FULL adds all four cross products, and DUAL adds only LL and RR. Any other value is looked
     * up by its enum constant name, and a name with no match records an error. A null pp makes the
     * switch throw a NullPointerException.
     */
    private void setProducts(CorrelationProductGroup cpg, PolarizationProduct pp) {
        boolean lowBand = false;
        switch (pp) {
        case FULL:
            cpg.addPolarizationProduct(StokesParameter.LL);
            cpg.addPolarizationProduct(StokesParameter.LR);
            cpg.addPolarizationProduct(StokesParameter.RL);
            cpg.addPolarizationProduct(StokesParameter.RR);
            break;
        case DUAL:
            cpg.addPolarizationProduct(StokesParameter.LL);
            cpg.addPolarizationProduct(StokesParameter.RR);
            break;
        default:
            StokesParameter p = StokesParameter.fromString(pp.name());
            if (p != null) {
                cpg.addPolarizationProduct(p);
            } else {
                fetchErrorList().add(
                        "Resource '" + currentVexResource.getName() + "': could not find StokesParameter '" + pp.name() + "'.");
            }
        }
    }

    /**
     * Records each subband's center and pair count, then adds it. If adding moved the center, it
     * removes the subband, puts back the original center, turns on the stage-2 mixer and adds it
     * again. A center still moved after that, or a changed pair count, becomes an error; for
     * example, requesting 4 pairs and getting 2 back is reported.
     */
    private void addSubbandsToBaseband(WidarBaseband bb, List<WidarSubband> subbands) {
        for (WidarSubband wsb : subbands) {
            int blbpBefore = wsb.getBlbpCount(); // jic
            Frequency before = wsb.getProxiedRange().getCenterFrequency();
            bb.addSubband(wsb);
            // First test - did it move?
            Frequency after = wsb.getProxiedRange().getCenterFrequency();
            if (!after.equals(before)) {
                // Try again with Stage2 magic
                bb.removeSubband(wsb);
                // The first add may have shifted the center, so it is reset before retrying.
                wsb.setCentralProxiedFrequency(before);
                wsb.setUseStage2Mixer(true);
                bb.addSubband(wsb);
                after = wsb.getProxiedRange().getCenterFrequency();
            }
            // Did it move?  If so, something is wrong
            if (!after.equals(before)) {
                StringBuilder msg = new StringBuilder("Resource '");
                msg.append(currentVexResource.getName());
                msg.append("', baseband ").append(bb.getName());
                msg.append(": subband center moved from ").append(before.normalize());
                msg.append(" to ").append(after.normalize()).append('.');
                fetchErrorList().add(msg.toString());
            }
            // Did the BLBP count change?  If so, something is wrong
            int blbpAfter = wsb.getBlbpCount();
            // Checked after any retry, so this reports the pair count the subband ended up with.
            if (blbpAfter != blbpBefore) {
                StringBuilder msg = new StringBuilder("Resource '");
                msg.append(currentVexResource.getName());
                msg.append("', baseband ").append(bb.getName());
                msg.append("', subband with center=").append(wsb.getProxiedRange().getCenterFrequency().normalize());
                msg.append(": requested ").append(blbpBefore);
                msg.append(" baseline board pairs but system assigned ").append(blbpAfter);
                msg.append(" when adding this subband to the baseband.");
                fetchErrorList().add(msg.toString());
            }
        }
    }

    // Test whether any of a one or two IF's basebands wound up with center freqs
    // that are different than what the user asked for.
    private void testTuning(Frequency ac0,
                            Frequency ac1,
                            Frequency ac2,
                            Frequency bd0,
                            Frequency bd1,
                            Frequency bd2) {

        // Only non-null frequencies are checked, so each mode passes exactly the basebands it
        // tuned.
        if (ac0 != null) {
            testTuning("A0/C0", ac0);
        }
        if (ac1 != null) {
            testTuning("A1/C1", ac1);
        }
        if (ac2 != null) {
            testTuning("A2/C2", ac2);
        }
        if (bd0 != null) {
            testTuning("B0/D0", bd0);
        }
        if (bd1 != null) {
            testTuning("B1/D1", bd1);
        }
        if (bd2 != null) {
            testTuning("B2/D2", bd2);
        }
    }

    /**
     * Compares the baseband center after tuning with the requested one; a mismatch is reported
     * with both values normalized.
     */
    private void testTuning(String bbName, Frequency expectedCenter) {

        // Get the baseband.  This has to work, or the caller is passing us
        // baseband names that we don't recognize.
        WidarBaseband bb = widar.getWidarBaseband(bbName);
        Frequency actualCenter = bb.getProxiedRange().getCenterFrequency();
        if (!actualCenter.equals(expectedCenter)) {
            StringBuilder msg = new StringBuilder("Resource '");
            msg.append(currentVexResource.getName());
            msg.append("', baseband ").append(bbName);
            msg.append(": attempted to tune center to ").append(expectedCenter.normalize());
            msg.append(" but system tuned it to ").append(actualCenter.normalize());
            msg.append(". This usually means that some aspect of the capabilities");
            msg.append(" of the LO/IF system was violated.");
            fetchErrorList().add(msg.toString());
        }
    }

    /**
     * Lets the baseline board pool assign pairs for the whole backend, then visits every subband
     * and reports each one whose assigned count differs from its requested count.
     */
    private void testBlbpAllocation() {
        BlbpAssignments assignments =
                widar.getBaselineBoardPool().assignBlbpsAndUpdateThisPool();

        widar.host(new CorrelatorSubbandVisitor() {
            // Always false, so the visit never stops early and every subband is checked.
            public boolean isDone() {
                return false;
            }

            public void visit(CorrelatorSubband sb) {
                WidarSubband wsb = (WidarSubband) sb;
                int requested = wsb.getBlbpCount();
                // The assignments object holds the counts from the single allocation run above, so
                // all subbands are judged against the same result.
                int assigned = assignments.getBlbpCountAssigned(wsb);

                if (assigned != requested) {
                    StringBuilder msg = new StringBuilder("Resource '");
                    msg.append(currentVexResource.getName());
                    msg.append("', baseband ").append(wsb.getBaseband().getName());
                    msg.append("', subband with center=").append(wsb.getProxiedRange().getCenterFrequency().normalize());
                    msg.append(": requested ").append(requested);
                    msg.append(" baseline board pairs but system assigned ").append(assigned);
                    msg.append(" during the allocation process.");
                    fetchErrorList().add(msg.toString());
                }
            }
        });
    }
}
