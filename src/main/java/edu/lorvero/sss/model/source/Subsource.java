/*
 * Models one named part of a source: a sky position plus lists of velocities and brightnesses,
 * each valid over ranges of frequency, time or polarization. Brightness and velocity lookups
 * filter those lists. The Doppler methods treat the first velocity entry as the source's motion,
 * add the observer's motion for a given place and time, and scale a rest frequency by the
 * resulting factor. cloneSource makes deep copies that carry no id or row version, equality
 * compares position and list contents only, and natural ordering sorts by name with any subsource
 * named CENTER first.
 */
package edu.lorvero.sss.model.source;

import edu.lorvero.sss.astronomy.CoordinateConversionException;
import edu.lorvero.sss.astronomy.EphemerisTable;
import edu.lorvero.sss.astronomy.Orbit;
import edu.lorvero.sss.astronomy.PolynomialPosition;
import edu.lorvero.sss.astronomy.PolynomialPositionTable;
import edu.lorvero.sss.astronomy.SimpleSkyPosition;
import edu.lorvero.sss.astronomy.SkyPosition;
import edu.lorvero.sss.astronomy.SolarSystemBodyPosition;
import edu.lorvero.sss.astronomy.StokesParameter;
import edu.lorvero.sss.astronomy.VelocityConvention;
import edu.lorvero.sss.astronomy.VelocityFrame;
import edu.lorvero.sss.geom.EarthPosition;
import edu.lorvero.sss.measure.Frequency;
import edu.lorvero.sss.measure.LinearVelocity;
import edu.lorvero.sss.model.ModelUtility;
import edu.lorvero.sss.model.ValueEquality;
import edu.lorvero.sss.util.Identifiable;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementRefs;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

@XmlType(propOrder = {"position", "velocities", "brightnesses"})
public class Subsource
implements Identifiable, Cloneable, Comparable<Subsource>, ValueEquality<Subsource>
{
    // Default name. setName ignores null or empty input, so the name is never null and compareTo
    // can use it directly.
    private static final String NO_NAME = "None";
    
    // Stored as a primitive long; getId boxes it and setId unboxes its argument.
    @XmlAttribute
    private long id;

    private String name;
    private SkyPosition position;
    private List<SourceVelocity> velocities;
    private List<SourceBrightness> brightnesses;
    // Null until a row version is assigned, and set back to null by clearId and on cloning.
    private Long rowVersion = null;

    public Subsource()
    {
        // The lists are created before initialize, so reset and later lookups always find non-null
        // lists.
        setVelocities(null);
        setBrightnesses(null);
        initialize();
    }

    public Subsource(String name)
    {
        // Runs the no-argument constructor first, so a null or empty argument leaves the name as
        // "None".
        this();        // chain up
        setName(name);
    }

    private void initialize()
    {
        setId(UNIDENTIFIED);
        setName(NO_NAME);
        initializePosition();
    }

    private void initializePosition()
    {
        setPosition(new SimpleSkyPosition());
    }
    
    // The lists are cleared in place rather than replaced, so any caller holding them sees them
    // emptied. Id, name and position then return to their defaults.
    public void reset()
    {
        getVelocities().clear();
        getBrightnesses().clear();
        initialize();
    }

    public void resetPosition()
    {
        initializePosition();
    }
    
    public boolean isMoving()
    {
        return getPosition().isMoving();
    }

    @Override
    public Long getId()
    {
        return this.id;
    }

    private void setId(Long id)
    {
        this.id = id;
    }

    // Clears the id on the subsource, its position and each brightness, and resets the row
    // version. Velocities are left as they are.
    public void clearId()
    {
        setId(UNIDENTIFIED);
        this.rowVersion = null;
        getPosition().clearId();
        for (SourceBrightness sb : getBrightnesses())
        {
            sb.clearId();
        }
    }

    @XmlAttribute(required = true)
    public void setName(String newName)
    {
        // Null or empty input is ignored and the current name kept. Any other string must pass
        // ModelUtility's legality check; otherwise its exception is thrown and the name stays
        // unchanged.
        if ((newName != null) && ! newName.isEmpty())
        {
            ModelUtility mu = ModelUtility.getSharedInstance();
            if (! mu.isLegalName(newName))
            {
                throw mu.illegalNameException(newName);
            }
            this.name = newName;
        }
    }

    public String getName()
    {
        return name;
    }

    private void setBrightnesses(List<SourceBrightness> replacements)
    {
        // A null argument gives an empty list; a non-null list is stored by reference.
        this.brightnesses = (replacements == null) ?
            new ArrayList<SourceBrightness>() : replacements;
    }

    @XmlElementWrapper
    @XmlElementRefs({
        @XmlElementRef(type = SourceBrightness.class),
        @XmlElementRef(type = PointBrightness.class),
        @XmlElementRef(type = GaussianBrightness.class),
        @XmlElementRef(type = DiskBrightness.class),
        @XmlElementRef(type = CleanFileBrightness.class),
        @XmlElementRef(type = FitsFileBrightness.class),
        @XmlElementRef(type = UnknownBrightness.class)
      })
    public List<SourceBrightness> getBrightnesses()
    {
        return this.brightnesses;
    }

    // Returns the matches sorted by SourceBrightness's natural order. Because a TreeSet is used,
    // only the first of several brightnesses that compare as equal is kept.
    public SortedSet<SourceBrightness> getBrightnesses(Frequency frequency,
            StokesParameter polarization)
    {
        SortedSet<SourceBrightness> result =
            new TreeSet<SourceBrightness>();
        
        SourceBrightnessFilter filter = new SourceBrightnessFilter();
        
        filter.setFrequency(frequency);
        filter.setPolarization(polarization);

        for (SourceBrightness sb : getBrightnesses())
        {
            if (filter.allows(sb))
            {
                result.add(sb);
            }
        }

        return result;
    }

    public Map<StokesParameter, SourceBrightness> getBrightnesses(
            Frequency frequency, Date time)
    {
        Map<StokesParameter, SourceBrightness> result =
            new HashMap<StokesParameter, SourceBrightness>();
        
        // Does one lookup per Stokes parameter. Parameters with no matching brightness are absent
        // from the map rather than mapped to null.
        for (StokesParameter polar : StokesParameter.values())
        {
            SourceBrightness sb = getBrightness(frequency, time, polar);
            if (sb != null)
            {
                result.put(polar, sb);
            }
        }
        
        return result;
    }
    
    public SourceBrightness getBrightness(Frequency frequency, Date time,
            StokesParameter polarization)
    {
        SourceBrightness result = null;

        // Walks the sorted set in order, and the first entry whose valid time contains the time
        // wins. With overlapping time ranges, the one earlier in sort order is chosen; the result
        // is null when none match.
        for (SourceBrightness sb : getBrightnesses(frequency, polarization))
        {
            if (sb.getValidTime().contains(time))
            {
                result = sb;
                break;
            }
        }

        return result;
    }

    private void setVelocities(List<SourceVelocity> replacements)
    {
        // A null argument gives an empty list; a non-null list is stored by reference.
        this.velocities = (replacements == null) ?
            new ArrayList<SourceVelocity>() : replacements;
    }

    @XmlElementWrapper
    @XmlElement(name="velocity")
    public List<SourceVelocity> getVelocities()
    {
        return this.velocities;
    }

    public SourceVelocity getVelocity(Frequency frequency)
    {
        SourceVelocity result = null;
        // Returns the first entry in list order whose valid frequency contains the frequency, or
        // null when the list is empty or nothing matches.
        for (SourceVelocity sv : getVelocities())
        {
            if (sv.getValidFrequency().contains(frequency))
            {
                result = sv;
                break;
            }
        }
        return result;
    }
    
    public LinearVelocity calcVelocityRelativeTo(EarthPosition observer,
            Date dateTime) throws CoordinateConversionException
    {
        // Only the first velocity entry is used. Without one, the observer's velocity is computed
        // in the GEOCENTRIC frame and added to a default-constructed LinearVelocity.
        SourceVelocity sv = getVelocities().isEmpty() ?
            null : getVelocities().get(0);
        VelocityFrame refFrame = (sv == null) ?
            VelocityFrame.GEOCENTRIC : sv.getRestFrame();

        LinearVelocity observerVelocity =
            observer.calcVelocityRelativeTo(getPosition(), dateTime, refFrame);

        LinearVelocity sourceVelocity = (sv == null) ?
            new LinearVelocity() : sv.getRadialVelocity();

        // The result is the source's stored radial velocity plus the observer's velocity in the
        // chosen frame.
        return sourceVelocity.add(observerVelocity);
    }

    public Frequency calcShiftedFrequency(Frequency restFreq,
            EarthPosition observer, Date dateTime)
    throws CoordinateConversionException
    {
        LinearVelocity totalVelocity = calcVelocityRelativeTo(observer, dateTime);
        // RADIO applies when there are no velocities, just as calcVelocityRelativeTo falls back
        // when the list is empty. Otherwise the first entry's convention is used.
        VelocityConvention convention = VelocityConvention.RADIO;
        if (! getVelocities().isEmpty()) {
            convention = getVelocities().get(0).getConvention();
        }

        // The total velocity is passed as it is, without the unit conversion that
        // SourceVelocity.calcShiftedFrequency performs.
        BigDecimal shiftFactor =
            convention.getFrequencyShiftFactor(totalVelocity);
        return restFreq.clone().multiplyBy(shiftFactor);
    }

    public void setPosition(SkyPosition newPosition)
    {
        // Null is ignored, so once constructed the position is never null.
        if (newPosition != null)
        {
            this.position = newPosition;
        }
    }

    @XmlElementRefs({
        @XmlElementRef(type = SimpleSkyPosition.class),
        @XmlElementRef(type = EphemerisTable.class),
        @XmlElementRef(type = Orbit.class),
        @XmlElementRef(type = PolynomialPosition.class),
        @XmlElementRef(type = PolynomialPositionTable.class),
        @XmlElementRef(type = SolarSystemBodyPosition.class)
      })
    public SkyPosition getPosition()
    {
        return this.position;
    }

    @Override
    public Object clone()
    {
        // Delegates, so both clone paths give the same deep copy.
        return cloneSource();
    }

    public Subsource cloneSource()
    {
        Subsource clone = null;
        try
        {
            clone = (Subsource)super.clone();
            // The copy starts with no id and no row version, so it carries none of this
            // subsource's persistence identity.
            clone.setId(UNIDENTIFIED);
            clone.rowVersion = null;

            // the SkyPosition member needs deep cloning
            clone.setPosition(getPosition().cloneSkyPosition());

            // the List of SourceVelocity objects needs deep cloning
            ArrayList<SourceVelocity> clonedVelocities =
                new ArrayList<SourceVelocity>();
            for (SourceVelocity sv : getVelocities())
            {
                clonedVelocities.add(sv.clone());
            }
            // setVelocities replaces the list reference that super.clone shared with this object.
            // Without this step, both objects would edit one list.
            clone.setVelocities(clonedVelocities);
            
            // same goes for the List of SourceBrightness objects
            ArrayList<SourceBrightness> clonedBrightnesses =
                new ArrayList<SourceBrightness>();
            for (SourceBrightness sb : getBrightnesses())
            {
                clonedBrightnesses.add(sb.clone());
            }
            clone.setBrightnesses(clonedBrightnesses);

            return clone;
        }
        catch (Exception ex)
        {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public boolean equals(Object o)
    {
        if (o == this)
        {
            return true;
        }

        if (o == null)
        {
            return false;
        }
        
        // Requires an exact class match, which keeps equals symmetric with subclasses.
        if (! o.getClass().equals(this.getClass()))
        {
            return false;
        }

        return valueEquals((Subsource)o);
    }

    // Compares position, velocities and brightnesses only; id, name and row version are ignored.
    // List comparison is order-sensitive, so the same entries in a different order are not equal.
    @Override
    public boolean valueEquals(Subsource other)
    {
        if (! other.getPosition().equals(getPosition()))
        {
            return false;
        }

        if (! other.getVelocities().equals(getVelocities()))
        {
            return false;
        }
        
        if (! other.getBrightnesses().equals(getBrightnesses()))
        {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode()
    {
        int result = 17;

        // Uses the same three fields as valueEquals, so equal subsources hash alike.
        result = 37*result + getPosition().hashCode();
        result = 37*result + getVelocities().hashCode();
        result = 37*result + getBrightnesses().hashCode();
        return result;
    }

    @Override
    public int compareTo(Subsource other)
    {
        // the subsource designated "CENTER", if present,
        // should be listed first in any display of the source.

        String thisName = getName();
        String otherName = other.getName();
        
        // Names that are equal apart from case skip the CENTER rule and are ordered
        // case-sensitively. For example, "CENTER" vs "A" gives -1, "B" vs "center" gives +1, and
        // "Center" vs "CENTER" falls through to compareTo.
        if (! thisName.equalsIgnoreCase(otherName))
        {
            if (thisName.equalsIgnoreCase("CENTER"))
            {
                return -1;
            }
            else if (otherName.equalsIgnoreCase("CENTER"))
            {
                return +1;
            }
        }
        
        return thisName.compareTo(otherName);
    }
}
