package edu.lorvero.sss.model.resource.evla;

import edu.lorvero.sss.astronomy.CelestialCoordinateSystem;
import edu.lorvero.sss.astronomy.CoordinateConversionException;
import edu.lorvero.sss.astronomy.Epoch;
import edu.lorvero.sss.astronomy.SkyPosition;
import edu.lorvero.sss.geom.EarthPosition;
import edu.lorvero.sss.measure.ArcUnits;
import edu.lorvero.sss.measure.Distance;
import edu.lorvero.sss.measure.DistanceUnits;
import edu.lorvero.sss.measure.LocalSiderealTime;
import edu.lorvero.sss.model.RepositoryException;
import edu.lorvero.sss.model.parameter.EntityType;
import edu.lorvero.sss.model.parameter.Parameter;
import edu.lorvero.sss.model.parameter.ParameterProvider;
import edu.lorvero.sss.model.resource.AntennaShadow;
import edu.lorvero.sss.model.resource.AntennaSpecifier;
import edu.lorvero.sss.model.resource.TelescopeConfiguration;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The antennas of the EVLA on their pads, and the shadows they cast on each other. Pad positions
 * and the pad each antenna stands on come from the parameters: X, Y and Z of a pad, in meters
 * (X in the meridian plane parallel to the equator, Y to the east, Z to the north pole), and
 * LOCATION of an antenna.
 */
public class EvlaAntennaArray
{
    private static final Distance ANTENNA_RADIUS = new Distance("12.5", DistanceUnits.METER);

    private ParameterProvider parameterProvider;

    /** @return the radius of the 25 m dishes */
    public static Distance getAntennaRadius()
    {
        return ANTENNA_RADIUS.clone();
    }

    public void setParameterProvider(ParameterProvider provider)
    {
        parameterProvider = provider;
    }

    /**
     * @return the shadows among the antennas where they stand now that cover at least the
     *         threshold percentage of a dish, looking at the position at the sidereal time
     */
    public List<AntennaShadow> getShadowedAntennas(SkyPosition position, LocalSiderealTime lst, double threshold)
    {
        Map<String, String> antennaPads = new LinkedHashMap<String, String>();
        for (Parameter p : latestParameters(EntityType.ANTENNA))
        {
            if (p.getParameterName().equals("LOCATION"))
            {
                antennaPads.put(p.getEntity(), padKey(p.getValue()));
            }
        }
        Map<String, double[]> pads = getPadPositions();
        Map<String, double[]> antennas = new LinkedHashMap<String, double[]>();
        for (Map.Entry<String, String> e : antennaPads.entrySet())
        {
            if (pads.containsKey(e.getValue()))
            {
                antennas.put(e.getKey(), pads.get(e.getValue()));
            }
        }
        return findShadows(AntennaSpecifier.ANTENNA_ID, antennas, position, lst, threshold);
    }

    /**
     * @return the shadows among the pads of the configuration; a move between configurations
     *         counts as the one it starts from, and ANY has no pads
     */
    public List<AntennaShadow> getShadowedAntennas(TelescopeConfiguration config, SkyPosition position,
                                                   LocalSiderealTime lst, double threshold)
    {
        String code = config.getCode();
        code = code.contains("to") ? code.substring(0, code.indexOf("to")) : code;
        Map<String, double[]> used = new LinkedHashMap<String, double[]>();
        if (config != TelescopeConfiguration.ANY)
        {
            // stations 1 to 9 of an arm lie on pads 1-9 (D), 2-18 (C), 4-36 (B) and 8-72 (A);
            // in a hybrid "XnY" the north arm is in Y, the others in X
            Map<String, double[]> pads = getPadPositions();
            for (String arm : new String[] { "N", "E", "W" })
            {
                char configuration = (arm.equals("N") && code.length() == 3) ? code.charAt(2) : code.charAt(0);
                int step = 1 << ('D' - configuration);
                for (int station = 1; station <= 9; station++)
                {
                    String pad = arm + station * step;
                    if (pads.containsKey(pad))
                    {
                        used.put(pad, pads.get(pad));
                    }
                }
            }
        }
        return findShadows(AntennaSpecifier.PAD_ID, used, position, lst, threshold);
    }

    /** @return the pad positions by pad name without leading zeros, e.g. "W8" */
    private Map<String, double[]> getPadPositions()
    {
        Map<String, double[]> pads = new HashMap<String, double[]>();
        for (Parameter p : latestParameters(EntityType.PAD))
        {
            int axis = "XYZ".indexOf(p.getParameterName());
            if (p.getParameterName().length() == 1 && axis >= 0)
            {
                String pad = padKey(p.getEntity());
                if (!pads.containsKey(pad))
                {
                    pads.put(pad, new double[3]);
                }
                pads.get(pad)[axis] = p.getValueAsDouble();
            }
        }
        return pads;
    }

    private static String padKey(String padName)
    {
        return padName.substring(0, 1).toUpperCase() + Integer.parseInt(padName.substring(1).trim());
    }

    /** @return the parameters of the entity type, the one with the latest effective date per name */
    private List<Parameter> latestParameters(EntityType type)
    {
        Map<String, Parameter> latest = new LinkedHashMap<String, Parameter>();
        try
        {
            for (Parameter p : parameterProvider.getParameters())
            {
                String key = p.getEntity() + "." + p.getParameterName();
                Parameter known = latest.get(key);
                if (type.equals(p.getEntityType())
                    && (known == null || known.getEffectiveDate() == null
                        || (p.getEffectiveDate() != null && p.getEffectiveDate().after(known.getEffectiveDate()))))
                {
                    latest.put(key, p);
                }
            }
        }
        catch (RepositoryException ex)
        {
            throw new IllegalStateException("The antenna positions could not be read.", ex);
        }
        return new ArrayList<Parameter>(latest.values());
    }

    /**
     * An antenna shadows another when, seen from the source, their centers are closer than a dish
     * diameter and it stands nearer the source; the shadow is the diameter less that distance.
     */
    private static List<AntennaShadow> findShadows(AntennaSpecifier idType, Map<String, double[]> positions,
                                                   SkyPosition position, LocalSiderealTime lst, double threshold)
    {
        double[] s = getDirection(position, lst);
        double radius = ANTENNA_RADIUS.toUnits(DistanceUnits.METER).doubleValue();
        List<String> ids = new ArrayList<String>(positions.keySet());
        List<AntennaShadow> shadows = new ArrayList<AntennaShadow>();
        for (int i = 0; i < ids.size(); i++)
        {
            for (int j = i + 1; j < ids.size(); j++)
            {
                double[] a = positions.get(ids.get(i));
                double[] b = positions.get(ids.get(j));
                double[] base = { b[0] - a[0], b[1] - a[1], b[2] - a[2] };
                double along = base[0] * s[0] + base[1] * s[1] + base[2] * s[2];
                double across = Math.sqrt(Math.max(0.0, base[0] * base[0] + base[1] * base[1] + base[2] * base[2]
                                                        - along * along));
                double length = 2 * radius - across;
                if (length > 0 && AntennaShadow.calculatePercentageShadowed(radius, length) >= threshold)
                {
                    // the antenna further along the direction to the source casts the shadow
                    boolean bShadows = along > 0;
                    shadows.add(new AntennaShadow(idType, new Distance(BigDecimal.valueOf(length), DistanceUnits.METER),
                                                  ids.get(bShadows ? i : j), ids.get(bShadows ? j : i)));
                }
            }
        }
        return shadows;
    }

    /** @return the unit vector toward the position at the sidereal time, in the pads' frame */
    private static double[] getDirection(SkyPosition position, LocalSiderealTime lst)
    {
        Date when = lst.toDate();
        try
        {
            SkyPosition eq = position.toPosition(CelestialCoordinateSystem.EQUATORIAL, Epoch.J2000,
                                                 EarthPosition.VLA(), lst);
            double ha = lst.getHourAngle(eq.getLongitude(when)).toUnits(ArcUnits.RADIAN).doubleValue();
            double dec = eq.getLatitude(when).toUnits(ArcUnits.RADIAN).doubleValue();
            return new double[] { Math.cos(dec) * Math.cos(ha), -Math.cos(dec) * Math.sin(ha), Math.sin(dec) };
        }
        catch (CoordinateConversionException ex)
        {
            throw new IllegalArgumentException("The position " + position + " could not be converted.", ex);
        }
    }
}
