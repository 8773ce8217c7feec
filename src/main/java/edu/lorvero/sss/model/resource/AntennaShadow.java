package edu.lorvero.sss.model.resource;

import edu.lorvero.sss.measure.Distance;
import edu.lorvero.sss.measure.DistanceUnits;
import edu.lorvero.sss.model.resource.evla.EvlaAntennaArray;

/**
 * AntennaShadow represents an instance where one Antenna is blocking another.
 */
public class AntennaShadow
    implements Comparable<AntennaShadow>
{
    private AntennaSpecifier idType;
    private String lookingAntenna;
    private String shadowingAntenna;
    private Distance shadowSize;

    /**
     * Constructor.
     *
     * @param    antennasOrPads   Value indicating the type of ids used to 
     *                            specify antennas.
     * @param    sizeOfShadow     Absolute value of the longest shadow 
     *                            between the two antennas.
     * @param    idOfLooking      Id of the antenna receiving the partial 
     *                            shadow of the other.
     * @param    idOfShadowing    Id of the antenna providing the partial
     *                            shadow of the other.
     */
    public AntennaShadow(AntennaSpecifier antennasOrPads,
                         Distance sizeOfShadow, 
                         String idOfLooking, 
                         String idOfShadowing)
    {
        this.idType = antennasOrPads;
        this.lookingAntenna = idOfLooking;
        this.shadowingAntenna = idOfShadowing;
        this.shadowSize = sizeOfShadow;
    }

    /**
     * Get the kind of ids (Antenna ids or Pad ids) used for the two connected
     * pairs.
     *
     * @return                   Value indicating the kind of ids being used
     *                           for the two connected pairs.
     */
    public AntennaSpecifier getIdType()
    {
        return this.idType;
    }

    /**
     * Indicate whether the two id's of the shadowing pair are Pad ids.
     *
     * true indicates that the ids are Pad id's, false otherwise.
     */
    public boolean idsAreForPads()
    {
        return this.idType.equals(AntennaSpecifier.PAD_ID);
    }

    /**
     * Indicate whether the two id's of the shadowing pair are Antenna ids.
     *
     * true indicates that the ids are Antenna id's, false otherwise.
     */
    public boolean idsAreForAntennas()
    {
        return this.idType.equals(AntennaSpecifier.ANTENNA_ID);
    }

    /**
     * Get the identifier of the antenna that is receiving a shadow from another.
     *
     * @return The unique value used to identify the looking antenna.
     */
    public String getLookingAntenna()
    {
        return this.lookingAntenna;
    }

    /**
     * Get the identifier of the antenna that is showing a shadow onto another.
     *
     * @return The unique value used to identify the shadowing antenna.
     */
    public String getShadowingAntenna()
    {
        return this.shadowingAntenna;
    }

    /**
     * Get a copy of the size of the shadow.
     *
     * @return Size of the shadow of one antenna falling on the other.
     */
    public Distance getSizeOfShadow()
    {
        // A clone is returned so callers cannot change the stored shadow size.
        return this.shadowSize.clone();
    }


    /**
     * Calculate the percentage of the shadowed antenna that is shadowed,
     * using the standard EVLA antenna radius.
     *
     * @return              Percentage of the shadowed antenna that is 
     *                      shaded, or zero if the shadow size is not
     *                      positive.
     */
    public double calculatePercentage() 
    {
    	return calculatePercentage(EvlaAntennaArray.getAntennaRadius());
    } 
    
    
    /**
     * Both lengths are converted to meters first; a zero or negative shadow or radius gives 0
     * without computing.
     */
    public double calculatePercentage(Distance radiusOfDishes)
    {
        double percentage = 0.0;
        if (this.shadowSize.isPositive() && radiusOfDishes.isPositive()) {
            percentage = calculatePercentageShadowed(
            		radiusOfDishes.toUnits(DistanceUnits.METER).doubleValue(), 
            		this.shadowSize.toUnits(DistanceUnits.METER).doubleValue());
        }
        return percentage;
    }

    /**
     * Calculate the percentage of the overlap area between two circular discs of
     * the size/shape described.
     *
     * The discs are assumed to be side-by-side and perfectly parallel to one
     * another, and to have equal radii.
     *
     * @param dishRadius         Radius of the circular discs in meters.
     * @param radialShadowLength The length of the shadow in meters.
     *
     * @return                   The percentage of ONE OF the discs that is 
     *                           shadowed, or zero for negative inputs.
     */
    public static double calculatePercentageShadowed(
        double dishRadius, double radialShadowLength)
    {
        double percentage = 0.0;

        if (dishRadius >= 0.0 && radialShadowLength >= 0.0) {

            // First check that the length of the shadow is actually less than
            // the diameter of the shadowed disk.
            if (radialShadowLength < 2 * dishRadius) {
                // Assume the discs are flat. Let r = dishRadius, and
                // s = radialShadowLength, then:
                //     distCenterToChord = (r - s/2) 
                //     chordAngle = 2 * cos^-1((r - s/2)/r))
                //     discArea = pi * r^2
                //     areaOfOverlap = (r^2) (chordAngle - sin(chordAngle))
                //     percentage = 100 * (areaOfOverlap / discArea)
                //
                double distCenterToChord = dishRadius - (radialShadowLength / 2);
                // The result reduces to 100 * (chordAngle - sin(chordAngle)) / pi. Example: a
                // shadow equal to the radius gives distCenterToChord = r/2 and chordAngle = 2*pi/3
                // (about 2.094). With sin about 0.866, that is 100 * 1.228 / pi, about 39.1%. At s
                // = 2r the chord passes through the centre, chordAngle = pi and the result is
                // 100%, matching the branches below. A zero radius never reaches this division:
                // any shadow, even zero, then falls to the 100% branches.
                double chordAngle = 2 * Math.acos(distCenterToChord / dishRadius);
                double rSquared = dishRadius * dishRadius;
                double discArea = Math.PI * rSquared;
                double areaOfOverlap = rSquared * (chordAngle - Math.sin(chordAngle));
                percentage = 100 * (areaOfOverlap / discArea);
            }
            else if (radialShadowLength == 2 * dishRadius) {
                // The shadow is exactly the diameter of the disc.
                percentage = 100.0;
            }
            else { // radialShadowLength > 2 * dishRadius
                // The shadow is longer than the diameter of the disc.
                percentage = 100.0;
            }
        }

        return percentage;
    }

    /**
     * Calculate shadow size in meters from a percentage or area, assuming a
     * circular shape.
     *
     * @param    shadowedPercentage     The percentage area covered by the
     *                                  shadow, using the standard
     *                                  EvlaAntennaArray antenna radius.
     *
     * @return                          The length of the shadow in meters.
     */
	public static double calculateShadowMeters(double shadowedPercentage)
	{
		return calculateShadowLength(
				EvlaAntennaArray.getAntennaRadius().toUnits(DistanceUnits.METER).doubleValue(),
				shadowedPercentage);
	}
	
    /**
     * Calculate shadow size in meters from a percentage or area, assuming a 
     * circular shape.
     * 
     * @param    dishRadius          Radius of circle, in meters.
     * @param    shadowedPercentage  The percentage area covered by the    
     *                               shadow.
     *                   
     * @return                       The length of the shadow in meters.
     */
    public static double calculateShadowLength(
    		double dishRadius, double shadowedPercentage)
    {
    	// This is the inverse of calculatePercentageShadowed.
    	//
    	// segmentAreaAngle: the chord angle used to calculate the area of
    	//     the segment created by the line of a shadow.
    	//
    	// radiusToShadowEnd: the length of the shadow on the shadowed disc.
    	//
    	if (shadowedPercentage <= 0.0) {
    		// A zero or negative percentage means no shadow.
    		return 0.0;
    	}
    	
    	// A full shadow covers the whole diameter.
    	if (shadowedPercentage >= 100.0) {
    		return 2.0 * dishRadius;
    	}
    	
    	// Target value of (angle - sin(angle)).
    	double segmentAreaAngle = (shadowedPercentage / 100.0) * Math.PI;
    	
    	// If areaOfOverlap = r^2 * (angle - sin(angle)), then:
    	//   radialShadowLength = 2 * (r - (r * cos(angle/2)))
    	//
    	// Find a value A for segmentAreaAngle matching
    	//
    	//   A - sinA = X
    	//
    	// by solving numerically.
    	
    	segmentAreaAngle = thetaMinusSinThetaEquals(segmentAreaAngle);
    	
    	// segmentAreaAngle now solves theta - sin(theta) = percentage * pi / 100, inverting
    	// calculatePercentageShadowed. Example: 39.1% gives a target of about 1.228 and theta of
    	// about 2*pi/3. Then cos(pi/3) = 0.5, distToChord = r/2, and the shadow is r, the forward
    	// example run back.
    	double distToChord = dishRadius * Math.cos (segmentAreaAngle / 2.0);
    	double radiusToShadowEnd = 2.0 * (dishRadius - distToChord);
    	
    	return radiusToShadowEnd;
    }
    
    /**
     * Solve the equation:
     * 
     *    Theta - sin(Theta) = X
     *    
     * for Theta in [0, Pi], where X is a constant representing the answer.
     * Solve it using bisection.
     * 
     * @param   answer  The answer X.
     * 
     * @return          The angle Theta.
     */
    private static double thetaMinusSinThetaEquals(double answer)
    {
    	// The tolerance applies to theta - sin(theta), not to theta itself.
    	final double EPSILON = 1e-10;
    	
    	int iterations = 0;
    	double minAngle = 0;
    	double maxAngle = Math.PI;
    	double currAngle = 0;  // Dummy; always set below.
    	
    	// Bisection is valid because theta - sin(theta) rises monotonically from 0 at 0 to pi at
    	// pi, its derivative 1 - cos(theta) never being negative. At most 99 halvings run; if the
    	// tolerance is never met, the last midpoint is returned.
    	while (++iterations < 100) {
    		double delta, sine, calc;
    		
    		currAngle = (maxAngle + minAngle) / 2.0;
    		sine = Math.sin(currAngle);
    		calc = currAngle - sine;
    		delta = calc - answer;
    		
    		if (Math.abs(delta) < EPSILON) {
    			// Converged
    			break;
    		}
    		
    		if (delta < 0) {
    			// Too low.
    			minAngle = currAngle;
    		} else {
    			// Too high.
    			maxAngle = currAngle;
    		}
    	}
    	
    	return currAngle;
    }

    /**
     * Compare this shadow pair to another.  Larger shadows sort first; ties
     * are broken by the looking antenna id, then the shadowing antenna id.
     *
     * @param other       An AntennaShadow object against which to compare this
     *                    instance.
     *
     * @return            NEGATIVE if this instance sorts before other,
     *                            POSITIVE if this instance sorts after other,
     *                            zero if this instance is equivalent to other
     */
    @Override
    public int compareTo(AntennaShadow other)
    {
        // other is the receiver here, reversing the Distance order. Zero results only when the
        // size and both ids match.
        int c = other.shadowSize.compareTo(this.shadowSize);
        if (c != 0)
            return c;

        c = this.lookingAntenna.compareTo(other.lookingAntenna);
        if (c != 0)
            return c;

        return this.shadowingAntenna.compareTo(other.shadowingAntenna);
    }
}
