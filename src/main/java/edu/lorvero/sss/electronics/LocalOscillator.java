package edu.lorvero.sss.electronics;

import edu.lorvero.sss.measure.Frequency;
import edu.lorvero.sss.measure.FrequencyRange;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * An oscillator that can be set to the frequencies of its tunable range that lie a whole number of
 * steps above the low end of the range. It starts at that low end.
 */
public class LocalOscillator implements SignalSource {

    private final FrequencyRange tunableRange;
    private final Frequency stepSize;
    private Frequency frequency;

    public LocalOscillator(FrequencyRange tunableRange, Frequency stepSize) {
        this.tunableRange = tunableRange.clone();
        this.stepSize = stepSize.clone();
        frequency = tunableRange.getLowFrequency();
    }

    public FrequencyRange getTunableRange() {
        return tunableRange.clone();
    }

    public Frequency getStepSize() {
        return stepSize.clone();
    }

    public Frequency getFrequency() {
        return frequency.clone();
    }

    /**
     * @return the tunable frequency nearest the given one; outside the range that is the nearer end
     *         of the range (or the last step below its high end).
     */
    public Frequency getClosestTunableFrequency(Frequency target) {
        Frequency low = tunableRange.getLowFrequency();
        BigDecimal step = stepSize.toUnits(low.getUnits());
        BigDecimal maxSteps = tunableRange.getWidth().toUnits(low.getUnits()).divide(step, 0, RoundingMode.FLOOR);
        // below the range the difference is clamped to zero, so the low end is taken
        BigDecimal steps = target.clone().subtract(low).toUnits(low.getUnits()).divide(step, 0, RoundingMode.HALF_UP);
        return low.add(new Frequency(steps.min(maxSteps).multiply(step), low.getUnits()));
    }

    /** Sets the oscillator to the tunable frequency nearest the given one and returns it. */
    public Frequency tuneTo(Frequency target) {
        frequency = getClosestTunableFrequency(target);
        return frequency.clone();
    }

    /** @return the tone at the present setting */
    public Signal getSignal() {
        return new Signal(frequency);
    }
}
