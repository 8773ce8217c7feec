package edu.lorvero.sss.model.resource.evla;

import edu.lorvero.sss.measure.Frequency;

/**
 * Sets the oscillators and quantization of the EVLA electronics for the requested sky center
 * frequencies of the basebands.
 */
interface EvlaTuner
{
    /** Four 3-bit basebands: A1/C1, A2/C2, B1/D1 and B2/D2. */
    void tuneTo(Frequency a1c1, Frequency a2c2, Frequency b1d1, Frequency b2d2);

    /** Two 8-bit basebands: A0/C0 and B0/D0. */
    void tuneTo(Frequency a0c0, Frequency b0d0);

    /** Two 3-bit basebands on one side and one 8-bit baseband on the other, AC if acIs8Bit. */
    void tuneTo(Frequency f3Bit1, Frequency f3Bit2, Frequency f8Bit, boolean acIs8Bit);
}
