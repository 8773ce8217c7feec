package edu.lorvero.sss.model.resource.evla;

import edu.lorvero.sss.math.LinearInterpolator;
import edu.lorvero.sss.model.resource.ReceiverBand;

import java.awt.geom.Point2D;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.EnumMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Loads the system temperatures (K) and antenna aperture efficiencies of each receiver band, as
 * functions of frequency (MHz), for EvlaExposureCalculator.  The file lists them as
 * <pre>
 * &lt;sefds&gt;
 *   &lt;band name="EVLA_L"&gt; &lt;point MHz="1500" tsys="26" apEff="0.45"/&gt; ... &lt;/band&gt; ...
 * &lt;/sefds&gt;
 * </pre>
 */
public class SefdLoader
{
    private Map<ReceiverBand, LinearInterpolator> systemTemps =
        new EnumMap<ReceiverBand, LinearInterpolator>( ReceiverBand.class );
    private Map<ReceiverBand, LinearInterpolator> antennaApEffs =
        new EnumMap<ReceiverBand, LinearInterpolator>( ReceiverBand.class );

    /**
     * Reads the tables from the given XML file.
     */
    public void loadFrom( URL source ) throws IOException, SAXException, ParserConfigurationException
    {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
        factory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
        InputStream in = source.openStream();
        try
        {
            factory.newSAXParser().parse( in, new DefaultHandler()
            {
                private ReceiverBand band;

                @Override
                public void startElement( String uri, String localName, String qName, Attributes atts )
                    throws SAXException
                {
                    if( qName.equals( "band" ) )
                    {
                        band = ReceiverBand.fromString( atts.getValue( "name" ) );
                        if( band == null )
                        { throw new SAXException( "Unknown band '" + atts.getValue( "name" ) + "'." ); }
                        systemTemps.put( band, new LinearInterpolator() );
                        antennaApEffs.put( band, new LinearInterpolator() );
                    }
                    else if( qName.equals( "point" ) && band != null )
                    {
                        double mhz = parse( atts, "MHz" );
                        systemTemps.get( band ).addPoint( new Point2D.Double( mhz, parse( atts, "tsys" ) ) );
                        antennaApEffs.get( band ).addPoint( new Point2D.Double( mhz, parse( atts, "apEff" ) ) );
                    }
                    else if( !qName.equals( "sefds" ) )
                    { throw new SAXException( "Unrecognized element '" + qName + "' found in data stream." ); }
                }
            } );
        }
        finally
        {
            in.close();
        }
    }

    private static double parse( Attributes atts, String name ) throws SAXException
    {
        try
        {
            return Double.parseDouble( atts.getValue( name ) );
        }
        catch( Exception ex )
        {
            throw new SAXException( "Could not parse " + name + " '" + atts.getValue( name ) + "' as a number." );
        }
    }

    /**
     * @return system temperature (K) by frequency (MHz) for the band, or null if the file has none
     */
    public LinearInterpolator getSystemTemps( ReceiverBand band )
    { return systemTemps.get( band ); }

    /**
     * @return antenna aperture efficiency by frequency (MHz) for the band, or null if the file has none
     */
    public LinearInterpolator getAntennaApEffs( ReceiverBand band )
    { return antennaApEffs.get( band ); }
}
