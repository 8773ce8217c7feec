/*
 * Runs an ordered list of checks on the tuning specifications of an EvlaAntennaElectronics target:
 * each output pair's center frequency against its limits, the spread of the two 3-bit pairs in
 * each letter group, the spread across every active pair, and the spread between AC and BD pairs
 * in the K, Ka and Q bands, plus checks from OsroValidations and OsroExpValidations.
 * makeValidationList fixes the order, and validateAll runs the checks in that order into the
 * inherited failures collection. The run stops early once a CenterFreqMinMaxValidation fails its
 * limit test, which it signals through the shared foundCriticalViolation field. This validator
 * passes itself to each check as the resource provider. The first three inner check classes pass
 * without testing when OsroValidations.looksNormal rejects that resource. Each inner check keeps
 * the results and exceptions of its latest run in fields, so displayMessage and debugMessage
 * describe that run.
 */
package edu.lorvero.sss.model.resource.evla;

import edu.lorvero.sss.astronomy.CoordinateConversionException;
import edu.lorvero.sss.measure.Frequency;
import edu.lorvero.sss.measure.FrequencyRange;
import edu.lorvero.sss.measure.FrequencyUnits;
import edu.lorvero.sss.model.resource.ReceiverBand;
import edu.lorvero.sss.model.resource.Resource;
import edu.lorvero.sss.model.resource.ResourceComponentValidator;
import edu.lorvero.sss.model.resource.TuningSpecification;
import edu.lorvero.sss.validation.AbstractValidator;
import edu.lorvero.sss.validation.FailureSeverity;
import edu.lorvero.sss.validation.Validation;
import edu.lorvero.sss.validation.ValidationPurpose;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Validates the center frequency combinations of the tuning specifications of EVLA antenna electronics.
 */
public class EvlaAntennaElecValidator extends AbstractValidator<EvlaAntennaElectronics>
		implements ResourceComponentValidator {

	public EvlaAntennaElecValidator() {
		// The base validator receives this class's name and the type of target these checks read
		// through container.getTarget().
		super(EvlaAntennaElecValidator.class.getName(), EvlaAntennaElectronics.class);
	}

	////////////////////////////////////////////////////////////////////
	//	class fields
	////////////////////////////////////////////////////////////////////
	
	private Resource    resource           			= null;
	/**
	 * This field is package-private so the inner CenterFreqMinMaxValidation can set it through a
	 * cast of its container. validateAll clears it before each pass and stops iterating as soon as
	 * it becomes true.
	 */
	boolean				foundCriticalViolation		= false;
	
	////////////////////////////////////////////////////////////////////
	//  accessors
	////////////////////////////////////////////////////////////////////

	@Override
	public void setResource(Resource newResource) {

		// The inner checks hold this validator as their ResourceComponentValidator and call
		// getResource on every run, so a later call here is seen on their next run.
		resource = newResource;
	}
	
	@Override
	public Resource getResource() {
		
		return resource;
	}

	////////////////////////////////////////////////////////////////////
	//  internal implementation
	////////////////////////////////////////////////////////////////////

	
	
	@Override
	protected List<Validation<EvlaAntennaElectronics>> makeValidationList(ValidationPurpose purpose) {

		// validateAll runs the checks in the order of this list. The six per-pair CenterFreqMinMax
		// checks come first, so a limit failure among them, which ends the run, happens before any
		// spread or ordering check.
		List<Validation<EvlaAntennaElectronics>> validations = new ArrayList<>();
	
		// The validator is passed twice: once as the container, whose target and purpose the check
		// reads, and once as the provider of the resource that is tested with looksNormal.
		validations.add(new CenterFreqMinMaxValidation(this, this, purpose, "A0/C0"));
		validations.add(new CenterFreqMinMaxValidation(this, this, purpose, "B0/D0"));
		validations.add(new CenterFreqMinMaxValidation(this, this, purpose, "A1/C1"));
		validations.add(new CenterFreqMinMaxValidation(this, this, purpose, "A2/C2"));
		validations.add(new CenterFreqMinMaxValidation(this, this, purpose, "B1/D1"));
		validations.add(new CenterFreqMinMaxValidation(this, this, purpose, "B2/D2"));

		
		/*
		 * OSRO center frequency limits for the 8-bit pairs.
		 */
		validations.add(new OsroValidations.CenterFreqMinMaxValidation(this, this, purpose, "A0/C0"));
		validations.add(new OsroValidations.CenterFreqMinMaxValidation(this, this, purpose, "B0/D0"));

		/*
		 * as above, but checking the frequencies as expected by ANC/SM.
		 */
		validations.add(new OsroExpValidations.CenterFreqMinMaxValidation(this, this, purpose, "A0/C0"));
		validations.add(new OsroExpValidations.CenterFreqMinMaxValidation(this, this, purpose, "B0/D0"));

		
		// Each 3-bit spread check pairs the two 3-bit outputs of one letter group. The total
		// spread check below takes in every specification, including the 8-bit ones.
		validations.add(new MaxSpread3BitValidation(this, this, purpose, "A1/C1", "A2/C2"));
		validations.add(new MaxSpread3BitValidation(this, this, purpose, "B1/D1", "B2/D2"));
		
		// This check visits every tuning specification, not a named pair, so it takes no
		// specification name.
		validations.add(new MaxSpreadTotalValidation(this, this, purpose));
		validations.add(new OsroValidations.MaxSpreadValidation(this, this, purpose));

		// This check gets no resource provider and so runs without the looksNormal gate used by
		// the other inner checks.
		validations.add(new UxConverterOrderingValidation(this, purpose));
		
		/*
		 * this checks the frequencies of the 8-bit pairs against the limits of the selected receiver band.
		 */
		validations.add(new OsroValidations.ReceiverLimitsValidation(this, this, purpose, "A0/C0"));
		validations.add(new OsroValidations.ReceiverLimitsValidation(this, this, purpose, "B0/D0"));
		
		return validations;
	}

	/**
	 * Each test appends to the inherited failures collection. The flag is checked after each test,
	 * so a failing CenterFreqMinMax check still records its own failure and then no later check
	 * runs. A CenterFreqMinMax check that fails through an exception returns before setting the
	 * flag, so the run continues past it.
	 */
	protected void validateAll() {

		// The flag is a field that outlives a run. If it were left true, the next pass would stop
		// after its first test.
		foundCriticalViolation = false;
		for (Validation<EvlaAntennaElectronics>  test : getValidations()) {
			
			test.run(failures);
			if (foundCriticalViolation) {
				
				break;
			}
		}
	}

	////////////////////////////////////////////////////////////////////
	//  validation control logic
	////////////////////////////////////////////////////////////////////

    private class CenterFreqMinMaxValidation extends Validation<EvlaAntennaElectronics> {
    	
    	/**
    	 * specName is the output pair looked up on the target on each run. The remaining fields
    	 * hold one run's results, which the message methods read.
    	 */
    	private String 						specName;
    	
   		/**
   		 * isRestFreq records whether bbCenterSky came from a Doppler shift, and it adds the word
   		 * "calculated" to the failure message.
   		 */
   		private boolean						isRestFreq;
    	private boolean						tooLow;
    	private boolean						tooHigh;
    	private Frequency					centerLow;
    	private Frequency					centerHigh;
    	private Frequency					bbCenterSky;
    	private ResourceComponentValidator 	resourceProvider;
    	private CoordinateConversionException	coordConvEx;
    	private Exception					unexpectedEx;
    	private TuningSpecification			ts;
    	private Date						timeTunedAt;
    	
        protected CenterFreqMinMaxValidation(AbstractValidator<EvlaAntennaElectronics> 	validationContainer,
											 ResourceComponentValidator					resourceProvider,
											 ValidationPurpose 							reasonForValidation,
											 String 									specificationName) {

            super(validationContainer, reasonForValidation);
            
            this.resourceProvider = resourceProvider;
            specName = specificationName;
            
            // Resetting in the constructor gives the message methods defined values before the
            // first run.
            reset();
        }
        
        private void reset() {

        	// Severity is restored to ERROR on every run that gets past the looksNormal gate; this
        	// check has no path that lowers it.
        	severity = FailureSeverity.ERROR;
        	isRestFreq = false;
        	tooLow = false;
        	tooHigh = false;
        	centerLow = null;
        	centerHigh = null;
        	bbCenterSky = null;
        	coordConvEx = null;
        	unexpectedEx = null;
        	ts = null;
        	timeTunedAt = null;
        }

        protected boolean passesTest() {

        	// This early return comes before reset, so the fields from the previous run stay in
        	// place for the message methods.
        	if (!OsroValidations.looksNormal(resourceProvider.getResource())) {
        		
        		// the resource does not look normal, so we can not validate this ...
        		
        		return true;
        	}
        	
        	reset();
        	
        	EvlaAntennaElectronics antElec = container.getTarget();
        	// getTuningSpec can give null for a pair, and the null-or-dormant test below treats
        	// that as nothing to check.
        	ts = antElec.getTuningSpec(specName);
        	
        	// The time of the most recent auto-tuning is the moment at which a rest frequency is
        	// converted to a sky frequency.
        	timeTunedAt = antElec.getTimeOfMostRecentAutoTuning();
			
			// ignore blank specifications or dormant specifications
			
           	if ((ts != null) && !ts.isDormant()) {

        		isRestFreq = ts.isForRestFrequency();
        		
        		// if this is a rest frequency, additional CoordinateConversionEx might result.
        		try {
        			
        			// For a rest frequency the sky frequency is Doppler-shifted to the tuning
        			// time; otherwise the spec's own frequency is used as the sky frequency.
        			bbCenterSky = (isRestFreq ? ts.calcDopplerShiftedFrequency(timeTunedAt) : ts.getFrequency());
				} catch (CoordinateConversionException cce) {
					
					// we were unable to calculate what the actual tuned frequency will be at scan time.
					// default to using the rest freq value as we do not want to throw up our hands.
					
					// test fails immediately with message
					
					bbCenterSky = ts.getFrequency();
					// Returning false here skips the limit comparison and does not set
					// foundCriticalViolation, so validateAll goes on to the remaining checks. The
					// message is built from coordConvEx.
					coordConvEx = cce;
					return false;
				} catch (Exception ex) {
					
					// catch all other exceptions, so that we can not throw uncaught exceptions.
					
					// test fails immediately with message
					
					unexpectedEx = ex;
					return false;
				}

				// The low limit is always fetched. The high limit is fetched only when the
				// frequency is not too low, so centerHigh stays null when tooLow is true; the
				// message methods read centerHigh only when tooLow is false.
				centerLow = antElec.getLowestCenterFrequency(specName, true);
				
            	// The comparison is strict, so a sky frequency exactly equal to centerLow is not
            	// too low and goes on to the high-limit check.
            	tooLow = (bbCenterSky.compareTo(centerLow) < 0);
            	
            	if (!tooLow) { // no need to check for high if we already know it is too low ...
            		
	            	centerHigh = antElec.getHighestCenterFrequency(specName, true);
            	
	            	tooHigh = bbCenterSky.compareTo(centerHigh) > 0;
            	}
            }
             
           	// A null or dormant spec leaves both flags false from reset, so it passes.
           	boolean passes = !(tooHigh || tooLow);
		 	if (!passes) {
		 		
		 		( (EvlaAntennaElecValidator) container).foundCriticalViolation = true;
		 	}
		 	
		 	return passes;
        }

        protected String displayMessage() {

            StringBuilder   msg = new StringBuilder();

            // The message has a fixed precedence: an unexpected exception first, then a coordinate
            // conversion failure, then a valid, too-low or too-high result.
            if (unexpectedEx != null) {
            	
            	msg.append("There was an UNEXPECTED problem with the CenterFreqMinMaxValidation logic for ")
            		.append(specName).append(".  The problem reported by the tuning logic was: ")
            		.append(unexpectedEx.getMessage());
            } else {

	            if (coordConvEx != null) {
	            	
	            	msg.append("There was a problem converting the Doppler tracking position information for ")
	            		.append(specName).append(".  The problem reported by the coordinate system conversion logic was: ")
	            		.append(coordConvEx.getMessage());
	            } else {
	            	
	            	if (!(tooLow || tooHigh)) {
	            		
	            		msg.append("Output Pair ").append(specName).append(" is valid.");
	            	} else {
	            		
	            		msg.append("The ");
	            		if (isRestFreq) {
	            			
	            			msg.append("calculated ");
	            		}
	            		msg.append("center sky frequency for Output Pair ").append(specName).append(", ");
	            		msg.append(bbCenterSky.normalize().toString(1, 9));
	            		if (tooLow) {
	            			
	            			msg.append(", is too low.  The minimum value for this pair is ");
	            			msg.append(centerLow.normalize().toString(1, 9));
	            			msg.append('.');
	            		} else {
	            			
	            			msg.append(", is too high.  The maximum value for this pair is ");
	            			msg.append(centerHigh.normalize().toString(1, 9));
	            			msg.append('.');               			
	            		}
	            	}
	            }
            }
            
            return msg.toString();
        }

        protected String debugMessage() {
        	
            StringBuilder msg = new StringBuilder();
            
            // The sections below are independent. After an early exception return, tooLow and
            // tooHigh are still false, so the text also ends with the no-problems sentence.
            if (unexpectedEx != null) {
            	
            	msg.append("Unexpected validation exception: ")
            		.append(unexpectedEx.getMessage());
            }

            if (coordConvEx != null) {
            	
            	msg.append(" Problem getting sky freq from rest freq for ").append(specName)
            		.append(", CoordConvEx: ").append(coordConvEx.getMessage())
            		.append(".  Used sky freq in test.  ");
            }
            
            if (!(tooLow || tooHigh)) {
        		
        		msg.append("No problems for ").append(specName).append('.');
        	} else {
        		
        		msg.append(specName).append(" IF center = ");
        		msg.append(bbCenterSky.normalize().toString(1, 9));
        		if (tooLow) {
        			
        			msg.append(", low limit = ");
        			// The limit is appended with its plain toString, not the normalized form used
        			// for the IF center.
        			msg.append(centerLow).append('.');
        		} else {
        			
        			msg.append(", high limit = ");
        			msg.append(centerHigh).append('.');               			
        		}
        		if (isRestFreq) {
        			
        			msg.append("  However, this was a rest frequency.");
        		}
        	}

            return msg.toString();
		}
    }
    
    /**
     * These are bare-number frequencies in Frequency's default unit. MAX_SPREAD_TOTAL bounds the
     * span of all active specs. For the 3-bit pairs, a span above SAFE_SPREAD_3_BIT is a warning
     * and a span above MAX_SPREAD_3_BIT is an error.
     */
    private static final Frequency		MAX_SPREAD_TOTAL		= new Frequency("12.0");
    private static final Frequency		MAX_SPREAD_3_BIT		= new Frequency("5.0");
    private static final Frequency		SAFE_SPREAD_3_BIT		= new Frequency("4.096");
    
    private class MaxSpreadTotalValidation extends Validation<EvlaAntennaElectronics> {
    	
    	/**
    	 * The exceptions are keyed by the spec that threw, so one run can report several specs.
    	 */
    	private Map<TuningSpecification, CoordinateConversionException>	
    											coordConvExceptions;
    	private Map<TuningSpecification, Exception>				
    											unexpectedExceptions;
    	private ResourceComponentValidator 		resourceProvider;
    	/**
    	 * lowest and highest are the running outer band edges across all active specs in one run.
    	 */
    	private Frequency						lowest;
    	private Frequency						highest;
    	
        protected MaxSpreadTotalValidation(AbstractValidator<EvlaAntennaElectronics> 	validationContainer,
										   ResourceComponentValidator					resourceProvider, 
	       									ValidationPurpose 							reasonForValidation) {

            super(validationContainer, reasonForValidation);
            
            this.resourceProvider = resourceProvider;
            
            coordConvExceptions = new HashMap<>();
            unexpectedExceptions = new HashMap<>();
            
            reset();
        }
        
        private void reset() {

        	coordConvExceptions.clear();
        	unexpectedExceptions.clear();
        	severity = FailureSeverity.ERROR;
        	// lowest is seeded at 1 THz and highest at zero, so the first active spec's edges
        	// replace both.
        	lowest = new Frequency("1.0", FrequencyUnits.TERAHERTZ);
        	highest = new Frequency("0.0");
        }

        protected boolean passesTest() {

        	if (!OsroValidations.looksNormal(resourceProvider.getResource())) {
        		
        		// the resource does not look normal, so we can not validate this ...
        		
        		return true;
        	}
        	
        	reset(); //clears the lists and sets the severity to ERROR

        	EvlaAntennaElectronics antElec = container.getTarget();
        	Date timeTunedAt = antElec.getTimeOfMostRecentAutoTuning();
			
        	// Each active spec adds its band, from center minus half-bandwidth to center plus
        	// half-bandwidth. An exception is stored for that spec and the loop continues, so the
        	// other specs still widen the span.
        	for (TuningSpecification ts : antElec.getTuningSpecs()) {

        		// ignore blank specifications or dormant specifications
        		
        		if ((ts != null) && !ts.isDormant()) {

        			// if current purpose is to save in repository and
        			// this is a rest frequency, failure severity is decreased to a WARNING
        			
        			if ((container.getPurpose().equals(ValidationPurpose.SAVE_IN_REPOSITORY))
        				&& ts.isForRestFrequency()) {
        				
        				// Once lowered in a run, severity stays WARNING for the rest of that run,
        				// including when the failure is an exception. reset restores ERROR on the
        				// next run.
        				severity = FailureSeverity.WARNING;
        			}
        			
        			// non-null and not DORMANT, 
        			// determine which half bw to use.
        			
        			boolean is8Bit = ts.getName().endsWith("0");
        			// The bandwidth is chosen by the trailing character of the name. "A0/C0" and
        			// "B0/D0" end in "0" and take the 8-bit values; the names ending in "1" or "2"
        			// take the 3-bit values.
        			Frequency halfBw = is8Bit ? EvlaTunerAbs.HALF_BW_8_BIT : EvlaTunerAbs.HALF_BW_3_BIT;
        			Frequency bw = is8Bit ? EvlaTunerAbs.BW_8_BIT : EvlaTunerAbs.BW_3_BIT;
        			
        			try {
        				
        				// The center is computed from this pair's tuning limits, its bandwidth and
        				// the auto-tuning time.
        				Frequency center = ts.calcCenterTuningFrequency(antElec.getTuningLimits(ts.getName()), bw, timeTunedAt);
        				Frequency low = center.clone().subtract(halfBw);
        				Frequency high = center.add(halfBw);
        				
        				if (low.compareTo(lowest) < 0) {
        					
        					// new low!
        					
        					lowest = low;
        				}
        				if (high.compareTo(highest) > 0) {
        					
        					// newer high!
        					
        					highest = high;
        				}
        			} catch (CoordinateConversionException cce) {
        				
        				// we were unable to calculate what the actual tuned frequency will be at scan time.

        				// test fails after the checks are all done ...
        				
        				coordConvExceptions.put(ts, cce);
        			} catch (Exception ex) {
        				
        				// catch all other exceptions, so that we can not throw uncaught exceptions.

        				// test fails after the checks are all done ...
        				
        				unexpectedExceptions.put(ts, ex);
        			}
            	
        		}
        	}
        	
        	// The test fails on any stored exception and otherwise compares the width inclusively:
        	// a width of exactly 12.0 passes, and 12.1 fails.
        	FrequencyRange span = new FrequencyRange(lowest, highest);
        	
            return (coordConvExceptions.isEmpty() 
            		&& unexpectedExceptions.isEmpty()
            		&& (span.getWidth().compareTo(MAX_SPREAD_TOTAL) <= 0));
        }

        protected String displayMessage() {

            StringBuilder   msg = new StringBuilder();
           
            boolean hadException = false;
            // Messages for unexpected exceptions come first and are appended back to back.
            // Coordinate conversion messages are added only when there were none, and the spread
            // text only when neither kind occurred.
            for (TuningSpecification ts : unexpectedExceptions.keySet()) {
            	
            	msg.append("There was an UNEXPECTED problem with the MaxSpreadTotalValidation logic for ")
            		.append(ts.getName()).append(".  The problem reported by the tuning logic logic was: ")
            		.append(unexpectedExceptions.get(ts).getMessage());
            	hadException = true;
            }

            if (!hadException) {
            	
            	for (TuningSpecification ts : coordConvExceptions.keySet()) {
            	
	            	msg.append("There was a problem converting the Doppler tracking position information for ")
	            		.append(ts.getName()).append(".  The problem reported by the coordinate system conversion logic was: ")
	            		.append(coordConvExceptions.get(ts).getMessage());
	            	hadException = true;
            	}
            }
            
            if (!hadException) {
            	
            	// then it's the maxSpread failure mentioned above.
            	
            	msg.append("The range of sky frequencies spanned by the Sampler Outputs may be no larger than ");
            	msg.append(MAX_SPREAD_TOTAL);
            	msg.append(".  Please change one or more of your frequencies to satisfy this restriction.");
            	// The save-allowed note appears only when this run lowered severity for a rest
            	// frequency during a repository save.
            	if (severity.equals(FailureSeverity.WARNING)) {
            		
            		msg.append("  Since one or more of your frequencies are rest frequencies ");
            		msg.append("you are allowed to save this configuration.  However, if ");
            		msg.append("the resultant sky frequencies are such that this restriction is violated ");
            		msg.append("at the time your scan is executed, your observation may fail.");
            	}
           }
            
            return msg.toString();
        }
        
        protected String debugMessage() {
        	
            StringBuilder msg = new StringBuilder();
            
            // The debug text is the same as the display text.
            msg.append(displayMessage());
            
            return msg.toString();
		}
    }
    
    private class MaxSpread3BitValidation extends Validation<EvlaAntennaElectronics> {
    	
    	private Map<TuningSpecification, CoordinateConversionException>	coordConvExceptions;
    	private Map<TuningSpecification, Exception>						unexpectedExceptions;
    	private ResourceComponentValidator								resourceProvider;
    	/**
    	 * tsSpecNames holds the two pair names in constructor order. Index 0 is read as ts1 and
    	 * index 1 as ts2.
    	 */
    	private List<String>											tsSpecNames;
    	
        protected MaxSpread3BitValidation(AbstractValidator<EvlaAntennaElectronics> 	validationContainer,
        								  ResourceComponentValidator 					resourceProvider,
										  ValidationPurpose 							reasonForValidation,
										  String 										specificationName1,
										  String 										specificationName2) {

            super(validationContainer, reasonForValidation);

            this.resourceProvider = resourceProvider;
            
            coordConvExceptions = new HashMap<>();
            unexpectedExceptions = new HashMap<>();
            tsSpecNames = new ArrayList<>();
            tsSpecNames.add(specificationName1);
            tsSpecNames.add(specificationName2);
            
            reset();
        }
        
        private void reset() {

        	coordConvExceptions.clear();
        	unexpectedExceptions.clear();
        	// Severity stays null until a failure sets it, so after a passing run it remains null.
        	severity = null;
        }

        protected boolean passesTest() {

        	if (!OsroValidations.looksNormal(resourceProvider.getResource())) {
        		
        		// the resource does not look normal, so we can not validate this ...
        		
        		return true;
        	}
        	
        	// passes starts true, so a missing or dormant pair leaves the result passing.
        	boolean passes = true;
        	reset();
        	
        	EvlaAntennaElectronics antElec = container.getTarget();
        	TuningSpecification ts1 = antElec.getTuningSpec(tsSpecNames.get(0));
        	TuningSpecification ts2 = antElec.getTuningSpec(tsSpecNames.get(1));
			
			// ignore blank specifications or dormant specifications
			
           	if ((ts1 != null) && (ts2 != null) && !ts1.isDormant() && !ts2.isDormant()) {

        		Date 		timeTunedAt = container.getTarget().getTimeOfMostRecentAutoTuning();
        		Frequency	center1 = null;
        		Frequency	center2 = null;
           	
				// An exception is stored under a spec chosen by whether center1 was set. Anything
				// thrown before center1 is set, including either getTuningLimits call, is stored
				// under ts1; anything thrown afterwards is stored under ts2.
				try {
					
	            	FrequencyRange	bounds1 = antElec.getTuningLimits(ts1.getName());
	            	FrequencyRange	bounds2 = antElec.getTuningLimits(ts2.getName());
	            	
	            	// Both centers use the 3-bit bandwidth, because both names passed in by
	            	// makeValidationList are 3-bit pairs.
	            	center1 = ts1.calcCenterTuningFrequency(bounds1, EvlaTunerAbs.BW_3_BIT, timeTunedAt);
	            	center2 = ts2.calcCenterTuningFrequency(bounds2, EvlaTunerAbs.BW_3_BIT, timeTunedAt);
	            	
	            	Frequency   low1 = center1.clone().subtract(EvlaTunerAbs.HALF_BW_3_BIT);
	            	Frequency   low2 = center2.clone().subtract(EvlaTunerAbs.HALF_BW_3_BIT);
	            	Frequency	high1 = center1.add(EvlaTunerAbs.HALF_BW_3_BIT);
	            	Frequency   high2 = center2.add(EvlaTunerAbs.HALF_BW_3_BIT);
	            	// The span runs from the lower of the two low edges to the higher of the two
	            	// high edges, so it covers both bands whether they overlap or are apart.
	            	Frequency	lower = (low1.compareTo(low2) < 0 ? low1 : low2);
	            	Frequency	higher = (high1.compareTo(high2) > 0 ? high1 : high2);
	            	Frequency	span = new FrequencyRange(lower, higher).getWidth();
	            	
	            	// There are two thresholds. A span of 4.5 is above 4.096 but not above 5.0, so
	            	// it fails with WARNING. A span of 5.2 fails with ERROR. A span of exactly
	            	// 4.096 passes.
	            	if (span.compareTo(SAFE_SPREAD_3_BIT) > 0) {
	            		passes = false;
	            		severity = (span.compareTo(MAX_SPREAD_3_BIT) > 0
	            					? FailureSeverity.ERROR
	            						: FailureSeverity.WARNING);
	            	}

				} catch (CoordinateConversionException cce) {
					
					// we were unable to calculate what the actual tuned frequency will be at scan time.
					
					// test fails immediately with message

					coordConvExceptions.put(center1 == null ? ts1 : ts2, cce);
					passes = false;
					severity = FailureSeverity.ERROR;
				} catch (Exception ex) {
					
					// catch all other exceptions, so that we can not throw uncaught exceptions.
					
					// test fails immediately with message
					
					unexpectedExceptions.put(center1 == null ? ts1 : ts2, ex);
					passes = false;
					severity = FailureSeverity.ERROR;
				}
            }
             
           	return passes;
        }

        protected String displayMessage() {

            StringBuilder   msg = new StringBuilder();
           
            boolean hadException = false;
            for (TuningSpecification ts : unexpectedExceptions.keySet()) {
            	
            	msg.append("There was an UNEXPECTED problem with the MaxSpread3BitValidation logic for ")
            		.append(ts.getName()).append(".  The problem reported by the tuning logic logic was: ")
            		.append(unexpectedExceptions.get(ts).getMessage());
            	hadException = true;
            }

            if (!hadException) {
            	
            	for (TuningSpecification ts : coordConvExceptions.keySet()) {
            	
	            	msg.append("There was a problem converting the Doppler tracking position information for ")
	            		.append(ts.getName()).append(".  The problem reported by the coordinate system conversion logic was: ")
	            		.append(coordConvExceptions.get(ts).getMessage());
	            	hadException = true;
            	}
            }
            
            if (!hadException) {
            	
            	// Without an exception, ERROR gives the hard-limit text and WARNING gives the
            	// recommended-spread text.
            	if (severity.equals(FailureSeverity.ERROR)) {
            		
	            	msg.append("The range of sky frequencies spanned by the ");
		            msg.append(tsSpecNames.get(0)).append(" and ").append(tsSpecNames.get(1));
	            	msg.append(" Sampler Outputs may be no larger than ");
	            	msg.append(MAX_SPREAD_3_BIT);
	            	msg.append(".  Please change one or more of your frequencies to satisfy this restriction.");
            	} else {
            		
	            	msg.append("The range of sky frequencies spanned by the ");
		            msg.append(tsSpecNames.get(0)).append(" and ").append(tsSpecNames.get(1));
	            	msg.append(" is larger than the recommended maximum spread of ");
		            msg.append(SAFE_SPREAD_3_BIT);
		            msg.append(".  If the tuning logic placed your basebands where you requested ");
		            msg.append(" you may ignore this recommendation.  ");
		            msg.append("If, though, it produced an error, this may be the reason.  ");
		            msg.append("Try moving these pairs closer together.");
            	}
            }
            
            return msg.toString();
        }
        
        protected String debugMessage() {
        	
            StringBuilder msg = new StringBuilder();
            
            msg.append(displayMessage());
            
            return msg.toString();
		}
    }

    /**
     * K band uses MAX_UX_SPREAD_K_Ku, while Ka and Q both use MAX_UX_SPREAD_Q_Ka.
     */
    private static final Frequency		MAX_UX_SPREAD_Q_Ka		= new Frequency("3.616");
    private static final Frequency		MAX_UX_SPREAD_K_Ku		= new Frequency("3.744");
    private class UxConverterOrderingValidation extends Validation<EvlaAntennaElectronics> {
    	
    	private Map<TuningSpecification, CoordinateConversionException>	coordConvExceptions;
    	private Map<TuningSpecification, Exception>						unexpectedExceptions;
    	                       
    	
    	/**
    	 * timeTunedAt is kept in a field and refreshed on each run that reaches the center
    	 * calculations.
    	 */
    	private Date						timeTunedAt;
    	
        protected UxConverterOrderingValidation(AbstractValidator<EvlaAntennaElectronics> 	validationContainer,
												ValidationPurpose 							reasonForValidation) {

            super(validationContainer, reasonForValidation);
            
            coordConvExceptions = new HashMap<>();
            unexpectedExceptions = new HashMap<>();
        }

        protected boolean passesTest() {

        	boolean passes = true;
        	
        	coordConvExceptions.clear();
        	unexpectedExceptions.clear();
        	// Severity is set to ERROR on every run; no path in passesTest lowers it.
        	severity = FailureSeverity.ERROR;
        	// Only the first active receiver decides whether this check applies. Bands other than
        	// K, Ka and Q pass at once.
        	ReceiverBand band = container.getTarget().getActiveReceivers().first();
        	
        	if (!(band.equals(ReceiverBand.EVLA_K) || band.equals(ReceiverBand.EVLA_Ka) || band.equals(ReceiverBand.EVLA_Q))) {
        		
        		return passes;
        	}
        	
        	EvlaAntennaElectronics antElec = container.getTarget();
        	TuningSpecification tsAC0 = antElec.getTuningSpec("A0/C0");
        	TuningSpecification tsAC1 = antElec.getTuningSpec("A1/C1");
        	TuningSpecification tsAC2 = antElec.getTuningSpec("A2/C2");
        	TuningSpecification tsBD0 = antElec.getTuningSpec("B0/D0");
        	TuningSpecification tsBD1 = antElec.getTuningSpec("B1/D1");
        	TuningSpecification tsBD2 = antElec.getTuningSpec("B2/D2");
			
        	// The check goes on only if at least one active spec exists in each of the AC and BD
        	// groups.
        	if (!haveSpecs(tsAC0, tsAC1, tsAC2) || !haveSpecs(tsBD0, tsBD1, tsBD2)) {
        		
        		return passes;
        	}
        	
			// ignore blank specifications or dormant specifications
			
           	timeTunedAt = container.getTarget().getTimeOfMostRecentAutoTuning();
           	Frequency[] acCenters = new Frequency[3];
           	Frequency[] bdCenters = new Frequency[3];
           	// ts always holds the spec currently being computed, so the catch blocks store the
           	// exception under the spec that threw.
           	TuningSpecification ts = null;
           	
           	// calculate doppler-shifted, offset-applied, center frequencies for each AC and BD tuning spec, if present.
           	
           	try {
           		// A missing or dormant spec gets a null entry, and the loops below skip null
           		// entries. Index 0 of each array is the 8-bit pair and indexes 1 and 2 are the
           		// 3-bit pairs.
           		ts = tsAC0;
           		acCenters[0] = (ts == null || ts.isDormant()) ? null :
           							ts.calcOffsetDopplerShiftedFrequency(antElec.getTuningLimits(ts.getName()), timeTunedAt);

           		ts = tsAC1;
           		acCenters[1] = (ts == null || ts.isDormant()) ? null :
           							ts.calcOffsetDopplerShiftedFrequency(antElec.getTuningLimits(ts.getName()), timeTunedAt);

           		ts = tsAC2;
           		acCenters[2] = (ts == null || ts.isDormant()) ? null :
           							ts.calcOffsetDopplerShiftedFrequency(antElec.getTuningLimits(ts.getName()), timeTunedAt);

           		ts = tsBD0;
           		bdCenters[0] = (ts == null || ts.isDormant()) ? null :
           							ts.calcOffsetDopplerShiftedFrequency(antElec.getTuningLimits(ts.getName()), timeTunedAt);

           		ts = tsBD1;
           		bdCenters[1] = (ts == null || ts.isDormant()) ? null :
           							ts.calcOffsetDopplerShiftedFrequency(antElec.getTuningLimits(ts.getName()), timeTunedAt);

           		ts = tsBD2;
           		bdCenters[2] = (ts == null || ts.isDormant()) ? null :
           							ts.calcOffsetDopplerShiftedFrequency(antElec.getTuningLimits(ts.getName()), timeTunedAt);
           	} catch (CoordinateConversionException cce) {
				
				// we were unable to calculate what the actual tuned frequency will be at scan time.

				// test fails, the ordering checks are skipped ...
				
				coordConvExceptions.put(ts, cce);
				passes = false;
			} catch (Exception ex) {
				
				// catch all other exceptions, so that we can not throw uncaught exceptions.
				
				// test fails, the ordering checks are skipped ...
				
				unexpectedExceptions.put(ts, ex);
				passes = false;
			}
           	
           	// have AC and BD baseband pairs, enforce ordering ...
           	
           	if (passes) {
           		
	           	// The limit depends on the band: K band uses the K_Ku limit, and Ka or Q use the
	           	// Q_Ka limit.
	           	Frequency limit = band.equals(ReceiverBand.EVLA_K) ? MAX_UX_SPREAD_K_Ku : MAX_UX_SPREAD_Q_Ka;
	           	
               	// An AC center is measured against a BD center only when the AC center is lower.
               	// The spread then runs from the AC band's low edge to the BD band's high edge, and
               	// pairs where AC is at or above BD are not measured.
               	for (int ac = 0; ac < 3; ac++) {
               		
               		// go through the AC pairs ...
               		
               		if (acCenters[ac] != null) {

               			// this pair is deployed, check all BD pairs ...
               			
	           			for (int bd = 0; bd < 3; bd++) {
	           			
	           				// is this a BD pair that is eligible (deployed and higher than us (an AC pair)?
	           				
	           				if (bdCenters[bd] != null && (acCenters[ac].compareTo(bdCenters[bd]) < 0)) {
	           					
	           					// yep, calculate the spread, by finding the overall band-edges, and then the difference ...
	           					
			               		Frequency skyLow = acCenters[ac].clone()
			               								.subtract(ac == 0 ? EvlaTunerAbs.HALF_BW_8_BIT : EvlaTunerAbs.HALF_BW_3_BIT); 	
			               		// The half-bandwidth is chosen by array index: index 0 is the
			               		// 8-bit pair and the other indexes are 3-bit pairs.
			               		Frequency skyHigh = bdCenters[bd].clone()
			               								.add(bd == 0 ? EvlaTunerAbs.HALF_BW_8_BIT : EvlaTunerAbs.HALF_BW_3_BIT);
			               		// The spread must be strictly below the limit. In K band, a spread
			               		// of exactly 3.744 fails and a spread of 3.7 passes.
			               		Frequency skySpread = skyHigh.subtract(skyLow);
			               			
			               		// fail unless the spread is below the limit.
	           					
				               	passes = skySpread.compareTo(limit) < 0;
			               		// This breaks the inner loop on the first failing AC/BD
			               		// combination.
			               		if (!passes) {
			               			
			               			// first hit, die ...
			               			
			               			break;
			               		}
	           				}
	           			}

		               	// The outer loop checks passes again, so the first failure ends all
		               	// checking.
		               	if (!passes) {
		               		
		               		// outer loop guard.
		               		
		               		break;
		               	}

	           		}
            	}
           	}
             
           	return passes;
        }
        
        /**
         * haveSpecs returns true as soon as any argument is present and not dormant. It returns
         * false when every argument is null or dormant, and also for an empty argument list.
         */
        private boolean haveSpecs(TuningSpecification ... specs) {
        	
        	for (TuningSpecification ts : specs) {
        		
        		// if any one of them is present and not dormant, then ...
        		
        		if (ts != null && !ts.isDormant()) {
        			
        			return true;
        		}
        	}

        	return false;
        }

        protected String displayMessage() {

            StringBuilder   msg = new StringBuilder();

            boolean hadException = false;
            // The precedence is the same as in the other checks: unexpected exceptions first, then
            // coordinate conversion failures, then the ordering text.
            for (TuningSpecification ts : unexpectedExceptions.keySet()) {
            	
            	msg.append("There was an UNEXPECTED problem with the UxConverterOrderingValidation logic for ")
            		.append(ts.getName()).append(".  The problem reported by the tuning logic logic was: ")
            		.append(unexpectedExceptions.get(ts).getMessage());
            	hadException = true;
            }

            if (!hadException) {
            	
            	for (TuningSpecification ts : coordConvExceptions.keySet()) {
            	
	            	msg.append("There was a problem converting the Doppler tracking position information for ")
	            		.append(ts.getName()).append(".  The problem reported by the coordinate system conversion logic was: ")
	            		.append(coordConvExceptions.get(ts).getMessage());
	            	hadException = true;
            	}
            }
             
            if (!hadException) {
            	
            	msg.append("In this particular situation your AC sky frequency must be larger than ");
            	msg.append("your BD sky frequency.  This is often the case for bands K, Ka, and Q ");
            	msg.append("unless your frequencies are very close to one another.  ");
            	msg.append("Simply swapping your AC and BD frequencies may result in a valid configuration. ");
            	if (severity.equals(FailureSeverity.WARNING)) {
            		
            		msg.append("  Since one or both of your frequencies are rest frequencies ");
            		msg.append("you are allowed to save this configuration.  However, if ");
            		msg.append("the resultant sky frequencies are such that AC is less than BD ");
            		msg.append("at the time your scan is executed, your observation may fail. ");
            		msg.append("It is safer to change your values so that AC is the greater frequency.");
            	}
            }

			return msg.toString();
        }

        protected String debugMessage() {

        	StringBuilder msg = new StringBuilder();

        	// The debug text always starts with the ordering sentence and then appends the full
        	// stack trace of each stored exception.
        	msg.append("AC needs to be higher than BD.");
        	
            for (TuningSpecification ts : unexpectedExceptions.keySet()) {
            	
            	msg.append("Unexpected ex for ").append(ts.getName()); 
            	msg.append(":\n");
            	// Each stack frame is written on its own line.
            	for (StackTraceElement ste : unexpectedExceptions.get(ts).getStackTrace()) {
            		
            		msg.append(ste.toString()).append("\n");
            	}
            }

            for (TuningSpecification ts : coordConvExceptions.keySet()) {
            	
            	msg.append("Coord conv ex for ").append(ts.getName());
            	msg.append(":\n");
            	for (StackTraceElement ste : coordConvExceptions.get(ts).getStackTrace()) {
            		
            		msg.append(ste.toString()).append("\n");
            	}
            }

            return msg.toString();
		}
    }
}
