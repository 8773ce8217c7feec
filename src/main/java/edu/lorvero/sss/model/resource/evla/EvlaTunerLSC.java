package edu.lorvero.sss.model.resource.evla;

import edu.lorvero.sss.measure.Frequency;
import edu.lorvero.sss.measure.FrequencyRange;

/**
 * Tunes the L, S and C bands, whose signals the LSC converter raises by its oscillator into the
 * input band of the T304s. Requested frequencies are raised the same way and then tuned as in the
 * direct path. Frequencies already raised by the T301 are clamped to the raised low band limits.
 */
class EvlaTunerLSC extends EvlaTunerDirect
{
    private final boolean raisedByT301;

    EvlaTunerLSC(EvlaAntennaElectronicsFull target, boolean raisedByT301)
    {
        super(target);
        this.raisedByT301 = raisedByT301;
    }

    private Frequency raise(Frequency f)
    {
        return f.clone().add(loMap.get("LSC").getFrequency());
    }

    @Override
    public void tuneTo(Frequency a1c1, Frequency a2c2, Frequency b1d1, Frequency b2d2)
    {
        super.tuneTo(raise(a1c1), raise(a2c2), raise(b1d1), raise(b2d2));
    }

    @Override
    public void tuneTo(Frequency a0c0, Frequency b0d0)
    {
        super.tuneTo(raise(a0c0), raise(b0d0));
    }

    @Override
    public void tuneTo(Frequency f3Bit1, Frequency f3Bit2, Frequency f8Bit, boolean acIs8Bit)
    {
        super.tuneTo(raise(f3Bit1), raise(f3Bit2), raise(f8Bit), acIs8Bit);
    }

    @Override
    FrequencyRange targetTuningRange()
    {
        FrequencyRange limits = EvlaAntennaElectronics.getTuningLimits(client.getActiveFrontEnds().get(0).getBand(), "");
        if (raisedByT301)
        {
            limits.shiftUpBy(T301.getInternalLoFrequency());
        }
        return limits.shiftUpBy(loMap.get("LSC").getFrequency());
    }
}
