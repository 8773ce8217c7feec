package edu.lorvero.sss.model.resource.evla;

import edu.lorvero.sss.electronics.DigitalSignal;
import edu.lorvero.sss.electronics.Signal;
import edu.lorvero.sss.electronics.SignalMixer;
import edu.lorvero.sss.electronics.SignalSource;
import edu.lorvero.sss.measure.Frequency;
import edu.lorvero.sss.measure.FrequencyRange;

/**
 * Shifts the spectral range of a digital signal down so that it starts at
 * zero frequency.  The new range is as wide as the bandwidth allowed for the
 * signal's bit depth, and begins at the signal's mapping intercept before the
 * shift.
 */
class EvlaLowBandCorrector
{
    private static final String NAME = "fudger";
    
    private SignalMixer mixer;
    private Frequency   locOscFreq;
    
    

    EvlaLowBandCorrector()
    {
        mixer = SignalMixer.makeAdditiveMixer(NAME);
        // The oscillator frequency may go negative because applyCorrection sets it to minus the
        // mapping intercept, which moves the spectrum down by that amount.
        locOscFreq = new Frequency();
        
        // set up the local oscillator, which will tell the mixer how much to
        // shift the spectrum down by.
        locOscFreq.setAllowNegativeValues(true);
        // The source wraps locOscFreq as it stands at each getSignal call, so resetting locOscFreq
        // before a mix retunes the oscillator without reconnecting the pipe.
        mixer.getLocalOscillatorInputPipe().connectInputTo(
                new SignalSource(){
                    public Signal getSignal()
                    {
                        return new Signal(locOscFreq);
                    }
                });
    }
    
    
    /**
     * Maps the argument's spectral range down so that it starts at zero.
     * @param input the digital signal for which you wish to apply a frequency
     *          correction.
     * @return a new digital signal whose spectral range starts at zero and is
     *          as wide as the bandwidth for the input's bit depth.
     */
    DigitalSignal applyCorrection (DigitalSignal input)
    {
        // compute the spectral properties we want for the new signal.
        Frequency width = 8 == input.getBitDepth() ? EvlaTunerAbs.BW_8_BIT :
                EvlaTunerAbs.BW_3_BIT;
        Frequency low = input.getMappingIntercept();
        // The add works on a clone, so low still marks the start of the range. For example, a low
        // of 1000 MHz and a width of 128 MHz give a range of 1000 to 1128 MHz, and the mix then
        // moves it to 0 to 128 MHz.
        Frequency high = low.clone().add(width);
        
        // make a new signal covering the range that starts at the mapping
        // intercept.
        Signal newInput = new Signal(new FrequencyRange(low, high),
                input.getPolarization());
        
        // The new signal gets the input's device path up to its last colon,
        // before it goes through the mixer.  The rest of the path is added
        // to the mixer's output afterwards.
        String currentPath = input.getDevicePath();
        // The device path must contain a colon, because with none lastIndexOf gives -1 and
        // substring(0, -1) throws. For example, "a:b:c" splits into the base "a:b" and the suffix
        // "c".
        int finalColon = currentPath.lastIndexOf(':');
        final String pathBase = currentPath.substring(0, finalColon);
        final String pathSuffix = currentPath.substring(finalColon + 1);
        newInput.appendToDevicePath(pathBase);
        
        // set the local oscillator input so that it will shift the spectrum
        // where we want it to go
        locOscFreq.set(low.getValue().negate(), low.getUnits());
        
        // mix the new input with the local oscillator; the local oscillator
        // input is set up at construction time.
        Signal mixerOutput = mixer.mix(newInput);
        
        // make sure the output has the same path ending as the
        // digital signal.
        mixerOutput.appendToDevicePath(pathSuffix);

        // The sampling rate and bit depth carry over unchanged from the input; only the spectrum
        // and path are new.
        return new DigitalSignal(mixerOutput,
                                input.getSamplingRate(), input.getBitDepth());
    }
}
