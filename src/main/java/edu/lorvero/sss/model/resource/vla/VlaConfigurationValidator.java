/*
 * Checks a VlaConfiguration with four checks: the spread between the A/C and B/D central
 * frequencies, a minimum low edge for Ka-band work, and receiver coverage run once for the A/C
 * pair and once for the B/D pair. validate() tidies the target before handing over to the
 * superclass. Each inner check reads the target, sets its own severity inside passesTest, and
 * keeps flags that displayMessage and debugMessage read later. Those messages therefore reflect
 * the most recent passesTest call and should only be asked for after it.
 */
package edu.lorvero.sss.model.resource.vla;

import edu.lorvero.sss.measure.Frequency;
import edu.lorvero.sss.measure.FrequencyRange;
import edu.lorvero.sss.measure.FrequencyUnits;
import edu.lorvero.sss.model.resource.AntennaElectronics;
import edu.lorvero.sss.model.resource.ReceiverBand;
import edu.lorvero.sss.validation.AbstractValidator;
import edu.lorvero.sss.validation.FailureSeverity;
import edu.lorvero.sss.validation.Validation;
import edu.lorvero.sss.validation.ValidationPurpose;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class VlaConfigurationValidator extends AbstractValidator<VlaConfiguration> {
    /**
     * Kept in GHz for reading and wrapped as a Frequency for comparisons in KaMinFreqAC; both are
     * package-visible.
     */
    static final BigDecimal MIN_AC_LOW_GHz = new BigDecimal("32.240");
    static final Frequency MIN_AC_LOW_FREQ = new Frequency(MIN_AC_LOW_GHz, FrequencyUnits.GIGAHERTZ);
    
    /**
     * Constructor for this validator. 
     */
    public VlaConfigurationValidator() {
        super(VlaConfigurationValidator.class.getName(), VlaConfiguration.class);
    }

    /**
     * Create a list of particular validations to perform.  
     */
	@Override
	protected List<Validation<VlaConfiguration>> makeValidationList(
			ValidationPurpose purpose) {
		
		// Order is fixed: the spread check, the Ka minimum, then coverage for A/C followed by B/D.
		List<Validation<VlaConfiguration>> validations = new ArrayList<Validation<VlaConfiguration>>();
        validations.add(new CentralFreqSpreadValidation(this, purpose));
        validations.add(new KaMinFreqAC(this, purpose));
        validations.add(new ReceiverCoverageValidation(this, purpose, IFPair.AC));
        validations.add(new ReceiverCoverageValidation(this, purpose, IFPair.BD));
        
        return validations;
	}

	/**
     * Do any pre-processing before the results are determined, then
     * call the superclass's validate() to get the results.
     */
    @Override
    protected void validate() {
        // tidyUp runs first so every check sees the tidied configuration rather than the raw one.
        target.tidyUp();
        super.validate();
    }

	/**
	 * A/C and B/D central frequencies should be within MAX_SPREAD_WARNING GHz of each other.
	 */
	class CentralFreqSpreadValidation extends Validation<VlaConfiguration> {
		/**
		 * programmerError marks an IF pair count other than 1 or 2. bothAreSkyFreqs is only
		 * assigned in the two-pair branch, and it selects the Doppler note in displayMessage.
		 */
		private boolean programmerError;
		private boolean bothAreSkyFreqs;
		
        protected CentralFreqSpreadValidation( AbstractValidator<VlaConfiguration> validationContainer,
                                               ValidationPurpose reasonForValidation ) {
            super(validationContainer, reasonForValidation);
            programmerError = false;
            bothAreSkyFreqs = false;
            // Starts at WARNING; passesTest may raise it to ERROR for a wide spread between two
            // sky frequencies.
            severity = FailureSeverity.WARNING;
        }
        
        
        /**
         * A spread above 10.0 GHz fails. Above 10.5 GHz it is an ERROR when both pairs are sky
         * frequencies. Example: A/C 30.0 and B/D 19.8 gives 10.2, a warning; with B/D at 19.0 the
         * spread is 11.0, an error.
         */
        BigDecimal MAX_SPREAD_WARNING = new BigDecimal("10.0");
        BigDecimal MAX_SPREAD_ERROR = new BigDecimal("10.5");
        
        //===========================================================
        // Implementation of Validation
        
        @Override
        protected boolean passesTest() {
        	// Cleared on every run so a stale flag cannot swap the message.
        	programmerError = false;
        	CorrelatorMode corrMode = target.getCorrelatorMode();
        	int ifPairs = corrMode.getIfPairCount();
        	boolean passes;
        	switch (ifPairs) {
				case 1:
					passes = true; // No spread required if there is only 1 IF pair
					break;
				case 2:
					// Two-pair modes PA and PB skip the spread check entirely.
					if (corrMode.equals(CorrelatorMode.PA) ||
						corrMode.equals(CorrelatorMode.PB)) {
						passes = true; // not checked for PA and PB
					} else {
						bothAreSkyFreqs =   target.isSkyFrequency(IFPair.AC)
				                          	&& target.isSkyFrequency(IFPair.BD);

						BigDecimal ac = target.getCentralFrequency(IFPair.AC).toUnits(FrequencyUnits.GIGAHERTZ);
			    		BigDecimal bd = target.getCentralFrequency(IFPair.BD).toUnits(FrequencyUnits.GIGAHERTZ);
			    		
			    		// Both centres are converted to GHz first, so the 10.0 and 10.5 limits
			    		// compare in the same units.
			    		BigDecimal spread = ac.subtract(bd).abs();
			    		// Severity is settled before the pass result, so a failing spread between
			    		// 10.0 and 10.5 GHz stays a warning.
			    		severity =  bothAreSkyFreqs && (spread.compareTo(MAX_SPREAD_ERROR) > 0)
										? FailureSeverity.ERROR
										: FailureSeverity.WARNING;

			    		// The limit is inclusive: a spread of exactly 10.0 GHz passes.
			    		passes = ac.subtract(bd).abs().compareTo(MAX_SPREAD_WARNING) <= 0;
					}
		    		break;
				default:
		    		// Any other pair count fails, and both messages then report the unexpected
		    		// count.
		    		programmerError = true;
		    		passes = false;
		    		break;
        	}
    		return passes;
        }

        @Override
        protected String displayMessage() {
    		if (programmerError) {
    			return programmerErrorMsg();
    		}
    		StringBuilder buff = new StringBuilder();
    		buff.append("We recommend keeping the A/C (")
    			.append(target.getCentralFrequency(IFPair.AC))
    			.append(") and B/D (")
    			.append(target.getCentralFrequency(IFPair.BD))
    			.append(") central sky frequencies within ")
    			.append(MAX_SPREAD_WARNING)
    			.append("GHz of each other. ")
    			.append("If spread any farther apart, this scan may fail.");
    		// Added only when at least one pair is not a sky frequency, because rest frequencies
    		// may still shift under Doppler tracking.
    		if (!bothAreSkyFreqs) {
    			buff.append("  NOTE: If you are using Doppler tracking, ")
    				.append("the effect of the velocity might be to convert the rest ")
    				.append("frequencies into sky frequencies that are within this constraint. ")
    				.append("This observation configuration software is currently NOT checking ")
    				.append("the effect of Doppler tracking.");
    		}
    		return buff.toString();
        }
        
        @Override
        protected String debugMessage() {
    		if (programmerError) {
    			return programmerErrorMsg();
    		}
    		StringBuilder buff = new StringBuilder("Central freq spread > ");
    		buff.append(MAX_SPREAD_WARNING)
    		    .append("GHz.  AC=");
    		buff.append(target.getCentralFrequency(IFPair.AC))
    			.append(", BD =").append(target.getCentralFrequency(IFPair.BD));
            return buff.toString();
        }

        /**
         * Reads the pair count again from the target rather than keeping it from passesTest.
         */
        private String programmerErrorMsg() {
			return "PROGRAMMER ERROR: Did not expect "
					+ target.getCorrelatorMode().getIfPairCount()
					+ " IF pairs.";
		}
    }
	
    /**
     * A/C IF pair cannot be set below MIN_AC_LOW_GHz for Ka receiver.
     */
	class KaMinFreqAC extends Validation<VlaConfiguration> {
		/**
		 * acOnlyMode picks which explanation the messages give. targetBand is the receiver that
		 * was checked.
		 */
		private boolean haveSignalSource = false;
		private boolean acOnlyMode = false;
		private ReceiverBand targetBand;
        
        protected KaMinFreqAC( AbstractValidator<VlaConfiguration> validationContainer,
                               ValidationPurpose reasonForValidation ) {
            super(validationContainer, reasonForValidation);
        	// Fixed at construction: ERROR only when certifying a configuration as ready to use,
        	// otherwise WARNING.
        	severity =   reasonForValidation == ValidationPurpose.CERTIFY_READY_TO_USE
        	           ? FailureSeverity.ERROR
        	           : FailureSeverity.WARNING;
        }
        
        //===========================================================
        // Implementation of Validation
        
        @Override
        protected boolean passesTest() {
        	AntennaElectronics sigSrc = target.getSignalSource();
            // A missing signal source or an empty receiver set means nothing is checked and the
            // test passes.
            Set<ReceiverBand> receivers = (sigSrc == null) ? null : sigSrc.getActiveReceivers();
            haveSignalSource =    receivers != null
                               && !receivers.isEmpty();
            boolean passes;
            
            if (haveSignalSource) {
            	// Only the first receiver from the set's iterator is examined, so the result
            	// depends on the set's ordering.
            	targetBand = receivers.iterator().next();
            	CorrelatorMode corrMode = target.getCorrelatorMode();
            	if (!targetBand.equals(ReceiverBand.EVLA_Ka)) {
            		passes = true; // only check on Ka
            	} else {
            		int ifPairCount = corrMode.getIfPairCount();
            		// A/C alone carries the signal when fewer than two pairs are active and A/C is
            		// one of them, or in mode PA. Then the A/C low edge itself must reach the
            		// minimum.
            		acOnlyMode =    (   (ifPairCount < 2)
            				         && corrMode.uses(IFPair.AC))
            				     || corrMode.equals(CorrelatorMode.PA);
            		Frequency freqLowAC = target.getFrequencyRange(IFPair.AC).getLowFrequency();
            		if (acOnlyMode) {
                		passes = freqLowAC.compareTo(MIN_AC_LOW_FREQ) >= 0;
            		} else if (   (ifPairCount > 1)
         		               && !corrMode.equals(CorrelatorMode.PB) ) {
            			// With two pairs outside PB, either pair may satisfy the limit. Example:
            			// A/C low at 31.9 GHz and B/D low at 33.0 GHz passes.
            			Frequency freqLowBD = target.getFrequencyRange(IFPair.BD).getLowFrequency();
                		passes =   freqLowAC.compareTo(MIN_AC_LOW_FREQ) >= 0
                		        || freqLowBD.compareTo(MIN_AC_LOW_FREQ) >= 0;    		            			
            		} else {
            			// Reached for modes that carry no A/C signal, such as a single B/D pair or
            			// PB.
            			passes = true;
            		}
            	}
            } else {
            	passes = true; // don't try to check if there's no signal
            }
            return passes;
        }

        @Override
        protected String displayMessage() {
            // The A/C-only text suggests the matching B/D mode; the other text asks for at least
            // one pair to be fully above the limit.
            return acOnlyMode
            		? "A/C low frequency must not be lower than "
            			  + MIN_AC_LOW_FREQ + ". Either use a higher center "
            			  + "frequency, a narrower bandwidth, or try mode \""
            			  + getAcReplacement() + "\" instead."
            		: "At least one of the IF pairs must be completely at or above "
            			+ "the lower limit for the higher frequency IF pair.  This "
            			+ "lower limit is " +  MIN_AC_LOW_FREQ + ".  It would "
            			+ "also be best to set the frequencies such that AC >= BD.";
        }
        
        /**
         * Maps each A/C mode to its B/D counterpart. Any other mode is returned unchanged.
         */
        private CorrelatorMode getAcReplacement() {
        	CorrelatorMode corrMode = target.getCorrelatorMode();
        	switch (corrMode) {
				case ONE_A:
					corrMode = CorrelatorMode.ONE_B;
					break;
				case ONE_C :
					corrMode = CorrelatorMode.ONE_D;
					break;
				case TWO_AC:
					corrMode = CorrelatorMode.TWO_BD;
					break;
				case PA:
					corrMode = CorrelatorMode.PB;
					break;
			}
			return corrMode;
		}

        @Override
        protected String debugMessage() {
        	return    acOnlyMode
        			? "A/C freq < min"
        			: "Both IF pairs are below A/C min freq.";
        }
	}
	
	/**
     * Ensure that requested frequency ranges overlap the selected receiver band,
     * that the receiver band is covered, etc.
     */
    class ReceiverCoverageValidation extends Validation<VlaConfiguration> {

    	/**
    	 * desiredRange, nominalRange and extRanges are captured in passesTest for the messages.
    	 * completelyOutside and noSignalSource drive the severity.
    	 */
    	private ValidationPurpose valPurpose;
    	private ReceiverBand targetBand = null;
    	private IFPair ifPair;
    	private FrequencyRange desiredRange;
    	private FrequencyRange nominalRange;
    	private List<ReceiverBand.NamedRange> extRanges;
    	private boolean noSignalSource;
    	private boolean completelyNominal;
    	private boolean completelyOutside;
    	
        protected ReceiverCoverageValidation( AbstractValidator<VlaConfiguration> validationContainer,
                                              ValidationPurpose reasonForValidation,
                                              IFPair ifp) {
            super(validationContainer, reasonForValidation);
            ifPair = ifp;
            desiredRange = null;
            nominalRange = null;
            extRanges = null;
            // These starting values hold until passesTest takes a branch that assigns them.
            noSignalSource = true;
            completelyNominal = false;
            completelyOutside = true;
            valPurpose = reasonForValidation;
        }

        //===========================================================
        // Implementation of Validation
        
        @Override
        protected boolean passesTest() {
        	// An IF pair that is unused, or not given as a sky frequency, passes without comparing
        	// it to any receiver.
        	if (   !target.getCorrelatorMode().uses(ifPair)
        		|| !target.isSkyFrequency(ifPair)) {
        		
        		completelyNominal = true;
        		
        	} else {
                AntennaElectronics sigSrc = target.getSignalSource();
                Set<ReceiverBand> receivers = (sigSrc == null) ? null : sigSrc.getActiveReceivers();
                noSignalSource = (receivers == null) || receivers.isEmpty();
                // No receiver at all fails the check, and determineSeverity turns this into an
                // ERROR.
                if (noSignalSource) {
                	completelyNominal = false; // pretty bad situation to not match this!
                } else {
                	targetBand = receivers.iterator().next();
                    desiredRange = target.getFrequencyRange(ifPair);
                    nominalRange = targetBand.getNominalRange();
                    extRanges = targetBand.getExtendedRanges();
                    // Any overlap with the widest range is a partial miss, a WARNING failure
                    // unless the nominal range holds the whole request. No overlap at all is an
                    // ERROR.
                    if (desiredRange.overlaps(targetBand.getWidestRange())) {
                    	completelyNominal = targetBand.getNominalRange().contains(desiredRange);
                    	completelyOutside = false;
                    } else {
                    	completelyNominal = false;
                    	completelyOutside = true;
                    }
                }
        	}
        	// Recomputed on every run, so severity follows the latest flags.
        	setSeverity();
            return completelyNominal;
        }

        @Override
        protected String displayMessage() {
        	// The flags are checked in precedence order: a pass, then no receiver, then no
        	// overlap; only partial coverage reaches the breakdown below.
        	if (completelyNominal) return "";
        	if (noSignalSource) return noSigSrcMsg();
        	if (completelyOutside) return noOverlapMsg();
        	
        	FrequencyRange widestRange = targetBand.getWidestRange();
        	// True when some of the request lies beyond every receiver range, which adds an
        	// outside amount to the message.
        	boolean haveOutside = !widestRange.contains(desiredRange);
        	
        	StringBuilder buff = new StringBuilder();
        	buff.append("Of the ").append(desiredRange.getWidth().normalize());
        	buff.append(" in the requested range for IF pair ")
		    	.append(ifPair).append(", ");
        	Frequency overlap;
        	// Without a nominal overlap a zero amount is reported instead of an intersection.
        	if (desiredRange.overlaps(nominalRange)) {
        		 overlap = desiredRange.getOverlapWith(nominalRange).getWidth().normalize();
        	} else {
        		overlap = new Frequency("0.0", FrequencyUnits.HERTZ);
        	}
    		buff.append(overlap).append(" is in this receiver's nominal range");
    		
    		// Walks the extended ranges as rings, each one enclosing the previous. Each step
    		// counts the part of the request that lies between the last range and this one, so no
    		// amount is counted twice.
    		FrequencyRange inner = nominalRange;
        	int extRangeCount = extRanges.size();
        	for (int i = 0; i < extRangeCount; ++i) {
        		FrequencyRange outer = extRanges.get(i).getRange();
        		overlap = calcOverlap(inner, outer, desiredRange);
        		if (overlap.getValue().signum() > 0) {
        			// When this range holds the whole request, the phrase is joined with ", and "
        			// as the last item.
        			if (outer.contains(desiredRange)) {
        				buff.append(", and ");
        			} else {
        				buff.append(", ");
        			}
                   	buff.append(overlap).append(" is in this receiver's extended ");
                	buff.append(extRanges.get(i).getName()).append(" range");
        		}
            	inner = outer;
        	}
        	
        	if (haveOutside) {
        		// Sums the pieces of the request that lie beyond the widest range.
        		List<FrequencyRange> nonOverlaps = widestRange.getComplementIn(desiredRange);
        		Frequency f = new Frequency("0.0");
        		for (FrequencyRange r : nonOverlaps) {
        			f.add(r.getWidth());
        		}
            	buff.append(", and ").append(f.normalize())
            	    .append(" lies outside of that.");
        	} else {
        		buff.append('.');
        	}
        	// A warning gets one extra sentence, chosen by the severity determineSeverity gives
        	// for CERTIFY_READY_TO_USE.
        	if (severity.equals(FailureSeverity.WARNING)) {
        		if (determineSeverity(ValidationPurpose.CERTIFY_READY_TO_USE).equals(FailureSeverity.ERROR)) {
        			buff.append("  While this is fine for now, you will need to adjust ")
        				.append("the sky frequency range for this IF pair so that at ")
        				.append("least some part of it falls within this receiver's ")
        				.append("range before using this configuration in an ")
        				.append("observation.");
        		} else {
            		buff.append("  While this is configuration is not optimal, you will ")
        			    .append("be permitted to use it in an observation.");
        		}
        	}
        	return buff.toString();
        }

        /**
         * Takes the parts of outer not covered by inner, clips each to tgt and adds up their
         * widths. Example: inner 26–40, outer 25–41 and tgt 24–27 give 1 GHz, from the 25–26
         * piece.
         */
        private Frequency calcOverlap(FrequencyRange inner,
				FrequencyRange outer, FrequencyRange tgt) {
        	List<FrequencyRange> extensions = inner.getComplementIn(outer);
        	Frequency f = new Frequency("0.0", FrequencyUnits.HERTZ);
        	for (FrequencyRange e : extensions) {
        		f.add(e.intersectWith(tgt).getWidth());
        	}
        	return f.normalize();
		}

		@Override
        protected String debugMessage() {
        	if (completelyNominal) return "";
        	if (noSignalSource) return noSigSrcMsg();
        	
            StringBuilder buff = new StringBuilder("Receiver doesn't cover whole sky range.  ");
            buff.append(ifPair).append(" desired=").append(desiredRange);
            
            buff.append(", ")
            	.append(targetBand.getDisplayName())
            	.append(" nominal=").append(nominalRange);
            int size = extRanges.size();
            // The last extended range is reported as the outermost one.
            if (size > 0) {     // show the outermost extended range, if any
                buff.append(", extended=").append(extRanges.get(size - 1).getRange());
            }
            return buff.toString();
        }

        private String noSigSrcMsg() {
			return "PROGRAMMER ERROR: no signal source found.";
		}

		private String noOverlapMsg() {
			StringBuilder buff = new StringBuilder();
			buff.append("No part of the requested sky frequency range of ");
			buff.append(desiredRange);
			buff.append(" for IF pair ").append(ifPair);
			buff.append(" overlaps the receiver's ");
			// A null list and an empty list both give -1, and the message then falls back to the
			// nominal range.
			int index =   (extRanges == null)
				        ? -1 
                        : extRanges.size() - 1;
			if (index == -1) {
				buff.append("range of ").append(nominalRange);
			} else {
				buff.append("extended ").append(extRanges.get(index).getName());
				buff.append(" range of ").append(extRanges.get(index).getRange());
			}
			buff.append(". You will need to change your central frequency, ");
			buff.append("bandwidth, and/or receiver band.");
			return buff.toString();
		}

		/**
		 * ERROR if there is no signal source or the range is completely
		 * outside the receiver, else WARNING.
		 */
		private void setSeverity() {
	    	severity = determineSeverity(valPurpose);
		}
        
        /**
         * The purpose argument is not consulted; the result depends only on the two flags.
         */
        private FailureSeverity determineSeverity(ValidationPurpose purpose) {
        	return    noSignalSource
        			|| completelyOutside
        			? FailureSeverity.ERROR
        			: FailureSeverity.WARNING;
        }
    }
}
