/*
 * Tests the WIDAR backend of a resource. makeResource builds a C-band resource, tunes it and gives
 * it one subband, and the tests then read back its settings, validate it for two purposes, clone
 * it, round-trip it through resource XML, and write it as a VCI request that is read back against
 * the schema. makeResource and widarOf are package-visible so that WidarRulesTest can start from
 * the same resource. validate builds a new validator for each call and sets the resource before
 * validating, and worst reduces the failures to one severity.
 */
package edu.lorvero.sss.model.resource.evla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ca.nrc.widar.jaxb.vci.BaseBand;
import ca.nrc.widar.jaxb.vci.BlbPair;
import ca.nrc.widar.jaxb.vci.StationInputOutput;
import ca.nrc.widar.jaxb.vci.SubBand;
import ca.nrc.widar.jaxb.vci.VciRequest;

import edu.lorvero.sss.measure.Frequency;
import edu.lorvero.sss.measure.FrequencyUnits;
import edu.lorvero.sss.measure.TimeDuration;
import edu.lorvero.sss.measure.TimeUnits;
import edu.lorvero.sss.model.resource.CorrelatorName;
import edu.lorvero.sss.model.resource.ReceiverBand;
import edu.lorvero.sss.model.resource.Resource;
import edu.lorvero.sss.model.resource.TuningSpecification;
import edu.lorvero.sss.util.JaxbUtility;
import edu.lorvero.sss.validation.FailureSeverity;
import edu.lorvero.sss.validation.ValidationFailure;
import edu.lorvero.sss.validation.ValidationPurpose;

import java.io.StringReader;
import java.math.BigDecimal;
import java.io.StringWriter;
import java.util.List;

import javax.xml.bind.JAXBException;

import org.junit.Test;

/**
 * Jobs: configuring WIDAR (basebands, subbands, product groups, integration time) and checking it
 * with the validators; writing its VCI request as XML and reading it back.
 */
public class EvlaWidarConfigurationTest {

    /** A C-band resource with A0/C0 at 5 GHz and B0/D0 at 7 GHz, and one subband on A0/C0. */
    static Resource makeResource() {
        // The backend is taken from the resource before the electronics are configured and tuned.
        // The basebands are looked up by name only after tuneTo.
        Resource r = new Resource("widar");
        EvlaWidarConfiguration widar = (EvlaWidarConfiguration) r.getBackend(CorrelatorName.WIDAR);
        r.getAntennaElectronics().configureFor(ReceiverBand.EVLA_C);
        // Frequencies given without units are read as GHz here, so this tunes A0/C0 to 5 GHz and
        // B0/D0 to 7 GHz.
        r.getAntennaElectronics().tuneTo(null, new TuningSpecification("A0/C0", new Frequency("5.0")),
                                         new TuningSpecification("B0/D0", new Frequency("7.0")));
        WidarBaseband ac = widar.getWidarBaseband("A0/C0");
        // makeNewSubband only builds the subband, and addSubband attaches it to the baseband. Only
        // after that is its bandwidth set and its first product group filled in.
        WidarSubband sb = ac.makeNewSubband();
        ac.addSubband(sb);
        sb.setBandwidth(new Frequency("64", FrequencyUnits.MEGAHERTZ));
        // The group list is typed more generally, so the first group is cast to reach the WIDAR
        // setters.
        WidarCorrelationProductGroup pg = (WidarCorrelationProductGroup) sb.getCorrelationProductGroups().get(0);
        pg.addAllAllowablePolarizationProducts();
        pg.setTotalIntegrationTime(new TimeDuration("2.0", TimeUnits.SECOND));
        // Eight BlBPs are asked for here; the XML and VCI tests below expect to find 8 again.
        pg.setBlbpCount(8);
        return r;
    }

    static EvlaWidarConfiguration widarOf(Resource r) {
        return (EvlaWidarConfiguration) r.getBackend(CorrelatorName.WIDAR);
    }

    private static List<ValidationFailure> validate(Resource r, ValidationPurpose purpose) {
        EvlaWidarConfigValidator validator = new EvlaWidarConfigValidator();
        validator.setResource(r);
        return validator.validate(widarOf(r), purpose);
    }

    /**
     * Returns the greatest severity by compareTo, or null when the list is empty.
     */
    private static FailureSeverity worst(List<ValidationFailure> failures) {
        FailureSeverity worst = null;
        for (ValidationFailure f : failures) {
            if (worst == null || f.getSeverity().compareTo(worst) > 0) {
                worst = f.getSeverity();
            }
        }
        return worst;
    }

    @Test
    public void configuresWidarAndValidatesIt() {
        Resource r = makeResource();
        EvlaWidarConfiguration widar = widarOf(r);
        // Tuning gave two pairs, A0/C0 and B0/D0, and each one is a baseband even though only
        // A0/C0 has a subband.
        assertEquals(2, widar.getWidarBasebands().size());
        WidarSubband sb = widar.getWidarBaseband("A0/C0").getWidarSubbands()[0];
        // addAllAllowablePolarizationProducts gave all four products to this dual-polarization
        // pair.
        assertEquals(4, sb.getCorrelationProductGroups().get(0).getPolarizationProducts().size());
        // With 8 BlBPs the group reports 2048 channels, twice the 1024 that WidarRulesTest gets
        // from 4.
        assertEquals(2048, sb.getCorrelationProductGroups().get(0).getSpectralChannels());
        // BigDecimal.compareTo ignores scale, so 2 and 2.0 seconds compare equal where equals
        // would not.
        assertEquals(0, new BigDecimal("2").compareTo(
            sb.getCorrelationProductGroups().get(0).getTotalIntegrationTime().toUnits(TimeUnits.SECOND)));

        // The untouched configuration passes both the backend and the electronics checks with no
        // failures at all.
        assertTrue(validate(r, ValidationPurpose.CERTIFY_READY_TO_USE).isEmpty());
        EvlaAntennaElecValidator elecValidator = new EvlaAntennaElecValidator();
        elecValidator.setResource(r);
        assertTrue(elecValidator.validate(r.getAntennaElectronics(), ValidationPurpose.CERTIFY_READY_TO_USE).isEmpty());

        // A data rate above 60 MB/s may be saved but not used.
        sb.getCorrelationProductGroups().get(0).setTotalIntegrationTime(new TimeDuration("0.05", TimeUnits.SECOND));
        // Cutting the integration time from 2 s to 0.05 s makes dumps 40 times as frequent.
        assertEquals(FailureSeverity.ERROR, worst(validate(r, ValidationPurpose.CERTIFY_READY_TO_USE)));
        assertEquals(FailureSeverity.WARNING, worst(validate(r, ValidationPurpose.SAVE_IN_REPOSITORY)));

        // Without subbands the configuration cannot be used on a scan.
        widar.getWidarBaseband("A0/C0").removeAllSubbands();
        // Ready-to-use certification still fails once A0/C0 has no subbands left.
        assertEquals(FailureSeverity.ERROR, worst(validate(r, ValidationPurpose.CERTIFY_READY_TO_USE)));
    }

    /** A copy given its original's electronics follows their tuning, and so does the original. */
    @Test
    public void copyOnTheSameElectronicsFollowsTheirTuning() {
        Resource r = makeResource();
        EvlaWidarConfiguration copy = widarOf(r).cloneBackend();
        // The clone is attached to the same electronics object as the original, so a single retune
        // reaches both.
        copy.setSignalSource(r.getAntennaElectronics());
        r.getAntennaElectronics().tuneTo(null, new TuningSpecification("A0/C0", new Frequency("6.0")),
                                         new TuningSpecification("B0/D0", new Frequency("7.0")));
        assertTrue(widarOf(r).getWidarBaseband("A0/C0").getProxiedRange().contains(new Frequency("6.0")));
        assertTrue(copy.getWidarBaseband("A0/C0").getProxiedRange().contains(new Frequency("6.0")));
    }

    @Test
    public void resourceReadFromXmlKeepsItsBlbpsAndBasebandInputs() throws Exception {
        Resource r = makeResource();
        WidarSubband before = widarOf(r).getWidarBaseband("A0/C0").getWidarSubbands()[0];
        // Round trip through the resource's own XML form.
        Resource copy = Resource.fromXml(new StringReader(r.toXml()));
        WidarSubband after = widarOf(copy).getWidarBaseband("A0/C0").getWidarSubbands()[0];
        assertEquals(8, after.getBlbpCount());
        // Equal proxied ranges show that the baseband inputs, and with them the tuning, survived
        // the round trip.
        assertEquals(before.getProxiedRange(), after.getProxiedRange());
    }

    @Test
    public void writesVciXmlAndReadsItBack() throws Exception {
        EvlaWidarConfiguration widar = widarOf(makeResource());
        StringWriter xml = new StringWriter();
        widar.writeAsVciTo(xml);

        // The read is checked against the VCI request schema, so a successful read means the
        // output conforms to it.
        VciRequest request = JaxbUtility.getSharedInstance().readObjectAsXmlFrom(
            new StringReader(xml.toString()), VciRequest.class, EvlaWidarConfiguration.getVciRequestSchema());
        assertTrue(xml.toString().contains(" version=\"3.5\""));
        StationInputOutput io = request.getSubArray().getStationInputOutput().get(0);
        // Only A0/C0 has a subband: its two signals cover VCI BB ids 0-3.
        assertEquals(4, io.getBbParams().size());
        // B0/D0 has no subband and so gets no VCI baseband.
        assertEquals(1, io.getBaseBand().size());
        BaseBand bb = io.getBaseBand().get(0);
        assertEquals("A0/C0", bb.getName());
        // Of the ids 0 to 3, input A of this pair is sent as 0 and input B as 2.
        assertEquals(Integer.valueOf(0), bb.getBbA());
        assertEquals(Integer.valueOf(2), bb.getBbB());
        SubBand sb = bb.getSubBand().get(0);
        assertEquals(4, sb.getPolProducts().getPp().size());
        // BlBPs may be sent as several runs, so their lengths are summed to get back the 8 that
        // makeResource set.
        int blbps = 0;
        for (BlbPair pair : sb.getPolProducts().getBlbPair()) {
            blbps += pair.getNumBlbPairs();
        }
        assertEquals(8, blbps);

        // The same configuration again needs no new message.
        assertFalse(VciJaxbUtil.needsNewMessage(request.getSubArray(), widar.toVciRequest().getSubArray()));

        // A request that breaks the schema is not read.
        try {
            // replace changes every "A_B" to "A_X", a correlation type outside the schema, so the
            // read is expected to throw JAXBException.
            JaxbUtility.getSharedInstance().readObjectAsXmlFrom(
                new StringReader(xml.toString().replace("A_B", "A_X")), VciRequest.class,
                EvlaWidarConfiguration.getVciRequestSchema());
            fail("invalid correlation type read");
        } catch (JAXBException expected) {
            // expected
        }
    }
}
