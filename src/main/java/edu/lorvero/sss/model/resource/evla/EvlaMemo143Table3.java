package edu.lorvero.sss.model.resource.evla;

import edu.lorvero.sss.measure.Frequency;
import edu.lorvero.sss.measure.FrequencyUnits;
import edu.lorvero.sss.util.LookupTable;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URL;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Implements EVLA Memo 143 Table 3.  A total opacity at 22 Ghz (zenith)
 * corresponds to a PWV of 136.47*tau22Ghz - 1.71 mm.
 * <br><br>
 * The opacity at a table frequency is 0.001 * (A + B * PWV), which this
 * class computes for the argument frequency, interpolating between table
 * entries.
 */
public class EvlaMemo143Table3
{
    private static final Logger LOG = Logger.getLogger(EvlaMemo143Table3.class);

    private static final String TABLE_FILE_NAME = "evlaMemo143Table3.xml";
    private EvlaMemo143Table3Loader tableLoader;
    private double zenithTau22GHz; //(total opacity at 22 Ghz)

    
    
    /**
     * Loads the table and uses 0.158 for zenithTau22GHz until you tell it
     * something else.
     */
    public EvlaMemo143Table3()
    {
        loadTable();
        // With the default of 0.158, the PWV is 136.47 * 0.158 - 1.71, about 19.85 mm.
        zenithTau22GHz = 0.158;
    }
    
    
    /**
     * Sets the total opacity at 22Ghz (zenith).
     */
    public void setZenithOpacityAt22GHz (double newTau22)
    {
        zenithTau22GHz = newTau22;
    }
    
    
    /**
     * Returns the total opacity at 22Ghz (zenith).
     */
    public double getZenithOpacityAt22GHz()
    {
        return zenithTau22GHz;
    }
    
    
    /**
     * computes the mm of precipitable water vapor, given the value of
     * tau22GHz, which doesn't have to be set by you... you can if you want.
     * @return mm of PWV.
     */
    public double getMmPreciptableWaterVapor()
    {
        // A tau below about 0.0125 (1.71 / 136.47) gives a negative PWV, and that value is passed
        // on as is.
        return 136.47 * zenithTau22GHz - 1.71;
    }


    /**
     * gets the total opacity at the requested frequency f, linearly
     * interpolated between the nearest entries of table 3.
     * @param f a frequency
     * @return tau at f, or 1.0 if the table could not be loaded.
     */
    public double getOpacity (Frequency f)
    {
        // A failed load is retried on every call; while it keeps failing, the method returns 1.0
        // rather than throwing.
        if (null == tableLoader) loadTable();
        if (null == tableLoader) return 1.0;
        
        double opacity = 1.0;
        double pwv = getMmPreciptableWaterVapor();
        double MHz = f.toUnits(FrequencyUnits.MEGAHERTZ).doubleValue();

        // A frequency below the lowest key takes the lowest entry's opacity, and one above the
        // highest key takes the highest entry's. Nothing is extrapolated.
        Double lowMHz = tableLoader.A.getLargestKeyLessThanOrEqualTo(MHz);
        Double highMHz = tableLoader.A.getSmallestKeyGreaterThan(MHz);

        if (null == lowMHz) {
            
            // then return a value from the high end of the map
            opacity = calcOpacity(highMHz, pwv);

        } else if (null == highMHz || 0 == lowMHz.compareTo(MHz)) {
            
            // then return a value from the low end of the map
            opacity = calcOpacity(lowMHz, pwv);

        } else {
            
            // if you got here, then both low and high are used in this
            // interpolation.
            double valueFromLowMHz = calcOpacity(lowMHz, pwv);
            double valueFromHighMHz = calcOpacity(highMHz, pwv);
            double keyDiff = highMHz - lowMHz;
            double lowDiff = MHz - lowMHz;
            double highDiff = highMHz - MHz;
            // This is a linear blend weighted by distance. For example, keys of 1000 and 2000 MHz
            // with opacities of 0.01 and 0.03 give (0.01*750 + 0.03*250) / 1000 = 0.015 at 1250
            // MHz.
            opacity =
                (valueFromLowMHz * highDiff + valueFromHighMHz * lowDiff) /
                    keyDiff;
            
        }
        
        return opacity;
    }

    
    /**
     * @return an ordered map from all of the frequencies and opacities at
     * each frequency point for the frequencies in table 3.
     */
    public SortedMap<Frequency, Double> getOpacities()
    {
        TreeMap<Frequency, Double> opacities = new TreeMap<Frequency, Double>();
        if (null == tableLoader) loadTable();
        if (null == tableLoader) return opacities;
        double pwv = getMmPreciptableWaterVapor();
        
        for (Double MHz : tableLoader.A.getKeySet()) {
            Frequency f = new Frequency(BigDecimal.valueOf(MHz),
                    FrequencyUnits.MEGAHERTZ);
            opacities.put(f, calcOpacity(MHz, pwv));
        }

        return opacities;
    }
    
    
    /**
     * @param tableKey is frequency MHz (remember that the key values
     *                 come from table 3's first column, which is in MHz).
     * @param pwv is written in EVLA memo #143 as mm, which is precipitatable
     *        water vapor; this must be mm.
     * @return the estimated opacity
     */
    private double calcOpacity (double tableKey, double pwv)
    {
        // The key must be present in both A and B; the loader puts every entry's MHz into both.
        // For example, A = 20, B = 5 and a PWV of 10 mm give 0.001 * (20 + 50) = 0.07.
        double A = tableLoader.A.get(tableKey);
        double B = tableLoader.B.get(tableKey);
        
        // the table's values are scaled by 1000.
        return .001 * (A + B * pwv);
    }

    
    /**
     * loads up the XML table
     */
    private void loadTable ()
    {
        try {
            // getResource looks the name up next to this class. A missing file gives a null URL,
            // and the exception that follows is caught below, leaving tableLoader null.
            tableLoader =
                new EvlaMemo143Table3Loader(this.getClass().getResource(TABLE_FILE_NAME));
        } catch (Exception ex) {
            LOG.warn("Unable to load Table 3 of EVLA Memo 143 "
            + TABLE_FILE_NAME, ex);
        }
    }
    
    
    /**
     * Utility class who's job is to load the table data into a common data
     * structure for ongoing reference on demand.
     */
    private class EvlaMemo143Table3Loader extends DefaultHandler
    {
        LookupTable<Double, Double> A = new LookupTable<Double, Double>();
        LookupTable<Double, Double> B = new LookupTable<Double, Double>();


        EvlaMemo143Table3Loader (URL source) throws IOException,
                SAXException, ParserConfigurationException
        {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // With external entities turned off, the parser reads only the content of the resource
            // itself.
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            SAXParser parser = factory.newSAXParser();
            parser.parse(source.openStream(), this);
        }
        
        
        @Override
        public void startElement(String uri, String localName, String qName,
                Attributes attributes) throws SAXException
        {
            if (qName.equals("evlaMemo143Table3")) {
                
                // The root element empties both tables, so a parse starts from nothing.
                A.clear();
                B.clear();
                
            } else if (qName.equals("entry")) {

                double MHz;
                
                try {
                    // A missing attribute reaches parseDouble as null and throws; every parse
                    // failure becomes a SAXException that aborts the whole load.
                    MHz = Double.parseDouble(attributes.getValue("MHz"));
                } catch (Exception ex) {
                    throw new SAXException ("Could not parse MHz '" +
                            attributes.getValue("MHz") + "' as a number.");
                }
                
                try {
                    double a = Double.parseDouble(attributes.getValue("A"));
                    A.put(MHz, a);
                } catch (Exception ex) {
                    throw new SAXException ("Could not parse A '" +
                            attributes.getValue("A") + "' as a number.");
                }
                
                try {
                    double b = Double.parseDouble(attributes.getValue("B"));
                    B.put(MHz, b);
                } catch (Exception ex) {
                    throw new SAXException ("Could not parse B '" +
                            attributes.getValue("B") + "' as a number.");
                }
                
            } else {
                
                // Any unknown element aborts the load, so the constructor throws and no partial
                // table is kept.
                throw new SAXException ("Unrecognized element '" + qName +
                                        "' found in data stream.");
            }
        }
    }
}
