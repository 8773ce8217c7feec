package edu.lorvero.sss.model.source.parser;

import edu.lorvero.sss.measure.FluxDensityUnits;
import edu.lorvero.sss.measure.Frequency;
import edu.lorvero.sss.model.RepositoryException;
import edu.lorvero.sss.model.source.BrightnessDistribution;
import edu.lorvero.sss.model.source.Source;
import edu.lorvero.sss.model.source.SourceBrightness;
import edu.lorvero.sss.model.source.SourceCatalog;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the HTML table of the 2007a astrometric catalog. Each table row (tr) with data cells (td)
 * is one source: the first cell holds its name, the second and third its S-band (2.3 GHz) and
 * X-band (8.6 GHz) flux densities in Jy (empty or "-" when unknown), and every link (a href) in
 * the row is a link for the source. The table is read when the reader is made, from the URL of the
 * system property "astro2007a.url", or from the catalog's own address.
 */
public class Astro2007aHtmlTableReader
{
    private static final String TABLE_URL = "http://calibrators.example/astro/2007a_astro.html";
    private static final String[] BAND_CENTERS = {"2.3", "8.6"};
    private static final Frequency BAND_WIDTH = new Frequency("0.4");
    private static final int FLAGS = Pattern.CASE_INSENSITIVE | Pattern.DOTALL;
    private static final Pattern ROW = Pattern.compile("<tr[^>]*>(.*?)</tr>", FLAGS);
    private static final Pattern CELL = Pattern.compile("<td[^>]*>(.*?)</td>", FLAGS);
    private static final Pattern LINK = Pattern.compile("<a\\s[^>]*href\\s*=\\s*\"([^\"]*)\"", FLAGS);

    private Map<String, List<String>> fluxes = new HashMap<String, List<String>>();
    private Map<String, List<URL>> links = new HashMap<String, List<URL>>();

    public Astro2007aHtmlTableReader() throws IOException
    {
        URL table = new URL(System.getProperty("astro2007a.url", TABLE_URL));
        String html;
        InputStream input = table.openStream();
        try
        {
            Scanner scanner = new Scanner(input, "UTF-8").useDelimiter("\\A");
            html = scanner.hasNext() ? scanner.next() : "";
        }
        finally
        {
            input.close();
        }
        Matcher row = ROW.matcher(html);
        while (row.find())
        {
            List<String> cells = new ArrayList<String>();
            Matcher cell = CELL.matcher(row.group(1));
            while (cell.find())
            {
                cells.add(cell.group(1).replaceAll("<[^>]*>", "").trim());
            }
            if (cells.size() < 3)
            {
                continue;
            }
            String name = cells.get(0).toUpperCase();
            fluxes.put(name, cells.subList(1, 3));
            List<URL> rowLinks = new ArrayList<URL>();
            Matcher link = LINK.matcher(row.group(1));
            while (link.find())
            {
                rowLinks.add(new URL(table, link.group(1)));
            }
            links.put(name, rowLinks);
        }
    }

    /**
     * Adds to the source a point brightness for each band whose flux density the table holds.
     */
    public void addFileBrightnessesTo(Source source)
    {
        List<String> row = fluxes.get(source.getName().toUpperCase());
        for (int band = 0; row != null && band < BAND_CENTERS.length; band++)
        {
            String flux = row.get(band);
            if (flux.length() > 0 && !flux.equals("-"))
            {
                SourceBrightness brightness = SourceBrightness.createBrightness(BrightnessDistribution.POINT);
                brightness.getPeakFluxDensity().set(new BigDecimal(flux), FluxDensityUnits.JANSKY);
                brightness.getTotalFluxDensity().set(new BigDecimal(flux), FluxDensityUnits.JANSKY);
                brightness.getValidFrequency().setCenterAndWidth(new Frequency(BAND_CENTERS[band]), BAND_WIDTH);
                source.getCentralSubsource().getBrightnesses().add(brightness);
            }
        }
    }

    public void addFileBrightnessesTo(SourceCatalog catalog) throws RepositoryException
    {
        for (Source source : catalog.getSources())
        {
            addFileBrightnessesTo(source);
        }
    }

    /**
     * Adds to the source the links of its row that it does not hold yet.
     */
    public void addLinksTo(Source source)
    {
        List<URL> rowLinks = links.get(source.getName().toUpperCase());
        if (rowLinks != null)
        {
            for (URL link : rowLinks)
            {
                // URLs are compared by their text: URL.equals may look up host names
                boolean held = false;
                for (URL sourceLink : source.getLinks())
                {
                    held |= sourceLink.toString().equals(link.toString());
                }
                if (!held)
                {
                    source.getLinks().add(link);
                }
            }
        }
    }

    public void addLinksTo(SourceCatalog catalog) throws RepositoryException
    {
        for (Source source : catalog.getSources())
        {
            addLinksTo(source);
        }
    }
}
