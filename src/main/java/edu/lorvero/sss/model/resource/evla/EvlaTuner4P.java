/*
 * Tunes by shifting every requested frequency up by the internal LO frequency read from T301 at
 * construction, then passing the shifted values to an EvlaTunerLSC built for the same electronics,
 * which does the actual tuning.
 */
package edu.lorvero.sss.model.resource.evla;

import edu.lorvero.sss.measure.Frequency;

class EvlaTuner4P extends EvlaTunerAbs
{
    private EvlaTunerLSC delegate; 
    private Frequency offset;
    
    EvlaTuner4P(EvlaAntennaElectronicsFull target)
    {
        super(target);
        this.delegate = new EvlaTunerLSC(target, true);
        // Read once, so every later tuneTo call uses this same shift.
        this.offset = T301.getInternalLoFrequency();
    }
    
    @Override
    public void tuneTo(Frequency a1c1, Frequency a2c2, Frequency b1d1, Frequency b2d2) 
    {
        // Argument order is kept; only the added offset differs from calling the delegate
        // directly.
        delegate.tuneTo(
            a1c1.clone().add(offset),
            a2c2.clone().add(offset),
            b1d1.clone().add(offset),
            b2d2.clone().add(offset));
    }
    
    @Override
    public void tuneTo(Frequency a0c0, Frequency b0d0)
    {
        delegate.tuneTo(
            a0c0.clone().add(offset),
            b0d0.clone().add(offset));
    }

    @Override
    public void tuneTo(Frequency f3Bit1, Frequency f3Bit2, Frequency f8Bit, boolean acIs8Bit)
    {
        delegate.tuneTo(
            f3Bit1.clone().add(offset),
            f3Bit2.clone().add(offset),
            f8Bit.clone().add(offset),
            acIs8Bit
           );
    }
}
