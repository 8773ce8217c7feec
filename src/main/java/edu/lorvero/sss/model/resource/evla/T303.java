/*
 * Models a two-channel signal converter. A top and a bottom half each take one input and share two
 * local oscillators. Each oscillator source is doubled, band-limited and split to both halves'
 * mixers. In each half the input is forked into a filtered direct path and a filtered path that
 * feeds two subtractive mixers, one per oscillator, and two switches choose what reaches the
 * half's two outputs. The constructor builds the components, wires them and attaches the
 * oscillator sources before selecting switch positions, since that selection dereferences the
 * halves; setOutputSwitches always puts both halves on the same choice.
 */
package edu.lorvero.sss.model.resource.evla;

import edu.lorvero.sss.electronics.Signal;
import edu.lorvero.sss.electronics.SignalFilter;
import edu.lorvero.sss.electronics.SignalManifold;
import edu.lorvero.sss.electronics.SignalMixer;
import edu.lorvero.sss.electronics.SignalMultiplier;
import edu.lorvero.sss.electronics.SignalPipe;
import edu.lorvero.sss.electronics.SignalProcessor;
import edu.lorvero.sss.electronics.SignalSource;
import edu.lorvero.sss.electronics.SignalSwitch;
import edu.lorvero.sss.measure.FrequencyRange;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.SortedMap;

public class T303 implements SignalProcessor {

    /**
     * The two halves are built identically, with the same filter bands and switch input names, and
     * differ only in the name prefix of their components.
     */
    private OneHalfT303 topHalf;
    private OneHalfT303 bottomHalf;

    /**
     * Oscillator 1 chain: the multiplier (factor 2.0) feeds a 23.0–29.0 filter, and the two-way
     * fork hands its output to each half's LO1 mixer; the oscillator 2 fields form the same chain
     * for the LO2 mixers.
     */
    private SignalMultiplier lo1Multiplier;
    private SignalFilter lo1Filter;
    private SignalManifold lo1Fork;
    
    private SignalMultiplier lo2Multiplier;
    private SignalFilter lo2Filter;
    private SignalManifold lo2Fork;

    public T303(SignalSource LO1, SignalSource LO2) {
        constructInternalComponents();
        connectInternalComponents();
        lo1Multiplier.getInputPipe().connectInputTo(LO1);
        lo2Multiplier.getInputPipe().connectInputTo(LO2);

        // Default routing: output 1 carries the direct path and output 2 carries the LO2 mixer
        // product.
        setOutputSwitches("DIRECT", "LO2");
    }

    private void constructInternalComponents() {
        topHalf = new OneHalfT303("UX.TOP");
        bottomHalf = new OneHalfT303("UX.BOTTOM");

        lo1Filter = SignalFilter.make("LO1-filter", "23.0", "29.0");
        lo2Filter = SignalFilter.make("LO2-filter", "23.0", "29.0");

        lo1Multiplier = new SignalMultiplier("LO1-x2", "2.0");
        lo2Multiplier = new SignalMultiplier("LO2-x2", "2.0");

        lo1Fork = new SignalManifold(2);
        lo2Fork = new SignalManifold(2);
    }

    private void connectInternalComponents() {
        lo1Multiplier.getOutputPipe().connectOutputTo(lo1Filter.getInputPipe());
        lo1Filter.getOutputPipe().connectOutputTo(lo1Fork.getInputPipe());
        // For both oscillators, fork output 0 goes to the top half and output 1 to the bottom
        // half.
        lo1Fork.getOutputPipe(0).connectOutputTo(topHalf.lo1Mixer.getLocalOscillatorInputPipe());
        lo1Fork.getOutputPipe(1).connectOutputTo(bottomHalf.lo1Mixer.getLocalOscillatorInputPipe());

        lo2Multiplier.getOutputPipe().connectOutputTo(lo2Filter.getInputPipe());
        lo2Filter.getOutputPipe().connectOutputTo(lo2Fork.getInputPipe());
        lo2Fork.getOutputPipe(0).connectOutputTo(topHalf.lo2Mixer.getLocalOscillatorInputPipe());
        lo2Fork.getOutputPipe(1).connectOutputTo(bottomHalf.lo2Mixer.getLocalOscillatorInputPipe());
    }

    /**
     * The input fork splits the signal between the direct-path filter and the LO-path filter.
     */
    public SignalPipe getTopInputPipe() {
        return topHalf.inputFork.getInputPipe();
    }

    public SignalPipe getBottomInputPipe() {
        return bottomHalf.inputFork.getInputPipe();
    }

    /**
     * Returns a list containing the output SignalPipe for output1 and the
     * output SignalPipe for output2 of the top half.
     * <p/>
     * Indices:
     * 0 - output1
     * 1 - output2
     *
     * @return a list containing the output pipes of output1 and output2.
     */
    public List<SignalPipe> getTopOutputPipes() {
        List<SignalPipe> outputs = new ArrayList<SignalPipe>();
        // Output 1 is output fork index 0; index 1 of the same fork feeds switch 2, which is how
        // output 2 can repeat output 1.
        outputs.add(topHalf.outputFork.getOutputPipe(0));
        outputs.add(topHalf.outputSwitch2.getOutputPipe(0));
        return outputs;
    }

    /**
     * Returns a list containing the output SignalPipe for output1 and the
     * output SignalPipe for output2 of the bottom half.
     * <p/>
     * Indices:
     * 0 - output1
     * 1 - output2
     *
     * @return a list containing the output pipes of output1 and output2.
     */
    public List<SignalPipe> getBottomOutputPipes() {
        List<SignalPipe> outputs = new ArrayList<SignalPipe>();
        outputs.add(bottomHalf.outputFork.getOutputPipe(0));
        outputs.add(bottomHalf.outputSwitch2.getOutputPipe(0));
        return outputs;
    }

    /*
     * Valid pathway names for the output switches.
     *
     * Output 1: DIRECT, LO1
     *
     * Output 2:
     *   if output 1 is 'DIRECT': DIRECT, LO2
     *   if output 1 is 'LO1':    LO1, LO2
     */
    private static final ArrayList<String> VALID_OUT1_PATHS = new ArrayList<String>();
    /**
     * Keyed by the upper-cased output-1 choice, so it is only consulted after output 1 has passed
     * the first list.
     */
    private static final HashMap<String, List<String>> VALID_OUT2_PATHS = new HashMap<String, List<String>>();

    static {
        VALID_OUT1_PATHS.add("DIRECT");
        VALID_OUT1_PATHS.add("LO1");

        VALID_OUT2_PATHS.put("DIRECT", Arrays.asList(new String[]{"DIRECT", "LO2"}));
        VALID_OUT2_PATHS.put("LO1", Arrays.asList(new String[]{"LO1", "LO2"}));
    }

    public void setOutputSwitches(String output1, String output2) {
        // Upper-casing makes the names case-insensitive, so "lo1" and "Lo1" both select LO1; a
        // null name throws NullPointerException here.
        String outPath1 = output1.toUpperCase();
        String outPath2 = output2.toUpperCase();

        if (!VALID_OUT1_PATHS.contains(outPath1)) {
            throw new RuntimeException(
               "PROGRAMMER ERROR.  '" + output1 + "' is not a valid pathway for output1.  Valid set = " + VALID_OUT1_PATHS);
        }
        // get cannot return null here because outPath1 already passed the check above. Example:
        // ("LO1", "DIRECT") is rejected, since only LO1 and LO2 are allowed alongside LO1.
        if (!VALID_OUT2_PATHS.get(outPath1).contains(outPath2)) {
            throw new RuntimeException(
                "PROGRAMMER ERROR.  '" + output2 + "' is not a valid pathway for output2 when output1 is '"
                + output1 + "'.  The valid set = " + VALID_OUT2_PATHS.get(outPath1));
        }

        topHalf.outputSwitch1.selectInput(outPath1);
        bottomHalf.outputSwitch1.selectInput(outPath1);

        // Any choice for output 2 other than LO2 passes output 1's signal
        // through to output 2.
        if (!outPath2.equals("LO2")) { outPath2 = "OUTPUT1"; }

        // After validation a non-LO2 choice for output 2 always equals the output-1 choice, so
        // OUTPUT1 is consistent with it; e.g. ("lo1", "lo1") puts switch 1 on LO1 and switch 2 on
        // OUTPUT1.
        topHalf.outputSwitch2.selectInput(outPath2);
        bottomHalf.outputSwitch2.selectInput(outPath2);
    }

    /**
     * Reads only the top half and relies on setOutputSwitches keeping both halves alike; the
     * second entry is switch 2's input name, so it reads "OUTPUT1" where the caller passed
     * "DIRECT" or "LO1".
     */
    public String[] getSelectedOutputs() {
        String[] selections = new String[2];
        selections[0] = topHalf.outputSwitch1.getNameOfSelectedInput();
        selections[1] = topHalf.outputSwitch2.getNameOfSelectedInput();
        return selections;
    }

    /**
     * Each output switch has a single output pole, so each gets exactly one name.
     */
    void nameOutputPolesOfOutputSwitches(
            String topSw1, String topSw2, String bottomSw1, String bottomSw2) {
        topHalf.outputSwitch1.nameOutputs(new String[]{topSw1});
        topHalf.outputSwitch2.nameOutputs(new String[]{topSw2});
        bottomHalf.outputSwitch1.nameOutputs(new String[]{bottomSw1});
        bottomHalf.outputSwitch2.nameOutputs(new String[]{bottomSw2});
    }

    /**
     * Map keys are the switch names, which carry the "UX.TOP" or "UX.BOTTOM" prefix, so the four
     * switches get distinct entries.
     */
    void addSwitchesTo(SortedMap<String, SignalSwitch> map) {
        topHalf.addSwitchesTo(map);
        bottomHalf.addSwitchesTo(map);
    }

    /**
     * Order is top output 1, top output 2, bottom output 1, bottom output 2, matching the index
     * order of the output-pipe lists.
     */
    public Collection<Signal> getSignals() {
        Collection<Signal> signals = new ArrayList<Signal>();
        signals.add(topHalf.outputFork.getSignal());
        signals.add(topHalf.outputSwitch2.getSignal());
        signals.add(bottomHalf.outputFork.getSignal());
        signals.add(bottomHalf.outputSwitch2.getSignal());
        return signals;
    }
    
    /**
     * Both halves use the same bands (7.5–12.5 direct, 11.5–19.5 LO path), so the top half's value
     * stands for both.
     */
    public FrequencyRange getDirectPathFilterPassBand()
    {
        return topHalf.directPathFilter.getPassBand();
    }

    public FrequencyRange getLocOscPathFilterPassBand()
    {
        return topHalf.loPathFilter.getPassBand();
    }

    public FrequencyRange getLocOsc1FilterPassBand()
    {
        return lo1Filter.getPassBand();
    }

    public FrequencyRange getLocOsc2FilterPassBand()
    {
        return lo2Filter.getPassBand();
    }

    public BigDecimal getLocOsc1Multiplier()
    {
        return lo1Multiplier.getMultiplicationFactor();
    }

    public BigDecimal getLocOsc2Multiplier()
    {
        return lo2Multiplier.getMultiplicationFactor();
    }

    /**
     * Each half is driven from its input fork, and the top half runs before the bottom half.
     */
    public void execute() {
        topHalf.execute();
        bottomHalf.execute();
    }

    public void executeUpTo(SignalProcessor firstUnexecutedDevice) {
        // Returns at once when this converter is itself the first device not to run, so neither
        // half runs.
        if (firstUnexecutedDevice != this) {
            topHalf.executeUpTo(firstUnexecutedDevice);
            bottomHalf.executeUpTo(firstUnexecutedDevice);
        }
    }

    /**
     * Executes both halves from the start of their chains up to this
     * processor, then continues up to the given device.
     *
     * @param firstUnexecutedDevice the first device that should not be executed.
     */
    public void executeFromStartOfChainUpTo(SignalProcessor firstUnexecutedDevice) {
        topHalf.executeFromStartOfChainUpTo(this);
        bottomHalf.executeFromStartOfChainUpTo(this);
        executeUpTo(firstUnexecutedDevice);
    }

    /**
     * One converter channel; the enclosing class reaches its fields directly to wire oscillators,
     * read outputs and set switches.
     */
    private class OneHalfT303 implements SignalProcessor {
        private String name;

        private SignalManifold inputFork;

        private SignalFilter directPathFilter;
        private SignalFilter loPathFilter;

        private SignalManifold loPathFork;

        SignalMixer lo1Mixer;
        SignalMixer lo2Mixer;

        private SignalSwitch outputSwitch1;
        private SignalManifold outputFork;
        private SignalSwitch outputSwitch2;

        /**
         * The half's name prefixes every named component, e.g. "UX.TOP.LO1-mixer".
         */
        OneHalfT303(String nameOfThisHalf) {
            name = nameOfThisHalf;

            constructInternalComponents();
            connectInternalComponents();

            // Names follow the wiring index order. On switch 1, input 0 is the direct filter and
            // input 1 the LO1 mixer. On switch 2, input 0 is output fork index 1 and input 1 the
            // LO2 mixer.
            outputSwitch1.nameInputs(new String[]{"DIRECT", "LO1"});
            outputSwitch2.nameInputs(new String[]{"OUTPUT1", "LO2"});
        }

        private void constructInternalComponents() {
            directPathFilter = SignalFilter.make(name + ".direct-path-filter", "7.5", "12.5");
            loPathFilter = SignalFilter.make(name + ".LO-path-filter", "11.5", "19.5");

            lo1Mixer = SignalMixer.makeSubtractiveMixer(name + ".LO1-mixer");
            lo2Mixer = SignalMixer.makeSubtractiveMixer(name + ".LO2-mixer");

            inputFork = new SignalManifold(2);
            loPathFork = new SignalManifold(2);
            outputFork = new SignalManifold(2);

            outputSwitch1 = SignalSwitch.makeMultiInputSwitch(name + ".output-switch-1", 2);
            outputSwitch2 = SignalSwitch.makeMultiInputSwitch(name + ".output-switch-2", 2);
        }

        private void connectInternalComponents() {
            inputFork.getOutputPipe(0).connectOutputTo(directPathFilter.getInputPipe());
            directPathFilter.getOutputPipe().connectOutputTo(outputSwitch1.getInputPipe(0));

            inputFork.getOutputPipe(1).connectOutputTo(loPathFilter.getInputPipe());
            loPathFilter.getOutputPipe().connectOutputTo(loPathFork.getInputPipe());
            // Loops output 1's signal back into switch 2 input 0, named OUTPUT1.
            outputFork.getOutputPipe(1).connectOutputTo(outputSwitch2.getInputPipe(0));

            // The LO-path fork gives both mixers the same filtered signal; their oscillator inputs
            // are wired by the enclosing class.
            loPathFork.getOutputPipe(0).connectOutputTo(lo1Mixer.getInputPipe());
            lo1Mixer.getOutputPipe().connectOutputTo(outputSwitch1.getInputPipe(1));
            outputSwitch1.getOutputPipe(0).connectOutputTo(outputFork.getInputPipe());

            loPathFork.getOutputPipe(1).connectOutputTo(lo2Mixer.getInputPipe());
            lo2Mixer.getOutputPipe().connectOutputTo(outputSwitch2.getInputPipe(1));
        }

        void addSwitchesTo(SortedMap<String, SignalSwitch> map) {
            map.put(outputSwitch1.getName(), outputSwitch1);
            map.put(outputSwitch2.getName(), outputSwitch2);
        }

        public void execute() {
            // Everything downstream of the input fork runs from here; the oscillator chains get no
            // execute call of their own in this class.
            inputFork.execute();
        }

        public void executeUpTo(SignalProcessor firstUnexecutedDevice) {
            if (firstUnexecutedDevice != this) {
                inputFork.executeUpTo(firstUnexecutedDevice);
            }
        }

        public void executeFromStartOfChainUpTo(SignalProcessor firstUnexecutedDevice) {
            inputFork.executeFromStartOfChainUpTo(firstUnexecutedDevice);
        }
    }
}
