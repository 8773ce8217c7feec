package edu.lorvero.sss.model.source;

import edu.lorvero.sss.astronomy.StokesParameter;
import edu.lorvero.sss.measure.Frequency;

import java.net.URL;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * A link to an image of a source, with the frequency and polarization of the image.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class SourceImageLink implements Cloneable
{
    private String displayName;
    private URL imageLocation;
    private Frequency frequency;
    private StokesParameter polarization;
    private String comments;

    public void setDisplayName(String newName)
    {
        displayName = newName;
    }

    public void setImageLocation(URL newLocation)
    {
        imageLocation = newLocation;
    }

    public void setFrequency(Frequency newFrequency)
    {
        frequency = newFrequency;
    }

    public void setPolarization(StokesParameter newPolarization)
    {
        polarization = newPolarization;
    }

    public void setComments(String newComments)
    {
        comments = newComments;
    }

    /**
     * Returns an HTML anchor that links to the image and shows its display name.
     */
    public String toHtmlAnchor()
    {
        return "<a href=\"" + imageLocation + "\">" + displayName + "</a>";
    }

    /**
     * The copy has its own frequency; the URL, which cannot change, is shared.
     */
    @Override
    public SourceImageLink clone()
    {
        try
        {
            SourceImageLink clone = (SourceImageLink)super.clone();
            clone.frequency = (frequency == null) ? null : frequency.clone();
            return clone;
        }
        catch (CloneNotSupportedException ex)
        {
            throw new RuntimeException(ex);
        }
    }
}
