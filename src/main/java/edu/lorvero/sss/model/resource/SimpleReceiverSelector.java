package edu.lorvero.sss.model.resource;

import edu.lorvero.sss.measure.Frequency;
import edu.lorvero.sss.measure.FrequencyRange;
import edu.lorvero.sss.measure.FrequencySpectrum;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

/**
 * A class used to select a set of valid receiver(s) for a range of
 * operating frequencies, or for a spectrum of such ranges.
 */
public class SimpleReceiverSelector extends ReceiverSelectorAbs
{
    /**
     * A combo counts as covering a target range when its covered fraction is at least 1 - EPSILON.
     * This absorbs rounding in the fractional calculation.
     */
    private static final double EPSILON = 1D / 100000000; // ~ 0.000001%
    private static ReceiverSelectionComparator SELECTION_COMPARATOR =
        new ReceiverSelectionComparator();

    // --------------------------------------------------------------------
    // CONSTRUCTOR(s)
    // --------------------------------------------------------------------

    /**
     * Constructor that sets the reference to the receiver provider.
     *
     * @param receiverProvider a source of receivers to select from.
     */
    public SimpleReceiverSelector(ReceiverProvider receiverProvider)
    {
        super(receiverProvider);
    }

    /**
     * Constructor that creates a selector without a receiver provider.
     */
    public SimpleReceiverSelector()
    {
        this(null);
    }

    // --------------------------------------------------------------------
    // CORE BEHAVIOR
    // --------------------------------------------------------------------

    /**
     * Selects receivers for the given frequency range.  The first choice is
     * a single receiver or valid combination of receivers that completely
     * covers the target range.  Otherwise every overlapping receiver and
     * every valid combination with more than one overlapping receiver is
     * offered, sorted by bandwidth coverage, followed by the single best
     * receiver for the range.
     *
     * @param freqRange a range of frequencies that are on the sky and must
     *                  be accommodated by any chosen receiver(s).
     * @return a list of selection objects, each with a list of receivers
     *         that were used to make the selection.
     */
    @Override
    public List<ReceiverSelection> selectReceivers(FrequencyRange freqRange)
    {
        // originalSpecs is filled in temporarily because buildSelection clones it. It is reset to
        // null before returning, so the selector keeps no specs from this call.
        List<ReceiverSelection> result = new ArrayList<ReceiverSelection> ();
        // Without specs of our own, work from specs built from the range.
        boolean haveNullSpecs = (originalSpecs == null);
        if (haveNullSpecs)
            originalSpecs = makeResrcSpecFrom(freqRange);
        
        // With no provider there is nothing to choose from, and the result stays empty.
        boolean done = (receiverProvider == null);

        if (!done)
        {
            List<ReceiverBand> perfectReceivers =
                completelyCover(freqRange);
            if (perfectReceivers.size() > 0)
            {
                // A complete cover is returned as the only selection, with the specs unchanged on
                // both sides.
                result.add(new ReceiverSelection(perfectReceivers,
                                                 originalSpecs, originalSpecs));
                done = true;
            }
        }

        if (!done)
        {
            for (ReceiverBand r : receiverProvider.getReceivers())
            {
                if (r.getWidestRange().overlaps(freqRange))
                {
                    result.add(buildSelection(r));
                }
            }
            for (Set<ReceiverBand> combo :
                     receiverProvider.getValidReceiverCombinations())
            {
                List<ReceiverBand> overlappingReceivers =
                    new ArrayList<ReceiverBand> ();
                for (ReceiverBand r : combo)
                {
                    if (r.getWidestRange().overlaps(freqRange))
                        overlappingReceivers.add(r);
                }
                // A combo is offered only when at least two of its receivers overlap the range.
                // Single overlapping receivers were already added above.
                if (overlappingReceivers.size() > 1)
                {
                    result.add(buildSelection(overlappingReceivers));
                }
            }

            if (result.size() > 1)
            {
                // Collections.sort is stable, so selections with equal coverage keep their order:
                // single receivers before combos.
                Collections.sort(result, SELECTION_COMPARATOR);
            }
        }

        // done is not set after the overlap search, so the single best receiver is always appended
        // last, even when it repeats an earlier entry.
        if (!done)
        {
            // findBestReceiverFor returns null for an empty receiver set. buildSelection then
            // yields a selection with no receivers and empty specs.
            result.add(buildSelection(findBestReceiverFor(freqRange)));
        }

        // Restore the missing specs we started with.
        if (haveNullSpecs)
            originalSpecs = null;

        return result;
    }

    private List<ReceiverBand> completelyCover(FrequencyRange freqRange)
    {
        List<ReceiverBand> selection = new ArrayList<ReceiverBand> ();
        boolean keepLooking = (receiverProvider != null);

        // First, see if any receiver can cover the range outright.
        if (keepLooking)
        {
            for (ReceiverBand r : receiverProvider.getReceivers())
            {
                if (r.getWidestRange().contains(freqRange))
                {
                    selection.add(r);
                    keepLooking = false;
                    break;
                }
            }
        }

        // If not, look for any combos that cover it sufficiently.
        if (keepLooking)
        {
            Frequency targetBandwidth = freqRange.getWidth();
            for (Set<ReceiverBand> combo :
                     receiverProvider.getValidReceiverCombinations())
            {
                FrequencySpectrum receiverSpectrum = new FrequencySpectrum();
                for (ReceiverBand r : combo)
                {
                    receiverSpectrum.addCoveredRange(r.getWidestRange());
                }
                Frequency coveredBandwidth =
                    freqRange.getOverlapWith(receiverSpectrum).getAmountCovered();
                // Unlike the spectrum version, no EPSILON tolerance is applied: the covered amount
                // must reach the full width.
                if (coveredBandwidth.compareTo(targetBandwidth) >= 0)
                {
                    for (ReceiverBand r : combo)
                        selection.add(r);
                    break;
                }
            }
        }

        return selection;
    }

    /**
     * Returns the single receiver best suited to the given frequency range.
     *
     * @param freqRange a range of frequencies that are on the sky and must
     *                  be accommodated by any chosen receiver(s).
     * @return the best receiver to use for the observing frequency range,
     *         or <i>null</i> if there are no receivers to choose from.
     */
    @Override
    public ReceiverBand selectBestReceiverFor(FrequencyRange freqRange)
    {
        return findBestReceiverFor(freqRange);
    }

    private ReceiverBand findBestReceiverFor(FrequencyRange freqRange)
    {
        Set<ReceiverBand> receivers = (receiverProvider==null)
            ? null : receiverProvider.getReceivers();
        if ((receivers == null) || (receivers.size() == 0))
            return null;

        // Any overlapping receiver beats every non-overlapping one.  Among
        // overlapping receivers the largest overlap wins; among the others
        // the smallest gap to the target range wins.
        boolean foundOverlappingReceiver = false;
        // Starting from the first receiver guarantees a non-null result. It is replaced by the
        // first overlapping receiver, or by any receiver with a smaller gap.
        ReceiverBand result = receivers.iterator().next();
        for (ReceiverBand r : receivers)
        {
            FrequencyRange receiverRange = r.getWidestRange();
            boolean currReceiverHasOverlap =
                receiverRange.overlaps(freqRange);
            // Once an overlapping receiver is held, non-overlapping ones can never replace it.
            if (foundOverlappingReceiver && !currReceiverHasOverlap)
                continue; // we have an overlapping receiver... keep it.
            if (currReceiverHasOverlap)
            {
                if (!foundOverlappingReceiver)
                {
                    result = r;  // first overlapping receiver overrides all
                    foundOverlappingReceiver = true;
                }
                else // both the new and the old overlapping receivers
                {
                    Frequency newOverlap =
                        receiverRange.getOverlapWith(
                            freqRange).getWidth();
                    Frequency oldOverlap =
                        result.getWidestRange().getOverlapWith(
                            freqRange).getWidth();
                    // A strictly larger overlap is needed, so on a tie the receiver seen earlier
                    // is kept.
                    if (newOverlap.compareTo(oldOverlap) > 0)
                        result = r;
                }
            }
            else // neither receiver has overlap
            {
                Frequency newGap = receiverRange
                    .getGapBetween(freqRange).getWidth();
                Frequency oldGap = result.getWidestRange()
                    .getGapBetween(freqRange).getWidth();

                if (newGap.compareTo(oldGap) < 0)
                    result = r;
            }
        }
        return result;
    }

    /**
     * Selects receivers for the given frequency spectrum.  The first choice
     * is a single receiver or valid combination of receivers that covers the
     * target.  Otherwise every overlapping receiver and every valid
     * combination with more than one overlapping receiver is offered, sorted
     * by bandwidth coverage.  Only if none of these exist is the single best
     * receiver for the spectrum selected.
     *
     * @param freqSpec a set of ranges of frequencies that are on the sky and
     *                 must be accommodated by any chosen receiver(s).
     * @return a list of selection objects, each with a list of receivers
     *         that were used to make the selection.
     */
    @Override
    public List<ReceiverSelection> selectReceivers(FrequencySpectrum freqSpec)
    {
        List<ReceiverSelection> result = new ArrayList<ReceiverSelection> ();

        boolean haveNullSpecs = (originalSpecs == null);
        if (haveNullSpecs)
            originalSpecs = makeResrcSpecFrom(freqSpec);
        
        boolean done = (receiverProvider == null);
        if (!done)
        {
            List<ReceiverBand> perfectReceivers =
                completelyCover(freqSpec);
            if (perfectReceivers.size() > 0)
            {
                result.add(new ReceiverSelection(perfectReceivers,
                                                 originalSpecs,
                                                 originalSpecs));
                done = true;
            }
        }

        if (!done)
        {
            for (ReceiverBand r : receiverProvider.getReceivers())
            {
                if (r.getWidestRange().overlaps(freqSpec))
                {
                    result.add(buildSelection(r));
                }
            }
            for (Set<ReceiverBand> combo :
                     receiverProvider.getValidReceiverCombinations())
            {
                List<ReceiverBand> overlappingReceivers =
                    new ArrayList<ReceiverBand> ();
                for (ReceiverBand r : combo)
                {
                    if (r.getWidestRange().overlaps(freqSpec))
                        overlappingReceivers.add(r);
                }
                if (overlappingReceivers.size() > 1)
                {
                    result.add(buildSelection(overlappingReceivers));
                }
            }
    
            if (result.size() > 1)
            {
                Collections.sort(result, SELECTION_COMPARATOR);
            }
            // Unlike the range version, the best single receiver is added only when no overlapping
            // receiver or combo was found.
            done = (result.size() > 0);
        }

        if (!done)
        {
            result.add(buildSelection(findBestReceiverFor(freqSpec)));
        }

        // Restore the missing specs we started with.
        if (haveNullSpecs)
            originalSpecs = null;

        return result;
    }

    private List<ReceiverBand> completelyCover(FrequencySpectrum freqSpec)
    {
        List<ReceiverBand> selection = new ArrayList<ReceiverBand> ();
        boolean keepLooking = (receiverProvider != null);

        // First, see if any receiver can cover the range outright.
        if (keepLooking)
        {
            for (ReceiverBand r : receiverProvider.getReceivers())
            {
                // The span runs from the lowest to the highest covered frequency. A receiver
                // containing it therefore contains every covered range, including the gaps between
                // them.
                if (r.getWidestRange().contains(freqSpec.getSpan()))
                {
                    selection.add(r);
                    keepLooking = false;
                    break;
                }
            }
        }

        // If not, look for any combos that cover it sufficiently.
        if (keepLooking)
        {
            for (Set<ReceiverBand> combo :
                    receiverProvider.getValidReceiverCombinations())
            {
                FrequencySpectrum receiverSpectrum = new FrequencySpectrum();
                for (ReceiverBand r : combo)
                {
                    receiverSpectrum.addCoveredRange(r.getWidestRange());
                }
                // The combo must cover every range of the spectrum, not just one of them.
                boolean coversAll = true;
                for (FrequencyRange targetRange : freqSpec.getCoveredRanges())
                {
                    if (receiverSpectrum.getAmountCoveredAsFractionOf(targetRange)
                            < (1.0 - EPSILON))
                    {
                        coversAll = false;
                        break;
                    }
                }
                if (coversAll)
                {
                    for (ReceiverBand r : combo)
                        selection.add(r);
                    break;
                }
            }
        }

        return selection;
    }

    private ReceiverBand findBestReceiverFor(FrequencySpectrum freqSpec)
    {
        Set<ReceiverBand> receivers = (receiverProvider==null)
            ? null : receiverProvider.getReceivers();
        if ((receivers == null) || (receivers.size() == 0))
            return null;

        // Pick the receiver with the biggest overlap with the spectrum.
        ReceiverBand best = null;
        // Starting at zero means only a receiver with a strictly positive overlap becomes best. If
        // none qualifies, best stays null and the gap search below runs.
        Frequency biggestOverlap = new Frequency("0.0");
        for (ReceiverBand r : receivers)
        {
            Frequency overlap = r.getWidestRange().getOverlapWith(
                freqSpec).getAmountCovered(); 
            if (overlap.compareTo(biggestOverlap) > 0)
            {
                best = r;
                biggestOverlap = overlap;
            }
        }
        
        // If there was no overlapping receiver, we'll have to go with the
        // one that is closest to our target frequency spectrum.
        if (best == null)
        {
            FrequencyRange smallestGap = new FrequencyRange();
            for (ReceiverBand r : receivers)
            {
                FrequencyRange gap = freqSpec.getSmallestGapTo(r.getWidestRange());
                // Strictly smaller gap wins, so ties keep the receiver seen earlier.
                if (gap.getWidth().compareTo(smallestGap.getWidth()) < 0)
                {
                    best = r;
                    smallestGap = gap;
                }
            }
        }
        
        return best;
    }

    private ResourceSpecification makeResrcSpecFrom(FrequencyRange freqRange)
    {
        SkyFrequencySpecification skyFreqSpec =
            new SkyFrequencySpecification(freqRange);
        return ResourceSpecification.makeFrom(skyFreqSpec);
    }
    
    private ResourceSpecification makeResrcSpecFrom(FrequencySpectrum freqSpec)
    {
        ResourceSpecification specs = new ResourceSpecification();
        List<SkyFrequencySpecification> skyFreqSpecs =
            specs.getSkyFrequencySpecs();

        // One sky frequency specification per covered range.
        for (FrequencyRange skyRange : freqSpec.getCoveredRanges())
        {
            skyFreqSpecs.add(new SkyFrequencySpecification(skyRange));
        }
                
        return specs;
    }

    private ReceiverSelection buildSelection(ReceiverBand receiver)
    {
        // A null receiver comes from findBestReceiverFor when there are no receivers. It yields an
        // empty receiver list with empty specs instead of a clone.
        ResourceSpecification modifiedSpecs = null;
        ArrayList<ReceiverBand> receivers = new ArrayList<ReceiverBand> ();
        if (receiver != null)
        {
            // The clone keeps originalSpecs unmodified, since every selection shares it as the
            // original.
            modifiedSpecs = originalSpecs.clone();
            modifiedSpecs.modifyToFit(receiver.getWidestRange());
            receivers.add(receiver);
        }
        else
            modifiedSpecs = new ResourceSpecification();

        return new ReceiverSelection(receivers, originalSpecs, modifiedSpecs);
    }

    private ReceiverSelection buildSelection(List<ReceiverBand> receivers)
    {
        FrequencySpectrum receiverSpectrum = new FrequencySpectrum();
        for (ReceiverBand r : receivers)
        {
            receiverSpectrum.addCoveredRange(r.getWidestRange());
        }
        // The specs are fitted to the union of the receivers' widest ranges rather than to any
        // single receiver.
        ResourceSpecification modifiedSpecs = originalSpecs.clone();
        modifiedSpecs.modifyToFit(receiverSpectrum);
        
        return new ReceiverSelection(receivers, originalSpecs, modifiedSpecs);
    }
    
    // === Inner Classes ===================================================
    private static class ReceiverSelectionComparator
        implements Comparator<ReceiverSelection>
    {
        /**
         * Sorts by descending fractional bandwidth coverage. signum turns the difference into -1,
         * 0 or 1 before the int cast, so small differences are not truncated to 0. For example,
         * coverages of 0.8 and 0.5 give signum(-0.3) = -1, putting the 0.8 selection first.
         */
        @Override
        public int compare(ReceiverSelection rs1, ReceiverSelection rs2)
        {
            // Higher coverage sorts first.
            return (int) Math.signum(
                rs2.getFractionalBandwidthCoverage() -
                rs1.getFractionalBandwidthCoverage()); 
        }
    }
}
