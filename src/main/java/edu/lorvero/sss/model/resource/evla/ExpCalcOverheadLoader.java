/*
 * Reads an XML table of time factors, keyed by receiver band and then by array configuration, into
 * nested enum maps and answers lookups from them. loadFrom streams the file through a SAX handler.
 * For each band element, the handler builds a fresh configuration map from every attribute except
 * "name" and stores it under that band. getOverheadFactor then reads from the same shared map, so
 * it returns zero until loadFrom has run. A later load replaces the maps of the bands it lists and
 * keeps the maps of any others.
 */
package edu.lorvero.sss.model.resource.evla;

import edu.lorvero.sss.model.resource.ReceiverBand;
import edu.lorvero.sss.model.resource.TelescopeConfiguration;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URL;
import java.util.EnumMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Loads the factors by which EvlaExposureCalculator multiplies the time on source to get the
 * total time, per receiver band and array configuration.  The file lists them as
 * <pre>
 * &lt;expCalcOverheads&gt;
 *   &lt;band name="EVLA_L" A="1.30" B="1.30" C="1.25" D="1.25"/&gt; ...
 * &lt;/expCalcOverheads&gt;
 * </pre>
 */
public class ExpCalcOverheadLoader
{
    /**
     * Bands never loaded have no entry here, and getOverheadFactor turns that absence into zero.
     */
    private Map<ReceiverBand, Map<TelescopeConfiguration, BigDecimal>> factors =
        new EnumMap<ReceiverBand, Map<TelescopeConfiguration, BigDecimal>>( ReceiverBand.class );

    /**
     * Reads the factors from the given XML file.
     */
    public void loadFrom( URL source ) throws IOException, SAXException, ParserConfigurationException
    {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // With both external-entity features off, the parser does not fetch outside resources
        // named in the file's DOCTYPE.
        factory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
        factory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
        // The finally block closes this stream, so it is released even when the handler throws a
        // SAXException for an unknown band, configuration or element.
        InputStream in = source.openStream();
        try
        {
            factory.newSAXParser().parse( in, new DefaultHandler()
            {
                @Override
                public void startElement( String uri, String localName, String qName, Attributes atts )
                    throws SAXException
                {
                    // Elements are matched by qName, so a prefixed name such as "x:band" is not
                    // recognized and falls through to the exception below.
                    if( qName.equals( "band" ) )
                    {
                        // The band's name attribute is required to map to a ReceiverBand, or the
                        // whole load fails.
                        ReceiverBand band = ReceiverBand.fromString( atts.getValue( "name" ) );
                        if( band == null )
                        { throw new SAXException( "Unknown band '" + atts.getValue( "name" ) + "'." ); }
                        Map<TelescopeConfiguration, BigDecimal> byCfg =
                            new EnumMap<TelescopeConfiguration, BigDecimal>( TelescopeConfiguration.class );
                        for( int i = 0; i < atts.getLength(); i++ )
                        {
                            // Every attribute other than name is taken as a configuration. For
                            // example, A="1.30" stores 1.30 under whatever
                            // TelescopeConfiguration.fromString returns for "A".
                            if( atts.getQName( i ).equals( "name" ) ) { continue; }
                            TelescopeConfiguration cfg = TelescopeConfiguration.fromString( atts.getQName( i ) );
                            if( cfg == null )
                            { throw new SAXException( "Unknown configuration '" + atts.getQName( i ) + "'." ); }
                            // Non-numeric text makes the BigDecimal constructor throw
                            // NumberFormatException, which is not turned into a SAXException here.
                            byCfg.put( cfg, new BigDecimal( atts.getValue( i ) ) );
                        }
                        // A second band element with the same name replaces this map rather than
                        // merging with it.
                        factors.put( band, byCfg );
                    }
                    else if( !qName.equals( "expCalcOverheads" ) )
                    { throw new SAXException( "Unrecognized element '" + qName + "' found in data stream." ); }
                }
            } );
        }
        finally
        {
            in.close();
        }
    }

    /**
     * @return the total-to-on-source time factor for the configuration and band, or zero if none
     * was loaded
     */
    public BigDecimal getOverheadFactor( TelescopeConfiguration cfg, ReceiverBand band )
    {
        Map<TelescopeConfiguration, BigDecimal> byCfg = factors.get( band );
        // Both a missing band and a missing configuration fall through to ZERO, so this method
        // never returns null.
        BigDecimal factor = ( byCfg == null ) ? null : byCfg.get( cfg );
        return ( factor == null ) ? BigDecimal.ZERO : factor;
    }
}
