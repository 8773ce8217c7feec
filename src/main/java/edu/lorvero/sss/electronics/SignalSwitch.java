package edu.lorvero.sss.electronics;

import java.util.Arrays;
import java.util.List;

/**
 * Connects one of several inputs to its output, or its input to one of several outputs. Inputs and
 * outputs are selected by the names given to them; the first is selected at the start.
 */
public class SignalSwitch extends AbstractSignalProcessor {

    private List<String> inputNames;
    private List<String> outputNames;
    private int selectedInput;
    private int selectedOutput;

    private SignalSwitch(String name, int inputCount, int outputCount) {
        super(name, inputCount, outputCount);
        inputNames = Arrays.asList(new String[inputCount]);
        outputNames = Arrays.asList(new String[outputCount]);
    }

    public static SignalSwitch makeMultiInputSwitch(String name, int inputCount) {
        return new SignalSwitch(name, inputCount, 1);
    }

    public static SignalSwitch makeMultiOutputSwitch(String name, int outputCount) {
        return new SignalSwitch(name, 1, outputCount);
    }

    /** Names the inputs in the order of their pipe indices. */
    public void nameInputs(String[] names) {
        inputNames = Arrays.asList(names.clone());
    }

    /** Names the outputs in the order of their pipe indices. */
    public void nameOutputs(String[] names) {
        outputNames = Arrays.asList(names.clone());
    }

    /** @throws IllegalArgumentException if no input has the given name */
    public void selectInput(String inputName) {
        selectedInput = indexOf(inputNames, inputName);
    }

    /** @throws IllegalArgumentException if no output has the given name */
    public void selectOutput(String outputName) {
        selectedOutput = indexOf(outputNames, outputName);
    }

    private int indexOf(List<String> names, String name) {
        int index = names.indexOf(name);
        if (index < 0) {
            throw new IllegalArgumentException("'" + name + "' is not one of " + names + " of switch " + getName() + ".");
        }
        return index;
    }

    public String getNameOfSelectedInput() {
        return inputNames.get(selectedInput);
    }

    public SignalPipe getInputPipe(int index) {
        return inputs.get(index);
    }

    public SignalPipe getOutputPipe(int index) {
        return outputs.get(index);
    }

    @Override
    SignalPipe getMainInput() {
        return inputs.get(selectedInput);
    }

    @Override
    Signal process(int output) {
        return (output == selectedOutput) ? stamp(inputs.get(selectedInput).getSignal()) : null;
    }
}
