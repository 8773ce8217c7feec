package edu.lorvero.sss.math;

import java.math.BigDecimal;

/**
 * An interval between two numbers, which may be open (do not include endpoints), closed (inclusive of endpoints),
 * or open/closed or closed/open.
 */
public class RealInterval
{
	/**
	 * Closed means includes endpoint.
	 */
	public static enum IntervalType
	{
		OPEN,
		CLOSED,
		LOW_CLOSED_HIGH_OPEN, // [2..4)
		LOW_OPEN_HIGH_CLOSED // (2..4]
	}

	private IntervalType intervalType;
	private BigDecimal low;
	private BigDecimal high;

	/**
	 * Constructor with two numbers and a type value. The endpoints (A and B) may be submitted in either order,
	 * so 1.0,2.5,CLOSED would be equivalent to 2.5, 1.0, CLOSED.
	 *
	 * @param type the interval type; <code>null</code> means LOW_CLOSED_HIGH_OPEN.
	 * @param endpointA
	 * @param endpointB
	 */
	public RealInterval( IntervalType type, Number endpointA, Number endpointB)
	{
		set( endpointA, endpointB);
		set( type);
	}

	private void set( Number endpointA, Number endpointB)
	{
		BigDecimal bdA = numberToBigDecimal( endpointA);
		BigDecimal bdB = numberToBigDecimal( endpointB);
		// Endpoints are ordered so low never exceeds high; compareTo ignores scale, so 2 and 2.0
		// count as equal here and in contains.
		if ( bdA.compareTo( bdB) <= 0)
		{
			this.low = bdA;
			this.high = bdB;
		}
		else
		{
			this.low = bdB;
			this.high = bdA;
		}
	}

	private void set( IntervalType type)
	{
		this.intervalType = type == null ? IntervalType.LOW_CLOSED_HIGH_OPEN : type;

	}

	private BigDecimal numberToBigDecimal( Number n)
	{
		BigDecimal bd = null;
		// The string form keeps a Double of 0.1 as exactly 0.1; the fallback goes through double,
		// so it keeps no more precision than a double. A null number throws NullPointerException.
		try
		{
			// try to do the conversion below as it is the most accurate.
			bd = new BigDecimal( n.toString());
		}
		catch ( NumberFormatException ex)
		{
			// the string form is not a plain decimal, so fall back to the double value.
			bd = new BigDecimal( Double.toString( n.doubleValue()));
		}
		return bd;
	}

	public void setInterval( Number endpointA, Number endpointB)
	{
		set( endpointA, endpointB);
	}

	public void setType( IntervalType newType)
	{
		set( newType);
	}


	public boolean contains( Number candidate)
	{
		BigDecimal param = numberToBigDecimal( candidate);
		// > 0 means the param is above the endpoint, < 0 means below it.
		int paramCompareToLow = param.compareTo( this.low);
		int paramCompareToHigh = param.compareTo( this.high);
		if ( paramCompareToLow > 0 && paramCompareToHigh < 0)
		{
			// strictly between the endpoints, so it is inside.
			return true;
		}
		// If low equals high, only OPEN excludes that point: one of the two endpoint checks
		// accepts it for every other type.
		if ( paramCompareToLow == 0
				&& ( this.intervalType.equals( IntervalType.CLOSED)
					|| this.intervalType.equals( IntervalType.LOW_CLOSED_HIGH_OPEN)))
		{
			// Must be CLOSED at the low end in order to return TRUE.
			return true;
		}
		if ( paramCompareToHigh == 0
				&& ( this.intervalType.equals( IntervalType.CLOSED)
					|| this.intervalType.equals( IntervalType.LOW_OPEN_HIGH_CLOSED)))
		{
			// Must be CLOSED at the high end in order to return TRUE.
			return true;
		}
		return false;
	}

	@Override
	public String toString()
	{
		char startChar = this.intervalType.equals( IntervalType.CLOSED)
											|| this.intervalType.equals( IntervalType.LOW_CLOSED_HIGH_OPEN)
										? '['
										: '(';
		char endChar = this.intervalType.equals( IntervalType.CLOSED)
											|| this.intervalType.equals( IntervalType.LOW_OPEN_HIGH_CLOSED)
										? ']'
										: ')';
		StringBuilder buff = new StringBuilder();
		// Example: LOW_CLOSED_HIGH_OPEN from 2 to 4 prints [2..4), using BigDecimal's own text for
		// each endpoint.
		buff.append( startChar).append( this.low.toString());
		buff.append( "..");
		buff.append( this.high.toString()).append( endChar);
		return buff.toString();
	}
}
