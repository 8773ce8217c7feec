package edu.lorvero.sss.astronomy;

import edu.lorvero.sss.geom.EarthPosition;
import edu.lorvero.sss.measure.ArcUnits;
import edu.lorvero.sss.measure.Latitude;
import edu.lorvero.sss.measure.LocalSiderealTime;
import edu.lorvero.sss.measure.Longitude;

import java.math.BigDecimal;
import java.util.Date;

import uk.ac.starlink.pal.AngleDR;
import uk.ac.starlink.pal.Galactic;
import uk.ac.starlink.pal.Pal;

/**
 * Celestial coordinate converter that uses the Starlink PAL library to
 * convert between equatorial, ecliptic and galactic coordinates.
 *
 * @see edu.lorvero.sss.astronomy.AbsSkyPos
 */
public class StarlinkPalConverter
   implements CelestialCoordinateConverter {
   /**
    * One library instance is shared by all conversions from every converter object.
    */
   private static final Pal STARLINK_PAL = new Pal();


   @Override
   public SkyPosition createFrom(SkyPosition position,
                                 CelestialCoordinateSystem toSystem,
                                 Epoch toEpoch, EarthPosition observer,
                                 LocalSiderealTime lst)
      throws CoordinateConversionException {

      // if no time is given, use the current one
      if (lst == null) {
         // With no LST supplied, the position is sampled and converted at the current sidereal
         // time.
         lst = new LocalSiderealTime();
      }

      // some positions are only valid over time, convert
      // LST to Date and check if position valid
      if (!position.isValidFor(lst.toDate())) {
         // For a moving body this check may also perform and cache a locator look-up at this time,
         // which the getters below can reuse.
         String msg = "Position is not valid at time " + lst.toDate() + ".";
         throw new CoordinateConversionException(msg, new IllegalAccessException(msg));
      }

      SkyPosition convertedPosition = null;
      // For a solar system body this may trigger a look-up, and it can throw
      // IllegalArgumentException.
      CelestialCoordinateSystem fromSystem = position.getCoordinateSystem();

      // PAL's conversions work in J2000, so a B1950 equatorial position is precessed first.
      if (fromSystem == CelestialCoordinateSystem.EQUATORIAL && position.getEpoch() == Epoch.B1950) {
         position = toSkyPos(STARLINK_PAL.Fk45z(toAngleDR(position, lst), 1950.0),
                             CelestialCoordinateSystem.EQUATORIAL);
      }

      //
      // switch on coords to convert from to both
      // coords to convert to *and* convert to appropriate type
      //
      switch (fromSystem) {
         case EQUATORIAL:
            convertedPosition = convertEquatorial(position, toSystem, lst);
            break;
         case ECLIPTIC:
            convertedPosition = convertEcliptic(position, toSystem, lst);
            break;
         case GALACTIC:
            convertedPosition = convertGalactic(position, toSystem, lst);
            break;
         default:
            // Only the three systems handled above can be converted from; anything else is
            // rejected before any work is done.
            throw new CoordinateConversionException("PROGRAMMER ERROR: " +
               "method not ready for system '" + fromSystem + "'.", null);
      }

      // A B1950 equatorial result is precessed back from J2000.
      if (toSystem == CelestialCoordinateSystem.EQUATORIAL && toEpoch == Epoch.B1950 && convertedPosition != null) {
         SimpleSkyPosition fk4 = (SimpleSkyPosition) toSkyPos(
            STARLINK_PAL.Fk54z(toAngleDR(convertedPosition, lst), 1950.0).getAngle(),
            CelestialCoordinateSystem.EQUATORIAL);
         fk4.setEpoch(Epoch.B1950);
         convertedPosition = fk4;
      }

      return convertedPosition;
   }


   /**
    * Returns the passed equatorial position converted to the given coordinate
    * system at the time of the given LST, or null if that system is not
    * supported.
    */
   private SkyPosition convertEquatorial(SkyPosition sp, CelestialCoordinateSystem ccs, LocalSiderealTime lst) {
      switch (ccs) {
         case EQUATORIAL:
            // Same system: the position is copied as sampled at the LST's date, which fixes a
            // moving body's coordinates at that instant.
            return SimpleSkyPosition.copy(sp, lst.toDate());
         case ECLIPTIC:
            return equatorialToEcliptic(sp, lst);
         case GALACTIC:
            return equatorialToGalactic(sp, lst);
      }

      // Any target system not listed returns null, and createFrom passes that null back to its
      // caller.
      return null;
   }

   private SkyPosition convertEcliptic(SkyPosition sp, CelestialCoordinateSystem ccs, LocalSiderealTime lst) {
      switch (ccs) {
         case EQUATORIAL:
            return eclipticToEquatorial(sp, lst);
         case ECLIPTIC:
            return SimpleSkyPosition.copy(sp, lst.toDate());
         case GALACTIC:
            return eclipticToGalactic(sp, lst);
      }

      return null;
   }

   private SkyPosition convertGalactic(SkyPosition sp, CelestialCoordinateSystem ccs, LocalSiderealTime lst) {
      switch (ccs) {
         case EQUATORIAL:
            return galacticToEquatorial(sp, lst);
         case ECLIPTIC:
            return galacticToEcliptic(sp, lst);
         case GALACTIC:
            return SimpleSkyPosition.copy(sp, lst.toDate());
      }

      return null;
   }


   //
   // Helper methods
   //

   private SkyPosition equatorialToEcliptic(SkyPosition origPos, LocalSiderealTime lst) {
      // convert to AngleDR object
      final AngleDR raDec = toAngleDR(origPos, lst);

      // get ecliptic coordinates at the modified Julian date of the LST
      final AngleDR eclip = STARLINK_PAL.Eqecl(raDec, lst.toJulianDate().modifiedValue().doubleValue());

      // The ecliptic conversion depends on the date, so the LST's modified Julian date is passed;
      // the galactic conversions use no date.
      return toSkyPos(eclip, CelestialCoordinateSystem.ECLIPTIC);
   }


   private SkyPosition eclipticToEquatorial(SkyPosition origPos, LocalSiderealTime lst) {
      final AngleDR eclip = toAngleDR(origPos, lst);
      final AngleDR raDec = STARLINK_PAL.Ecleq(eclip, lst.toJulianDate().modifiedValue().doubleValue());

      return toSkyPos(raDec, CelestialCoordinateSystem.EQUATORIAL);
   }


   private SkyPosition equatorialToGalactic(SkyPosition origPos, LocalSiderealTime lst) {
      final AngleDR raDec = toAngleDR(origPos, lst);
      final Galactic galactic = STARLINK_PAL.Eqgal(raDec);

      return toSkyPos(galactic);
   }


   private SkyPosition galacticToEquatorial(SkyPosition origPos, LocalSiderealTime lst) {
      final Galactic galactic = toGalactic(origPos, lst);
      final AngleDR raDec = STARLINK_PAL.Galeq(galactic);

      return toSkyPos(raDec, CelestialCoordinateSystem.EQUATORIAL);
   }


   private SkyPosition eclipticToGalactic(SkyPosition origPos, LocalSiderealTime lst) {
      final AngleDR eclip = toAngleDR(origPos, lst);
      // There is no direct ecliptic-to-galactic call, so the conversion goes through equatorial,
      // with the date applied in the first step.
      final AngleDR raDec = STARLINK_PAL.Ecleq(eclip, lst.toJulianDate().modifiedValue().doubleValue());
      final Galactic galactic = STARLINK_PAL.Eqgal(raDec);

      return toSkyPos(galactic);
   }


   private SkyPosition galacticToEcliptic(SkyPosition origPos, LocalSiderealTime lst) {
      final Galactic galactic = toGalactic(origPos, lst);
      final AngleDR raDec = STARLINK_PAL.Galeq(galactic);
      final AngleDR eclip = STARLINK_PAL.Eqecl(raDec, lst.toJulianDate().modifiedValue().doubleValue());

      return toSkyPos(eclip, CelestialCoordinateSystem.ECLIPTIC);
   }


   private AngleDR toAngleDR(SkyPosition sp, LocalSiderealTime lst) {
      // The coordinates are read at the LST's date, so a moving source is evaluated at the
      // conversion time rather than at the current time.
      Date time = lst.toDate();

      // convert to radians (default for IAU/PAL)
      return new AngleDR(sp.getLongitude(time).toUnits(ArcUnits.RADIAN).doubleValue(),
                         sp.getLatitude(time).toUnits(ArcUnits.RADIAN).doubleValue());
   }


   private Galactic toGalactic(SkyPosition sp, LocalSiderealTime lst) {
      Date time = lst.toDate();

      // convert to radians (default for IAU/PAL)
      return new Galactic(sp.getLongitude(time).toUnits(ArcUnits.RADIAN).doubleValue(),
                          sp.getLatitude(time).toUnits(ArcUnits.RADIAN).doubleValue());
   }


   private SkyPosition toSkyPos(AngleDR angleDR, CelestialCoordinateSystem ccs) {
      // Positions are made in J2000; createFrom re-tags a B1950 equatorial result.
      SimpleSkyPosition sp = new SimpleSkyPosition(ccs, Epoch.J2000);

      // used default units of PAL/IAU to create object
      sp.setLongitude(new Longitude(new BigDecimal(angleDR.getAlpha()), ArcUnits.RADIAN));
      // PAL returns radians, so the units are set explicitly rather than converted.
      sp.setLatitude(new Latitude(new BigDecimal(angleDR.getDelta()), ArcUnits.RADIAN));

      return sp;
   }

   private SkyPosition toSkyPos(Galactic galactic) {
      SimpleSkyPosition sp = new SimpleSkyPosition(CelestialCoordinateSystem.GALACTIC, Epoch.J2000);

      // used default units of PAL/IAU to create object
      sp.setLongitude(new Longitude(new BigDecimal(galactic.getLongitude()), ArcUnits.RADIAN));
      sp.setLatitude(new Latitude(new BigDecimal(galactic.getLatitude()), ArcUnits.RADIAN));

      return sp;
   }
}
