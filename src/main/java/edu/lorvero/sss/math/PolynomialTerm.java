package edu.lorvero.sss.math;

import edu.lorvero.sss.util.StringUtil;

import java.io.Serializable;

/**
 * The building block of a polynomial. Polynomials are sums of terms. This term
 * is of the form coefficient times a variable to some exponent (for polynomials
 * all exponents must be positive integers). The name of the variable is assumed
 * by convention, though that convention is not enforced when parsing strings that
 * are input.
 * <ol>
 * <li> To process a number of terms into a polynomial object, see the
 * {@link Polynomial} class.
 * <li> Calculate the derivative of a term with {@link #createDerivativeTerm()}.
 * </ol>
 */
public class PolynomialTerm
	implements
		Cloneable,
		Comparable<PolynomialTerm>,
		Serializable
{
	private static final long serialVersionUID = 1L;

	private double coefficient;
	private int exponent;

	/**
	 * Initializes the coefficient and exponent to 0, and the user must explicitly set those values with
	 * the various setter methods. This is the simplest approach when parsing terms and non-variable
	 * terms.
	 */
	public PolynomialTerm()
	{
		this( 0, 0);
	}
	
	public PolynomialTerm( double coefficient, int exponent)
	{
		this.coefficient = coefficient;
		this.exponent = exponent;
	}
	
	/**
	 * Sets both simultaneously.
	 * 
	 * @param newCoefficient
	 * @param newExponent
	 */
	public void set( double newCoefficient, int newExponent)
	{
		setCoefficient( newCoefficient);
		setExponent( newExponent);
	}
	
	public void set( String termString)
	{
		// Unlike parse(String), null or empty input is not turned into a zero term; it throws.
		parse( termString, this);
	}
	
	public void setCoefficient( double newCoefficient)
	{
		coefficient = newCoefficient;
	}
	
	public double getCoefficient()
	{
		return coefficient;
	}

	public void setExponent( int newExponent)
	{
		exponent = newExponent;
	}
	
	public int getExponent()
	{
		return exponent;
	}
	
	/**
	 * x^n -> n * x^(n-1)
	 * 
	 * @return the coefficient and power of the derivative of this term.
	 */
	public PolynomialTerm createDerivativeTerm()
	{
		if ( this.exponent == 0)
		{
			// d/dx of a constant term is 0!
			return new PolynomialTerm( 0, 0);
		}
		else
		{
			// Example: 3t^2 gives 6t^1; a negative exponent moves further down, -1 giving -2.
			return new PolynomialTerm( this.coefficient * this.exponent, this.exponent - 1);
		}
	}
	
	public double calculateFor( double number)
	{
		double answer;
		// Example: 3t^2 at 10 gives 300. Exponent -1 at 0 follows double division and gives an
		// infinity or NaN.
		switch ( exponent)
		{
			case -1:
				answer = coefficient / number;
				break;
			case 0:
				answer = coefficient;
				break;
			case 1:
				answer = coefficient * number;
				break;
			default:
				answer = coefficient * Math.pow( number, exponent);
		}
		return answer;
	}
	
	/**
	 * This term is the augend and the other is the addend. If the exponent values are different
	 * then NO ADDITION TAKES PLACE! Otherwise, the coefficient is augmented and returned.
	 * 
	 * @param otherTerm
	 * @return the coefficient of this term, after addition.
	 */
	public double add( PolynomialTerm otherTerm)
	{
		if ( otherTerm.getExponent() == getExponent())
		{
			setCoefficient( getCoefficient() + otherTerm.getCoefficient());
		}
		return getCoefficient();
	}
	
	public static PolynomialTerm parse( final String termString)
	{
		PolynomialTerm newTerm = new PolynomialTerm();
		// Null or empty input yields the zero term 0t^0 rather than an exception.
		if ( ( termString != null) && ! termString.equals( ""))
		{
			parse( termString, newTerm);
 		}
		return newTerm;
	}
	
	private static PolynomialTerm parse( final String termString, PolynomialTerm term)
	{
		String errMsg = null;
		
		// Limit -1 keeps a trailing empty piece, so "3x" splits into ["3", ""] and still counts as
		// two pieces, while "2.5t^3" gives ["2.5", "^3"]. Two or more runs of letters give three
		// or more pieces and fall to the naked-constant branch.
		String[] pieces = termString.split( "[a-zA-Z]+", -1);	// get rid of anything like xyz, including single letters!
		if ( pieces.length == 2)
		{
			try
			{
				// An empty first piece means a bare variable, as in "x^2", so the coefficient is
				// 1.
				double coef = pieces[0].equals( "") || pieces[0].equals( "+") ? 1.0
					: pieces[0].equals( "-") ? -1.0 : Double.parseDouble( pieces[0]);
				if ( pieces[1].length() == 0)
				{
					// just the variable name, so the exponent is 1.
					term.set( coef, 1); 
				}
				else if ( pieces[1].charAt( 0) == '^')
				{
					// A plus sign after the caret is skipped, so "t^+2" gives exponent 2.
					if ( pieces[1].charAt( 1) == '+')
					{
						term.set( coef, Integer.parseInt( pieces[1].substring( 2)));
					}
					else
					{
						term.set( coef, Integer.parseInt( pieces[1].substring( 1)));
					}
				}
				else
				{
					errMsg = "Did not find caret ('^') in proper location.";
				}
			}
			catch ( NumberFormatException ex)
			{
				errMsg = ex.getMessage();
			}
		}
		else
		{
			// not the usual variable to an exponent multiplied by a coefficient
			// must be a naked constant, without a variable, as the "exponent" is zero.
			try
			{
				term.set( Double.parseDouble( termString), 0); 
			}
			catch ( NumberFormatException ex)
			{
				errMsg = "Expected coefficient-variable-^-exponent or naked constant.";
			}
		}
		
		if ( errMsg != null)
		{
			throw new IllegalArgumentException( "Problem parsing " + termString + ": " + errMsg);
		}
		
		return term;
	}
	
	
	@Override
	public PolynomialTerm clone()
	{
		PolynomialTerm copy = null;
		try
		{
			// Both fields are primitives, so the shallow copy from Object.clone is independent of
			// this term.
			copy = (PolynomialTerm) super.clone();
		}
		catch ( CloneNotSupportedException ex)
		{
			throw new RuntimeException( ex);
		}
		return copy;
	}
	
	@Override
	public boolean equals( Object o)
	{
		if ( o == this)
		{
			return true;
		}
		
		if ( o == null)
		{
			return false;
		}
		
		// Exact class match, so a subclass instance never equals a plain term.
		if ( ! o.getClass().equals( this.getClass()))
		{
			return false;
		}
		
		PolynomialTerm otherTerm = (PolynomialTerm) o;
		return otherTerm.coefficient == this.coefficient && otherTerm.exponent == this.exponent;
	}
	
	@Override
	public int hashCode()
	{
		// as good as anything else?
		return (int) calculateFor( 10);
	}

	@Override
	public int compareTo( PolynomialTerm otherTerm)
	{
		int answer =  this.exponent - otherTerm.exponent;
		if ( answer == 0)
		{
			// for equal exponents compare based on coefficient.
			answer = Double.compare( this.coefficient, otherTerm.coefficient);
		}
		
		return answer;
	}
	
	@Override
	public String toString()
	{
		return toString( 't');
	}

	public String toString( char variableName)
	{
		StringBuilder buff = new StringBuilder();
		buff.append( StringUtil.getInstance().formatNoScientificNotation( coefficient));
		// The exponent is always written, even 0 or 1, as in 5t^0, which parse reads back with
		// exponent 0.
		buff.append( variableName).append( '^').append( exponent);
		return buff.toString();
	}
	
}
