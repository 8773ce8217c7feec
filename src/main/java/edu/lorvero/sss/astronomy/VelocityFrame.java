package edu.lorvero.sss.astronomy;

import edu.lorvero.sss.util.EnumerationUtility;
import edu.lorvero.sss.util.StringUtil;

/**
 * VelocityFrame defines the reference frame in which a Doppler velocity is
 * specified.
 */
public enum VelocityFrame {
   /**
    * The observer is moving, the target is stationary, and an ephemeris
    * was used to emulate that the two are stationary to each other from the
    * observer's viewpoint.
    */
   TOPOCENTRIC("Topo"),

   /**
    * The centers of the Earth and the observer are moving, the target is
    * stationary, and an ephemeris was used to emulate that the observer is
    * stationary and the center of the Earth is moving.
    */
   GEOCENTRIC("Geo"),

   /**
    * The center of mass of the solar system is moving, the target is
    * stationary, and an ephemeris was used to emulate that the center of
    * the Solar System is stationary and the target is moving.
    */
   BARYCENTRIC("Bary"),

   /**
    * The center of the Sun is moving, the target is
    * stationary, and an ephemeris was used to emulate that the center of
    * the Sun is stationary and the target is moving.
    */
   HELIOCENTRIC("Helio"),

   /**
    * The Sun is moving in its own orbit around the Galaxy, the target is
    * stationary, and an ephemeris was used to emulate that the Sun is
    * stationary and the target is moving.  Also referenced as <i>excluding
    * Peculiar Motion</i> (PM).
    */
   LSR_KINEMATIC("LSRK"),

   /**
    * Similar to LSR(kinematic) except taking in account the Sun&apos;s peculiar
    * motion.
    */
   LSR_DYNAMIC("LSRD"),

   /**
    * The stationary point is the center of the galaxy of which the Sun is
    * a part.
    */
   GALACTOCENTRIC("Galac"),

   /**
    * The stationary point is the Local Group of galaxies.
    */
   LOCAL_GROUP("Local"),

   /**
    * The stationary point is the frame of the cosmic microwave background.
    */
   COSMIC_MICROWAVE_BACKGROUND("CMB"),


   /** The velocity frame is not known (shown as the suggested abbreviation &quot;Unk&quot;). */
   UNKNOWN("Unk");


   /** Short text form of this frame. */
   private String abbr;


   /**
    * Creates a frame with the given abbreviation.
    * @param abbreviation short text form of the frame
    */
   VelocityFrame(String abbreviation) {
      // Each abbreviation is distinct, so fromString's abbreviation fallback matches at most one
      // value.
      this.abbr = abbreviation;
   }


   /** Returns GEOCENTRIC */
   public static VelocityFrame getDefault() {
      // GEOCENTRIC is used when no frame has been specified.
      return GEOCENTRIC;
   }


   /**
    * Returns the abbreviation of this frame.
    * @return the abbreviation
    */
   public String getAbbreviation() {
      return abbr;
   }


   /**
    * Overridden to give the string associated with an enumeration value.
    * @return the text form of this value
    */
   @Override
   public String toString() {
      // This is also the text that fromString() tries first.
      return EnumerationUtility.getSharedInstance().enumToString(this);
   }


   /**
    * Returns the enumeration value associated with a string, null if none
    * was found.  Uses the <code>enum.toString()</code> or
    * <code>enum.getAbbreviation()</code> method to match the string.
    * See {@link edu.lorvero.sss.util.EnumerationUtility#enumFromString} for
    * further details on the manner in which the search is performed and the
    * returned result determined.
    */
   public static VelocityFrame fromString(String text) {
      // simple search first, then look for abbreviation
      VelocityFrame result =
            EnumerationUtility.getSharedInstance().enumFromString(
            VelocityFrame.class, text);

      // Abbreviations are tried only if the shared utility found no match from the full text form.
      if (result == null) {
         // try to match against the abbreviation
         text = StringUtil.getInstance().normalizeString(text);
         // The normalized text is compared without regard to case, so "lsrk" and "LSRK" both give
         // LSR_KINEMATIC.
         for (VelocityFrame vf : values()) {
            if (text.equalsIgnoreCase(vf.getAbbreviation())) {
               result = vf;
               break;
            }
         }
      }

      // Null when neither the full text nor any abbreviation matched.
      return result;
   }
}
