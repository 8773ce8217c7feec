package edu.lorvero.sss.model.resource;

import edu.lorvero.sss.geom.EarthPosition;
import edu.lorvero.sss.measure.FrequencyRange;
import edu.lorvero.sss.model.resource.evla.EvlaAntennaElecValidator;
import edu.lorvero.sss.model.resource.evla.EvlaAntennaElectronics;
import edu.lorvero.sss.util.EnumerationUtility;
import edu.lorvero.sss.validation.Validator;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * The telescopes a resource can be made for, with their location, receivers and backends.
 */
public enum TelescopeType implements ReceiverProvider {
    EVLA;

    public static TelescopeType getDefault() {
        return EVLA;
    }

    public EarthPosition getLocation() {
        return EarthPosition.VLA();
    }

    /** A new set of this telescope's receivers, from low to high frequency. */
    public Set<ReceiverBand> getReceivers() {
        return EnumSet.range(ReceiverBand.EVLA_4, ReceiverBand.EVLA_Q);
    }

    /** The sets of more than one receiver that may be used at once: only 4 and P together. */
    public List<Set<ReceiverBand>> getValidReceiverCombinations() {
        List<Set<ReceiverBand>> combos = new ArrayList<Set<ReceiverBand>>();
        combos.add(EnumSet.of(ReceiverBand.EVLA_4, ReceiverBand.EVLA_P));
        return combos;
    }

    public ReceiverBand selectBestReceiverFor(FrequencyRange range) {
        return new SimpleReceiverSelector(this).selectBestReceiverFor(range);
    }

    /** A new list of the backends this telescope supports, preferred first. */
    public List<CorrelatorName> getBackendTypes() {
        return CorrelatorConfiguration.getSupportedCorrelators();
    }

    public AntennaElectronics makeElectronics() {
        return new EvlaAntennaElectronics();
    }

    public Validator makeTuningSpecValidator() {
        return new EvlaAntennaElecValidator();
    }

    @Override
    public String toString() {
        return EnumerationUtility.getSharedInstance().enumToUpperString(this);
    }

    public static TelescopeType fromString(String text) {
        return EnumerationUtility.getSharedInstance().enumFromString(TelescopeType.class, text);
    }
}
