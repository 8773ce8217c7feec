package edu.lorvero.sss.dao.source;

import edu.lorvero.sss.astronomy.CelestialCoordinateSystem;
import edu.lorvero.sss.astronomy.CoordinateConversionException;
import edu.lorvero.sss.astronomy.Epoch;
import edu.lorvero.sss.astronomy.SimpleSkyPosition;
import edu.lorvero.sss.astronomy.SkyPosition;
import edu.lorvero.sss.astronomy.SkyPositionFilter;
import edu.lorvero.sss.dao.filter.LikeExpression;
import edu.lorvero.sss.measure.Angle;
import edu.lorvero.sss.measure.FrequencyRange;
import edu.lorvero.sss.measure.FrequencyUnits;
import edu.lorvero.sss.measure.Latitude;
import edu.lorvero.sss.measure.Longitude;
import edu.lorvero.sss.measure.LongitudeInterval;
import edu.lorvero.sss.model.resource.ReceiverBand;
import edu.lorvero.sss.model.resource.TelescopeConfiguration;
import edu.lorvero.sss.model.source.Source;
import edu.lorvero.sss.model.source.Subsource;
import edu.lorvero.sss.util.CollectionsUtility;
import edu.lorvero.sss.util.StringUtil;

import java.awt.geom.RectangularShape;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Restrictions;
import org.hibernate.impl.SessionFactoryImpl;

/**
 * This class builds criteria for searching Sources by various parameters.
 * It combines the criteria into a final query whenever findSources() is called.
 * The Criteria for each separate restriction is aggregated in the specialized
 * Criteria objects: sourceCriteria, subsourceCriteria, positionCriteria, and
 * brightnessCriteria.
 */
public class HibernateSourceSearchCriteria
{
    /**
     * Degrees added to or taken from every SQL range bound so that values stored as doubles right
     * at a bound still pass "between". For example, a requested RA of 10.0 becomes the SQL bound
     * 10.00000001.
     */
    private static final double EPSILON = 0.00000001;
    private static final StringUtil STR_UTIL = StringUtil.getInstance();
    
    // Name search
    private boolean restrictName = false;
    private boolean searchAliases = false;
    private boolean ignoreCase = true;
    /**
     * Holds SQL "like" patterns, lower-cased when ignoreCase is set. It is non-empty whenever
     * restrictName is true, because only a non-empty collection sets that flag.
     */
    private List<String> srcNameSqlPatterns = null;
    
    /** SQL "like" pattern escape character. */
    public static final char LIKE_ESC_CHAR = '$';

    /**
     * Restricts the sources by name using SQL "like" patterns.
     * @param sqlNamePatterns SQL patterns to serve as name filters.
     * @param includeAliases indicates whether to use aliases in addition
     *        to source use_names.
     * @deprecated Use restrictNameWithSqlLike() instead.
     */
    @Deprecated
    public void restrictName(Collection<String> sqlNamePatterns, boolean includeAliases)
    {
        // Same as the two-argument restrictNameWithSqlLike(), which ignores case.
        restrictNameWithSqlLike(sqlNamePatterns, includeAliases);
    }
    
    /**
     * Restricts the sources by name using SQL "like" patterns. This operation
     * compares the source name in lower case to the patterns in lower case
     * @param sqlNamePatterns SQL patterns to serve as name filters.
     * @param includeAliases indicates whether to use aliases in addition
     *        to source use_names.
     */
    public void restrictNameWithSqlLike(Collection<String> sqlNamePatterns,
            boolean includeAliases)
    {
        // Case is ignored by default.
        restrictNameWithSqlLike(sqlNamePatterns, includeAliases, true);
    }
    
    /**
     * Restricts the sources by name using SQL "like" patterns.
     * @param sqlNamePatterns SQL patterns to serve as name filters.
     * @param includeAliases indicates whether to use aliases in addition
     *        to source use_names.
     * @param ignoreCase indicates whether the patterns are case-insensitive.
     */
    public void restrictNameWithSqlLike(Collection<String> sqlNamePatterns,
            boolean includeAliases, boolean ignoreCase)
    {
        // A null or empty collection clears the name filter instead of matching nothing.
        if (sqlNamePatterns == null || sqlNamePatterns.isEmpty()) {
            removeNameRestrictions();
        } else {
            // The caller's collection is copied, so later changes to it do not affect this search.
            if (srcNameSqlPatterns == null) {
                srcNameSqlPatterns = new ArrayList<String>(sqlNamePatterns);
            } else {
                srcNameSqlPatterns.clear();
                srcNameSqlPatterns.addAll(sqlNamePatterns);
            }
            
            restrictName = true;
            searchAliases = includeAliases;
            this.ignoreCase = ignoreCase;
            
            // Patterns are lower-cased once, here. The column side is lower-cased when the query
            // is built, so both sides compare in lower case.
            if (ignoreCase) {
                for (int i = 0; i < srcNameSqlPatterns.size(); ++i) {
                    srcNameSqlPatterns.set(i, srcNameSqlPatterns.get(i).toLowerCase());
                }
            }
        }
    }
    
    /**
     * Restricts the sources by name using glob "like" patterns. This operation
     * compares the source name in lower case to the patterns in lower case
     * @param globNamePatterns glob patterns to serve as name filters.
     *        The patterns are converted to lower case automatically.
     * @param includeAliases indicates whether to use aliases in addition
     *        to source use_names.
     * @see StringUtil#globToSqlLike(String, char)
     */
    public void restrictNameWithGlob(Collection<String> globNamePatterns,
            boolean includeAliases)
    {
        restrictNameWithGlob(globNamePatterns, includeAliases, true);
    }
    
    /**
     * Restricts the sources by name using glob "like" patterns.
     * @param globNamePatterns glob patterns to serve as name filters.
     * @param includeAliases indicates whether to use aliases in addition
     *        to source use_names.
     * @param ignoreCase indicates whether the patterns are case-insensitive.
     * @see StringUtil#globToSqlLike(String, char)
     */
    public void restrictNameWithGlob(Collection<String> globNamePatterns, boolean includeAliases,
            boolean ignoreCase)
    {
        if (globNamePatterns == null || globNamePatterns.isEmpty()) {
            removeNameRestrictions();
        } else {
            // Each glob is converted with the same escape character that the generated SQL
            // declares, so escaped wildcards stay literal.
            Collection<String> sqlPats = new ArrayList<String>();
            
            for (String pat : globNamePatterns) {
                sqlPats.add(STR_UTIL.globToSqlLike(pat, LIKE_ESC_CHAR));
            }
            
            restrictNameWithSqlLike(sqlPats, includeAliases, ignoreCase);
        }
    }

    /** Removes name restrictions. */
    public void removeNameRestrictions()
    {
        // The stored patterns are kept, but they are not used until a new restriction sets the
        // flag again.
        restrictName = false;
    }
    
    // Generates where clause conditions for name if restrictName is true.
    private void addNameRestrictions(String lowerCaseFunc)
    {
        // Add name clause
        Disjunction nameRestrictions = null;
        // One pattern match is enough: the patterns are ORed, not ANDed.
        nameRestrictions = Restrictions.disjunction();
        
        // Stuff the restrictions in there
        for (String sqlPattern : srcNameSqlPatterns) {
            nameRestrictions.add(new LikeExpression("Name", sqlPattern, LIKE_ESC_CHAR,
                    ignoreCase));
        }
        
        // See if we need to see if aliases match
        if (searchAliases) {
            // Aliases live in a separate table, so they are matched with a raw SQL subquery rather
            // than a mapped property.
            StringBuilder sqlWhere = new StringBuilder(
                    "{alias}.id in (SELECT source_id from source_alias where ");
            // The dialect's lower-case function is applied to the column only. The patterns were
            // already lower-cased when stored.
            String aliasColStr = ignoreCase ? lowerCaseFunc + "(alias)" : "alias";
            
            // Stuff the restrictions in there
            for (String sqlPattern : srcNameSqlPatterns) {
                // Quotes are doubled so that a pattern containing ' cannot end the SQL literal
                // early.
                sqlWhere.append(aliasColStr).append(" like '").append(escapeSqlQuotes(sqlPattern))
                    .append("' escape '").append(LIKE_ESC_CHAR).append("' OR ");
            }
                
            // Delete the final " OR "
            final int size = sqlWhere.length();
            // The loop always leaves one trailing " OR ". With patterns a% and b%, the text ends
            // "...like 'b%' escape '$' OR ", and these four characters are cut.
            final int start = size - " OR ".length();
            sqlWhere.delete(start, size);
            
            // Cap off the where clause
            sqlWhere.append(')');
            
            // Add alias clause
            sourceCriteria.add(Restrictions.or(nameRestrictions,
                    Restrictions.sqlRestriction(sqlWhere.toString())));
        } else {
            // Without aliases, only the mapped Name property is matched.
            sourceCriteria.add(nameRestrictions);
        }
    }
    
    // Catalog restrictions  ++++++++
    private boolean restrictCatalogs = false;
    private Set<Long> catalogIds = null;
    
    /**
     * Restrict sources to the source catalogs with the given IDs.
     * @param validCatalogIds the IDs of the catalogs to restrict results to.
     */
    public void restrictCatalogIds(Set<Long> validCatalogIds)
    {
        // A null or empty set clears the catalog filter instead of excluding everything.
        if (validCatalogIds == null || validCatalogIds.isEmpty()) {
            removeCatalogIdRestrictions();
        } else {
            if (catalogIds == null) {
                catalogIds = new HashSet<Long>(validCatalogIds);
            } else {
                catalogIds.clear();
                catalogIds.addAll(validCatalogIds);
            }
            
            restrictCatalogs = true;
        }
    }
    
    /** Removes catalog ID restrictions. */
    public void removeCatalogIdRestrictions()
    {
        restrictCatalogs = false;
    }
    
    // Adds the catalog ID restrictions.
    private void addCatalogIdRestrictions()
    {
        StringBuilder sqlWhere = new StringBuilder("{alias}.catalog_id in (");
        // IDs are Longs, so they are written into the "in" list without quotes, e.g.
        // "{alias}.catalog_id in (3, 7)".
        sqlWhere.append(CollectionsUtility.toString(catalogIds, null, null, ", ", null));
        sqlWhere.append(')');
        
        sourceCriteria.add(Restrictions.sqlRestriction(sqlWhere.toString()));
    }
    // Catalog restrictions  --------
    
    // Position restrictions  ++++++++

    // Used to do the geospatial computations. We'll take the searches that
    // matter and call this Class' getBoundingRectangles() so that we can construct
    // SQL where clauses using the basic operators like between.
    private SkyPositionFilter spFilter = new SkyPositionFilter();
    
    // Right Ascension
    private boolean restrictRA = false;
    /**
     * These bounds already include the EPSILON widening. They are only meaningful while restrictRA
     * is true.
     */
    private double raLeft;
    private double raRight;
    private static final String RA_COL = "{alias}.ra_deg";
    private static final String MOVING_SOURCE_RA = "{alias}.ra_deg is null";
    
    /**
     * Restricts the right ascension (RA) with the interval: [min, max].
     * @param degreesLeft left endpoint of range
     * @param degreesRight right endpoint of range
     */
    public void restrictRightAscension(double degreesLeft, double degreesRight)
    {
        // Widen the SQL range slightly to allow for double precision rounding.
        raLeft = degreesLeft - EPSILON;
        raRight = degreesRight + EPSILON;
        // The filter gets the unwidened values. It makes the exact check after the SQL query.
        spFilter.setLongitudeRange(
                new LongitudeInterval(
                        new Longitude(BigDecimal.valueOf(degreesLeft)),
                        new Longitude(BigDecimal.valueOf(degreesRight))));
        restrictRA = true;
    }
    
    /** Removes Right Ascension restrictions. */
    public void removeRighAscensionRestrictions()
    {
        spFilter.clearLongitude();
        restrictRA = false;
    }
    
    // Adds the right ascension range, which already includes the epsilon widening.
    private void addRightAscensionRestrictions()
    {
        // A left bound greater than the right bound means the interval wraps through 0/360
        // degrees.
        if (raLeft <= raRight) {
            addRightAscensionRestrictions(raLeft, raRight);
        } else {
            // Range wraps past 360 degrees, so split it in two
            addRightAscensionRestrictions(
                    raLeft,       (360.0 + EPSILON),
                         -EPSILON, raRight);
        }
    }
    
    // Declination
    private boolean restrictDec = false;
    private double decMin;
    private double decMax;
    private static final String DEC_COL = "{alias}.dec_deg";
    private static final String MOVING_SOURCE_DEC = "{alias}.dec_deg is null";

    /**
     * Restricts the declination with the interval: [min, max]
     * @param degreesMin minimum limit of declination
     * @param degreesMax maximum limit of declination
     */
    public void restrictDeclination(double degreesMin, double degreesMax)
    {
        // An inverted range clears the declination filter instead of throwing.
        if (degreesMin > degreesMax) {
            removeDeclinationRestrictions();
        } else {
            // Widened here, so that addDeclinationRestrictions() must not widen again.
            decMin = degreesMin - EPSILON;
            decMax = degreesMax + EPSILON;
            spFilter.setLatitudeRange(
                    new Latitude(BigDecimal.valueOf(degreesMin)),
                    new Latitude(BigDecimal.valueOf(degreesMax)));
            restrictDec = true;
        }
    }
    
    /** Removes declination restrictions. */
    public void removeDeclinationRestrictions()
    {
        spFilter.clearLatitude();
        restrictDec = false;
    }
    
    // Uses the limits set by restrictDeclination(), which already include epsilon
    private void addDeclinationRestrictions()
    {
        this.addDeclinationRestrictions(decMin, decMax);
    }

    // Cone search
    private boolean restrictCone = false;

    /**
     * Restricts results to sources that fall within a cone centered
     * at the given coordinates with radius degreesRadius.
     * @param degreesCenterRA center Right Ascension (degrees)
     * @param degreesCenterDec center Declination (degrees)
     * @param degreesRadius radius (degrees) expected to be greater than zero
     */
    public void restrictToCone(double degreesCenterRA, double degreesCenterDec,
            double degreesRadius)
    {
        // This overload validates the radius before building the center. The SkyPosition overload
        // validates after its null check.
        if (degreesRadius <= 0.0) {
            throw new IllegalArgumentException("Radius must be greater than zero.");
        }
        
        SimpleSkyPosition center = new SimpleSkyPosition();
        center.setLongitude(new Longitude(BigDecimal.valueOf(degreesCenterRA)));
        center.setLatitude(new Latitude(BigDecimal.valueOf(degreesCenterDec)));
        
        spFilter.setCone(center, new Angle(BigDecimal.valueOf(degreesRadius)));
        restrictCone = true;
    }
    
    /**
     * Restricts results to sources that fall within a cone centered
     * at the given coordinates with radius degreesRadius.
     * @param coneCenter center of cone to search imposed by the core
     *        coordinates of the given Source.
     * @param degreesRadius radius (degrees) expected to be greater than zero
     * @throws CoordinateConversionException if there was a problem
     *         converting the center to the Equatorial Coordinate System.
     */
    public void restrictToCone(Source coneCenter, double degreesRadius)
            throws CoordinateConversionException
    {
        if (coneCenter == null) {
            removeConeRestrictions();
        } else {
            // Make sure it's configured for equatorial coordinates
            SkyPosition sp = coneCenter.getCentralSubsource().getPosition();
            // The SQL columns hold equatorial degrees, so any other system is converted to
            // equatorial J2000 first.
            if (!sp.getCoordinateSystem().equals(CelestialCoordinateSystem.EQUATORIAL)) {
                sp = sp.toPosition(CelestialCoordinateSystem.EQUATORIAL,
                        Epoch.J2000, null, null);
            }
            restrictToCone(sp, degreesRadius);
        }
    }
    
    /**
     * Restricts results to sources that fall within a cone centered
     * at the given coordinates with radius degreesRadius.
     * @param coneCenterRaDec center of cone to search - position must be
     *        in Equatorial Coordinate System.
     * @param degreesRadius radius (degrees) expected to be greater than zero
     * @see CelestialCoordinateSystem#EQUATORIAL
     */
    public void restrictToCone(SkyPosition coneCenterRaDec, double degreesRadius)
    {
        // A null center clears the cone filter. The radius is only checked when a center is given.
        if (coneCenterRaDec == null) {
            removeConeRestrictions();
        } else if (degreesRadius <= 0.0) {
            throw new IllegalArgumentException("Radius must be greater than zero.");
        } else if (!coneCenterRaDec.getCoordinateSystem().equals(
                CelestialCoordinateSystem.EQUATORIAL))
        {
            // No conversion is done here. The caller must supply equatorial coordinates.
            throw new IllegalArgumentException("raDecCenter must be in Equatorial coordinate system.");
        } else {
            spFilter.setCone(coneCenterRaDec, new Angle(BigDecimal.valueOf(degreesRadius)));
            restrictCone = true;
        }
    }
    
    /** Removes cone search restrictions. */
    public void removeConeRestrictions()
    {
        spFilter.clearCone();
        restrictCone = false;
    }
    
    /**
     * The SQL only matches bounding boxes around the cone. Sources inside a box but outside the
     * cone are removed later by spFilter.allows().
     */
    private void addConeRestrictions()
    {
        List<RectangularShape> boxes = spFilter.getBoundingRectangles();
        // At least one box is expected while a cone is set.
        RectangularShape box0 = boxes.get(0);
        
        // Source must be within the declination limits of the box
        this.addDeclinationRestrictions(
                box0.getMinY() - EPSILON, box0.getMaxY() + EPSILON);
        
        // Check the box's x-values
        if (boxes.size() == 1) {
            // Not crossing the PM - just one Right Ascension restriction is needed
            addRightAscensionRestrictions(
                    box0.getMinX() - EPSILON,
                    box0.getMaxX() + EPSILON);
        } else {
            // The cone crosses the PM, and was split into two boxes
            RectangularShape box1 = boxes.get(1);
            // Two boxes mean the cone crosses RA 0/360. The two RA ranges are ORed inside one
            // clause, while declination comes from box0 only.
            addRightAscensionRestrictions(
                    box0.getMinX() - EPSILON,
                    box0.getMaxX() + EPSILON,
                    box1.getMinX() - EPSILON,
                    box1.getMaxX() + EPSILON);
        }
    }
    
    // add the restrictions for the SourceSubsourcePosition table.
    private void addRightAscensionRestrictions(double min, double max)
    {
        // Doubles are appended in Java's decimal form, so very small or very large bounds appear
        // in exponent notation, e.g. 1.0E-8.
        StringBuilder sqlWhere = new StringBuilder();
        sqlWhere.append(RA_COL).append(" between ").append(min)
            .append(" and ").append(max);
        
        // Or in a clause saying that the RA is null (if the source is moving)
        positionCriteria.add(Restrictions.or(
                Restrictions.sqlRestriction(MOVING_SOURCE_RA),
                Restrictions.sqlRestriction(sqlWhere.toString())));
    }
    
    private void addRightAscensionRestrictions(double min1, double max1,
            double min2, double max2)
    {
        StringBuilder sqlWhere = new StringBuilder();
        sqlWhere.append(RA_COL).append(" between ").append(min1)
            .append(" and ").append(max1);
        sqlWhere.append(" OR ");
        sqlWhere.append(RA_COL).append(" between ").append(min2)
            .append(" and ").append(max2);
        
        // Or in a clause saying that the RA is null (if the source is moving)
        positionCriteria.add(Restrictions.or(
                Restrictions.sqlRestriction(MOVING_SOURCE_RA),
                Restrictions.sqlRestriction(sqlWhere.toString())));
    }
    
    /**
     * Callers pass bounds that are already widened. This method adds no EPSILON.
     */
    private void addDeclinationRestrictions(double min, double max)
    {
        StringBuilder sqlWhere = new StringBuilder();
        sqlWhere.append(DEC_COL).append(" between ").append(min)
            .append(" and ").append(max);
        
        // Or in a clause saying that the dec is null (if the source is moving)
        positionCriteria.add(Restrictions.or(
                Restrictions.sqlRestriction(MOVING_SOURCE_DEC),
                Restrictions.sqlRestriction(sqlWhere.toString())));
    }
    // Position restrictions  --------
    
    private boolean restrictFlux = false;
    private Set<ReceiverBand> fluxRcvrBands;
    private Double fluxMin;
    private Double fluxMax;
    
    private static final String FLUX_COL = "{alias}.peak_flux_jy";
    private static final String FREQ_MIN_COL = "{alias}.valid_freq_low_ghz";
    private static final String FREQ_MAX_COL = "{alias}.valid_freq_high_ghz";
    
    /**
     * Restricts source points to those that are brighter than minJanskies and 
     * fainter than maxJanskies with a valid frequency range that overlaps
     * the given receiver band.
     * @param minJanskies minimum flux density of source point in Janskies.
     *        If null, then only the maxJanskies parameter will be used.
     * @param maxJanskies maximum flux density of source point in Janskies.
     *        If null, then only the minJanskies parameter will be used.
     * @param receiverBands bands to restrict for. The source point must be
     *        valid and have valid frequency ranges within these bands.
     */
    public void restrictFluxDensity(Double minJanskies, Double maxJanskies, Set<ReceiverBand> receiverBands)
    {
        // The filter is cleared if both flux limits are null, or if no band is given. A null limit
        // is treated as open.
        if ((minJanskies == null && maxJanskies == null) ||
                receiverBands == null || receiverBands.isEmpty())
        {
            removeFluxDensityRestrictions();
        } else {
            if (fluxRcvrBands == null) {
                fluxRcvrBands = new HashSet<ReceiverBand>(receiverBands);
            } else {
                fluxRcvrBands.clear();
                fluxRcvrBands.addAll(receiverBands);
            }
            fluxMin = minJanskies;
            fluxMax = maxJanskies;
            restrictFlux = true;
        }
    }
    
    /** Removes the flux density restrictions. */
    public void removeFluxDensityRestrictions()
    {
        restrictFlux = false;
    }
    
    // Flux density conditions for the SourceSubsourceBrightness table:
    private void addFluxDensityRestrictions()
    {
        StringBuilder sqlWhere = makeFluxCondition();
        
        // Sources must have a valid frequency range within one of
        // the receiver bands.
        StringBuilder freqCondition = makeValidFreqCondition();
        if (freqCondition != null) {
            // The flux and frequency tests go into one SQL restriction on the same brightness row,
            // so a single brightness must meet both.
            sqlWhere.append("AND (").append(freqCondition).append(')');
        }
        
        brightnessCriteria.add(Restrictions.sqlRestriction(sqlWhere.toString()));
    }
    
    private StringBuilder makeFluxCondition()
    {
        StringBuilder fluxCondition = new StringBuilder();
        
        // restrictFluxDensity() guarantees that at least one of fluxMin and fluxMax is non-null
        // here.
        if (fluxMin == null) {
            // For example, a maximum of 2.5 produces "{alias}.peak_flux_jy <= cast ('2.5' as
            // double precision)".
            fluxCondition.append(FLUX_COL).append(" <= ").append(castAsDouble(fluxMax));
        } else if (fluxMax == null) {
            fluxCondition.append(FLUX_COL).append(" >= ").append(castAsDouble(fluxMin));
        } else {
            fluxCondition.append(FLUX_COL).append(" >= ").append(castAsDouble(fluxMin));
            fluxCondition.append(" AND ");
            fluxCondition.append(FLUX_COL).append(" <= ").append(castAsDouble(fluxMax));
        }
        
        return fluxCondition;
    }
    
    /**
     * Builds an OR of per-band overlap tests. The set is non-empty whenever restrictFlux is true,
     * so the result is never an empty string.
     */
    private StringBuilder makeValidFreqCondition()
    {
        StringBuilder buff = new StringBuilder();
        int last = fluxRcvrBands.size();
        int i = 0;
        
        for (ReceiverBand band : fluxRcvrBands) {
            // Band limits are converted to GHz to match the *_ghz columns.
            FrequencyRange bRange = band.getNominalRange();
            double bLo = bRange.getLowFrequency().toUnits(FrequencyUnits.GIGAHERTZ).doubleValue();
            double bHi = bRange.getHighFrequency().toUnits(FrequencyUnits.GIGAHERTZ).doubleValue();
            
            // Make sure the valid frequency range overlaps the band
            buff.append('(').append(FREQ_MIN_COL).append(" >= ")
                    .append(castAsDouble(bLo)).append(" AND ")
                    .append(FREQ_MIN_COL).append(" <= ")
                    .append(castAsDouble(bHi)).append(')');
            
            buff.append(" OR ");
            
            buff.append('(').append(FREQ_MAX_COL).append(" >= ")
                    .append(castAsDouble(bLo)).append(" AND ")
                    .append(FREQ_MAX_COL).append(" <= ")
                    .append(castAsDouble(bHi)).append(')');
            
            
            buff.append(" OR ");
            
            buff.append('(').append(castAsDouble(bLo)).append(" >= ")
                    .append(FREQ_MIN_COL).append(" AND ")
                    .append(castAsDouble(bLo)).append(" <= ")
                    .append(FREQ_MAX_COL).append(')');
            
            
            buff.append(" OR ");
            
            buff.append('(').append(castAsDouble(bHi)).append(" >= ")
                    .append(FREQ_MIN_COL).append(" AND ")
                    .append(castAsDouble(bHi)).append(" <= ")
                    .append(FREQ_MAX_COL).append(')');
            
            // " OR " goes only between bands, never after the last one.
            if (++i < last) {
                buff.append(" OR ");
            }
        }
        
        return buff; // never null
    }
    
    private boolean restrictCalCodes = false;
    private Set<TelescopeConfiguration> calCodeArrayCfgs;
    private Set<ReceiverBand> calCodeRcvrBands;
    private Set<String> calCodes;
    
    // MAIN CRITERIA. Mutual exclusion is sort of enforced (minus the Restrictions)
    // by the findSources() method. If you wish to access sourceCriteria elsewhere,
    // make sure to synchronize for mutual exclusion!
    
    // Source criteria
    private Criteria sourceCriteria;
    // SourceSubsource criteria
    private Criteria subsourceCriteria;
    // SourceSubsourcePosition criteria
    private Criteria positionCriteria;
    // SourceSubsourceBrightness criteria
    private Criteria brightnessCriteria;
    
    /**
     * Allows you to restrict sources to those matching (minus the UDV
     * prefixes) the product of any telescope configuration in arrayConfigurations
     * and calibrator code in calibratorCodes for each receiver band in receiverBands.
     * Note: "U" will also be used when EVLA_Ku is specified.
     * @param arrayConfigurations set of telescope configurations (D, C, B, A, etc.)
     * @param receiverBands set of receiver bands (L, X, S, C, U/Ku, etc.)
     * @param calibratorCodes set of calibrator codes (1, 2, 5, 3a, 3b, 3c, etc.)
     */
    public void restrictCalibratorCode(Set<TelescopeConfiguration> arrayConfigurations,
            Set<ReceiverBand> receiverBands, Set<String> calibratorCodes)
    {
        // Every set must be non-empty. Otherwise the product of configurations, bands and codes
        // would be empty, so the filter is cleared instead.
        if (arrayConfigurations == null || receiverBands == null ||
                calibratorCodes == null || arrayConfigurations.isEmpty() ||
                receiverBands.isEmpty() || calibratorCodes.isEmpty())
        {
            removeCalibratorCodeRestrictions();
        } else {
            // The three sets are always created together, so checking one of them for null covers
            // all three.
            if (calCodeArrayCfgs == null) {
                calCodeArrayCfgs = new HashSet<TelescopeConfiguration>(arrayConfigurations);
                calCodeRcvrBands = new HashSet<ReceiverBand>(receiverBands);
                calCodes = new HashSet<String>(calibratorCodes);
            } else {
                calCodeArrayCfgs.clear();
                calCodeRcvrBands.clear();
                calCodes.clear();
                
                calCodeArrayCfgs.addAll(arrayConfigurations);
                calCodeRcvrBands.addAll(receiverBands);
                calCodes.addAll(calibratorCodes);
            }
            
            restrictCalCodes = true;
        }
    }
    
    /** Removes calibrator code restrictions. */
    public void removeCalibratorCodeRestrictions()
    {
        restrictCalCodes = false;
    }
    
    /**
     * A source matches if any generated key has any of the given codes as its value. Keys and
     * values are tested independently, not as pairs.
     */
    private void addCalibratorCodeRestrictions()
    {
        // Escape quotes so the codes stay inside their SQL literals
        List<String> quotedCodes = new ArrayList<String>();
        for (String code : calCodes) {
            quotedCodes.add(escapeSqlQuotes(code));
        }
        
        StringBuilder sqlWhere = new StringBuilder(
                "{alias}.id in (SELECT source_id from source_udv where userDefinedKey in (");
        // Keys are quoted without escaping. They come from band display names and configuration
        // codes.
        sqlWhere.append(CollectionsUtility.toString(makeUdvKeys(), "'", "'", ", ", null));
        sqlWhere.append(") AND userDefinedValue in (");
        sqlWhere.append(CollectionsUtility.toString(quotedCodes, "'", "'", ", ", null));
        sqlWhere.append("))");
        
        sourceCriteria.add(Restrictions.sqlRestriction(sqlWhere.toString()));
    }
    
    /**
     * Produces one key per configuration and band pair, plus one extra "U" key per configuration
     * when EVLA_Ku is in the bands.
     */
    private List<String> makeUdvKeys()
    {
        ArrayList<String> keys = new ArrayList<String>();
        
        // The UDV keys look like "Quality.N-band.A-cfg"
        for (TelescopeConfiguration t : calCodeArrayCfgs) {
            for (ReceiverBand r : calCodeRcvrBands) {
                // Take care of the normal cases
                keys.add(makeUdvKey(r.getDisplayName(), t.getCode()));
                
                // For EVLA_Ku, also add keys that use the "U" band name.
                if (r.equals(ReceiverBand.EVLA_Ku)) {
                    keys.add(makeUdvKey("U", t.getCode()));
                }
            }
        }
        
        return keys;
    }
    
    /**
     * For example, band "X" and configuration code "C" give "Quality.X-band.C-cfg".
     */
    private String makeUdvKey(String band, String cfg)
    {
        StringBuilder key = new StringBuilder("Quality.");
        key.append(band).append("-band.");
        key.append(cfg).append("-cfg");
        
        return key.toString();
    }
    
    // Calibrator code restrictions  --------
    
    /**
     * Synchronized because the search builds its query in the shared
     * criteria fields of this object.
     */
    synchronized List<Source> findSources(Session session)
    {
        // The alias subquery is raw SQL, so the lower-case function name must come from the
        // session's dialect.
        String lowerCaseFunc = ((SessionFactoryImpl) session.getSessionFactory()).getDialect().getLowercaseFunction();
        
        // A new Criteria is built on every call, so restrictions from an earlier search are not
        // carried over.
        sourceCriteria = session.createCriteria(Source.class);
        
        // Make sure the sub-criteria are non-null
        boolean searchByPosition = restrictCone || restrictDec || restrictRA;
        // Sub-criteria must exist before the add methods below run, because those methods add to
        // them directly. Joins are made only when needed, so searches without position or flux do
        // not join subsources.
        if (searchByPosition || restrictFlux) {
            subsourceCriteria = sourceCriteria.createCriteria("Subsources");
            
            if (searchByPosition) {
                positionCriteria = subsourceCriteria.createCriteria("Position");
            }
            
            if (restrictFlux) {
                brightnessCriteria = subsourceCriteria.createCriteria("Brightnesses");
            }
        }
        
        // Perform the searches that DON'T use subcriteria first
        if (restrictName) {
            addNameRestrictions(lowerCaseFunc);
        }
        if (restrictCatalogs) {
            addCatalogIdRestrictions();
        }
        
        // Perform the searches that have subcriteria next
        if (restrictDec) {
            addDeclinationRestrictions();
        }
        if (restrictRA) {
            addRightAscensionRestrictions();
        }
        if (restrictCone) {
            addConeRestrictions();
        }
        if (restrictCalCodes) {
            addCalibratorCodeRestrictions();
        }
        if (restrictFlux) {
            addFluxDensityRestrictions();
        }
        
        // The joins to subsources can return the same Source once per matching row.
        List<Source> initialResults = sourceCriteria.list();
        List<Source> preliminaryResults = new ArrayList<Source>();

        HashSet<Long> sourceIds = new HashSet<Long>();
        // Duplicates are dropped by ID, keeping the first occurrence and the query's order.
        for (Source s : initialResults) {
            if (!sourceIds.contains(s.getId())) {
                preliminaryResults.add(s);
                sourceIds.add(s.getId());
            }
        }
        
        List<Source> results = preliminaryResults;
        
        // If the search included cone or position, further refine the results
        if (searchByPosition) {
            results = new ArrayList<Source>();
            
            for (Source s : preliminaryResults) {
                for (Subsource ss : s.getSubsources()) {
                    // This isn't a high-quality solution. However, we need to check all positions.
                    if (spFilter.allows(ss.getPosition())) {
                        results.add(s);
                        // One passing subsource is enough, and break stops the source from being
                        // added twice.
                        break;
                    }
                }
            }
        }
        
        return results;
    }
    
    // Adds cast operation if d is non-null. Otherwise returns null.
    private String castAsDouble(Double d)
    { return d != null ? String.format("cast ('%s' as double precision)", d.toString()) : null; }
    
    // Doubles single quotes for use inside an SQL string literal.
    private String escapeSqlQuotes(String s)
    { return s != null ? s.replace("'", "''") : null; }
}
