package edu.lorvero.sss.model.resource;

import edu.lorvero.sss.electronics.DigitalSignal;

import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.SortedSet;

/**
 * The receivers and signal path of the antennas of a resource, tuned by named tuning
 * specifications. Listeners hear of each execution, after which the output signals may have
 * changed.
 */
public interface AntennaElectronics extends Cloneable {

    /** Makes the given band the active receiver; false, with problems noted, if it cannot. */
    public boolean configureFor(ReceiverBand band);

    /** The problems found by the last configuration attempt. */
    public List<String> getConfigurationProblems();

    public SortedSet<ReceiverBand> getActiveReceivers();

    public List<AntennaFrontEnd> getActiveFrontEnds();

    public Collection<TuningSpecification> getTuningSpecs();

    /** The tuning specification of the given name, or null. */
    public TuningSpecification getTuningSpec(String specName);

    /** Tunes to the given specifications, Doppler shifted for the given time. */
    public void tuneTo(Collection<TuningSpecification> specs, Date dopplerTime);

    public void tuneTo(Date dopplerTime, TuningSpecification... specs);

    public Date getTimeOfMostRecentAutoTuning();

    /** The output signals, in pairs; a pair holds null where a signal is unpaired. */
    public List<List<DigitalSignal>> getSignalPairs();

    public void addExecutionListener(ActionListener listener);

    public void removeExecutionListener(ActionListener listener);

    public AntennaElectronics clone();
}
