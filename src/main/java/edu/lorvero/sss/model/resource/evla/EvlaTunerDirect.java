/*
 * Tunes LOs directly from sky frequencies: each center is first clamped to the band's tuning
 * limits for the IF width in use, then offset by a fixed amount for 3-bit or 8-bit operation and
 * sent to a named LO, after which the quantization of the four paths is set. Which LOs are used
 * depends on the call: all four in 3-bit mode, two in 8-bit mode, three in mixed mode.
 */
package edu.lorvero.sss.model.resource.evla;

import edu.lorvero.sss.measure.Frequency;

import java.util.List;

class EvlaTunerDirect extends EvlaTunerAbs
{
    // offsets added to the sky frequency to get the LO setting
    private static final Frequency OFFSET_3_BIT = new Frequency("3.072");
    /**
     * A clamped sky center of 5.0 yields an LO of 8.072 in 3-bit mode or 7.560 in 8-bit or mixed
     * mode.
     */
    private static final Frequency OFFSET_8_BIT_MIX = new Frequency("2.560"); 
    
    EvlaTunerDirect(EvlaAntennaElectronicsFull target)
    {
        super(target);
    }    
    
    @Override
    public void tuneTo(Frequency a1c1, Frequency a2c2, Frequency b1d1, Frequency b2d2) 
    {
        List<Frequency> skyFreq = cloneAndAdjust(BW_3_BIT, a1c1, a2c2, b1d1, b2d2);
        // The second and third arguments cross over: a2c2 goes to L302-3 and b1d1 to L302-2.
        loMap.get("L302-1").tuneTo(skyFreq.get(0).add(OFFSET_3_BIT)); 
        loMap.get("L302-3").tuneTo(skyFreq.get(1).add(OFFSET_3_BIT)); 
        loMap.get("L302-2").tuneTo(skyFreq.get(2).add(OFFSET_3_BIT)); 
        loMap.get("L302-4").tuneTo(skyFreq.get(3).add(OFFSET_3_BIT));
        client.setQuantization(3, 3, 3, 3);
    }
    
    @Override
    public void tuneTo(Frequency a0c0, Frequency b0d0)
    {
        List<Frequency> skyFreq = cloneAndAdjust(BW_8_BIT, a0c0, b0d0);
        // Only L302-1 and L302-2 are tuned in 8-bit mode.
        loMap.get("L302-1").tuneTo(skyFreq.get(0).add(OFFSET_8_BIT_MIX)); 
        loMap.get("L302-2").tuneTo(skyFreq.get(1).add(OFFSET_8_BIT_MIX)); 
        client.setQuantization(8, 8, 8, 8);
    }

    @Override
    public void tuneTo(Frequency f3Bit1, Frequency f3Bit2, Frequency f8Bit, boolean acIs8Bit)
    {
        // Each value is clamped for its own width before its offset is added.
        f8Bit = cloneAndAdjust(f8Bit, BW_8_BIT).add(OFFSET_8_BIT_MIX);
        f3Bit1 = cloneAndAdjust(f3Bit1, BW_3_BIT).add(OFFSET_3_BIT);
        f3Bit2 = cloneAndAdjust(f3Bit2, BW_3_BIT).add(OFFSET_3_BIT);
        // evaluate who's getting 8-bit mixed bandwidth and tune
        if (acIs8Bit)
        {
            // With acIs8Bit the 8-bit band uses L302-1 and the 3-bit bands use L302-2 and L302-4,
            // matching quantization 8,3,8,3; otherwise L302-2 takes 8-bit with L302-1 and L302-3,
            // matching 3,8,3,8.
            loMap.get("L302-1").tuneTo(f8Bit);
            loMap.get("L302-2").tuneTo(f3Bit1); 
            loMap.get("L302-4").tuneTo(f3Bit2);
            client.setQuantization(8, 3, 8, 3);
        }
        else
        {
            loMap.get("L302-2").tuneTo(f8Bit);
            loMap.get("L302-1").tuneTo(f3Bit1); 
            loMap.get("L302-3").tuneTo(f3Bit2);
            client.setQuantization(3, 8, 3, 8);
        }
    }
}
