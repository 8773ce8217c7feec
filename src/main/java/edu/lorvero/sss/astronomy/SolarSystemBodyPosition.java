package edu.lorvero.sss.astronomy;

import edu.lorvero.sss.geom.EarthPosition;
import edu.lorvero.sss.geom.SphericalPosition;
import edu.lorvero.sss.measure.Angle;
import edu.lorvero.sss.measure.Distance;
import edu.lorvero.sss.measure.Latitude;
import edu.lorvero.sss.measure.LocalSiderealTime;
import edu.lorvero.sss.measure.Longitude;
import edu.lorvero.sss.measure.TimeDuration;
import edu.lorvero.sss.measure.TimeInterval;
import edu.lorvero.sss.util.SourceNotFoundException;

import java.math.BigDecimal;
import java.util.Date;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.apache.log4j.Logger;

/**
 * SolarSystemBodyPosition is a SkyPosition implementation that provides the
 * SkyPosition methods for queries about the position of a solar system body.
 */
@XmlRootElement
public class SolarSystemBodyPosition
   extends IdentifiableSkyPosition {
   private static final Logger LOG = Logger.getLogger(SolarSystemBodyPosition.class);

   /**
    * Substituted for a null body name, so getSymbol, equals and hashCode never call methods on
    * null.
    */
   private static final String DEFAULT_NAME = "";

   /**
    * One finder instance shared by every position that has not been given its own locator; clone()
    * also falls back to it.
    */
   private static final SourceLocator DEFAULT_LOCATOR = new SolarSystemSourceFinder();

   /**
    * Starting refresh rate. refreshPosition doubles it to size validTime, so validTime reaches
    * this far on each side of the query time.
    */
   private static final BigDecimal INITIAL_REFRESH_HOURS = new BigDecimal("0.5");

   @XmlAttribute(required=true)
   private String bodyName;

   private char symbol;                 // unicode char representing body name

   /**
    * Always non-null; it is changed in place by set/reset rather than replaced.
    */
   private TimeDuration refreshRate;    // refresh rate during this query
   private TimeInterval validTime;      // time during which a query is valid

   private SourceLocator locator;       // location provider for this query
   /**
    * Null until the first successful look-up, and set back to null by initialize() or a failed
    * refreshPosition. Every query method checks it first.
    */
   private SkyPosition skyPos;          // object used to answer specific queries

   /**
    * Written only by isValidFor(). refreshPosition() reuses it instead of calling the locator
    * again, but only for a Date equal to cachedTimeQuery.
    */
   private SkyPosition cachedPosQuery;  // cache low-precision query when checking valid
   private Date cachedTimeQuery;        // current "valid for" time

   /**
    * Package-private no-argument constructor for JAXB. The delegated constructor computes a symbol
    * from the placeholder name. Setting '?' afterwards marks the symbol as stale, so getSymbol()
    * recomputes it once JAXB has filled in the real bodyName.
    */
   SolarSystemBodyPosition() {        // allow JAXB instantiation
      this("AUTO-GENERATED");
      symbol = '?';
   }

   /**
    * Creates a default solar system body position using the passed body name.
    */
   public SolarSystemBodyPosition(String nameOfBody) {
      initialize();
      // A null name becomes DEFAULT_NAME before getSymbol(), which calls toUpperCase and so needs
      // a non-null name.
      bodyName = nameOfBody == null ? DEFAULT_NAME : nameOfBody;
      symbol = getSymbol(bodyName);
      refreshRate = new TimeDuration(INITIAL_REFRESH_HOURS);
      validTime = new TimeInterval();
   }


   /**
    * Sets the locator to the default one and clears any looked-up position.
    */
   private void initialize() {
      locator = DEFAULT_LOCATOR;
      skyPos = null;
   }


   /**
    * {@inheritDoc}
    * Also resets the locator, the looked-up position, the refresh rate and
    * the valid time.
    */
   @Override
   public void reset() {
      // The parent is reset first, then this class's own look-up state. Afterwards skyPos is null,
      // so the next query performs a fresh look-up.
      super.reset();
      initialize();
      refreshRate.reset();
      validTime.reset();
   }


   /**
    * Returns the name of this position's celestial body.
    */
   public String getBodyName() {
      return bodyName;
   }

   /**
    * Returns the unicode character symbol for this body, or '\0' if not known.
    */
   public char getSymbol() {
      // '?' is set only by the JAXB constructor. Any other value, including '\0', is returned as
      // it is.
      if (symbol == '?')
         symbol = getSymbol(bodyName);

      return symbol;
   }


   /**
    * Utility method returning the Unicode character symbol for the passed
    * solar system body's name (case-insensitive search), or '\0' null char
    * if one is not found (since '\0' display as empty space).
    */
   private static char getSymbol(String name) {
      // Upper-casing gives a case-insensitive match, so "mars" and "Mars" both find the MARS
      // entry. The name must not be null.
      String n = name.toUpperCase();
      if (n.equals("SUN"))
         return '\u2609';
      if (n.equals("MOON"))
         return '\u263E';
      if (n.equals("MERCURY"))
         return '\u263F';
      if (n.equals("VENUS"))
         return '\u2640';
      if (n.equals("MARS"))
         return '\u2642';
      if (n.equals("JUPITER"))
         return '\u2643';
      if (n.equals("SATURN"))
         return '\u2644';
      if (n.equals("URANUS"))
         return '\u2645';
      if (n.equals("NEPTUNE"))
         return '\u2646';
      if (n.equals("PLUTO"))
         return '\u2647';

      // Any name not listed, including DEFAULT_NAME, maps to the null character.
      return '\0';
   }


   /**
    * Use this method to configure a source locator; null restores the
    * default locator.
    */
   public void setLocator(SourceLocator newLocator) {
      this.locator = newLocator != null ? newLocator : DEFAULT_LOCATOR;
   }


   /**
    * Refresh rate is the time for which a query's calculated accuracy is
    * assumed to hold.  A null value resets the rate.
    */
   public void setRefreshRate(TimeDuration newRate) {
      // A new rate does not change the current validTime. It only affects the interval built by
      // the next refreshPosition().
      if (newRate != null)
         refreshRate.set(newRate);
      else
         refreshRate.reset();
   }

   /** @return a copy of the refresh rate */
   @XmlTransient
   public TimeDuration getRefreshRate() {
      // return a copy
      return refreshRate.clone();
   }


   @Override
   public boolean isMoving() {
      // Always true: the position depends on time, so every time-dependent query may trigger a new
      // look-up.
      return true;
   }

   /**
    * This implementation computes valid time as the period covered by doubling
    * the refresh rate, centered on the date the position was centered.
    */
   @Override
   public TimeInterval getValidTime() {
      return validTime.clone();
   }



   @Override
   public boolean isValidFor(Date time) {
      // A time inside validTime is accepted without contacting the locator.
      boolean valid = validTime.contains(time);

      // if outside the valid time, try a look-up with the locator
      if (!valid) {
         try {
            // A successful look-up counts as valid and is cached, so a following refreshPosition()
            // at the same Date skips the slow locator call. validTime itself is not widened here.
            cachedPosQuery = findPos(bodyName, time);
            cachedTimeQuery = time;
            valid = true;
         }
         catch (Exception ex) {
            // Any exception from the locator, not just SourceNotFoundException, makes the time
            // invalid instead of propagating.
            valid = false;
         }
      }

      return valid;
   }


   @Override
   public boolean isValidForCurrentTime() {
      return isValidFor(new Date());
   }


   public void refreshPosition(Date time) {
      // A null time means "now"; the lazy-resolution getters rely on this by passing null.
      if (time == null) time = new Date();

      try {
         // first check the cache
         if (time.equals(cachedTimeQuery)) {
            // Date.equals(null) is false, so before any isValidFor() call this branch is never
            // taken.
            skyPos = cachedPosQuery;
         }
         else {
            // actual SkySource look-up, slow!
            skyPos = findPos(bodyName, time);
         }

         // center the valid time about the query with twice the desired
         // refresh rate to give a margin of error--this (rather than
         // starting the valid interval at query time) allows a query to
         // air on side of imprecise rather than none at all
         TimeDuration doubleRate = refreshRate.clone();
         doubleRate.multiplyBy("2.0");
         // Example: a refresh rate of 0.5 doubles to 1.0, and the interval runs from 0.5 before
         // the query time to 0.5 after it. This is built only after a successful look-up.
         validTime = doubleRate.toIntervalCenteredOn(time);
      }
      catch (SourceNotFoundException ex) {
         LOG.warn(ex.getMessage(), ex);
         // On failure skyPos is cleared but validTime keeps its old value. The next query
         // therefore fails the null check and tries again.
         skyPos = null;

         // Callers see an unchecked IllegalArgumentException, so the getters below can throw it
         // when the body name is unknown to the locator.
         throw new IllegalArgumentException("Problem finding source " +
                                            bodyName + ".", ex);
      }
   }


   private SkyPosition findPos(String sourceName, Date time)
         throws SourceNotFoundException {
      return locator.findPosition(sourceName, time);
   }


   /** @return INTERNAL_EPHEMERIS */
   @Override
   public SkyPositionType getType() {
      return SkyPositionType.INTERNAL_EPHEMERIS;
   }


   /** @return the position's coordinate system */
   @Override
   public CelestialCoordinateSystem getCoordinateSystem() {
      // force resolution if haven't made a look-up yet
      if (skyPos == null)
         refreshPosition(null);

      // If the look-up fails, refreshPosition throws before this line, so skyPos is non-null here.
      return skyPos.getCoordinateSystem();
   }


   /** @return the position's epoch */
   @Override
   public Epoch getEpoch() {
      // force resolution if haven't made a look-up yet
      if (skyPos == null)
         refreshPosition(null);

      return skyPos.getEpoch();
   }


   @Override
   public String getOriginOfInformation() {
      // force resolution if haven't made a look-up yet
      if (skyPos == null)
         refreshPosition(null);

      return skyPos.getOriginOfInformation();
   }


   /** @return this.getLongitude(new Date()) */
   @Override
   public Longitude getLongitude() {
      return getLongitude(new Date());
   }

   /** @return this.getLatitude(new Date()) */
   @Override
   public Latitude getLatitude() {
      return getLatitude(new Date());
   }

   /** @return this.getDistance(new Date()) */
   @Override
   public Distance getDistance() {
      return getDistance(new Date());
   }


   /**
    * {@inheritDoc}
    * This implementation refreshes the position if the passed time is
    * outside the valid time.
    */
   @Override
   public Longitude getLongitude(Date time) {
      // check validity of passed time in light of validTime
      if (skyPos == null || !validTime.contains(time))
         refreshPosition(time);

      // A clone is returned rather than the delegate's own object.
      return skyPos.getLongitude(time).clone();
   }

   /**
    * {@inheritDoc}
    * This implementation refreshes the position if the passed time is
    * outside the valid time.
    */
   @Override
   public Latitude getLatitude(Date time) {
      // check validity of passed time in light of validTime
      if (skyPos == null || !validTime.contains(time))
         refreshPosition(time);

      return skyPos.getLatitude(time).clone();
   }


   /**
    * {@inheritDoc}
    * This implementation refreshes the position if the passed time is
    * outside the valid time.
    */
   @Override
   public Distance getDistance(Date time) {
      // check validity of passed time in light of validTime
      if (skyPos == null || !validTime.contains(time))
         refreshPosition(time);

      return skyPos.getDistance(time).clone();
   }


   @Override
   public Longitude getLongitudeUncertainty() {
      // force position look-up
      if (skyPos == null)
         refreshPosition(null);

      // Uncertainties come from the last look-up; they are not refreshed for the current time.
      return skyPos.getLongitudeUncertainty().clone();
   }

   @Override
   public Latitude getLatitudeUncertainty() {
      // force position look-up
      if (skyPos == null)
         refreshPosition(null);

      return skyPos.getLatitudeUncertainty().clone();
   }

   @Override
   public Distance getDistanceUncertainty() {
      // force position look-up
      if (skyPos == null)
         refreshPosition(null);

      return skyPos.getDistanceUncertainty().clone();
   }


   /** @return this.getAngularSeparation(other, new Date()) */
   @Override
   public Angle getAngularSeparation(SphericalPosition other) {
      return getAngularSeparation(other, new Date());
   }

   /**
    * {@inheritDoc}
    * This implementation refreshes the position if the passed time is
    * outside the valid time.
    */
   @Override
   public Angle getAngularSeparation(SphericalPosition other, Date time) {
      // check validity of passed time in light of validTime
      if (skyPos == null || !validTime.contains(time))
         refreshPosition(time);

      return skyPos.getAngularSeparation(other, time);
   }


   /**
    * {@inheritDoc}
    * This implementation checks the passed time for validity, and if it is
    * not, it resets the time through refreshPosition().  It then delegates the
    * work to the internal skyPos.
    */
   @Override
   public boolean isNeverVisible(EarthPosition observerLocation, Date observationDate) {
      // check validity and make sure time valid
      if (skyPos == null || !validTime.contains(observationDate))
         refreshPosition(observationDate);

      return skyPos.isNeverVisible(observerLocation, observationDate);
   }


   /**
    * {@inheritDoc}
    * This implementation checks the passed time for validity, and if it is
    * not, it resets the time through refreshPosition().  It then delegates the
    * work to the internal skyPos.
    */
   @Override
   public boolean isAlwaysVisible(EarthPosition observerLocation, Date observationDate) {
      // check validity and make sure time valid
      if (skyPos == null || !validTime.contains(observationDate))
         refreshPosition(observationDate);

      return skyPos.isAlwaysVisible(observerLocation, observationDate);
   }


   /**
    * {@inheritDoc}
    * This implementation checks the passed time for validity, and if it is
    * not, it resets the time through refreshPosition().  It then delegates the
    * work to the internal skyPos.
    */
   @Override
   public boolean risesAndSets(EarthPosition observerLocation, Date observationDate) {
      // check validity and make sure time valid
      if (skyPos == null || !validTime.contains(observationDate))
         refreshPosition(observationDate);

      return skyPos.risesAndSets(observerLocation, observationDate);
   }


   /**
    * {@inheritDoc}
    * This implementation checks the passed time for validity, and if it is
    * not, it resets the time through refreshPosition().  It then delegates the
    * work to the internal skyPos.
    */
   @Override
   public Latitude getMaximumElevation(EarthPosition observerLocation, Date observationDate) {
      // check validity and make sure time valid
      if (skyPos == null || !validTime.contains(observationDate))
         refreshPosition(observationDate);

      return skyPos.getMaximumElevation(observerLocation, observationDate);
   }


   /**
    * {@inheritDoc}
    * This implementation checks the passed time for validity, and if it is
    * not, it resets the time through refreshPosition().  It then delegates the
    * work to the internal skyPos.
    */
   @Override
   public Latitude getMinimumElevation(EarthPosition observerLocation, Date observationDate) {
      // check validity and make sure time valid
      if (skyPos == null || !validTime.contains(observationDate))
         refreshPosition(observationDate);

      return skyPos.getMinimumElevation(observerLocation, observationDate);
   }


   /**
    * {@inheritDoc}
    * This implementation checks the passed time for validity, and if it is
    * not, it resets the time through refreshPosition().  It then delegates the
    * work to the internal skyPos.
    */
   @Override
   public LocalSiderealTime getApproxTimeRise(EarthPosition observerLocation, Date observationDate) {
      // check validity and make sure time valid
      boolean needRefresh = skyPos == null || !validTime.contains(observationDate);
      if (needRefresh)
         refreshPosition(observationDate);

      // The first result is computed from a position looked up at observationDate. The event time
      // can fall outside the resulting validTime.
      LocalSiderealTime lst = skyPos.getApproxTimeRise(observerLocation, observationDate);
      // One extra refinement only. When the original time was already valid, the first result is
      // returned as it is.
      if (needRefresh) {
         // the computed time may lie outside the refreshed range, so refresh
         // the position at that time and compute again
         Date refinedTime = lst.toDate();
         refreshPosition(refinedTime);

         lst = skyPos.getApproxTimeRise(observerLocation, refinedTime);
      }

      return lst;
   }


   /**
    * {@inheritDoc}
    * This implementation checks the passed time for validity, and if it is
    * not, it resets the time through refreshPosition().  It then delegates the
    * work to the internal skyPos.
    */
   @Override
   public LocalSiderealTime getApproxTimeSet(EarthPosition observerLocation, Date observationDate) {
      // check validity and make sure time valid
      boolean needRefresh = skyPos == null || !validTime.contains(observationDate);
      if (needRefresh)
         refreshPosition(observationDate);

      LocalSiderealTime lst = skyPos.getApproxTimeSet(observerLocation, observationDate);
      if (needRefresh) {
         // the computed time may lie outside the refreshed range, so refresh
         // the position at that time and compute again
         Date refinedTime = lst.toDate();
         refreshPosition(refinedTime);

         lst = skyPos.getApproxTimeSet(observerLocation, refinedTime);
      }

      return lst;
   }


   /**
    * {@inheritDoc}
    * This implementation checks the passed time for validity, and if it is
    * not, it resets the time through refreshPosition().  It then delegates the
    * work to the internal skyPos.
    */
   @Override
   public LocalSiderealTime getApproxTimeTransit(EarthPosition observerLocation, Date observationDate) {
      // check validity and make sure time valid
      boolean needRefresh = skyPos == null || !validTime.contains(observationDate);
      if (needRefresh)
         refreshPosition(observationDate);

      LocalSiderealTime lst = skyPos.getApproxTimeTransit(observerLocation, observationDate);
      if (needRefresh) {
         // the computed time may lie outside the refreshed range, so refresh
         // the position at that time and compute again
         Date refinedTime = lst.toDate();
         refreshPosition(refinedTime);

         lst = skyPos.getApproxTimeTransit(observerLocation, refinedTime);
      }

      return lst;
   }


   /**
    * {@inheritDoc}
    * This implementation checks the passed time for validity, and if it is
    * not, it resets the time through refreshPosition().  It then delegates the
    * work to the internal skyPos.
    */
   @Override
   public LocalSiderealTime getApproxTimeAtElevation(Latitude elevation, EarthPosition observerLocation,
                                                     Date observationDate, boolean rising) {
      // check validity and make sure time valid
      boolean needRefresh = skyPos == null || !validTime.contains(observationDate);
      if (needRefresh)
         refreshPosition(observationDate);

      LocalSiderealTime lst = skyPos.getApproxTimeAtElevation(
         elevation, observerLocation, observationDate, rising);
      // A null result, for example an elevation that is never reached, is returned without
      // refinement.
      if (needRefresh && lst != null) {
         // the computed time may lie outside the refreshed range, so refresh
         // the position at that time and compute again
         Date refinedTime = lst.toDate();
         refreshPosition(refinedTime);

         lst = skyPos.getApproxTimeAtElevation(
            elevation, observerLocation, refinedTime, rising);
      }

      return lst;
   }


   /**
    * {@inheritDoc}
    * Uses the default converter of AbsSkyPos to convert.
    */
   @Override
   public SkyPosition toPosition(CelestialCoordinateSystem system, Epoch epoch,
                                 EarthPosition observer, LocalSiderealTime lst)
      throws CoordinateConversionException {

      // Conversion goes through the converter, which may itself call isValidFor and the getters on
      // this position.
      return toPosition(system, epoch, observer, lst, AbsSkyPos.DEFAULT_CONVERTER);
   }


   /**
    * {@inheritDoc}
    */
   @Override
   public SkyPosition toPosition(CelestialCoordinateSystem system,
                                 Epoch epoch, EarthPosition observer,
                                 LocalSiderealTime lst,
                                 CelestialCoordinateConverter converter)
      throws CoordinateConversionException {
      // delegate this function to the converter passed in
      return converter.createFrom(this, system, epoch, observer, lst);
   }


   /** @return a deep copy of this position */
   @Override
   public SolarSystemBodyPosition clonePosition() {
      return (SolarSystemBodyPosition)clone();
   }

   /** @return a deep copy of this position */
   @Override
   public SolarSystemBodyPosition cloneSkyPosition() {
      return (SolarSystemBodyPosition)clone();
   }

   @Override
   public Object clone() {
      SolarSystemBodyPosition clone = null;
      try {
         clone = (SolarSystemBodyPosition)super.clone();
         // The copy gets its own identity rather than sharing this object's id.
         clone.clearId();

         // make deep copies where appropriate
         clone.refreshRate = refreshRate.clone();
         clone.validTime = validTime.clone();
         // Only a resolved position is copied. Otherwise the clone performs its own look-up on
         // first use.
         if (skyPos != null)
            clone.skyPos = skyPos.cloneSkyPosition();
         clone.locator = DEFAULT_LOCATOR;          // *must* reset during cloning, or will be shared with clone
      }
      catch (Exception ex) {
         // should not happen
         throw new RuntimeException(ex);
      }

      return clone;
   }


   //
   // Object methods
   //

   /**
    * Two position's are defined as equal if they are both
    * SolarSystemBodyPositions with the same name.
    *
    * @param   o   the reference object with which to compare.
    * @return  true if this object is the same as the obj
    *					argument; false otherwise.
    */
   @Override
   public boolean equals(Object o) {
      if (o == this)
         return true;

      if (!super.equals(o))
         return false;

      // This cast relies on super.equals() having returned false for anything that is not a
      // SolarSystemBodyPosition.
      SolarSystemBodyPosition other = (SolarSystemBodyPosition)o;

      // equal if both are the same named solar system body
      return bodyName.equalsIgnoreCase(other.bodyName);
   }


   /**
    * Overridden to be consistent with the implementation of
    * equals().
    *
    * @return a hash code value for this object.
    */
   @Override
   public int hashCode() {
      // combine the parent's hash code with a case-insensitive hash of the body name
      int nameHash = 0;
      for (int i = 0; i < bodyName.length(); ) {
         int cp = bodyName.codePointAt(i);
         nameHash = 31 * nameHash + Character.toLowerCase(Character.toUpperCase(cp));
         i += Character.charCount(cp);
      }
      int result = super.hashCode();
      result = 37 * result + nameHash;

      return result;
   }
}
