/*
 * Unit tests of the WIDAR rules, built either from hand-made signal pairs or from the resource
 * that EvlaWidarConfigurationTest.makeResource gives. The tests cover integration-time factors and
 * recirculation limits, and channels and correlation types per product. They also cover subband
 * ids and how VCI basebands are split, deep copies and content equality of subbands, and the
 * baseline board pool with its assignment and shedding. The last tests check splitting and
 * re-forming a pair, snapping subbands to the grid, and the OSRO placement and tuning checks.
 */
package edu.lorvero.sss.model.resource.evla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ca.nrc.widar.jaxb.vci.BaseBand;
import ca.nrc.widar.jaxb.vci.BlbPair;
import ca.nrc.widar.jaxb.vci.CorrelationType;
import ca.nrc.widar.jaxb.vci.PolProducts;
import ca.nrc.widar.jaxb.vci.Pp;
import ca.nrc.widar.jaxb.vci.SummedArray;

import edu.lorvero.evla.widar.blbpStatus.BlbpQuality;
import edu.lorvero.evla.widar.blbpStatus.BlbpStatusAllGoodProvider;
import edu.lorvero.sss.astronomy.PolarizationType;
import edu.lorvero.sss.astronomy.StokesParameter;
import edu.lorvero.sss.electronics.DigitalSignal;
import edu.lorvero.sss.electronics.Signal;
import edu.lorvero.sss.measure.Frequency;
import edu.lorvero.sss.measure.FrequencyRange;
import edu.lorvero.sss.measure.FrequencyUnits;
import edu.lorvero.sss.measure.TimeDuration;
import edu.lorvero.sss.measure.TimeUnits;
import edu.lorvero.sss.model.resource.CorrelatorBaseband;
import edu.lorvero.sss.model.resource.ReceiverBand;
import edu.lorvero.sss.model.resource.Resource;
import edu.lorvero.sss.model.resource.TuningSpecification;
import edu.lorvero.sss.validation.FailureSeverity;
import edu.lorvero.sss.validation.ValidationFailure;
import edu.lorvero.sss.validation.ValidationPurpose;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The WIDAR rules that configuring and VCI output rest on: integration time factors, channels per
 * product, subband ids and VCI basebands, and copies of VCI elements.
 */
public class WidarRulesTest {

    private static DigitalSignal signal(String name, PolarizationType pol) {
        // By default the analog range is 4.0 to 5.024 GHz, which is 1.024 GHz wide.
        return signal(name, pol, "5.024");
    }

    private static DigitalSignal signal(String name, PolarizationType pol, String highGhz) {
        // The name passed in is appended to the signal's device path; the pairs below use A0 and
        // C0.
        Signal analog = new Signal(new FrequencyRange(new Frequency("4.0"), new Frequency(highGhz)), pol);
        analog.appendToDevicePath(name);
        return new DigitalSignal(analog, new Frequency("2.048"), 8);
    }

    private static WidarCorrelationProductGroup group(WidarSubband sb) {
        return (WidarCorrelationProductGroup) sb.getCorrelationProductGroups().get(0);
    }

    @Test
    public void integrationTimeFactorsFollowTheTotalTime() {
        // A lone subband with no baseband, whose group starts at a total of 1 s.
        WidarSubband sb = new WidarSubband();
        sb.setBandwidth(new Frequency("16", FrequencyUnits.MEGAHERTZ));
        WidarIntegrationTime t = group(sb).getIntegrationTime();
        // 1 s: 200 us hardware time, cc 2, LTA 2500, CBE 1.
        assertEquals(0, new BigDecimal("200").compareTo(t.getMinimumHardwareIntegrationTime().toUnits(TimeUnits.MICROSECOND)));
        assertEquals(2, t.getCorrelatorChipMultiplier());
        assertEquals(2500, t.getLongTermAccumulatorMultiplier());
        assertEquals(1, t.getBackEndMultiplier());

        // 1.5 s is 3750 cc periods of 400 us: LTA 1875, CBE 2.
        t.setTotalIntegrationTime(new TimeDuration("1.5", TimeUnits.SECOND));
        assertEquals(1875, t.getLongTermAccumulatorMultiplier());
        assertEquals(2, t.getBackEndMultiplier());
        assertEquals(0, new BigDecimal("1.5").compareTo(t.getTotalIntegrationTime().toUnits(TimeUnits.SECOND)));

        // Turning recirculation on halves the cc time and doubles LTA.
        t.setRecirculationFactor(2);
        assertEquals(2, t.getRecirculationFactor());
        assertEquals(1, t.getCorrelatorChipMultiplier());
        assertEquals(3750, t.getLongTermAccumulatorMultiplier());
    }

    @Test
    public void totalTimeIsSetUnderARecirculationFactorOfThree() {
        // 96 MHz of baseband over 32 MHz subbands allow a factor of 3 at most.
        WidarBasebandPair bb = new WidarBasebandPair(signal("A0", PolarizationType.R, "4.096"), signal("C0", PolarizationType.L, "4.096"));
        WidarSubband sb = bb.makeNewSubband();
        bb.addSubband(sb);
        sb.setBandwidth(new Frequency("32", FrequencyUnits.MEGAHERTZ));
        WidarIntegrationTime t = group(sb).getIntegrationTime();
        // A request for 4 is clipped to the maximum of 3 rather than rejected.
        t.setRecirculationFactor(4);
        assertEquals(3, t.getRecirculationFactor());
        t.setTotalIntegrationTime(new TimeDuration("1", TimeUnits.SECOND));
        // The 1 ms tolerance allows the total under factor 3 to come out close to 1 s rather than
        // exact.
        assertEquals(1.0, t.getTotalIntegrationTime().toUnits(TimeUnits.SECOND).doubleValue(), 1e-3);
    }

    @Test
    public void invalidIntegrationTimeIsRejected() {
        // A fresh group starts with an LTA factor of 2500.
        WidarIntegrationTime t = group(new WidarSubband()).getIntegrationTime();
        // 400 us x 5000 is 2 s, above the 1 s LTA limit: rejected, old value kept.
        try {
            // The validating setter throws and leaves the earlier value in place.
            t.setLongTermAccumulatorMultiplierAndValidate(5000);
            fail("LTA time above 1 s accepted");
        } catch (IllegalArgumentException expected) {
            assertEquals(2500, t.getLongTermAccumulatorMultiplier());
        }
        // The plain setter accepts 5000 without checking. The bad state then shows up only when
        // toVci refuses it with IllegalStateException.
        t.setLongTermAccumulatorMultiplier(5000);
        try {
            t.toVci();
            fail("invalid integration time sent to VCI");
        } catch (IllegalStateException expected) {
            // expected
        }
    }

    @Test
    public void channelsAndCorrelationTypesOfProducts() {
        // Here A0 is L and C0 is R, the reverse of the other tests, so the correlation types come
        // out swapped.
        WidarBasebandPair bb = new WidarBasebandPair(signal("A0", PolarizationType.L), signal("C0", PolarizationType.R));
        WidarSubband sb = bb.makeNewSubband();
        bb.addSubband(sb);
        WidarCorrelationProductGroup pg = group(sb);
        pg.addPolarizationProducts(Arrays.asList(StokesParameter.LL, StokesParameter.RR, StokesParameter.RL));
        // setBlbpCount returns the number actually granted, and 4 are granted here.
        assertEquals(4, pg.setBlbpCount(4));

        // 4 BlBPs give 1024 channels; of three products the unpaired one gets twice the others.
        PolProducts vci = pg.toVci();
        // 256 + 256 + 512 = 1024, so all the channels are shared out.
        assertEquals(256, pg.getSpectralChannels(StokesParameter.LL));
        assertEquals(256, pg.getSpectralChannels(StokesParameter.RR));
        assertEquals(512, pg.getSpectralChannels(StokesParameter.RL));

        // Input A is L here, so LL is A_A and RL is B_A.
        assertEquals(3, vci.getPp().size());
        assertEquals(Integer.valueOf(256), channelsOf(vci, CorrelationType.A_A));
        // RR is B_B because input B carries R.
        assertEquals(Integer.valueOf(256), channelsOf(vci, CorrelationType.B_B));
        assertEquals(Integer.valueOf(512), channelsOf(vci, CorrelationType.B_A));
    }

    /**
     * Returns null when no product has that type, which makes the Integer comparison fail.
     */
    private static Integer channelsOf(PolProducts vci, CorrelationType type) {
        for (Pp pp : vci.getPp()) {
            if (pp.getCorrelation() == type) {
                return pp.getSpectralChannels();
            }
        }
        return null;
    }

    @Test
    public void subbandIdsAndVciBasebands() {
        WidarBasebandPair bb = new WidarBasebandPair(signal("A0", PolarizationType.R), signal("C0", PolarizationType.L));
        // Eighteen 16 MHz subbands, each with one RR product and one BlBP, take ids 0 to 17 in the
        // order they are added.
        WidarSubband[] sbs = new WidarSubband[18];
        for (int i = 0; i < sbs.length; i++) {
            sbs[i] = bb.makeNewSubband();
            sbs[i].setBandwidth(new Frequency("16", FrequencyUnits.MEGAHERTZ));
            bb.addSubband(sbs[i]);
            group(sbs[i]).addPolarizationProduct(StokesParameter.RR);
            group(sbs[i]).setBlbpCount(1);
        }
        assertEquals(17, sbs[17].getSbId());

        // A freed id is the lowest free one, so the next subband takes it.
        bb.removeSubband(sbs[3]);
        WidarSubband again = bb.makeNewSubband();
        bb.addSubband(again);
        assertEquals(3, again.getSbId());
        group(again).addPolarizationProduct(StokesParameter.RR);
        group(again).setBlbpCount(1);

        // Ids 16 and 17 go to a second VCI baseband, sent as 0 and 1, with the second BB ids.
        BaseBand[] vci = bb.toVci();
        assertEquals(2, vci.length);
        assertEquals(16, vci[0].getSubBand().size());
        assertEquals(2, vci[1].getSubBand().size());
        // The second VCI baseband is sent with BB ids 1 and 3, where the first uses 0 and 2.
        assertEquals(Integer.valueOf(0), vci[0].getBbA());
        assertEquals(Integer.valueOf(2), vci[0].getBbB());
        assertEquals(Integer.valueOf(1), vci[1].getBbA());
        assertEquals(Integer.valueOf(3), vci[1].getBbB());
        // Ids 16 and 17 are renumbered below 2 within the second VCI baseband.
        assertTrue(vci[1].getSubBand().get(0).getSbid() < 2 && vci[1].getSubBand().get(1).getSbid() < 2);
    }

    @Test
    public void subbandIdBeyondTheTrackerIsReplaced() {
        WidarBasebandPair bb = new WidarBasebandPair(signal("A0", PolarizationType.R), signal("C0", PolarizationType.L));
        WidarSubband sb = bb.makeNewSubband();
        // An id of 40 lies outside the range the baseband tracks, so addSubband replaces it with
        // the lowest free id, 0.
        sb.setSbId(40);
        bb.addSubband(sb);
        assertEquals(0, sb.getSbId());
    }

    @Test
    public void vciElementsAreCopiedAndComparedByContent() {
        WidarSubband sb = new WidarSubband();
        // Enabling array 1 returns its SummedArray, which the test then edits through the returned
        // object.
        SummedArray sa = sb.overrideDefaultSummedArray(true, 1);
        assertEquals(101, sa.getSid());
        sa.getVdif().setAThread(7);

        // A clone equals the original by content and has the same hash code.
        WidarSubband copy = sb.clone();
        assertEquals(sb, copy);
        assertEquals(sb.hashCode(), copy.hashCode());
        // Changing the clone's array breaks equality, so the clone holds its own copy of the
        // summed array.
        copy.getSummedArray(1).getVdif().setAThread(8);
        assertFalse(sb.equals(copy));
        // Array 0 was never enabled, so the copy has none.
        assertNull(copy.getSummedArray(0));

        // Turned off and on again, the edited array comes back.
        sb.overrideDefaultSummedArray(false, 1);
        assertNull(sb.getSummedArray(1));
        // The array returned on re-enabling matches the edited one, thread 7 included.
        assertTrue(VciJaxbUtil.testEquality(sa, sb.overrideDefaultSummedArray(true, 1)));
    }

    /** A copy's bandwidths follow the copy's own requantization, not the original's. */
    @Test
    public void copiedSubbandSnapsBandwidthByItsOwnRules() {
        // The clone is changed after copying, so it has to use its own requantization value when
        // it snaps the bandwidth.
        WidarSubband copy = new WidarSubband().clone();
        copy.setRequantization(7);
        copy.setBandwidth(new Frequency("128", FrequencyUnits.MEGAHERTZ));
        assertEquals(new Frequency("64", FrequencyUnits.MEGAHERTZ), copy.getBandwidth());
    }

    @Test
    public void baselineBoardPairsAreOwnedAssignedAndGivenUp() {
        // The A0/C0 subband from makeResource already owns 8 BlBPs.
        Resource r = EvlaWidarConfigurationTest.makeResource();
        EvlaWidarConfiguration widar = EvlaWidarConfigurationTest.widarOf(r);
        WidarBaseband bd = widar.getWidarBaseband("B0/D0");
        WidarSubband[] sbs = { bd.makeNewSubband(), bd.makeNewSubband() };
        for (int i = 0; i < sbs.length; i++) {
            bd.addSubband(sbs[i]);
            group(sbs[i]).addPolarizationProduct(StokesParameter.RR);
            // Priorities 1 and 2 decide which subband is dropped first when boards run short.
            sbs[i].setPriority(i + 1);
        }
        // 8 of the 64 are owned on A0/C0; the pool gives no more than it has.
        assertEquals(40, group(sbs[0]).setBlbpCount(40));
        // 8 + 40 leaves 16 of the 64, so a request for 30 gets 16.
        assertEquals(16, group(sbs[1]).setBlbpCount(30));
        assertEquals(64, widar.getBaselineBoardPool().getBlbpsOwned());
        // Shrinking to 10 frees 30 boards: 8 + 10 + 16 = 34 owned.
        assertEquals(10, group(sbs[0]).setBlbpCount(10));
        assertEquals(34, widar.getBaselineBoardPool().getBlbpsOwned());

        // Bad boards are skipped; the subband that comes up short fails the allocation check.
        final List<Integer> bad = Arrays.asList(3, 17, 18);
        widar.getBaselineBoardPool().setBlbpStatusProvider(new BlbpStatusAllGoodProvider() {
            @Override
            public BlbpQuality getQuality(int quadrant, int blbp) {
                // The board index is (quadrant - 1) × 16 + blbp, so 3, 17 and 18 are marked bad.
                return bad.contains((quadrant - 1) * 16 + blbp) ? BlbpQuality.BAD : BlbpQuality.GOOD;
            }
        });
        // 30 boards are free, so 16 + 30 = 46 can be granted.
        assertEquals(46, group(sbs[1]).setBlbpCount(46));
        BlbpAssignments assigned = widar.getBaselineBoardPool().assignBlbps();
        assertEquals(8, assigned.getBlbpCountAssigned(widar.getWidarBaseband("A0/C0").getWidarSubbands()[0]));
        assertEquals(10, assigned.getBlbpCountAssigned(sbs[0]));
        // Three bad boards are skipped: 46 - 3 = 43 are assigned, and one message reports the
        // shortfall.
        assertEquals(43, assigned.getBlbpCountAssigned(sbs[1]));
        assertEquals(1, assigned.getMessages().size());
        // This validator has no resource set.
        List<ValidationFailure> failures = new EvlaWidarConfigValidator().validate(widar, ValidationPurpose.CERTIFY_READY_TO_USE);
        assertEquals(FailureSeverity.ERROR, failures.get(failures.size() - 1).getSeverity());
        assertEquals(FailureSeverity.WARNING, failures.get(0).getSeverity());

        // The runs of the first subband's boards stop at bad boards.
        List<BlbPair> runs = new ArrayList<BlbPair>();
        BaseBand vciBB = widar.getWidarBaseband("A0/C0").toVci()[0];
        assigned.appendTo(runs, vciBB, vciBB.getSubBand().get(0));
        assertEquals(2, runs.size());
        // Board 3 is bad, so the first run holds 3 pairs and the next one starts at 4.
        assertEquals(3, runs.get(0).getNumBlbPairs());
        assertEquals(4, runs.get(1).getFirstBlbPair());

        // Short of boards, the subband of largest priority value goes first.
        assertEquals(1, widar.liveWith(20));
        assertEquals(1, bd.getSubbandCount());
        assertEquals(sbs[0], bd.getWidarSubbands()[0]);
    }

    @Test
    public void pairsSplitIntoPartneredSingletsAndFormAgain() {
        Resource r = EvlaWidarConfigurationTest.makeResource();
        EvlaWidarConfiguration widar = EvlaWidarConfigurationTest.widarOf(r);
        // Splitting replaces the pair with singlets A0 and C0 at its place in the list.
        widar.splitBasebandPair((WidarBasebandPair) widar.getWidarBaseband("A0/C0"));
        List<String> names = new ArrayList<String>();
        for (CorrelatorBaseband bb : widar.getBasebands()) {
            names.add(bb.getName());
        }
        assertEquals(Arrays.asList("A0", "C0", "B0/D0"), names);
        WidarBasebandSinglet c0 = (WidarBasebandSinglet) widar.getWidarBaseband("C0");
        assertTrue(c0.isPartnerOf(widar.getWidarBaseband("A0")));
        // The pair's one subband is now counted on C0.
        assertEquals(1, c0.getSubbandCount());
        BaseBand vci = c0.toVci()[0];
        // The C0 singlet is sent with the id 2 that C0 had as input B of the pair, and it has no
        // second input.
        assertEquals(Integer.valueOf(2), vci.getBbA());
        assertNull(vci.getBbB());

        // Retuning keeps the split; forming the pair again brings the subband back.
        r.getAntennaElectronics().tuneTo(null, r.getAntennaElectronics().getTuningSpecs().toArray(
            new TuningSpecification[0]));
        assertNull(widar.getWidarBaseband("A0/C0"));
        // Forming the pair again starting from C0 removes both singlets and puts the subband back
        // on A0/C0.
        widar.formPairWithPartner((WidarBasebandSinglet) widar.getWidarBaseband("C0"));
        assertEquals(2, widar.getBasebands().size());
        assertEquals(1, widar.getWidarBaseband("A0/C0").getSubbandCount());
        assertNull(widar.getWidarBaseband("C0"));
    }

    @Test
    public void subbandsStayInTheirGridCell() {
        // The subband from makeResource is 64 MHz wide.
        WidarBaseband ac = EvlaWidarConfigurationTest.widarOf(EvlaWidarConfigurationTest.makeResource())
            .getWidarBaseband("A0/C0");
        WidarSubband sb = ac.getWidarSubbands()[0];
        // Without the second mixer the center snaps to the middle of its bandwidth-sized cell.
        sb.setBandwidth(new Frequency("8", FrequencyUnits.MEGAHERTZ));
        sb.setCentralFrequency(new Frequency("13", FrequencyUnits.MEGAHERTZ));
        // The 8 MHz cells are 0-8 and 8-16; 13 MHz falls in the second, whose middle is 12.
        assertEquals(new Frequency("12", FrequencyUnits.MEGAHERTZ), sb.getCentralFrequency());
        // With it the subband is pulled back inside the 128 MHz grid cell, keeping its width.
        sb.setBandwidth(new Frequency("16", FrequencyUnits.MEGAHERTZ));
        sb.setUseStage2Mixer(true);
        sb.setCentralFrequency(new Frequency("4", FrequencyUnits.MEGAHERTZ));
        // Centred at 4 MHz, the subband would span -4 to 12 MHz, so it is moved to 0-16.
        assertEquals(new FrequencyRange(new Frequency("0", FrequencyUnits.MEGAHERTZ),
                                        new Frequency("16", FrequencyUnits.MEGAHERTZ)), sb.getFrequencyRange());
        sb.setCentralFrequency(new Frequency("125", FrequencyUnits.MEGAHERTZ));
        // Centred at 125 MHz, the subband would span 117 to 133 MHz, so it is pulled back to
        // 112-128, centred at 120.
        assertEquals(new Frequency("120", FrequencyUnits.MEGAHERTZ), sb.getCentralFrequency());
        // 128 MHz over 16 MHz subbands allows a factor of 8, by the same rule that gives 3 for 96
        // over 32.
        assertEquals(8, group(sb).getIntegrationTime().getMaximumRecirculationFactor());
    }

    @Test
    public void osroChecksFollowTheTuningSpecification() {
        Resource r = new Resource("osro");
        // The OSRO checks apply to resources whose UI user value is OSRO.
        r.getUserDefinedValues().put("UI", "OSRO");
        EvlaWidarConfiguration widar = EvlaWidarConfigurationTest.widarOf(r);
        r.getAntennaElectronics().configureFor(ReceiverBand.EVLA_C);
        TuningSpecification ac = new TuningSpecification("A0/C0", new Frequency("5.0"));
        TuningSpecification bd = new TuningSpecification("B0/D0", new Frequency("5.005"));
        // An offset of 64 MHz stands for one 128 MHz subband centred on the frequency.
        ac.setOffsetFromCenter(new Frequency("64", FrequencyUnits.MEGAHERTZ));
        bd.setOffsetFromCenter(new Frequency("64", FrequencyUnits.MEGAHERTZ));
        r.getAntennaElectronics().tuneTo(null, ac, bd);
        WidarBaseband bb = widar.getWidarBaseband("A0/C0");
        WidarSubband sb = bb.makeNewSubband();
        bb.addSubband(sb);
        // A subband centred on the tuned 5.0 GHz matches the one 128 MHz subband that the offset
        // describes.
        sb.setCentralProxiedFrequency(new Frequency("5.0"));
        OsroSubbandPlacementValidator placement = new OsroSubbandPlacementValidator();
        placement.setResource(r);
        assertTrue(placement.validate(widar, ValidationPurpose.CERTIFY_READY_TO_USE).isEmpty());
        sb.setCentralProxiedFrequency(new Frequency("5.2"));
        // Moving the center 200 MHz off gives exactly one placement failure.
        assertEquals(1, placement.validate(widar, ValidationPurpose.CERTIFY_READY_TO_USE).size());

        EvlaAntennaElecValidator elec = new EvlaAntennaElecValidator();
        elec.setResource(r);
        assertTrue(elec.validate(r.getAntennaElectronics(), ValidationPurpose.CERTIFY_READY_TO_USE).isEmpty());
        // The subband would reach below the 3.8 GHz tuning limit; that stops the other checks.
        ac.setCentralSkyFrequency(new Frequency("3.85"));
        // At 3.85 GHz a subband extending 64 MHz below the center reaches 3.786 GHz.
        bd.setCentralSkyFrequency(new Frequency("3.85"));
        List<ValidationFailure> failures = elec.validate(r.getAntennaElectronics(), ValidationPurpose.CERTIFY_READY_TO_USE);
        assertEquals(1, failures.size());
        assertEquals(FailureSeverity.ERROR, failures.get(0).getSeverity());
    }
}
