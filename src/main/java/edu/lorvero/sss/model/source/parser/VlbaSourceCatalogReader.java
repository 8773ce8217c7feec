package edu.lorvero.sss.model.source.parser;

import edu.lorvero.sss.astronomy.SimpleSkyPosition;
import edu.lorvero.sss.astronomy.SkyPosition;
import edu.lorvero.sss.measure.ArcUnits;
import edu.lorvero.sss.measure.FluxDensityUnits;
import edu.lorvero.sss.measure.Frequency;
import edu.lorvero.sss.measure.Latitude;
import edu.lorvero.sss.measure.Longitude;
import edu.lorvero.sss.model.source.BrightnessDistribution;
import edu.lorvero.sss.model.source.Source;
import edu.lorvero.sss.model.source.SourceBrightness;
import edu.lorvero.sss.model.source.SourceCatalog;
import edu.lorvero.sss.model.source.SourceCatalogEntry;
import edu.lorvero.sss.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads a VLBA calibrator catalog from its text form. A line starting with '#' is a note of the
 * catalog, a blank line is skipped, and every other line is one source of eleven fields separated
 * by white space:
 * <pre>
 * name J2000-name RA(hh:mm:ss) Dec(dd:mm:ss) RA-error(mas) Dec-error(mas) reference
 *      S-total(Jy) S-unresolved(Jy) X-total(Jy) X-unresolved(Jy)
 * 0003-066 J0006-0623 00:06:13.892888 -06:23:35.33530 0.29 0.56 VCS1 0.90 0.70 2.10 1.50
 * </pre>
 * The J2000 name becomes an alias and the reference the user-defined value "Reference". Each
 * band whose fluxes are not "-" gives a point brightness over that band (S: 2.0-2.4 GHz, X:
 * 8.2-8.6 GHz), the unresolved flux being its peak and the other its total flux density.
 * <p>
 * The sources read are sorted against the catalog given to read: added (not in it), modified
 * (another position or other fluxes than it holds now) and removed (only in it).
 */
public class VlbaSourceCatalogReader
{
    private static final String[] BAND_CENTERS = {"2.2", "8.4"};
    private static final Frequency BAND_WIDTH = new Frequency("0.4");

    private String origin = "";
    private StringBuilder errors = new StringBuilder();
    private SourceCatalog catalog;
    private List<Source> addedSources = new ArrayList<Source>();
    private List<Source> modifiedSources = new ArrayList<Source>();
    private List<Source> removedSources = new ArrayList<Source>();

    /**
     * The origin of information given to every source and position read.
     */
    public void setOriginOfSourceInformation(String origin)
    {
        this.origin = origin;
    }

    /**
     * Reads a new catalog from the input and sorts its sources against the current catalog, which
     * may be null: then every source is added. Lines that cannot be read are skipped.
     *
     * @return false if a line could not be read; getErrors() tells which.
     */
    public boolean read(InputStream input, SourceCatalog current) throws IOException
    {
        errors = new StringBuilder();
        catalog = new SourceCatalog();
        addedSources.clear();
        modifiedSources.clear();
        removedSources.clear();
        Map<String, Source> currentSources = byName(current);
        Map<String, Source> readSources = new HashMap<String, Source>();

        LineNumberReader reader = new LineNumberReader(new InputStreamReader(input, "UTF-8"));
        try
        {
            for (String line = reader.readLine(); line != null; line = reader.readLine())
            {
                line = line.trim();
                if (line.startsWith("#"))
                {
                    catalog.getNotes().add(line.substring(1).trim());
                }
                else if (line.length() > 0)
                {
                    try
                    {
                        Source source = parseSource(line.split("\\s+"));
                        String key = source.getName().toUpperCase();
                        if (readSources.containsKey(key))
                        {
                            throw new IllegalArgumentException("source " + source.getName() + " is listed twice");
                        }
                        readSources.put(key, source);
                        catalog.addItem(source);
                        Source was = currentSources.get(key);
                        if (was == null)
                        {
                            addedSources.add(source);
                        }
                        else if (differ(was, source))
                        {
                            modifiedSources.add(source);
                        }
                    }
                    catch (RuntimeException ex)
                    {
                        errors.append("Line ").append(reader.getLineNumber()).append(": ")
                              .append(ex.getMessage()).append(": ").append(line).append(StringUtil.EOL);
                    }
                }
            }
        }
        finally
        {
            reader.close();
        }
        for (Map.Entry<String, Source> was : currentSources.entrySet())
        {
            if (!readSources.containsKey(was.getKey()))
            {
                removedSources.add(was.getValue());
            }
        }
        return errors.length() == 0;
    }

    private Source parseSource(String[] fields)
    {
        if (fields.length != 11)
        {
            throw new IllegalArgumentException("expected 11 fields, found " + fields.length);
        }
        Source source = new Source(fields[0]);
        source.setOriginOfInformation(origin);
        source.getAliases().add(fields[1]);

        SimpleSkyPosition position = new SimpleSkyPosition();
        position.setLongitude(Longitude.parse(fields[2]));
        position.setLatitude(Latitude.parse(fields[3]));
        position.setLongitudeUncertainty(new Longitude(fields[4], ArcUnits.MILLI_ARC_SECOND));
        position.setLatitudeUncertainty(new Latitude(fields[5], ArcUnits.MILLI_ARC_SECOND));
        position.setOriginOfInformation(origin);
        source.getCentralSubsource().setPosition(position);
        source.getUserDefinedValues().put("Reference", fields[6]);

        for (int band = 0; band < BAND_CENTERS.length; band++)
        {
            String total = fields[7 + 2 * band];
            String unresolved = fields[8 + 2 * band];
            if (!total.equals("-") || !unresolved.equals("-"))
            {
                SourceBrightness brightness = SourceBrightness.createBrightness(BrightnessDistribution.POINT);
                brightness.getTotalFluxDensity().set(new BigDecimal(total.equals("-") ? unresolved : total), FluxDensityUnits.JANSKY);
                brightness.getPeakFluxDensity().set(new BigDecimal(unresolved.equals("-") ? total : unresolved), FluxDensityUnits.JANSKY);
                brightness.getValidFrequency().setCenterAndWidth(new Frequency(BAND_CENTERS[band]), BAND_WIDTH);
                source.getCentralSubsource().getBrightnesses().add(brightness);
            }
        }
        return source;
    }

    /**
     * True if the read source has another position than the current one holds now, or a flux
     * that none of its brightnesses valid now has.
     */
    private static boolean differ(Source current, Source read)
    {
        Date now = new Date();
        SkyPosition was = current.getPosition();
        SkyPosition is = read.getPosition();
        if (!was.getLongitude(now).equals(is.getLongitude(now)) || !was.getLatitude(now).equals(is.getLatitude(now)))
        {
            return true;
        }
        for (SourceBrightness b : read.getCentralSubsource().getBrightnesses())
        {
            boolean held = false;
            for (SourceBrightness c : current.getCentralSubsource().getBrightnesses())
            {
                held |= c.isValidFor(now) && c.getValidFrequency().equals(b.getValidFrequency())
                        && c.getPeakFluxDensity().equals(b.getPeakFluxDensity())
                        && c.getTotalFluxDensity().equals(b.getTotalFluxDensity());
            }
            if (!held)
            {
                return true;
            }
        }
        return false;
    }

    private static Map<String, Source> byName(SourceCatalog current)
    {
        Map<String, Source> sources = new HashMap<String, Source>();
        if (current != null)
        {
            for (SourceCatalogEntry entry : current.getItems())
            {
                if (entry instanceof Source)
                {
                    sources.put(entry.getName().toUpperCase(), (Source)entry);
                }
            }
        }
        return sources;
    }

    /**
     * The lines that the last read could not read, one a line.
     */
    public StringBuilder getErrors()
    {
        return errors;
    }

    /**
     * The catalog of the last read, or null before the first.
     */
    public SourceCatalog getCatalog()
    {
        return catalog;
    }

    public List<Source> getAddedSources()
    {
        return addedSources;
    }

    public List<Source> getModifiedSources()
    {
        return modifiedSources;
    }

    public List<Source> getRemovedSources()
    {
        return removedSources;
    }
}
