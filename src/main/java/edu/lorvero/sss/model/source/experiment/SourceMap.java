/*
 * Draws a circular sky chart of named source collections around a chosen center and radius, and
 * exports the same source circles as an HTML image map with popup text. Added sources are wrapped
 * and filed into 10-degree dec/ra bins. A change of center or radius recomputes the lat/lon
 * window, the projection scale and the sky-to-pixel transform. It then gathers candidates from the
 * bins (or reuses the current visible list), runs them through the source filter and rebuilds each
 * visible source's pixel circle and color. Adding sources only marks the visible list stale, and
 * paint, takeSnapshot and toHtmlImageMap refresh it before use, while window size changes touch
 * only pixel geometry and circle positions.
 */
package edu.lorvero.sss.model.source.experiment;

import edu.lorvero.sss.astronomy.SimpleSkyPosition;
import edu.lorvero.sss.astronomy.SkyPosition;
import edu.lorvero.sss.astronomy.SkyPositionFilter;
import edu.lorvero.sss.geom.AzimuthalEquidistantProjector;
import edu.lorvero.sss.geom.Circle;
import edu.lorvero.sss.geom.SphericalPosition;
import edu.lorvero.sss.measure.Angle;
import edu.lorvero.sss.measure.ArcUnits;
import edu.lorvero.sss.measure.EquatorialArc;
import edu.lorvero.sss.measure.Latitude;
import edu.lorvero.sss.measure.Longitude;
import edu.lorvero.sss.model.source.FileBasedBrightness;
import edu.lorvero.sss.model.source.Source;
import edu.lorvero.sss.model.source.SourceBrightness;
import edu.lorvero.sss.model.source.SourceFilter;
import edu.lorvero.sss.model.source.SourceImageLink;
import edu.lorvero.sss.model.source.SourceVelocity;
import edu.lorvero.sss.model.source.Subsource;
import edu.lorvero.sss.util.StringUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class SourceMap {
    
    private static final Color FILL_COLOR = new Color (40, 40, 80);
    private static final Color SPACE_DISK_COLOR = Color.BLACK;
    private static final Color OUTER_CIRCLE_COLOR = Color.GREEN;
    private static final Color INNER_CIRCLES_COLOR = new Color (255, 255, 0, 128);
    private static final Color LAT_LON_COLOR = Color.RED;
    /**
     * Default 500 by 500 pixel canvas; with it the disk gets border 16, max radius 234 and center
     * 250, as traced in updatePixelSizeAndLocation.
     */
    private static final int DEFAULT_HEIGHT = 500;
    private static final int DEFAULT_WIDTH = DEFAULT_HEIGHT;
    

    // Color designations for the map and the source collections.
    // Note that collection names are stored in uppercase.
    private Color colorFill;
    private Color colorSpaceDisk;
    private Color colorOuterCircle;
    private Color colorInnerCircles;
    private Color colorLatLon;
    /**
     * Keys are uppercase collection names; a name with no entry here gets a random color the first
     * time one of its sources becomes visible.
     */
    private Map<String, Color> sourceColors;
    /**
     * Derived from pixelDimMin by updateFontSize; zero makes all drawn text invisible on small
     * canvases.
     */
    float fontSize;

    private int height;
    private int width;
    /**
     * Every added source, keyed by uppercased collection name; each wrapper here is also filed in
     * one bin of raDecBins.
     */
    private Map<String, Collection<SourceWrapper>> allSources;
    /**
     * Sources that passed the last filter run; reused as the candidate list when the view only
     * shrank or stayed put.
     */
    private Collection<SourceWrapper> visibleSources;
    /**
     * Pixel-space circle for each visible source, rebuilt by
     * calculateVisibleSourceLocationAndSize; painting and the image map iterate this map rather
     * than visibleSources.
     */
    private Map<SourceWrapper, Circle> sourceCircles;
    /**
     * Color per visible source, carried over between filter runs so a source keeps its color while
     * it stays in view.
     */
    private Map<SourceWrapper, Color> visibleSourceColor;
    
    /**
     * Set by addSource and addSources, and cleared only at the end of updateAndApplySourceFilter.
     */
    private boolean sourceListChanged;
    
    // Sources binned by position so we don't have to search through
    // the entire lists over and over again (whenever the center/radius
    // changes).
    //
    // First index is dec, second is ra

    private List<List<List<SourceWrapper>>> raDecBins;

    /**
     * Holds positionFilter, so the window set on positionFilter takes part in every
     * sourceFilter.allows call.
     */
    private SourceFilter sourceFilter;
    private SkyPositionFilter positionFilter;
    
    /**
     * The map's own center object; setCenterPosition copies coordinates into it instead of
     * replacing it.
     */
    SimpleSkyPosition centerPosition;
    Angle skyRadius;
    /**
     * Sky-unit gap between the inner reference circles, recomputed from the radius by
     * calcSkyCircleSpacing.
     */
    private double circleSpacingInSkyUnits;
    
    AzimuthalEquidistantProjector projector;
    /**
     * A quarter circle in the radius's units, used to clamp latitudes at the poles.
     */
    double skyQuarterCircle;
    /**
     * Latitude and longitude window in the radius's units, used both for the position filter and
     * for the grid lines.
     */
    private double skyLatMin;
    private double skyLatCtr;
    private double skyLatMax;

    private double skyLonMin;
    private double skyLonCtr;
    private double skyLonMax;
    /**
     * True when the window reaches either pole, in which case every longitude is in view.
     */
    private boolean poleInView;
    /**
     * Together with sourceListChanged these decide whether filtering must rescan the bins or may
     * reuse visibleSources.
     */
    private boolean centerMoved;
    private boolean radiusGrew;
    
    /**
     * Maps projected sky x/y to pixels: translate to the disk center, then scale with y negated so
     * increasing sky y goes up the screen.
     */
    AffineTransform skyToPixel;
    /**
     * Pixel geometry of the disk, derived from width and height by updatePixelSizeAndLocation.
     */
    private int pixelDimMin;
    private int pixelBorder;
    private double pixelRadiusMax;
    double pixelCenter;
    /**
     * Pixels per sky unit at the current radius; also sets the pixel spacing of the reference
     * circles.
     */
    private double pixelsPerSkyUnit;
    
    public SourceMap() {
        initializeColors();
        height = DEFAULT_HEIGHT;
        width = DEFAULT_WIDTH;
        allSources = new HashMap<String, Collection<SourceWrapper>>();
        visibleSources = new ArrayList<SourceWrapper>();
        sourceCircles = new HashMap<SourceWrapper, Circle>();
        sourceFilter = new SourceFilter();
        positionFilter = new SkyPositionFilter();
        sourceListChanged = false;
        sourceFilter.setPositionFilter(positionFilter);
        initRaDecBins();
        
        // Assign pertinent sky variables
        centerPosition = new SimpleSkyPosition();
        centerMoved = true;
        // Default view radius of 5 degrees; with it calcSkyCircleSpacing yields 1.0, so reference
        // circles fall every degree.
        skyRadius = new Angle("5.0", ArcUnits.DEGREE);
        radiusGrew = true;
        projector = new AzimuthalEquidistantProjector();
        
        skyToPixel = new AffineTransform();
        
        // Calculate other variables
        circleSpacingInSkyUnits = calcSkyCircleSpacing(skyRadius.getValue().doubleValue());
        // skyRadius must already be set here because pixelsPerSkyUnit is derived from it; the next
        // call then runs the first filter pass with centerMoved and radiusGrew both true.
        updatePixelSizeAndLocation();
        updateCenterRadiusVariables();
    }

    private void initializeColors() {
        colorFill = FILL_COLOR;
        colorSpaceDisk = SPACE_DISK_COLOR;
        colorOuterCircle = OUTER_CIRCLE_COLOR;
        colorInnerCircles = INNER_CIRCLES_COLOR;
        colorLatLon = LAT_LON_COLOR;
        sourceColors = new HashMap<String, Color>();
        int alpha = 255;
        // Preset colors for three collection names, stored under the same uppercase keys that
        // addSource produces.
        sourceColors.put("GBT", new Color (180, 255, 180, alpha));
        sourceColors.put ("VLA", new Color (255, 150, 255, alpha));
        sourceColors.put ("VLBA", new Color (255, 255, 150, alpha));
    }

    /**
     * Scales the font at 12 points per 500 pixels of the smaller side, clamped to 8..16: 500 gives
     * 12, 300 gives 8, 1000 gives 16.
     */
    private void updateFontSize() {
        fontSize = Math.max(8, Math.min(16, pixelDimMin / (500f / 12)));
        
        // Disappear font in very small pixel dimensions
        if (pixelDimMin < 150) {
            // Below 150 pixels the size drops to zero, so source names and circle labels vanish.
            fontSize = 0;
        }
    }
    
    /**
     * Uppercases the name to match collections created by addSource; sources already visible keep
     * their carried-over color, so the new color reaches only sources that become visible later.
     */
    public void setColorSourceCollection(String collectionName, Color color) {
        String name = collectionName.toUpperCase();
        sourceColors.put(name, color);
    }

    public int getWidth() { return width; }
    public int getHeight() { return height; }
    
    public void setSize(Dimension size) {
        setSize(size.width, size.height);
    }
    
    /**
     * Only a real size change recomputes pixel geometry and source circles; the sky window and
     * visible list stay, since they depend on center and radius alone.
     */
    public void setSize(int width, int height) {
        if ((this.width != width) || (this.height != height)) {
            this.width = width;
            this.height = height;
            updatePixelSizeAndLocation();
            calculateVisibleSourceLocationAndSize();
        }
    }
    
    // Recomputes the pixel extent of the sky disk from the current width/height.
    private void updatePixelSizeAndLocation() {
        pixelDimMin = Math.min(width, height);
        // Border is one thirtieth of the smaller side by integer division: 500 gives 16.
        pixelBorder = pixelDimMin / 30;
        
        // The circle touches the pixel border on the smaller dimension.
        pixelRadiusMax = pixelDimMin / 2.0 - pixelBorder;
        // For a 500-pixel square this gives radius 250 - 16 = 234 and center 234 + 16 = 250; the
        // same center serves both axes, so on a non-square canvas the disk sits against the
        // top-left.
        pixelCenter = pixelRadiusMax + pixelBorder;
        updateFontSize();
        // Rebuilds skyToPixel because pixelRadiusMax and pixelCenter just changed.
        updatePixelToSkyUnits();
    }
    
    // Sources have to be added before a SourceMap can be used
    // These can be added at any time, and the search reflects it.
    public void addSource(Source newSource) {
        // The collection name is uppercased, so these sources are filed under ANONYMOUS.
        addSource(newSource, "Anonymous");
    }
    
    public void addSources(Collection<? extends Source> newSources) {
        addSources(newSources, "Anonymous");
    }
    
    /**
     * Each call wraps the source anew, so adding the same Source twice yields two distinct
     * wrappers, both of which are drawn.
     */
    public void addSource(Source newSource, String collectionName) {
        String name = collectionName.toUpperCase();
        Collection<SourceWrapper> namedCollection = getSourceCollection(name);
        SourceWrapper wrapper = new SourceWrapper(newSource);
        namedCollection.add(wrapper);
        addToBins(wrapper);
        
        // Mark the visible list as stale
        sourceListChanged = true;
    }
    
    public void addSources(Collection<? extends Source> newSources, String collectionName) {
        String name = collectionName.toUpperCase();
        Collection<SourceWrapper> namedCollection = getSourceCollection(name);
        for (Source newSource : newSources) {
            SourceWrapper wrapper = new SourceWrapper(newSource);
            namedCollection.add(wrapper);
            addToBins(wrapper);
        }
        
        // Mark the visible list as stale
        sourceListChanged = true;
    }
    
    /**
     * Creates and registers an empty list the first time a name is used.
     */
    private Collection<SourceWrapper> getSourceCollection(String name) {
        name = name.toUpperCase();
        Collection<SourceWrapper> namedCollection = allSources.get(name);
        if (namedCollection == null) {
            namedCollection = new ArrayList<SourceWrapper>();
            allSources.put(name, namedCollection);
        }
        
        return namedCollection;
    }
        
    /**
     * Bins by degrees whatever the position's own units: ra 123.4 and dec -45.0 give ra index 12
     * and dec index 4.
     */
    private void addToBins(SourceWrapper newSource) {
        SkyPosition srcPos = newSource.source.getPosition();
        double raDeg = srcPos.getLongitude().toUnits(ArcUnits.DEGREE).doubleValue();
        double decDeg = srcPos.getLatitude().toUnits(ArcUnits.DEGREE).doubleValue();
        
        int raIndex = getSourceBinIndexRa(raDeg);
        int decIndex = getSourceBinIndexDec(decDeg);

        raDecBins.get(decIndex).get(raIndex).add(newSource);
    }
    
    /**
     * Sets the position filter to the current window, picks candidates, filters them into
     * visibleSources, then rebuilds circles and colors and clears the three change flags; it
     * relies on updateLatLonVars and updateXyTransformer having run first.
     */
    private void updateAndApplySourceFilter() {
        ArcUnits units = skyRadius.getUnits();
        
        Latitude latFrom = new Latitude (new BigDecimal(skyLatMin), units);
        Latitude latTo = new Latitude (new BigDecimal(skyLatMax), units);
        positionFilter.setLatitudeRange(latFrom, latTo);

        Longitude lonFrom = new Longitude (new BigDecimal(skyLonMin), units);
        Longitude lonTo = new Longitude (new BigDecimal(skyLonMax), units);
        // With a pole in view the longitude upper bound becomes the full circle so the filter
        // admits every longitude.
        if (poleInView) {
            lonTo.setToFullCircle();
        }
        positionFilter.setLongitudeRange(lonFrom, lonTo);
        
        // What sources to use?  The ones we already had?  The ones from the
        // bins?
        Collection<SourceWrapper> candidates = new ArrayList<SourceWrapper>();

        // Nothing changed: reuse the previous result
        if ((centerMoved == false) && (radiusGrew == false) && (sourceListChanged == false)) {
            // With the same center, no larger radius and no new sources, the new window lies
            // inside the old one, so refiltering the previous visible sources is enough.
            candidates.addAll(visibleSources);
            
        // Otherwise gather candidates from the bins
        } else {
            // Bin indices are computed in degrees, so the window bounds are converted from the
            // radius's units first.
            int latIndexMin = getSourceBinIndexDec(latFrom.toUnits(ArcUnits.DEGREE).doubleValue());
            int latIndexMax = getSourceBinIndexDec(latTo.toUnits(ArcUnits.DEGREE).doubleValue());
            int lonIndexMin1 = getSourceBinIndexRa(lonFrom.toUnits(ArcUnits.DEGREE).doubleValue());
            int lonIndexMax1 = getSourceBinIndexRa(lonTo.toUnits(ArcUnits.DEGREE).doubleValue());

            // Last ra column index of the 36 columns; a full-circle upper bound of 360 degrees
            // maps to index 36 and is clamped here.
            final int MAX_LON_INDEX = 35;
            lonIndexMax1 = Math.min(lonIndexMax1, MAX_LON_INDEX);
            
            // These defaults make the second longitude loop run zero times, from -1 up to -2.
            int lonIndexMin2 = -1;
            int lonIndexMax2 = -2;
            // An upper index below the lower one is treated as a range wrapping through 0 degrees,
            // split into columns 0..upper and lower..35.
            if (lonIndexMax1 < lonIndexMin1) {
                lonIndexMin2 = lonIndexMin1;
                lonIndexMax2 = MAX_LON_INDEX;
                lonIndexMin1 = 0;
            }
            
            // Bins only narrow the search to 10-degree cells; the exact cut against the window is
            // made by sourceFilter below.
            for (int latIndex = latIndexMin; latIndex <= latIndexMax; latIndex++) {
                List<List<SourceWrapper>> sourceLists = raDecBins.get(latIndex);
                for (int lonIndex = lonIndexMin1; lonIndex <= lonIndexMax1; lonIndex++) {
                    candidates.addAll(sourceLists.get(lonIndex));
                }
                
                // Should only get here if the Longitude going from positive to negative
                // crossed the 0 degree marker.
                for (int lonIndex = lonIndexMin2; lonIndex <= lonIndexMax2; lonIndex++) {
                    candidates.addAll(sourceLists.get(lonIndex));
                }
            }
        }
        
        // Run the candidates against the source filter (which includes the
        // position filter)
        visibleSources.clear();
        // A candidate becomes visible only if sourceFilter.allows accepts its source; the window
        // set above is part of that test.
        for (SourceWrapper candidate : candidates) {
            if (sourceFilter.allows(candidate.source)) {
                visibleSources.add(candidate);
            }
        }
        
        // With a new list and new center location, we need to recalculate
        // the size/location of the visible sources and their panel source
        // color (if it didn't already have one)
        calculateVisibleSourceLocationAndSize();
        // Runs after the circle rebuild and colors exactly the new visibleSources.
        updateVisibleSourceColors();
        
        // These flags are just cleared when a filter (or calculation) takes place
        centerMoved = false;
        radiusGrew = false;
        sourceListChanged = false;
    }

    /**
     * Gives every visible source a fixed 6-pixel-radius circle at its projected position; only the
     * centers depend on center, radius and canvas size.
     */
    private void calculateVisibleSourceLocationAndSize() {
        final double RADIUS = 6.0;
        
        // save the old map of circles for a moment, and enter our new data
        Map<SourceWrapper, Circle> oldMap = sourceCircles;
        sourceCircles = new HashMap<SourceWrapper, Circle>();
        
        for (SourceWrapper vs : visibleSources) {
            // Stage 1) Project Coordinates onto X,Y field
            Point2D xySkyPoint = projector.getXyFor(vs.source.getPosition());
            
            // Stage 2) Translate the Point into Pixel Space
            Point2D xyPixelPoint = skyToPixel.transform(xySkyPoint, null);
            // The point passes through the projector's scaling and then skyToPixel; with the
            // defaults, a source projected to sky (1, 1) lands at pixel (296.8, 203.2).
            sourceCircles.put(vs, new Circle(xyPixelPoint, RADIUS));
        }
    }

    /**
     * Keeps prior colors for sources still in view; a newly visible source takes the color of the
     * first collection found holding its wrapper, assigning one if that name has none.
     */
    private void updateVisibleSourceColors() {
        // save the old map of colors for a moment, and enter our new data
        Map<SourceWrapper, Color> oldMap = visibleSourceColor;
        visibleSourceColor = new HashMap<SourceWrapper, Color>();
        
        for (SourceWrapper vs : visibleSources) {
            // Was here already
            if (oldMap.containsKey(vs)){
                visibleSourceColor.put(vs, oldMap.get(vs));
            
            // New visitor, find its collection
            } else {
                for (String collectionName : allSources.keySet()) {
                    // contains uses the wrapper's identity equals, so it finds the collection
                    // holding that exact wrapper.
                    if (allSources.get(collectionName).contains(vs)) {
                        Color color = sourceColors.get(collectionName);
                        if (color == null) {
                            // Assign a color to a source not on the list
                            color = assignColorTo(collectionName);
                        }
                        visibleSourceColor.put(vs, color);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Picks red and green in 200..255 and sets blue so the three sum to 655: red 200 and green 200
     * give blue 255, red 255 and green 255 give 145; the color is stored so the whole collection
     * shares it.
     */
    private Color assignColorTo(String sourceCollectionName) {
        String name = sourceCollectionName.toUpperCase();
        
        int alpha = 255;
        // A fresh generator on each call, so assigned colors vary from run to run.
        Random rand = new Random();
        int red = rand.nextInt(256-200) + 200;
        int green = rand.nextInt(256-200) + 200;
        int blue = 655 - red - green;
        Color c = new Color (red, green, blue, alpha);
        sourceColors.put(name, c);
        
        return c;
    }

    /**
     * Builds 19 declination rows for -90..90 in 10-degree steps, each with 36 right-ascension
     * lists for 0..350.
     */
    private void initRaDecBins() {
        raDecBins = new ArrayList<List<List<SourceWrapper>>>();
        for (int dec = -90; dec <= 90; dec += 10) {
            List<List<SourceWrapper>> decList = new ArrayList<List<SourceWrapper>>();
            for (int ra = 0; ra < 360; ra += 10) {
                decList.add(new ArrayList<SourceWrapper>());
            }
            raDecBins.add(decList);
        }
    }

    /**
     * Dividing by 10 and flooring gives 0..35 for 0 <= ra < 360.
     */
    private int getSourceBinIndexRa(double raDegrees) {
        return (int)Math.floor(raDegrees / 10);
    }

    /**
     * Shifts dec by 90 so -90 maps to row 0 and +90 to row 18; dec 89.9 lands in row 17.
     */
    private int getSourceBinIndexDec(double decDegrees) {
        return (int)Math.floor((decDegrees + 90) / 10);
    }

    /**
     * Gives each added source its own map key; equality is by wrapper identity, not by the wrapped
     * Source.
     */
    private class SourceWrapper {
        Source source;
        
        SourceWrapper(Source s) {
            source = s;
        }
        
        // Identity equality, consistent with the default identity hashcode.
        @Override
        public boolean equals(Object other) {
            return (other == this);
        }
    }

    /**
     * Passing the map's own center object skips the copy but still marks the center moved and
     * reruns the full update.
     */
    public void setCenterPosition(SphericalPosition newPosition) {
        // Copy the coordinates into our own center position
        if (newPosition != centerPosition) {
            // Stores clones, so the map does not share the caller's longitude and latitude
            // objects.
            centerPosition.setLongitude(newPosition.getLongitude().clone());
            centerPosition.setLatitude(newPosition.getLatitude().clone());
        }
        centerMoved = true;
        
        updateCenterRadiusVariables();
    }
    
    public void setSkyRadius(Angle newRadius) {
        // Must set this BEFORE replacing, we want a strictly-greater
        // radius, that's all.
        radiusGrew = newRadius.compareTo(skyRadius) > 0;
        
        // Holds a clone rather than the caller's Angle.
        skyRadius = newRadius.clone();
        // Spacing follows the new radius: 5 gives 1.0 and 2 gives 0.4.
        circleSpacingInSkyUnits = calcSkyCircleSpacing(skyRadius.getValue().doubleValue());
        updateCenterRadiusVariables();
    }

    /**
     * Order matters: pixel scale and lat/lon window come from radius and center, and the projector
     * scale must be in place before filtering, which rebuilds circles through the projector.
     */
    private void updateCenterRadiusVariables() {
        updatePixelToSkyUnits();
        updateLatLonVars();
        updateXyTransformer();
        updateAndApplySourceFilter();
    }
    
    /**
     * Resets the projector's transform to identity so the reference point below is measured
     * unscaled, then scales so a point one radius along the meridian from the center lands at a
     * distance equal to the radius value.
     */
    private void updateXyTransformer() {
        projector.setCenter(centerPosition);
        projector.getXyTransformer().setToIdentity();

        // Scale the projected coordinates so that a point one sky radius
        // away from the center lands at the sky radius value.
        double skyRadiusValue = skyRadius.getValue().doubleValue();

        Latitude refLat = centerPosition.getLatitude().clone();
        Latitude latLen = new Latitude(new BigDecimal(skyRadiusValue), skyRadius.getUnits());
        // The reference point steps from the center toward the equator rather than toward the
        // nearer pole.
        if (refLat.isNorthOfEquator()) {
            refLat.subtract((EquatorialArc)latLen);
        } else {
            refLat.add((EquatorialArc)latLen);
        }
        SimpleSkyPosition refPos = new SimpleSkyPosition();
        refPos.setLongitude(centerPosition.getLongitude());
        refPos.setLatitude(refLat);
        
        Point2D refPointXy = projector.getXyFor(refPos);
        
        // If the reference projects to |y| = 0.5 with a radius of 5, both axes are scaled by 10.
        double skyScale = (skyRadiusValue / Math.abs(refPointXy.getY()));
        projector.getXyTransformer().setToScale(skyScale, skyScale);
    }

    /**
     * Computes the center and window bounds in the radius's units, switching to full longitude
     * when a pole is reached.
     */
    private void updateLatLonVars() {
        ArcUnits units = skyRadius.getUnits();
        double radius = skyRadius.getValue().doubleValue();

        skyLatCtr = centerPosition.getLatitude().toUnits(units).doubleValue();
        skyLonCtr = centerPosition.getLongitude().toUnits(units).doubleValue();

        skyQuarterCircle = units.toQuarterCircle().doubleValue();
        // Clamped to plus or minus a quarter circle; reaching either bound means a pole is inside
        // the view.
        skyLatMin = Math.max(-skyQuarterCircle, skyLatCtr - radius);
        skyLatMax = Math.min(skyQuarterCircle, skyLatCtr + radius);
        poleInView = ((skyLatMin <= -skyQuarterCircle) || (skyLatMax >= skyQuarterCircle));
        if (poleInView) {
            skyLonMin = 0;
            skyLonMax = units.toFullCircle().doubleValue();
        } else {
            skyLatMin = skyLatCtr - radius;
            skyLatMax = skyLatCtr + radius;
            // Widens the longitude half-width by 1/cos(latitude) because meridians converge: at
            // latitude 60 a 5-degree radius spans 10 degrees of longitude each way.
            radius /= Math.cos(centerPosition.getLatitude().toUnits(ArcUnits.RADIAN).doubleValue());
            skyLonMin = skyLonCtr - radius;
            skyLonMax = skyLonCtr + radius;
        }
    }

    /**
     * Maps the sky radius onto pixelRadiusMax: 234 pixels over 5 degrees gives 46.8 pixels per
     * degree; setToTranslation replaces the previous transform before the scale is appended.
     */
    private void updatePixelToSkyUnits() {
        pixelsPerSkyUnit = pixelRadiusMax / skyRadius.getValue().doubleValue();

        skyToPixel.setToTranslation(pixelCenter, pixelCenter);
        skyToPixel.scale(pixelsPerSkyUnit, -pixelsPerSkyUnit);
    }
    
    /**
     * Layers the fill, disk with reference circles, grid, sources and center cross in that order,
     * each drawn over the previous.
     */
    public void paint(Graphics2D g) {
        // Refresh the visible sources if the source list changed
        if (sourceListChanged) {
            // Only a pending source change triggers refiltering here; center and radius changes
            // already refiltered when they were set.
            updateAndApplySourceFilter();
        }
        
        g.setFont(g.getFont().deriveFont(fontSize));
        g.setColor(colorFill);
        g.fill(new Rectangle (width, height));
        paintConcentricCircles(g);
        paintLatLonLines(g);
        paintSources(g);
        
        // draw a marker for the center of the sky circle
        g.setColor(colorOuterCircle);
        // Equals pixelCenter up to truncation: a cross with 3-pixel arms at (250, 250) on the
        // default canvas.
        int center = (int)(pixelRadiusMax+pixelBorder);
        int halfWidth = 3;
        g.drawLine(center-halfWidth, center, center+halfWidth, center);
        g.drawLine(center, center-halfWidth, center, center+halfWidth);
    }
    
    /**
     * Paints onto a new ARGB image of the current size; the graphics context is disposed even if
     * painting throws.
     */
    public RenderedImage takeSnapshot() {
        BufferedImage image = new BufferedImage (width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = (Graphics2D)image.getGraphics();
        try {
            paint(g);
        } finally {
            g.dispose();
        }
        return image;
    }
    
    /**
     * Fills each circle and writes the source name from the top-right corner of the circle's
     * bounds; with font size zero the names do not show.
     */
    private void paintSources(Graphics2D g) {
        for (SourceWrapper s : sourceCircles.keySet()) {
            g.setColor(visibleSourceColor.get(s));
            Circle c = sourceCircles.get(s);
            g.fill(c);
            
            Rectangle2D bounds = c.getBounds2D();
            g.drawString(s.source.getName(), Math.round(bounds.getMaxX()), Math.round(bounds.getMinY()));
        }
    }

    /**
     * Fills the disk, then draws reference circles every circleSpacingInSkyUnits out to the max
     * radius, and last the outer circle labeled with the full radius.
     */
    private void paintConcentricCircles(Graphics2D g2) {
        Ellipse2D circle =
            new Ellipse2D.Double(pixelBorder, pixelBorder, pixelDimMin - 2*pixelBorder, pixelDimMin - 2*pixelBorder);
        g2.setColor(colorSpaceDisk);
        g2.fill(circle);
        
        // The clip stays on the graphics context, so the grid and sources drawn afterwards are
        // also limited to the square holding the disk.
        g2.setClip(0,0,pixelDimMin, pixelDimMin);
        g2.setColor(colorInnerCircles);
        BigDecimal circleSpacingInSkyUnits_BD = BigDecimal.valueOf(circleSpacingInSkyUnits);
        Angle mapAngle = new Angle(circleSpacingInSkyUnits_BD, skyRadius.getUnits());
        
        // The scale between the pixels and the Sky is held constant.
        double pixelSpacing = circleSpacingInSkyUnits * pixelsPerSkyUnit;
        double radiusPixels = pixelSpacing;
        // With the defaults the spacing is 46.8 pixels, so circles for 1 to 4 degrees fall inside
        // 234 pixels; the outer circle is drawn separately below.
        while (radiusPixels < pixelRadiusMax) {
            paintCircle(g2,
                        radiusPixels,
                        // border + (max radius - this radius)
                        (pixelRadiusMax + pixelBorder) - radiusPixels,
                        pixelCenter,
                        mapAngle);
            radiusPixels += pixelSpacing;
            // mapAngle is advanced in place to label the next circle.
            mapAngle.add(circleSpacingInSkyUnits_BD);
        }

        g2.setColor(colorOuterCircle);
        paintCircle(g2,
                    pixelRadiusMax,
                    pixelBorder,
                    pixelCenter,
                    skyRadius);
    }
    
    /**
     * border is the top-left offset of the bounding square, i.e. center minus radius; the label is
     * centered on x with its baseline on the circle's top.
     */
    private void paintCircle(Graphics2D g2, double radius, double border, double center, Angle keyAngle) {
        double diameter = 2*radius;
        g2.draw(new Ellipse2D.Double(border, border, diameter, diameter));
        
        // Write the angle label centered horizontally at the top of the circle.
        FontMetrics fm = g2.getFontMetrics();
        String keyText = keyAngle.toString(1, 4);
        
        double textWidth = fm.getStringBounds(keyText, g2).getWidth();
        int textX = (int)(center - (textWidth / 2));
        int textY = (int)(center - radius);
        g2.drawString(keyText, textX, textY);
    }

    /**
     * Takes the radius's two leading digits, divides by five and snaps results above 6 to 5, 10,
     * 15 or 20, then scales back by the same power of ten; radius 5 gives tenToX 0.1, x 50, y 10,
     * spacing 1.0, and radius 37 gives tenToX 1, x 37, y 7, spacing 5.
     */
    private double calcSkyCircleSpacing(double searchRadiusMax) {
        double expMinusOne = Math.floor(Math.log10(searchRadiusMax)) - 1;
        double tenToX = Math.pow(10, expMinusOne);

        // keep the two leading digits
        int x = (int)Math.round(searchRadiusMax / tenToX);
        // since 5x of the circles must fit inside the sky radius, set the x value
        // to 1/5 of that, so as to keep the circles a "clean" number.
        int y = Math.round((float)x / 5f);
        
        int s = y;
        // Values of 6 or less pass unchanged: radius 2 gives y 4 and spacing 0.4.
        if (s >= 17) {
            s = 20;
        } else if (s >= 13) {
            s = 15;
        } else if (s >= 8) {
            s = 10;
        } else if (s > 6) {
            s = 5;
        }
        
        return s * tenToX;
    }

    /**
     * Draws six latitude and six longitude lines spanning the current window.
     */
    private void paintLatLonLines(Graphics2D g2) {
        g2.setColor(colorLatLon);
        paintLatitudeLines(g2, 6);
        paintLongitudeLines(g2, 6);
    }
    
    /**
     * Places numLines parallels evenly from skyLatMin to skyLatMax and traces each as dots,
     * stepping longitude across the window in hundredths of its span; each dot is a zero-length
     * line through the same projection and transform as the sources.
     */
    private void paintLatitudeLines(Graphics2D g2, int numLines) {
        ArcUnits units = skyRadius.getUnits();
        SimpleSkyPosition[] pos = new SimpleSkyPosition[numLines];
        double angle = skyLatMin;
        double angleIncr = (skyLatMax - skyLatMin) / (numLines - 1);
        
        for (int p = 0; p < numLines; p++, angle += angleIncr) {
            pos[p] = new SimpleSkyPosition();
            pos[p].getLatitude().set(BigDecimal.valueOf(angle), units);
        }

        boolean writeLabels = false;
        double incr = (skyLonMax - skyLonMin) / 100;
        for (double lon = skyLonMin; lon <= skyLonMax; lon += incr) {
            for (int p = 0; p < numLines; p++) {
                pos[p].getLongitude().set(BigDecimal.valueOf(lon), units);

                // Stage 1) Project Coordinates onto X,Y field
                Point2D xySkyPoint = projector.getXyFor(pos[p]);
                
                // Stage 2) Translate the Point into Pixel Space
                Point2D xyPixelPoint = skyToPixel.transform(xySkyPoint, null);
                
                g2.draw(new Line2D.Double(xyPixelPoint, xyPixelPoint));
                
                if (writeLabels) {
                    g2.drawString(pos[p].getLatitude().toStringDms(), (int)xyPixelPoint.getX(), (int)xyPixelPoint.getY());
                }
            }
            writeLabels = false;
        }
    }

    /**
     * Same scheme for meridians: numLines longitudes spread across the window, each traced by
     * stepping latitude in hundredths of the span; with a pole in view they cover the full circle.
     */
    private void paintLongitudeLines(Graphics2D g2, int numLines) {
        ArcUnits units = skyRadius.getUnits();

        SimpleSkyPosition[] pos = new SimpleSkyPosition[numLines];
        double angle = skyLonMin;
        double angleIncr = (skyLonMax - skyLonMin) / (numLines - 1);
        for (int p = 0; p < numLines; p++, angle += angleIncr) {
            pos[p] = new SimpleSkyPosition();
            pos[p].getLongitude().set(BigDecimal.valueOf(angle), units);
        }
        
        double incr = (skyLatMax - skyLatMin) / 100;
        for (double lat = skyLatMin; lat <= skyLatMax; lat += incr) {
            for (int p = 0; p < numLines; p++) {
                pos[p].getLatitude().set(BigDecimal.valueOf(lat), units);
            
                // Stage 1) Project Coordinates onto X,Y field
                Point2D xySkyPoint = projector.getXyFor(pos[p]);
                
                // Stage 2) Translate the Point into Pixel Space
                Point2D xyPixelPoint = skyToPixel.transform(xySkyPoint, null);
                
                g2.draw(new Line2D.Double(xyPixelPoint, xyPixelPoint));
            }
        }
    }
    

    /**
     * Inverts the two drawing stages: pixel to projected sky x/y through the inverse of
     * skyToPixel, then the projector's inverse to a sky position; throws if skyToPixel cannot be
     * inverted, as when its scale is zero.
     */
    SphericalPosition calculatePositionFor (int x, int y) throws NoninvertibleTransformException {
        // Step 1) Find sky position X,Y (near center of globe) for this pixel location
        Point2D skyPos = skyToPixel.inverseTransform(new Point2D.Double(x, y), null); 
        
        // Step 2) Calculate the coordinates for that X,Y (near center of globe) position
        return projector.getLatLonFor(skyPos);
    }

    /**
     * Emits one circle area per visible source, with center and radius rounded to whole pixels and
     * a mouse-over call to writeText carrying the source's HTML as a single-quoted script string;
     * the map name is attribute-escaped for both id and name.
     */
    public StringBuilder toHtmlImageMap(String mapName) {
        // Refresh the visible sources if the source list changed
        if (sourceListChanged) {
            updateAndApplySourceFilter();
        }
        
        String EOL = StringUtil.EOL;
        StringBuilder buff = new StringBuilder();
        
        String mapNameAttr = escapeAttribute(mapName);
        buff.append("<map id=\"").append(mapNameAttr).append("\" name=\"").append(mapNameAttr).append("\">").append(EOL);
        for (SourceWrapper s : sourceCircles.keySet()) {
            Circle c = sourceCircles.get(s);
            Point2D center = c.getCenter();
            
            buff.append("  <area shape=\"circle\" coords=\"");
            buff.append(Math.round(center.getX())).append(',');
            buff.append(Math.round(center.getY())).append(',');
            buff.append(Math.round(c.getRadius())).append('"');
            buff.append(" nohref=\"true\"").append(EOL);
            buff.append("        onMouseOver=\"").append("writeText").append("('");
            fillSourceInfo(s, buff);
            buff.append("')\"");
            buff.append("/>").append(EOL);
        }
        buff.append("</map>").append(EOL);
        
        return buff;
    }

    /**
     * Appends name, aliases, position, uncertainties, flux densities, velocities and image links
     * to the shared buffer; only the name and aliases go through escapeScriptText, while the other
     * values are appended as their own text.
     */
    private void fillSourceInfo(SourceWrapper sw, StringBuilder buff) {
        Source s = sw.source;
        buff.append("<h2>").append(escapeScriptText(s.getName())).append("</h2>");
        if (s.getAliases().size() > 0) {
            buff.append("<i>Aliases:</i>");
            for (String alias : s.getAliases()) {
                buff.append(' ').append(escapeScriptText(alias));
            }
            buff.append("<br/>");
        }
        
        SkyPosition pos = s.getPosition();
        
        String lonAbbr = pos.getCoordinateSystem().getAbbreviationForLongitude();
        buff.append("<i>").append(lonAbbr).append(":</i> ");
        buff.append(pos.getLongitude().toStringHms(3, 3));
        buff.append("<br/>");
        
        String latAbbr = pos.getCoordinateSystem().getAbbreviationForLatitude();
        buff.append("<i>").append(latAbbr).append(":</i> ");
        buff.append(pos.getLatitude().toStringDmsHtml(3, 3)).append("<br/>");
        
        // Escape the last single quote, since this will be javascript inside
        // a tag attribute inside a document.write() call.
        buff.insert(buff.lastIndexOf("&#x0027"), '\\');
        
        buff.append("<i>Uncertainties (mas):</i>").append(" ");
        buff.append(lonAbbr).append(" ");
        // Uncertainties are shown in milli-arcseconds whatever their stored units.
        buff.append(pos.getLongitudeUncertainty().toUnits(ArcUnits.MILLI_ARC_SECOND));
        buff.append(", ");
        buff.append(latAbbr).append(" ");
        buff.append(pos.getLatitudeUncertainty().toUnits(ArcUnits.MILLI_ARC_SECOND));
        buff.append("<br/>");
        
        buff.append("<i>Flux Densities:</i>").append("<br/>");
        Subsource ss = s.getCentralSubsource();
        List<SourceBrightness> sbs = ss.getBrightnesses();
        boolean foundSb = false;
        for (SourceBrightness sb : sbs) {
            // File-based brightnesses are skipped; foundSb records whether any other entry was
            // written, so "No Information" appears only when none was.
            if (sb instanceof FileBasedBrightness) continue;
            
            buff.append("&nbsp;&nbsp;");
            buff.append(sb.getTotalFluxDensity());
            buff.append(" (").append(sb.getValidFrequency()).append(")<br/>");
            
            foundSb = true;
        }
        if (!foundSb) buff.append("&nbsp;&nbsp;No Information<br/>");
        
        buff.append("<i>Velocities:</i>").append("<br/>");
        List<SourceVelocity> svs = ss.getVelocities();
        if (svs.size() == 0) buff.append("&nbsp;&nbsp;No Information<br/>");
        else {
            for (SourceVelocity sv : svs) {
                buff.append("&nbsp;&nbsp;");
                buff.append(sv.getRadialVelocity());
                buff.append(" (").append(sv.getValidFrequency()).append(")<br/>");
            }
        }
        
        buff.append("<i>Images:</i>").append("<br/>");
        List<SourceImageLink> images = s.getImageLinks();
        if (images.size() == 0) buff.append("&nbsp;&nbsp;None<br/>");
        else {
            for (SourceImageLink image : images) {
                // Entity-ize the double quotes so they don't end the attribute.
                String anchor = image.toHtmlAnchor().replaceAll("\"", "&quot;");
                buff.append("&nbsp;&nbsp;").append(anchor).append("<br/>");
            }
        }
    }

    // Encodes plain text for use inside a double-quoted HTML attribute.
    private static String escapeAttribute(String text) {
        // Null gives an empty string; each of the five characters special inside a quoted
        // attribute becomes its entity.
        if (text == null) return "";
        StringBuilder sb = new StringBuilder(text.length());
        for (char ch : text.toCharArray()) {
            switch (ch) {
                case '&':  sb.append("&amp;");  break;
                case '<':  sb.append("&lt;");   break;
                case '>':  sb.append("&gt;");   break;
                case '"':  sb.append("&quot;"); break;
                case '\'': sb.append("&#39;");  break;
                default:   sb.append(ch);
            }
        }
        return sb.toString();
    }

    // Encodes plain text so that it shows as text when written as HTML from
    // a single-quoted javascript string inside a double-quoted tag attribute.
    private static String escapeScriptText(String text) {
        // Null gives an empty string; the output goes through two decoding passes, as explained
        // below.
        if (text == null) return "";
        StringBuilder sb = new StringBuilder(text.length());
        for (char ch : text.toCharArray()) {
            switch (ch) {
                case '&':  sb.append("&amp;amp;");  break;
                case '<':  sb.append("&amp;lt;");   break;
                case '>':  sb.append("&amp;gt;");   break;
                case '"':  sb.append("&amp;quot;"); break;
                // Each entity is encoded twice because it is decoded twice: once when the
                // attribute is parsed and again when the javascript string is written as HTML. For
                // example, '<' becomes "&amp;lt;", the attribute yields "&lt;", and the page shows
                // "<".
                case '\'': sb.append("&amp;#39;");  break;
                // A backslash is encoded as well, so it cannot begin an escape sequence inside the
                // script string.
                case '\\': sb.append("&amp;#92;");  break;
                default:
                    // Control characters and the line and paragraph separators become numeric
                    // entities, e.g. a newline becomes &amp;#10;, since raw they would break the
                    // script string literal.
                    if (ch < 0x20 || ch == '\u2028' || ch == '\u2029') {
                        sb.append("&amp;#").append((int)ch).append(';');
                    } else {
                        sb.append(ch);
                    }
            }
        }
        return sb.toString();
    }
}
