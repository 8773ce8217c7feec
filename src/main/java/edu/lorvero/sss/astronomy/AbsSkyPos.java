package edu.lorvero.sss.astronomy;

import edu.lorvero.sss.geom.EarthPosition;
import edu.lorvero.sss.measure.Distance;
import edu.lorvero.sss.measure.Latitude;
import edu.lorvero.sss.measure.LocalSiderealTime;
import edu.lorvero.sss.measure.Longitude;

/**
 * Base of the sky positions that hold their own coordinate system, epoch
 * and origin of information.
 */
public abstract class AbsSkyPos extends IdentifiableSkyPosition {

    /**
     * The converter used by toPosition when none is given: Starlink PAL
     * between equatorial, galactic and ecliptic coordinates, with horizontal
     * coordinates reached through equatorial ones.
     */
    public static final CelestialCoordinateConverter DEFAULT_CONVERTER = new DefaultConverter();

    private CelestialCoordinateSystem coordinateSystem;
    private Epoch epoch;
    private String originOfInformation;

    /** Equatorial coordinates at J2000. */
    protected AbsSkyPos() {
        this(CelestialCoordinateSystem.getDefault(), Epoch.J2000);
    }

    protected AbsSkyPos(CelestialCoordinateSystem system, Epoch epoch) {
        initialize();
        setCoordinateSystem(system);
        setEpoch(epoch);
    }

    private void initialize() {
        coordinateSystem = CelestialCoordinateSystem.getDefault();
        epoch = Epoch.J2000;
        originOfInformation = "";
    }

    @Override
    public void reset() {
        super.reset();
        initialize();
    }

    /** A null system is ignored. */
    public void setCoordinateSystem(CelestialCoordinateSystem newSystem) {
        if (newSystem != null) {
            coordinateSystem = newSystem;
        }
    }

    public CelestialCoordinateSystem getCoordinateSystem() {
        return coordinateSystem;
    }

    /** A null epoch is ignored. */
    public void setEpoch(Epoch newEpoch) {
        if (newEpoch != null) {
            epoch = newEpoch;
        }
    }

    public Epoch getEpoch() {
        return epoch;
    }

    /** A null origin becomes the empty string. */
    public void setOriginOfInformation(String newOrigin) {
        originOfInformation = (newOrigin == null) ? "" : newOrigin;
    }

    public String getOriginOfInformation() {
        return originOfInformation;
    }

    /** No uncertainty unless a subclass knows one. */
    public Longitude getLongitudeUncertainty() {
        return new Longitude();
    }

    public Latitude getLatitudeUncertainty() {
        return new Latitude();
    }

    public Distance getDistanceUncertainty() {
        return new Distance();
    }

    public SkyPosition toPosition(CelestialCoordinateSystem system, Epoch epoch,
                                  EarthPosition observer, LocalSiderealTime lst)
        throws CoordinateConversionException {
        return toPosition(system, epoch, observer, lst, DEFAULT_CONVERTER);
    }

    public SkyPosition toPosition(CelestialCoordinateSystem system, Epoch epoch,
                                  EarthPosition observer, LocalSiderealTime lst,
                                  CelestialCoordinateConverter converter)
        throws CoordinateConversionException {
        return converter.createFrom(this, system, epoch, observer, lst);
    }

    /**
     * Appends type, coordinate system, epoch and origin, separated by commas.
     * @param buff the buffer to append to; null makes a new one.
     */
    protected StringBuilder appendTo(StringBuilder buff) {
        if (buff == null) {
            buff = new StringBuilder();
        }
        return buff.append(getType()).append(',').append(coordinateSystem).append(',')
                   .append(epoch).append(',').append(originOfInformation);
    }

    @Override
    public String toString() {
        return appendTo(null).toString();
    }

    @Override
    public boolean equals(Object o) {
        if (!super.equals(o)) {
            return false;
        }
        AbsSkyPos other = (AbsSkyPos) o;
        return other.coordinateSystem.equals(coordinateSystem) && other.epoch.equals(epoch) &&
               other.originOfInformation.equals(originOfInformation);
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 37 * result + coordinateSystem.hashCode();
        result = 37 * result + epoch.hashCode();
        result = 37 * result + originOfInformation.hashCode();
        return result;
    }

    /** Routes each conversion to PAL, to the horizontal converter, or through both. */
    private static final class DefaultConverter implements CelestialCoordinateConverter {
        private final CelestialCoordinateConverter celestial = new StarlinkPalConverter();
        private final CelestialCoordinateConverter horizontal = new EquatorialHorizontalConverter();

        public SkyPosition createFrom(SkyPosition position, CelestialCoordinateSystem toSystem,
                                      Epoch toEpoch, EarthPosition observer, LocalSiderealTime lst)
            throws CoordinateConversionException {
            CelestialCoordinateSystem equatorial = CelestialCoordinateSystem.EQUATORIAL;
            boolean toHorizontal = CelestialCoordinateSystem.HORIZONTAL.equals(toSystem);
            if (CelestialCoordinateSystem.HORIZONTAL.equals(position.getCoordinateSystem())) {
                if (toHorizontal) {
                    return SimpleSkyPosition.copy(position, lst.toDate());
                }
                position = horizontal.createFrom(position, equatorial, toEpoch, observer, lst);
            }
            if (toHorizontal) {
                SkyPosition eq = celestial.createFrom(position, equatorial, toEpoch, observer, lst);
                return horizontal.createFrom(eq, toSystem, toEpoch, observer, lst);
            }
            return celestial.createFrom(position, toSystem, toEpoch, observer, lst);
        }
    }
}
