/*
 * Describes a source's radial velocity over a range of frequencies, together with the velocity
 * convention and rest frame it is expressed in. Each setter replaces null with a default: the
 * default convention, the default frame, an empty FrequencyRange, or zero velocity in the
 * convention's default units. Because of this, the getters never return null, and the equality,
 * hashing, ordering and shift code can dereference them freely. calcShiftedFrequency converts the
 * velocity to the convention's units and scales a rest frequency by the convention's shift factor.
 */
package edu.lorvero.sss.model.source;

import edu.lorvero.sss.astronomy.VelocityConvention;
import edu.lorvero.sss.astronomy.VelocityFrame;
import edu.lorvero.sss.measure.Frequency;
import edu.lorvero.sss.measure.FrequencyRange;
import edu.lorvero.sss.measure.LinearVelocity;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType
public class SourceVelocity
implements Cloneable, Comparable<SourceVelocity>
{
    private VelocityConvention convention;
    private VelocityFrame restFrame;
    private FrequencyRange validFrequency;
    private LinearVelocity radialVelocity;

    public SourceVelocity()
    {
        initialize();
    }

    /**
     * The convention must be set before the velocity, because a null velocity becomes zero in the
     * convention's default units.
     */
    private void initialize()
    {
        setConvention(null);
        setRestFrame(null);
        setValidFrequency(null);
        setRadialVelocity(null);
    }

    public void reset()
    {
        initialize();
        getValidFrequency().reset();
    }

    /**
     * The attribute is required in XML, but a missing or null value still falls back to the
     * default here.
     */
    @XmlAttribute(required = true)
    public void setConvention(VelocityConvention newConvention)
    {
        if (newConvention == null)
        {
            newConvention = VelocityConvention.getDefault();
        }
        this.convention = newConvention;
    }

    public VelocityConvention getConvention()
    {
        return this.convention;
    }

    @XmlAttribute(required = true)
    public void setRestFrame(VelocityFrame newFrame)
    {
        if (newFrame == null)
        {
            newFrame = VelocityFrame.getDefault();
        }
        this.restFrame = newFrame;
    }

    public VelocityFrame getRestFrame()
    {
        return this.restFrame;
    }

    public void setRadialVelocity(LinearVelocity newSpeed)
    {
        if (newSpeed != null)
        {
            this.radialVelocity = newSpeed;
        }
        else
        {
            // Guards a call made while the convention is still unset. After initialize, the
            // convention is always set.
            VelocityConvention vc = getConvention();
            if (vc == null)
            {
                vc = VelocityConvention.getDefault();
            }

            // The zero takes the convention's default units, so calcShiftedFrequency converts it
            // without a unit mismatch.
            this.radialVelocity =
                new LinearVelocity(BigDecimal.ZERO, vc.getDefaultUnits());
        }
    }

    public LinearVelocity getRadialVelocity()
    {
        return this.radialVelocity;
    }

    public void setValidFrequency(FrequencyRange newRange)
    {
        this.validFrequency = (newRange == null)
            ? new FrequencyRange()
            : newRange;
    }

    public FrequencyRange getValidFrequency()
    {
        return this.validFrequency;
    }

    /**
     * The stored velocity is first converted with toUnits into the convention's default units. The
     * convention turns that number into a factor, and a clone of restFreq is multiplied by it
     * rather than restFreq itself.
     */
    public Frequency calcShiftedFrequency(Frequency restFreq)
    {
        BigDecimal velocityInConventionalUnits = getRadialVelocity().toUnits(
                getConvention().getDefaultUnits());
        BigDecimal factor = getConvention().getFrequencyShiftFactor(
                velocityInConventionalUnits);
        return restFreq.clone().multiplyBy(factor);
    }

    @Override
    public String toString()
    {
        String DELIM = ";";
        StringBuilder buff = new StringBuilder();
        buff.append("velocity = ").append(getRadialVelocity()).append(DELIM);
        buff.append(" frame = ").append(getRestFrame()).append(DELIM);
        buff.append(" convention = ").append(getConvention()).append(DELIM);
        buff.append(" frequency = ").append(getValidFrequency()).append(DELIM);
        return buff.toString();
    }

    /**
     * super.clone copies the fields shallowly. The frequency range and velocity are then replaced
     * with their clones, so the copy holds its own range and velocity objects, while the
     * convention and rest frame references are shared.
     */
    @Override
    public SourceVelocity clone()
    {
        SourceVelocity clone = null;
        try
        {
            clone = (SourceVelocity)super.clone();
            clone.setValidFrequency(getValidFrequency().clone());
            clone.setRadialVelocity(getRadialVelocity().clone());
            return clone;
        }
        catch (Exception ex)
        {
            // Any failure, including CloneNotSupportedException, is rethrown unchecked, so callers
            // need no try block.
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

        // Requires an exact class match, so a subclass instance never equals a SourceVelocity and
        // symmetry holds.
        if (! o.getClass().equals(this.getClass()))
        {
            return false;
        }

        SourceVelocity other = (SourceVelocity)o;

        // Compares the rest frame, valid frequency and radial velocity; the convention takes no
        // part in the comparison.
        if (! other.getRestFrame().equals(getRestFrame()))
        {
            return false;
        }

        if (! other.getValidFrequency().equals(getValidFrequency()))
        {
            return false;
        }

        if (! other.getRadialVelocity().equals(getRadialVelocity()))
        {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode()
    {
        // Uses the same three fields as equals, so equal objects hash alike.
        int result = 17;

        result = 37*result + getRadialVelocity().hashCode();
        result = 37*result + getRestFrame().hashCode();
        result = 37*result + getValidFrequency().hashCode();
        return result;
    }

    @Override
    public int compareTo(SourceVelocity other)
    {
        // Orders by valid frequency range first, then rest frame, then radial velocity. It returns
        // 0 only when all three compare equal.
        int answer =
            getValidFrequency().compareTo(other.getValidFrequency());
        if (answer != 0)
        {
            return answer;
        }

        answer = getRestFrame().compareTo(other.getRestFrame());
        if (answer != 0)
        {
            return answer;
        }

        answer = getRadialVelocity().compareTo(other.getRadialVelocity());
        if (answer != 0)
        {
            return answer;
        }

        return 0;
    }
}
