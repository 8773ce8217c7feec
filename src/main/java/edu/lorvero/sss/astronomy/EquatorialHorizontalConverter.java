/*
 * Converts a sky position between the equatorial frame (right ascension, declination) and the
 * observer's horizontal frame (azimuth, elevation), using the observer's latitude and a local
 * sidereal time. createFrom picks one of two private methods by source and target system. Both
 * apply the same rotation: the two input angles and the latitude become Cartesian components X, Y,
 * Z, and atan2 recovers the output angles. The sidereal time gives the instant at which the input
 * position is read, and it links hour angle to right ascension.
 */
package edu.lorvero.sss.astronomy;

import edu.lorvero.sss.geom.EarthPosition;
import edu.lorvero.sss.measure.Angle;
import edu.lorvero.sss.measure.ArcUnits;
import edu.lorvero.sss.measure.Latitude;
import edu.lorvero.sss.measure.LocalSiderealTime;
import edu.lorvero.sss.measure.Longitude;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Converts between equatorial and horizontal celestial coordinates and is not
 * fully functional, since it has no way of converting between coordinates of
 * different epochs (such as from B1950 to J2000).
 * 
 * @see CelestialCoordinateSystem
 * @see Epoch
 */
public class EquatorialHorizontalConverter implements
        CelestialCoordinateConverter
{
	/*
	 * (non-Javadoc)
	 * @see
	 * edu.lorvero.sss.astronomy.CelestialCoordinateConverter#createFrom(edu.lorvero
	 * .sss.astronomy.SkyPosition, edu.lorvero.sss.astronomy.CelestialCoordinateSystem,
	 * edu.lorvero.sss.astronomy.Epoch, edu.lorvero.sss.geom.EarthPosition,
	 * edu.lorvero.sss.measure.LocalSiderealTime)
	 */
	public SkyPosition createFrom(SkyPosition position,
	        CelestialCoordinateSystem toSystem, Epoch toEpoch,
	        EarthPosition observer, LocalSiderealTime lst)
	        throws CoordinateConversionException
	{
		// Only equatorial-to-horizontal and horizontal-to-equatorial are handled; any other pair,
		// including a same-system request, leaves sp null so null is returned, and toEpoch is
		// never consulted.
		CelestialCoordinateSystem fromSystem = position.getCoordinateSystem();
		SkyPosition sp = null;

		if (fromSystem.equals(CelestialCoordinateSystem.EQUATORIAL) &&
		        toSystem.equals(CelestialCoordinateSystem.HORIZONTAL))
		{
			sp = equatorialToHorizontal(position, observer, lst);
		}

		else if (fromSystem.equals(CelestialCoordinateSystem.HORIZONTAL) &&
		        toSystem.equals(CelestialCoordinateSystem.EQUATORIAL))
		{
			sp = horizontalToEquatorial(position, observer, lst);
		}

		return sp;
	}

	/**
	 * Reads elevation as the position's latitude and azimuth as its longitude, rotates them by the
	 * observer's latitude into hour angle and declination, then turns the hour angle into right
	 * ascension through lst.
	 */
	private SkyPosition horizontalToEquatorial(SkyPosition horizPosition,
	        EarthPosition observerPosition, LocalSiderealTime lst)
	{
		Date time = lst.toDate(); // assumed to be computed for correct lon.
		Angle elAngle = horizPosition.getLatitude(time).toAngle();
		Angle azAngle = horizPosition.getLongitude(time).toAngle();
		Angle latAngle = observerPosition.getLatitude().toAngle();

		// Products and sums below are done in BigDecimal; results return to double for sqrt and
		// atan2.
		BigDecimal SA = new BigDecimal(azAngle.sine());
		BigDecimal CA = new BigDecimal(azAngle.cosine());
		BigDecimal SE = new BigDecimal(elAngle.sine());
		BigDecimal CE = new BigDecimal(elAngle.cosine());
		BigDecimal SP = new BigDecimal(latAngle.sine());
		BigDecimal CP = new BigDecimal(latAngle.cosine());

		// X = sin E cos φ − cos A cos E sin φ, Y = −sin A cos E, Z = cos A cos E cos φ + sin E sin
		// φ, with A azimuth, E elevation, φ observer latitude; Z is the sine of the output
		// declination.
		BigDecimal X = CA.negate().multiply(CE).multiply(SP);
		BigDecimal temp = SE.multiply(CP);
		X = X.add(temp);

		BigDecimal Y = SA.negate().multiply(CE);

		BigDecimal Z = CA.multiply(CE).multiply(CP);
		temp = SE.multiply(SP);
		Z = Z.add(temp);

		BigDecimal Rsq = X.multiply(X);
		temp = Y.multiply(Y);
		Rsq = Rsq.add(temp);
		// R is the length of the projection onto the X-Y plane, so atan2(Z, R) keeps the
		// declination between −90° and +90°.
		double R = Math.sqrt(Rsq.doubleValue());

		// At a pole of the output frame R is 0 and the hour angle is undefined, so it is fixed at
		// 0.
		double HA = (R == 0.0) ? 0.0 : Math.atan2(Y.doubleValue(), X
		        .doubleValue());

		Angle hourAngle = new Angle(BigDecimal.valueOf(HA), ArcUnits.RADIAN);
		Angle declination = new Angle(BigDecimal.valueOf(Math.atan2(Z
		        .doubleValue(), R)), ArcUnits.RADIAN);
		Longitude rightAscension = lst.getRightAscension(new Longitude(
		        hourAngle));

		// The result is labelled J2000 whatever epoch the horizontal input carries.
		SimpleSkyPosition eqPos = new SimpleSkyPosition(
		        CelestialCoordinateSystem.EQUATORIAL, Epoch.J2000);
		eqPos.setLongitude(rightAscension);
		eqPos.setLatitude(new Latitude(declination));

		return eqPos;
	}

	private SkyPosition equatorialToHorizontal(SkyPosition eqPosition,
	        EarthPosition observerPosition, LocalSiderealTime lst)
	{
		// TODO: need to convert sky pos from its epoch to J2000 !!!!!!!!!!!!
		Date time = lst.toDate(); // assumed to be computed for correct lon.
		Angle decAngle = eqPosition.getLatitude(time).toAngle();
		Angle latAngle = observerPosition.getLatitude().toAngle();
		// The hour angle comes from lst and the right ascension stored as the position's
		// longitude.
		Angle hourAngle = lst.getHourAngle(eqPosition.getLongitude(time))
		        .toAngle();

		BigDecimal SH = new BigDecimal(hourAngle.sine());
		BigDecimal CH = new BigDecimal(hourAngle.cosine());
		BigDecimal SD = new BigDecimal(decAngle.sine());
		BigDecimal CD = new BigDecimal(decAngle.cosine());
		BigDecimal SP = new BigDecimal(latAngle.sine());
		BigDecimal CP = new BigDecimal(latAngle.cosine());

		// Same rotation as horizontalToEquatorial with hour angle H and declination D for A and E.
		// Example: H = 0, D = φ give X = sin φ cos φ − cos φ sin φ = 0, Y = 0, Z = 1, so R = 0,
		// azimuth 0 and elevation atan2(1, 0) = 90°, the zenith.
		BigDecimal X = CH.negate().multiply(CD).multiply(SP);
		BigDecimal temp = SD.multiply(CP);
		X = X.add(temp);

		BigDecimal Y = SH.negate().multiply(CD);

		BigDecimal Z = CH.multiply(CD).multiply(CP);
		temp = SD.multiply(SP);
		Z = Z.add(temp);

		BigDecimal Rsq = X.multiply(X);
		temp = Y.multiply(Y);
		Rsq = Rsq.add(temp);
		double R = Math.sqrt(Rsq.doubleValue());

		double A = (R == 0.0) ? 0.0 : Math.atan2(Y.doubleValue(), X
		        .doubleValue());

		Angle azimuth = new Angle(BigDecimal.valueOf(A), ArcUnits.RADIAN);
		Angle elevation = new Angle(BigDecimal.valueOf(Math.atan2(Z
		        .doubleValue(), R)), ArcUnits.RADIAN);

		// The horizontal result keeps the epoch of the equatorial input.
		SimpleSkyPosition horizPos = new SimpleSkyPosition(
		        CelestialCoordinateSystem.HORIZONTAL, eqPosition.getEpoch());
		horizPos.setLongitude(new Longitude(azimuth));
		horizPos.setLatitude(new Latitude(elevation));

		return horizPos;
	}
}
