/*
 * Checks two things about resources: whether readiness validation passes or fails them, and which
 * resources a catalog and its groups list and find by name. Each resource comes from one helper,
 * which names it, picks its correlator, configures its antenna electronics for the X band and
 * tunes them. The test validates a good and a bad resource, then files the good one directly in a
 * catalog and the bad one in a group under that catalog.
 */
package edu.lorvero.sss.model.resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.lorvero.sss.measure.Frequency;
import edu.lorvero.sss.validation.ValidationFailure;
import edu.lorvero.sss.validation.ValidationPurpose;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ResourceTest {

    private static Resource makeXBandResource(String name, CorrelatorName backend, TuningSpecification... tunings) {
        Resource resource = new Resource(name);
        resource.getBackend(backend);
        // configureFor returns a boolean, so a refused configuration fails the test here rather
        // than showing up later as a tuning error.
        assertTrue(resource.getAntennaElectronics().configureFor(ReceiverBand.EVLA_X));
        // The tunings are varargs, so the bad resource below is tuned on the A0/C0 pair alone.
        resource.getAntennaElectronics().tuneTo(null, tunings);
        return resource;
    }

    @Test
    public void resourceIsValidatedForUseAndFoundInItsCatalog() throws Exception {
        ResourceValidator validator = new ResourceValidator();

        // WIDAR fed by the X band receiver, both 8-bit pairs tuned inside the band: fit for use.
        Resource good = makeXBandResource("X continuum", CorrelatorName.WIDAR,
                                          new TuningSpecification("A0/C0", new Frequency("9.0")),
                                          new TuningSpecification("B0/D0", new Frequency("10.5")));
        // An empty failure list is what counts as fit for CERTIFY_READY_TO_USE.
        assertTrue(validator.validate(good, ValidationPurpose.CERTIFY_READY_TO_USE).isEmpty());

        // The old VLA correlator, and A0/C0 tuned too low for its 1 GHz to fit in the X band.
        Resource bad = makeXBandResource("Too low", CorrelatorName.VLA,
                                         new TuningSpecification("A0/C0", new Frequency("8.0")));
        // Failures are reduced to their display messages so they can be matched as plain text.
        List<String> messages = new ArrayList<String>();
        for (ValidationFailure failure : validator.validate(bad, ValidationPurpose.CERTIFY_READY_TO_USE))
            messages.add(failure.getDisplayMessage());
        assertTrue(messages.contains("You cannot use resource 'Too low' because the EVLA does not support "
                                     + "the VLA Correlator any longer."));
        // The tuning failure is found by content only: any message that names A0/C0 and ends with
        // the configuration tag will do, whatever its exact wording.
        boolean tuningTagged = false;
        for (String message : messages)
            tuningTagged |= message.contains("A0/C0") && message.endsWith(" [Configuration \"Too low\"]");
        // The message list is the assertion text, so a failed run prints every message that came
        // back.
        assertTrue(messages.toString(), tuningTagged);

        // A resource put in a group of the catalog is a resource of the catalog too.
        ResourceCatalog catalog = new ResourceCatalog("Mine");
        catalog.addItem(good);
        ResourceGroup lowOnes = new ResourceGroup(catalog, "Low ones");
        // The bad resource is added only to the group, yet the catalog's list below holds both
        // resources, good first.
        lowOnes.add(bad);
        assertEquals(Arrays.asList(good, bad), catalog.getAllResources());
        assertEquals(Arrays.asList(good), catalog.findResourceByName("X continuum"));
        // The catalog's name search misses on a case difference, while the group's search for "too
        // LOW" still finds "Too low".
        assertTrue(catalog.findResourceByName("x continuum").isEmpty());
        assertEquals(Arrays.asList(bad), lowOnes.getAllResources());
        assertEquals(Arrays.asList(bad), lowOnes.findResourceByName("too LOW"));
    }
}
