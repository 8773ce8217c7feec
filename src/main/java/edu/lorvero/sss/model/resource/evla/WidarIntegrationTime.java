/*
 * Holds the integration timing of a correlation product group. It is a minimum hardware
 * integration time plus four integer multipliers (correlator chip, long-term accumulator, back
 * end, recirculation), and their product with that time is the total integration time. The
 * hardware time and each multiplier have a plain setter and a validating one; the validating path
 * stores the new value, runs validate, and on failure restores the old value and throws.
 * setTotalIntegrationTime works the other way, splitting a requested total into those factors.
 * Recirculation changes may rescale the chip and accumulator factors and are reported to the
 * owning group, and toVci validates before copying the state into a BlbProdIntegration.
 */
package edu.lorvero.sss.model.resource.evla;

import ca.nrc.widar.jaxb.vci.BlbProdIntegration;

import edu.lorvero.sss.math.MathUtil;
import edu.lorvero.sss.measure.TimeDuration;
import edu.lorvero.sss.measure.TimeUnits;
import edu.lorvero.sss.model.resource.CorrelatorSubband;
import edu.lorvero.sss.util.LookupTable;
import edu.lorvero.sss.util.StringUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.xml.bind.annotation.XmlAttribute;

/*
 * minimum of 0.2 ms+
 *  when correlator recirculation is used, the minimum hardware integration time 
 *   is 0.2 ms+  
 *  
 * maximum of -about- 1 second
 * 
 * 
 */
public class WidarIntegrationTime {

    /**
     * Ideal hardware time of 200 us; it is the default hardware time and the base from which
     * setCcTimeToIdeal derives the chip multiplier.
     */
    private static final BigDecimal MIN_HW_IDEAL_uS = new BigDecimal("200.0");   // 200 us.
    /**
     * Ideal chip integration time without recirculation; 400 / 200 gives a chip multiplier of 2.
     */
    private static final BigDecimal HW_NO_RECIRC_IDEAL_uS = new BigDecimal("400.0");  // 400 us.
    /**
     * Ideal chip integration time with recirculation; 200 / 200 gives a chip multiplier of 1.
     */
    private static final BigDecimal HW_RECIRC_IDEAL_uS = new BigDecimal("200.0");   // 200 us.
    /**
     * Upper bound for the hardware time in validation, and the first divisor tried by the fallback
     * search in setTotalIntegrationTime.
     */
    private static final BigDecimal HW_MAX_us = new BigDecimal("500.0"); // 0.5 ms
    /**
     * Target accumulator time of one second in microseconds; dividing it by the chip time gives
     * the ideal LTA multiplier, for example 1000000 / 400 = 2500.
     */
    private static final BigDecimal LTA_IDEAL_uS = new BigDecimal("1000000.0");

    /**
     * Owning group, package visible so makeCopyFor can set it; it is null for an instance built by
     * the no-argument constructor, and then subband lookups use defaults and no change is
     * reported.
     */
    WidarCorrelationProductGroup group;
    /**
     * Mutable value that setAndValMinimumHardwareIntegrationTime changes in place, which is why
     * getters hand out clones.
     */
    private TimeDuration minHwIntTime;
    private int multCorrChip;
    private int multLTA;
    private int multRecirc;
    private int multCBE;

    WidarIntegrationTime(WidarCorrelationProductGroup container)
    {
        if (container == null)
        {
            throw new IllegalArgumentException("WidarIntegrationTime may not "
                                               + "be created for NULL group.");
        }
        group = container;
        // Must be 1 before the split below, because setTotalIntegrationTime reads it to decide
        // whether recirculation is on.
        multRecirc = 1;
        // Must exist before the split, since setting the hardware time mutates this object rather
        // than replacing it.
        minHwIntTime = new TimeDuration(MIN_HW_IDEAL_uS, TimeUnits.MICROSECOND);
        // The 1 s default ends as hardware time 200 us, chip multiplier 2, LTA 2500, CBE 1: 200 ×
        // 2 × 2500 us = 1 s.
        setTotalIntegrationTime(new TimeDuration("1.0", TimeUnits.SECOND));
    }

    /**
     * Used only by makeCopyFor, which overwrites every field; it skips the null-group check and
     * the 1 s default split.
     */
    WidarIntegrationTime()
    {
        minHwIntTime = new TimeDuration("0.0", TimeUnits.MICROSECOND);
        multCorrChip = 1;
        multLTA = 1;
        multRecirc = 1;
        multCBE = 1;
    }

    private TimeDuration getMinHwIntTime()
    {
        return minHwIntTime;
    }

    /**
     * A null value falls back to the 200 us default instead of leaving the field null.
     */
    private void setMinHwIntTime(TimeDuration newValue)
    {
        minHwIntTime = (newValue == null
                            ? new TimeDuration(MIN_HW_IDEAL_uS,
                                               TimeUnits.MICROSECOND)
                            : newValue);
    }

    public TimeDuration getSmallestMinimumHardwareIntegrationTime()
    {
        return getSmallestMinimumHardwareIntegrationTime(true);
    }

    /**
     * Floor for the hardware time. With useCurrentState false the LTA multiplier is treated as 1.
     * With the chip count fixed at 16, an LTA multiplier above 1 gives 200 us, otherwise 2.5 us ×
     * 16 = 40 us.
     */
    public TimeDuration getSmallestMinimumHardwareIntegrationTime(boolean useCurrentState)
    {
        int ltaFactor = (useCurrentState ? getMultLta() : 1);
        int ccc = 16; // chipCount

        BigDecimal microSec = new BigDecimal("2.5");
        if (ccc <= 1)
        {
            if (ltaFactor > 1)
            {
                microSec = new BigDecimal("15"); // 15 us minimum
            }
        }
        else
        {
            if (ltaFactor > 1)
            {
                // ltaFactor > 1 and chipCount >= 2
                microSec = new BigDecimal("200"); // 0.2 ms minimum
            }
            else
            {
                // chipCount >= 2 and ltaFactor == 1
                microSec = microSec.multiply(new BigDecimal(ccc));
            }
        }
        return new TimeDuration(microSec, TimeUnits.MICROSECOND);
    }

    /**
     * Fixed 500 us bound checked by validateMinHwTime.
     */
    public TimeDuration getLargestMinimumHardwareIntegrationTime()
    {
        return new TimeDuration(HW_MAX_us, TimeUnits.MICROSECOND);
    }

    /**
     * Stores without checking the combined state; setTotalIntegrationTime and set use this path.
     */
    public void setMinimumHardwareIntegrationTime(TimeDuration minHwTimeRequest)
    {
        setAndValMinimumHardwareIntegrationTime(minHwTimeRequest, false);
    }

    public void setMinimumHardwareIntegrationTimeAndValidate(TimeDuration minHwTimeRequest)
    {
        setAndValMinimumHardwareIntegrationTime(minHwTimeRequest, true);
    }

    private void setAndValMinimumHardwareIntegrationTime(TimeDuration minHwTimeRequest,
                                                         boolean doValidation)
    {
        // The old value is cloned because the next line changes the held TimeDuration in place;
        // restoring swaps the clone back in.
        TimeDuration oldMinHwIntTime = getMinHwIntTime().clone();
        getMinHwIntTime().set(minHwTimeRequest.getValue(),
                              minHwTimeRequest.getUnits());
        if (doValidation)
        {
            ArrayList<String> problems = new ArrayList<String>();
            // validate checks the whole state, so a longer hardware time that pushes the LTA time
            // past 1 s is rejected here too.
            if (!validate(problems))
            {
                // restore the integration time and related items, and
                // throw an exception back to the user.
                setMinHwIntTime(oldMinHwIntTime);

                StringBuilder errMsg =
                    new StringBuilder("Problem(s) setting Min HW Time:");

                // Each problem, including the internal-state line from validate, is joined with
                // two spaces.
                for (String problem : problems) {
                    errMsg.append("  ").append(problem);
                }

                throw new IllegalArgumentException(errMsg.toString());
            }
        }
    }

    /**
     * Returns a clone so callers cannot change the held value.
     */
    public TimeDuration getMinimumHardwareIntegrationTime()
    {
        return getMinHwIntTime().clone();
    }

    int getMultRecirc()
    {
        return multRecirc;
    }

    private void setMultRecirc(int newvalue)
    {
        multRecirc = newvalue;
    }

    /**
     * Optional XML attribute. Factors of 1 or less, including zero and negatives, become 1;
     * factors at or above the maximum become that maximum; others become the value the current
     * requantization table gives for them.
     */
    @XmlAttribute(required=false)
    public void setRecirculationFactor(int newFactor)
    {
        int recirculation;
        if (newFactor > 1) {
            int max = getMaximumRecirculationFactor();
            if (newFactor >= max) {
                recirculation = max;
            } else {
                recirculation = getRecircFactorTable().get(newFactor);
            }
        } else {
            recirculation = 1;
        }

        // Only a real change triggers rescaling and notification.
        if (getMultRecirc() != recirculation)
        {
            // Runs before the store so it still sees the old chip time and LTA multiplier.
            recirculationFactorChanging(getMultRecirc(), recirculation);

            // set the value
            setMultRecirc(recirculation);

            // inform the container
            if (group != null) {
                // Runs after the store so the group reads the new factor.
                group.recirculationFactorChanged();
            }
        }
    }

    public int getRecirculationFactor()
    {
        return getMultRecirc();
    }

    /**
     * Acts only when recirculation is switched on or off and the chip time still equals the old
     * ideal; the chip time then moves to the new ideal and LTA is scaled so the LTA time stays the
     * same. Example: going from 1 to 2 with chip time 400 us and LTA 2500, setCcTimeToIdeal(true)
     * gives 200 us and LTA becomes 400 × 2500 / 200 = 5000; switching back gives 200 × 5000 / 400
     * = 2500.
     */
    void recirculationFactorChanging(int rfCurrent, int rfFuture)
    {
        boolean hadRecirc = rfCurrent > 1;
        boolean haveRecirc = rfFuture > 1;
        if (hadRecirc != haveRecirc)
        {
            BigDecimal idealCcTimeOld =
                hadRecirc ? HW_RECIRC_IDEAL_uS : HW_NO_RECIRC_IDEAL_uS;
            BigDecimal ccTimeOld = 
                getCorrelatorChipIntegrationTime().toUnits(TimeUnits.MICROSECOND);
            // compareTo ignores scale, so 400 and 400.0 match here.
            if (ccTimeOld.compareTo(idealCcTimeOld) == 0)
            {
                BigDecimal ccTimeNew = setCcTimeToIdeal(haveRecirc);
                int newLta =
                    ccTimeOld.multiply(new BigDecimal(getMultLta()))
                             .divide(ccTimeNew, MathUtil.MC_INTERM_CALCS)
                             .intValue();
                // intValue cuts the quotient to an int; a result below 1 is raised to 1 because
                // the LTA setter rejects smaller values.
                if (newLta < 1) newLta = 1;
                setAndValLongTermAccumulatorMultiplier(newLta, false);
            }
        }
    }

    /**
     * Factors for any requantization other than 4: the powers of two from 1 to 128, each mapped to
     * itself.
     */
    private static final LookupTable<Integer, Integer> VALID_RF_7_BIT_RQ =
        new LookupTable<Integer, Integer>();
    static {
        
        for (int i = 1; i <= 128; i *= 2) {
            VALID_RF_7_BIT_RQ.put(i, i);
        }
    }

    /**
     * Factors for 4-bit requantization, or when there is no subband: the powers of two from 1 to
     * 256.
     */
    private static final LookupTable<Integer, Integer> VALID_RF_4_BIT_RQ =
        new LookupTable<Integer, Integer>();
    static {
        for (int i = 1; i <= 256; i *= 2) {
            VALID_RF_4_BIT_RQ.put(i, i);
        }

    }

    /**
     * Scale for the 1/64 us rule: a hardware time is allowed only if it times 64 is a whole
     * number.
     */
    private static BigDecimal TIME_MULT = new BigDecimal("64.0", MathUtil.MC_INTERM_CALCS);

    public int getMaximumRecirculationFactor()
    {
        // The table's value for Integer.MAX_VALUE serves as the normal maximum.
        int normalMax = getRecircFactorTable().get(Integer.MAX_VALUE);
        int specialMax = normalMax;
        CorrelatorSubband sb = (group == null ? null : group.getSubband());
        if (sb != null) {
            // The bandwidth ratio caps the factor: a maximum bandwidth eight times the subband
            // bandwidth gives 8. A subband wider than the maximum gives 0, which the line below
            // raises to 1.
            specialMax =
                sb.getMaximumBandwidth()
                        .dividedBy(sb.getBandwidth()).intValue();
        }

        return Math.min(normalMax, Math.max(1, specialMax));
    }

    public SortedSet<Integer> getAllowableRecirculationFactors()
    {
        SortedSet<Integer> factors = new TreeSet<Integer>();
        
        int maxRF = getMaximumRecirculationFactor();
        LookupTable<Integer,Integer> factorTable = getRecircFactorTable();
        // The break stops at the first key above the maximum, so the set holds every allowed key
        // only when getKeySet iterates in ascending order.
        for (int rf : factorTable.getKeySet()) {
            if (rf > maxRF) {
                break;
            }
            factors.add(rf);
        }
                
        return factors;
    }

    private LookupTable<Integer,Integer> getRecircFactorTable()
    {
        CorrelatorSubband sb = (group == null ? null : group.getSubband());
        // A requantization of 4, or a missing subband, selects the table up to 256; any other
        // value selects the one up to 128.
        int rq = sb == null ? 4 : sb.getRequantization();
        return rq == 4 ? VALID_RF_4_BIT_RQ : VALID_RF_7_BIT_RQ;
    }

    private int getMultCbe()
    {
        return multCBE;
    }

    private int getMultCc()
    {
        return multCorrChip;
    }

    private int getMultLta()
    {
        return multLTA;
    }

    private void setMultCbe(int newValue)
    {
        multCBE = newValue;
    }

    private void setMultCc(int newValue)
    {
        multCorrChip = newValue;
    }

    private void setMultLta(int newValue)
    {
        multLTA = newValue;
    }

    /**
     * Required XML attribute, stored without validation.
     */
    @XmlAttribute(name="ccMult", required=true)
    public void setCorrelatorChipMultiplier(int newMult)
    {
        setAndValCorrelatorChipMultiplier(newMult, false);
    }

    public void setCorrelatorChipMultiplierAndValidate(int newMult)
    {
        setAndValCorrelatorChipMultiplier(newMult, true);
    }

    private void setAndValCorrelatorChipMultiplier(int newMult,
                                                   boolean doValidation)
    {
        // Rejected before any field changes, so there is nothing to restore.
        if (newMult < 1)
        {
            throw new IllegalArgumentException("Illegal corr chip mult value: " + newMult +
                                               ".  Must be >= 1.");
        }

        int oldMultCorrChip = getMultCc();
        setMultCc(newMult);
        if (doValidation)
        {
            ArrayList<String> problems = new ArrayList<String>();
            // On failure the old multiplier goes back before the exception, so the object is
            // unchanged.
            if (!validate(problems))
            {
                // Fail the request.
                setMultCc(oldMultCorrChip);
                StringBuilder errMsg =
                    new StringBuilder("Problem(s) setting Corr Chip Multiplier:");
                for (String problem : problems) {
                    errMsg.append("  ").append(problem);
                }
                throw new IllegalArgumentException(errMsg.toString());
            }
        }
    }

    public int getCorrelatorChipMultiplier()
    {
        return getMultCc();
    }

    @XmlAttribute(name="cbeMult",required=true)
    public void setBackEndMultiplier(int newMult)
    {
        setAndValBackEndMultiplier(newMult, false);
    }

    public void setBackEndMultiplierAndValidate(int newMult)
    {
        setAndValBackEndMultiplier(newMult, true);
    }

    private void setAndValBackEndMultiplier(int newMult, boolean doValidation)
    {
        // Same rule as the chip multiplier: values below 1 throw before any change.
        if (newMult < 1)
        {
            throw new IllegalArgumentException("Illegal CBE mult value: " + newMult +
                                               ".  Must be >= 1.");
        }

        int oldMultCBE = getMultCbe();
        setMultCbe(newMult);
        if (doValidation)
        {
            ArrayList<String> problems = new ArrayList<String>();
            if (!validate(problems))
            {
                // Fail the request.
                setMultCbe(oldMultCBE);
                StringBuilder errMsg =
                    new StringBuilder("Problem(s) setting CBE Multiplier:");
                for (String problem : problems) {
                    errMsg.append("  ").append(problem);
                }
                throw new IllegalArgumentException(errMsg.toString());
            }
        }
    }

    public int getBackEndMultiplier()
    {
        return getMultCbe();
    }

    @XmlAttribute(name="ltaMult",required=true)
    public void setLongTermAccumulatorMultiplier(int newMult)
    {
        setAndValLongTermAccumulatorMultiplier(newMult, false);
    }

    public void setLongTermAccumulatorMultiplierAndValidate(int newMult)
    {
        setAndValLongTermAccumulatorMultiplier(newMult, true);
    }

    private void setAndValLongTermAccumulatorMultiplier(int newMult, boolean doValidation)
    {
        // Values below 1 throw before any change; recirculationFactorChanging clamps to 1 first so
        // it never hits this.
        if (newMult < 1)
        {
            throw new IllegalArgumentException("Illegal LTA mult value: " + newMult +
                                               ".  Must be >= 1.");
        }

        int oldMultLTA = getMultLta();
        setMultLta(newMult);

        if (doValidation)
        {
            ArrayList<String> problems = new ArrayList<String>();
            if (!validate(problems))
            {
                // Fail the request
                setMultLta(oldMultLTA);
                StringBuilder errMsg =
                    new StringBuilder("Problem(s) setting LTA Multiplier:");
                for (String problem : problems) {
                    errMsg.append("  ").append(problem);
                }
                throw new IllegalArgumentException(errMsg.toString());
            }
        }
    }

    public int getLongTermAccumulatorMultiplier()
    {
        return getMultLta();
    }

    /**
     * The minimum total is the smallest hardware time with every multiplier at 1, 40 us by
     * default.
     */
    public TimeDuration getMinimumTotalIntegrationTime()
    {
        return getSmallestMinimumHardwareIntegrationTime();
    }

    public TimeDuration getMinimumTotalIntegrationTime(boolean useCurrentState)
    {
        return getSmallestMinimumHardwareIntegrationTime(useCurrentState);
    }

    /**
     * Multiplies a clone of the hardware time by all four factors; the default state gives 200 × 2
     * × 2500 × 1 × 1 us = 1 s. Unlike the chip and LTA getters, the result is not normalized.
     */
    public TimeDuration getTotalIntegrationTime()
    {
        TimeDuration intTime = getMinimumHardwareIntegrationTime();
        intTime.multiplyBy(new BigDecimal(getMultCc()));
        intTime.multiplyBy(new BigDecimal(getMultLta()));
        intTime.multiplyBy(new BigDecimal(getMultCbe()));
        intTime.multiplyBy(new BigDecimal(getMultRecirc()));
        return intTime;
    }

    /**
     * Splits a requested total into the five fields. Null is ignored and a total below the floor
     * (LTA taken as 1, so 40 us) is raised to it. All writes skip validation, so the result is not
     * checked here.
     */
    void setTotalIntegrationTime(TimeDuration totalDuration)
    {
        if (totalDuration == null) {
            return;
        }

        TimeDuration minTotalDur = getMinimumTotalIntegrationTime(false);
        if (totalDuration.compareTo(minTotalDur) < 0) {
            totalDuration = minTotalDur;
        }

        int rf = getMultRecirc();
        boolean haveRecirc = rf > 1;

        //
        // Figure out the cc time and the CBE count
        //
        BigDecimal t_tot = totalDuration.toUnits(TimeUnits.SECOND);  // total integration time in seconds
        // Recirculation multiplies the product, so the remaining factors must only cover the total
        // divided by rf.
        BigDecimal f_rf = new BigDecimal(rf);                 // recirculation factor
        // Division rounded to the intermediate MathContext. A power-of-two factor gives an exact
        // quotient, and a factor such as 3 with a total like 1 s gives a rounded one.
        BigDecimal T_tot = t_tot.divide(f_rf, MathUtil.MC_INTERM_CALCS); // Total integration time corrected for recirculation
        // Whole-seconds case: 3 s with rf 1 gives N = 3 and d = 0, so chip time is the ideal 400
        // us, LTA 2500 (1 s) and CBE 3.
        BigDecimal[] N_and_d = T_tot.divideAndRemainder(BigDecimal.ONE);
        BigDecimal N = N_and_d[0];  // in secs - either one of the counts for CBE (from above) if it is "evenly divisible", or fractional

        BigDecimal d = N_and_d[1];
        if (d.compareTo(BigDecimal.ZERO) == 0) {
            // "evenly divisible" -- CBE can be integral, LTA at its ideal
            setLtaTimeToIdeal(setCcTimeToIdeal(haveRecirc));
            setAndValBackEndMultiplier(N.intValueExact(), false);
        } else {
            // Something else -- try to make an integral number of both CBE and LTA

            // try the ideal for the haveRecirc setting, 
            BigDecimal t_cc_us = setCcTimeToIdeal(haveRecirc);
            // Per-recirculation total in microseconds.
            BigDecimal T_tot_us = T_tot.movePointRight(6);

            // see if it is evenly divisible
            BigDecimal[] divAndRem = T_tot_us.divideAndRemainder(t_cc_us);
            if (divAndRem[1].compareTo(BigDecimal.ZERO) == 0) {
                setLtaAndCbe(divAndRem[0].longValueExact(), t_cc_us);
            } else {
                boolean done = false;
                // Without recirculation the 200 us chip time (multiplier 1) is tried, and the
                // recirculation factor stays 1. Example: 600 us leaves 200 over 400 but divides by
                // 200 three times, giving LTA 3 and CBE 1.
                if (!haveRecirc) {
                    // try w/ recirculation to see if it works out
                    t_cc_us = setCcTimeToIdeal(true);
                    divAndRem = T_tot_us.divideAndRemainder(t_cc_us);
                    if (divAndRem[1].compareTo(BigDecimal.ZERO) == 0) {
                        setLtaAndCbe(divAndRem[0].longValueExact(), t_cc_us);
                        done = true;
                    }
                }

                // Fallback with chip multiplier 1: search downward from 500 us for the largest
                // whole-microsecond hardware time dividing the total.
                if (!done) {
                    // longValue drops any fraction of a microsecond before the divisor search.
                    long totTimeMicroSec = T_tot_us.longValue();
                    long hwTimeMicroSec = HW_MAX_us.longValue();

                    // try to find the largest factor of the total that is
                    // less than or equal to 0.5 ms.
                    setMultLta(T_tot_us.compareTo(HW_MAX_us) < 0 ? 1 : 2);
                    long hwTimeMicroSecMin = 
                        getSmallestMinimumHardwareIntegrationTime(true).toUnits(TimeUnits.MICROSECOND).longValue();

                    // Example: 750 us sets LTA 2 and floor 200 us, and the search stops at 375
                    // because 750 % 375 == 0, giving LTA 2 and CBE 1. If nothing divides above the
                    // floor, the loop stops at the floor and the integral division below drops the
                    // remainder.
                    while (hwTimeMicroSec > hwTimeMicroSecMin &&
                           totTimeMicroSec % hwTimeMicroSec != 0)
                    {
                        hwTimeMicroSec--;
                    }
                    BigDecimal t_hw_us =
                        new BigDecimal(hwTimeMicroSec);
                    setMinimumHardwareIntegrationTime(new TimeDuration(t_hw_us,
                                                                       TimeUnits.MICROSECOND));

                    setCorrelatorChipMultiplier(1);
                    setLtaAndCbe(T_tot_us.divideToIntegralValue(t_hw_us)
                                         .longValueExact(),
                                 t_hw_us);
                }
            }
        }
    }

    /**
     * LTA becomes the largest divisor of the product not above floor(1000000 / chip time), and CBE
     * the cofactor. Example (1250, 400): ltaMax 2500 gives CBE 0, and stepping down reaches 1250
     * where CBE is 1. With no divisor above 1 it ends at LTA 1 and CBE equal to the product; a
     * zero product gives 1 and 1.
     */
    private void setLtaAndCbe(long ltaTimesCbe, BigDecimal ccTimeMicroSec)
    {
        long lta = 1;
        long cbe = 1;
        if (ltaTimesCbe != 0)
        {
            //
            // Start LTA at its ideal maximum and step it down until
            // LTA * CBE equals the requested product.
            //
            long ltaMax =
                LTA_IDEAL_uS.divide(ccTimeMicroSec, RoundingMode.FLOOR)
                            .longValue();
            lta = ltaMax;
            cbe = ltaTimesCbe / lta;
            while (lta > 1 && cbe * lta != ltaTimesCbe)
            {
                lta--;
                cbe = ltaTimesCbe / lta;
            }
        }
        // The casts assume both values fit in an int.
        setAndValLongTermAccumulatorMultiplier((int) lta, false);
        setAndValBackEndMultiplier((int) cbe, false);
    }

    /**
     * Sets the hardware time to 200 us and the chip multiplier to 2 or 1, and returns the
     * resulting chip time, which callers use as a divisor.
     */
    private BigDecimal setCcTimeToIdeal(boolean haveRecirc)
    {
        BigDecimal t_hw_us = MIN_HW_IDEAL_uS;
        BigDecimal t_cc_us = haveRecirc ? HW_RECIRC_IDEAL_uS
                                        : HW_NO_RECIRC_IDEAL_uS;
        // Exact division is fine here: 400 / 200 and 200 / 200 both end.
        BigDecimal f_cc = t_cc_us.divide(t_hw_us);

        setAndValMinimumHardwareIntegrationTime(new TimeDuration(t_hw_us,
                                                                 TimeUnits.MICROSECOND),
                                                false);
        setAndValCorrelatorChipMultiplier(f_cc.intValueExact(), false);
        return t_cc_us;
    }

    /**
     * LTA = floor(1000000 / chip time): 2500 for 400 us and 5000 for 200 us.
     */
    private void setLtaTimeToIdeal(BigDecimal t_cc_us)
    {
        BigDecimal t_lta_us   = LTA_IDEAL_uS;
        BigDecimal f_lta =
            t_lta_us.divideToIntegralValue(t_cc_us, MathUtil.MC_INTERM_CALCS);
        setAndValLongTermAccumulatorMultiplier(f_lta.intValueExact(), false);
    }

    /**
     * Replaces all five fields and, if asked, validates once at the end; on failure all five are
     * restored and the exception lists the problems.
     */
    void set(TimeDuration newMinHwIntTime, int newCcMult,
             int newLtaMult, int newCbeMult, int newRecirc, boolean doValidation)
    {
        // Store off old values for later use when validation is on.
        TimeDuration oldMinHwTime = null;
        int oldMultCorrChip = getMultCc();
        int oldMultLTA = getMultLta();
        int oldMultCBE = getMultCbe();
        int oldRecirc = getMultRecirc();
        if (doValidation)
        {
            // The old hardware time is cloned only when validation is on, since only the restore
            // path reads it.
            oldMinHwTime = getMinHwIntTime().clone();
        }

        setMinimumHardwareIntegrationTime(getSmallestMinimumHardwareIntegrationTime(false));

        // Set the new values without validation; the combined state is
        // validated once at the end.
        setMultCc(1);
        setLongTermAccumulatorMultiplier(newLtaMult);
        setMinimumHardwareIntegrationTime(newMinHwIntTime);
        setCorrelatorChipMultiplier(newCcMult);
        setBackEndMultiplier(newCbeMult);
        // Recirculation goes last: the factor may be capped or replaced by a table value, and if
        // it switches recirculation on or off while the chip time equals the old ideal, it
        // rewrites the chip and LTA values just set and then notifies the group.
        setRecirculationFactor(newRecirc);

        if (doValidation)
        {
            ArrayList<String> problems = new ArrayList<String>();
            if (!validate(problems))
            {
                // Restore the integration time and related items
                getMinHwIntTime().set(oldMinHwTime.getValue(),
                                      oldMinHwTime.getUnits());
                setMultCc(oldMultCorrChip);
                setMultLta(oldMultLTA);
                setMultCbe(oldMultCBE);
                setMultRecirc(oldRecirc);

                StringBuilder errMsg =
                    new StringBuilder("Problem(s) setting integration time:");
                for (String problem : problems) {
                    errMsg.append("  ").append(problem);
                }
                throw new IllegalArgumentException(errMsg.toString());
            }
        }
    }

    /**
     * Default state: 200 us × 2 = 400 us.
     */
    public TimeDuration getCorrelatorChipIntegrationTime()
    {
        TimeDuration intTime = getMinimumHardwareIntegrationTime();
        intTime.multiplyBy(new BigDecimal(getMultCc()));
        return intTime.normalize();
    }

    /**
     * Default state: 400 us × 2500 = 1 s, exactly the allowed maximum.
     */
    public TimeDuration getLongTermAccumulatorIntegrationTime()
    {
        TimeDuration intTime = getCorrelatorChipIntegrationTime();
        intTime.multiplyBy(new BigDecimal(getMultLta()));
        return intTime.normalize();
    }

    public boolean validate(List<String> problems)
    {
        boolean isValid = true;

        // Non-short-circuit & makes both checks run, so every problem is reported.
        isValid = validateMinHwTime(problems) & isValid;
        isValid = validateLtaTime(problems) & isValid;

        if (!isValid)
        {
            // The state line is added once, after all problems.
            StringBuilder vars = new StringBuilder(StringUtil.EOL);
            vars.append("Internal State:");
            vars.append(" minHwIntTime=").append(getMinHwIntTime());
            vars.append(" multCorrChip=").append(getMultCc());
            vars.append(" multLTA=").append(getMultLta());
            vars.append(" multRecirc=").append(getMultRecirc());
            vars.append(" multCBE=").append(getMultCbe());
            problems.add(vars.toString());
        }

        return isValid;
    }

    private boolean validateMinHwTime(List<String> problems)
    {
        boolean isValid = true;

        // The floor follows the current LTA multiplier: 200 us when it is above 1, otherwise 40
        // us.
        TimeDuration min = getSmallestMinimumHardwareIntegrationTime(true);
        if (getMinHwIntTime().compareTo(min) < 0)
        {
            isValid = false;
            problems.add("Min HW Time of " +
                         getMinHwIntTime().normalize().toString() +
                         " is below its minimum of " + min.toString());
        }
        else
        {
            TimeDuration max = getLargestMinimumHardwareIntegrationTime();
            if (getMinHwIntTime().compareTo(max) > 0)
            {
                isValid = false;
                problems.add("Min HW Time of " +
                             getMinHwIntTime().normalize().toString() +
                             " is above its maximum of " + max.toString());
            }
        }

        // Min hardware integration time must be an integral multiple 
        // of 1/64 of one microsecond.
        BigDecimal N  =
            getMinHwIntTime().toUnits(TimeUnits.MICROSECOND).multiply(TIME_MULT);
        // Example: 200.5 × 64 = 12832 passes, while 200.01 × 64 = 12800.64 leaves a remainder and
        // fails.
        BigDecimal d = N.remainder(BigDecimal.ONE);
        if (d.compareTo(BigDecimal.ZERO) != 0)
        {
            isValid = false;
            problems.add("Min HW Time must be an integral "
                         + "multiple 1/64 of one microsecond.");
        }

        return isValid;
    }

    /**
     * One second, inclusive: validateLtaTime accepts an LTA time equal to it.
     */
    private TimeDuration LTA_TIME_MAX = new TimeDuration("1.0", TimeUnits.SECOND);

    private boolean validateLtaTime(List<String> problems)
    {
        TimeDuration ltaTime = getLongTermAccumulatorIntegrationTime();
        boolean isValid = ltaTime.compareTo(LTA_TIME_MAX) <= 0;
        if (!isValid)
        {
            problems.add("LTA Time of " +
                         ltaTime.normalize().toString() +
                         " is above its maximum of " +
                         LTA_TIME_MAX.toString());
        }
        return isValid;
    }

    public BlbProdIntegration toVci()
    {
        ArrayList<String> problems = new ArrayList<String>();
        // An invalid state throws IllegalStateException before any object is built.
        if (!validate(problems))
        {
            StringBuilder errMsg =
                new StringBuilder("Problem(s) with state of WidarIntegrationTime:");
            for (String problem : problems)
            {
                errMsg.append("  ").append(problem);
            }
            throw new IllegalStateException(errMsg.toString());
        }

        BlbProdIntegration vciObj = new BlbProdIntegration();
        // The hardware time is sent as a double in microseconds.
        vciObj.setMinIntegTime(getMinHwIntTime().toUnits(TimeUnits.MICROSECOND)
                                                .doubleValue());
        vciObj.setCcIntegFactor(getMultCc());
        vciObj.setLtaIntegFactor(getMultLta());
        vciObj.setRecirculation(getMultRecirc());
        vciObj.setCbeIntegFactor(getMultCbe());

        return vciObj;
    }

    public String toString()
    {
        StringBuilder b = new StringBuilder();
        b.append("minHwTime  = ").append(getMinHwIntTime()).append(StringUtil.EOL);
        b.append("multCC     = ").append(getMultCc()).append(StringUtil.EOL);
        b.append("multLTA    = ").append(getMultLta()).append(StringUtil.EOL);
        b.append("multRecirc = ").append(getMultRecirc()).append(StringUtil.EOL);
        b.append("multCBE    = ").append(getMultCbe()).append(StringUtil.EOL);
        return b.toString();
    }

    WidarIntegrationTime makeCopyFor(WidarCorrelationProductGroup otherGroup)
    {
        // The group is replaced by otherGroup; all other fields are copied.
        WidarIntegrationTime newTiming = new WidarIntegrationTime();
        newTiming.group = otherGroup;
        // Given its own clone because the held TimeDuration is changed in place by the validating
        // setter.
        newTiming.setMinHwIntTime(getMinHwIntTime().clone());
        newTiming.setMultCc(getMultCc());
        newTiming.setMultLta(getMultLta());
        newTiming.setMultRecirc(getMultRecirc());
        newTiming.setMultCbe(getMultCbe());
        return newTiming;
    }

    public boolean equals(Object o)
    {
        if (o == null) return false;
        if (o == this) return true;
        // Requires the exact same class, so a subclass instance never compares equal.
        if (!o.getClass().equals(getClass())) return false;

        WidarIntegrationTime other = (WidarIntegrationTime) o;
        // The group is not compared, only the four multipliers and the hardware time.
        if (other.getMultCbe()     == getMultCbe() &&
            other.getMultCc()      == getMultCc() &&
            other.getMultLta()     == getMultLta() &&
            other.getMultRecirc() == getMultRecirc())
        {
            return other.getMinHwIntTime().equals(getMinHwIntTime());
        }
        return false;
    }

    public int hashCode()
    {
        // Uses the same five fields as equals and leaves out the group.
        int result = 17;
        result = 37 * result + getMultCbe();
        result = 37 * result + getMultCc();
        result = 37 * result + getMultLta();
        result = 37 * result + getMultRecirc();
        result = 37 * result + getMinHwIntTime().hashCode();
        return result;
    }

}
