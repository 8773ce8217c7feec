/*
 * Models a single-input converter that splits its filtered input into two mixer paths, one per
 * external local oscillator. The LO1 product is low-pass filtered and then either passed straight
 * on or mixed again against a fixed internal 4.096 oscillator. A multi-output switch then steers
 * it to a narrow or a wide output filter. The LO2 product goes through its own low-pass filter to
 * a single output. configureForWidestOutput sets both LO1-path switches together and records the
 * choice so getSignals reads the active branch.
 */
package edu.lorvero.sss.model.resource.evla;

import edu.lorvero.sss.electronics.Signal;
import edu.lorvero.sss.electronics.SignalFilter;
import edu.lorvero.sss.electronics.SignalManifold;
import edu.lorvero.sss.electronics.SignalMixer;
import edu.lorvero.sss.electronics.SignalPipe;
import edu.lorvero.sss.electronics.SignalProcessor;
import edu.lorvero.sss.electronics.SignalSource;
import edu.lorvero.sss.electronics.SignalSwitch;
import edu.lorvero.sss.measure.Frequency;
import edu.lorvero.sss.measure.FrequencyRange;

import java.util.ArrayList;
import java.util.Collection;
import java.util.SortedMap;

public class T304 implements SignalProcessor {
    /**
     * The anonymous source hands out a new Signal at this fixed frequency each time it is asked.
     */
    private static final Frequency INTERNAL_LO_FREQ = new Frequency("4.096");

    private String name;

    private SignalFilter inputFilter;
    private SignalManifold inputFork;
    private SignalMixer lo1Mixer;
    private SignalMixer lo2Mixer;
    private SignalFilter postLo1Filter;
    private SignalFilter postLo2Filter;

    private SignalManifold lo1PathFork;
    private SignalFilter preInternalLoFilter;
    private SignalMixer internalLoMixer;
    private SignalFilter postInternalLoFilter;
    private SignalSwitch internalLoSwitch;

    private SignalSwitch lo1PathOutputSwitch;
    private SignalFilter outputFilter0;
    private SignalFilter outputFilter1;

    private SignalFilter outputFilter2;

    /**
     * Set only by configureForWidestOutput; getSignals uses it to choose which LO1 output filter
     * to read.
     */
    private boolean useLo1Wide;

    /**
     * Constructs a new T304 signal processor.
     *
     * @param deviceName The name to give this device, or null.
     *                   If this parameter is 'null,' the name is 'T304.'
     * @param LO1        The local oscillator source for the LO1 mixer.
     * @param LO2        The local oscillator source for the LO2 mixer.
     */
    public T304(String deviceName, SignalSource LO1, SignalSource LO2) {
        // Component names are prefixed with this name, e.g. "T304.input-filter" when null is
        // passed.
        name = (deviceName == null) ? "T304" : deviceName;
        constructInternalComponents();
        connectInternalComponents();
        // Output names follow wiring order: index 0 NARROW goes to output filter 0, index 1 WIDE
        // goes to output filter 1.
        lo1PathOutputSwitch.nameInputs(new String[]{"LO1"});
        lo1PathOutputSwitch.nameOutputs(new String[]{"NARROW", "WIDE"});
        lo1Mixer.getLocalOscillatorInputPipe().connectInputTo(LO1);
        lo2Mixer.getLocalOscillatorInputPipe().connectInputTo(LO2);
        internalLoMixer.getLocalOscillatorInputPipe().connectInputTo(
           new SignalSource() {
               public Signal getSignal() {
                   return new Signal(INTERNAL_LO_FREQ);
               }
           });

        // Must come after wiring and switch naming, because configuring selects switch positions
        // by name; the device starts in wide mode.
        configureForWidestOutput(true);
    }

    private void constructInternalComponents() {
        inputFilter = SignalFilter.make(name + ".input-filter", "7.5", "12.5");

        // Low-pass filters follow each local oscillator mixer.
        postLo1Filter = SignalFilter.makeLowPass(null, "5.0");
        postLo2Filter = SignalFilter.makeLowPass(null, "5.0");

        // The internal mixing branch is limited to 2.048–4.096 before mixing and 1.024–2.048
        // after, the same band as narrow output filter 0; the bypassed signal goes on to wide
        // output filter 1, whose band is 2.048–4.096.
        preInternalLoFilter = SignalFilter.make(null, "2.048", "4.096");
        postInternalLoFilter = SignalFilter.make(null, "1.024", "2.048");
        outputFilter0 = SignalFilter.make(name + ".output-0-filter", "1.024", "2.048");
        outputFilter1 = SignalFilter.make(name + ".output-1-filter", "2.048", "4.096");
        outputFilter2 = SignalFilter.make(name + ".output-2-filter", "2.048", "4.096");

        lo1Mixer = SignalMixer.makeSubtractiveMixer(name + ".LO1-mixer");
        lo2Mixer = SignalMixer.makeSubtractiveMixer(name + ".LO2-mixer");
        internalLoMixer = SignalMixer.makeSubtractiveMixer(name + ".internal-LO-mixer");

        inputFork = new SignalManifold(2);
        lo1PathFork = new SignalManifold(2);

        internalLoSwitch = SignalSwitch.makeMultiInputSwitch(name + ".internal-LO-switch", 2);
        lo1PathOutputSwitch = SignalSwitch.makeMultiOutputSwitch(name + ".LO1-output-switch", 2);
    }

    private void connectInternalComponents() {
        inputFilter.getOutputPipe().connectOutputTo(inputFork.getInputPipe());

        inputFork.getOutputPipe(0).connectOutputTo(lo1Mixer.getInputPipe());
        lo1Mixer.getOutputPipe().connectOutputTo(postLo1Filter.getInputPipe());
        postLo1Filter.getOutputPipe().connectOutputTo(lo1PathFork.getInputPipe());

        // Fork index 0 carries the LO1 product unchanged to the BYPASS input; index 1 sends it
        // through the internal mixing branch to the MIX input.
        lo1PathFork.getOutputPipe(0).connectOutputTo(internalLoSwitch.getInputPipe(0));
        lo1PathFork.getOutputPipe(1).connectOutputTo(preInternalLoFilter.getInputPipe());
        
        internalLoSwitch.nameInputs(new String[] { "BYPASS", "MIX" });
        internalLoSwitch.nameOutputs(new String[] { "LO1-OUTPUT" });
        
        preInternalLoFilter.getOutputPipe().connectOutputTo(internalLoMixer.getInputPipe());
        internalLoMixer.getOutputPipe().connectOutputTo(postInternalLoFilter.getInputPipe());
        postInternalLoFilter.getOutputPipe().connectOutputTo(internalLoSwitch.getInputPipe(1));
        internalLoSwitch.getOutputPipe(0).connectOutputTo(lo1PathOutputSwitch.getInputPipe(0));

        lo1PathOutputSwitch.getOutputPipe(0).connectOutputTo(outputFilter0.getInputPipe());
        lo1PathOutputSwitch.getOutputPipe(1).connectOutputTo(outputFilter1.getInputPipe());
        
        // The LO2 path has no switches: input fork index 1, LO2 mixer, 5.0 low-pass, then output
        // filter 2.
        inputFork.getOutputPipe(1).connectOutputTo(lo2Mixer.getInputPipe());
        lo2Mixer.getOutputPipe().connectOutputTo(postLo2Filter.getInputPipe());
        postLo2Filter.getOutputPipe().connectOutputTo(outputFilter2.getInputPipe());
    }

    FrequencyRange getInputFilterPassBand() {
        return inputFilter.getPassBand();
    }

    public SignalPipe getInputPipe() {
        return inputFilter.getInputPipe();
    }

    /**
     * Returns the output pipe of the LO1 path for the given index.
     *
     * @param index The index of the desired pipe (0 or 1).
     * @return the output pipe for the specified index.
     * @throws IllegalArgumentException iff the specified
     *                                  index is not supported.
     */
    public SignalPipe getLO1OutputPipe(int index) {
        // Index 0 is the narrow output and index 1 the wide one; both pipes exist whatever the
        // switch position.
        SignalPipe result = null;
        switch (index) {
            case 0:
                result = outputFilter0.getOutputPipe();
                break;
            case 1:
                result = outputFilter1.getOutputPipe();
                break;
            default:
                throw new IllegalArgumentException("'" + index +
                   "' is not a valid index for T304 output pipes.  " +
                   "The valid values are 0 & 1.");
        }
        return result;
    }

    public SignalPipe getLO2OutputPipe() {
        return outputFilter2.getOutputPipe();
    }

    /**
     * The output path for local oscillator 1 can be either
     * wide or narrow.
     *
     * @param wide Flags the output path to use for LO1 to wide.
     */
    public void configureForWidestOutput(boolean wide) {
        // Wide bypasses the internal mixer and selects WIDE; narrow selects MIX and NARROW, so
        // each output filter gets the branch whose band matches its own.
        useInternalLO(wide);
        lo1PathOutputSwitch.selectOutput(wide ? "WIDE" : "NARROW");
        useLo1Wide = wide;
    }

    private void useInternalLO(boolean bypass) {
        // A true argument selects BYPASS, which leaves the internal oscillator out of the LO1
        // path.
        internalLoSwitch.selectInput(bypass ? "BYPASS" : "MIX");
    }
    
    void addSwitchesTo(SortedMap<String, SignalSwitch> map)
    {
       // Keys are switch names, prefixed by this device's name.
       map.put(internalLoSwitch.getName(), internalLoSwitch);
       map.put(lo1PathOutputSwitch.getName(), lo1PathOutputSwitch);
    }
    
    public Collection<Signal> getSignals() {
        Collection<Signal> signals = new ArrayList<Signal>();
        // The LO1 entry comes from whichever output filter the current configuration feeds,
        // followed by the LO2 entry; both are the outputs from the most recent execution.
        signals.add(useLo1Wide ? outputFilter1.getMostRecentOutput() :
           outputFilter0.getMostRecentOutput());
        signals.add(outputFilter2.getMostRecentOutput());
        return signals;
    }

    public void execute() {
        // The input filter is the only external entry, so executing it drives both mixer paths
        // downstream.
        inputFilter.execute();
    }

    public void executeUpTo(SignalProcessor firstUnexecutedDevice) {
        if (firstUnexecutedDevice != this) {
            inputFilter.executeUpTo(firstUnexecutedDevice);
        }
    }

    public void executeFromStartOfChainUpTo(SignalProcessor firstUnexecutedDevice) {
        inputFilter.executeFromStartOfChainUpTo(firstUnexecutedDevice);
    }
}
