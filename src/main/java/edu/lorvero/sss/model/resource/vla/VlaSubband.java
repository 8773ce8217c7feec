/*
 * Gives a VLA subband its bandwidth limits. Inside a baseband the minimum, the maximum and the
 * single allowed bandwidth all equal that baseband's bandwidth. On its own it falls back to fixed
 * limits and a discrete set of powers-of-two steps. Requantization and correlation product groups
 * do nothing at this level.
 */
package edu.lorvero.sss.model.resource.vla;

import edu.lorvero.sss.measure.Frequency;
import edu.lorvero.sss.measure.FrequencyUnits;
import edu.lorvero.sss.model.resource.CorrelatorBaseband;
import edu.lorvero.sss.model.resource.CorrelatorSubbandAbs;

import java.math.BigDecimal;
import java.util.SortedSet;
import java.util.TreeSet;

public class VlaSubband extends CorrelatorSubbandAbs {

	private static final Frequency MIN_BW = new Frequency( "195312.5", FrequencyUnits.HERTZ );
	private static final Frequency MAX_BW = new Frequency("50000000.0", FrequencyUnits.HERTZ);

	@Override
	public Frequency getMinimumBandwidth() {
		CorrelatorBaseband bb = getContainer();
		return bb == null ? MIN_BW.clone() : bb.getBandwidth();
	}

	@Override
	public Frequency getMaximumBandwidth() {
		CorrelatorBaseband bb = getContainer();
		return bb == null ? MAX_BW.clone() : bb.getBandwidth();
	}

	@Override
	public boolean hasDiscreteBandwidths() {
		return true;
	}

	@Override
	public SortedSet<Frequency> getAllowableBandwidths() {
		SortedSet<Frequency> bws = new TreeSet<Frequency>();
		CorrelatorBaseband bb = getContainer();
		if (bb != null) {
			bws.add(bb.getBandwidth());
		} else {
			// Without a baseband the set is the minimum and then values from four times it,
			// doubling up to the maximum: 195312.5, 781250, 1562500 and so on up to 50000000 Hz.
			// Twice the minimum is not included.
			double minHz = MIN_BW.toUnits(FrequencyUnits.HERTZ).doubleValue(); 
			bws.add(new Frequency(new BigDecimal(minHz), FrequencyUnits.HERTZ).normalize());
			minHz *= 4;
			double maxHz = MAX_BW.toUnits(FrequencyUnits.HERTZ).doubleValue();
			for (double hertz = minHz; hertz <= maxHz; hertz *= 2) {
				bws.add(new Frequency(new BigDecimal(hertz), FrequencyUnits.HERTZ).normalize());
			}
		}
		return bws;
	}

	@Override
	public SortedSet<Integer> getAllowableRequantizations() {
		// Just satisfy the superclass's lust for requantization.
		return new TreeSet<Integer>();
	}

	@Override
	public void setRequantization(int bits) {
	    // Do nothing; there is no setting for requantization at the subband level.
	}

	@Override
	protected VlaCorrProdGrp makeCorrelationProductGroup() {
		// No correlation product group at the subband level.
		return null;
	}
}
