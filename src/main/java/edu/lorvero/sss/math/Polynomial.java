package edu.lorvero.sss.math;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.NoSuchElementException;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.xml.bind.annotation.adapters.XmlAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/** Polynomial represents a polynomial with real coefficients.
 *
 */
@XmlJavaTypeAdapter( Polynomial.JaxbAdapter.class )
public class Polynomial implements Cloneable, Serializable, Comparable<Polynomial> {

	private static final long serialVersionUID = 1L;


	/**
	 * Keyed by exponent, with at most one term per exponent. Stored terms are private clones, and
	 * getters hand out clones.
	 */
	private SortedMap<Integer, PolynomialTerm> terms = new TreeMap<Integer, PolynomialTerm>();


	/**
	 * Sets this instance by parsing the given polynomial string. The polynomial string must be complete; that
	 * is, incremental parsing is not allowed. See the javadoc for parse() for string parsing details.
	 * <br><br>
	 * WARNING: This method clears this instance before parsing.<br><br>
	 * Example: {@code Polynomial p = new Polynomial(); p.set( "2t^3 + 8*t^2 - 5.7*t + 2.34" );}
	 * @param polynomialString the string to parse
	 */
	public void set( String polynomialString ) {
		// The clear comes first, so this call replaces the old terms instead of adding to them.
		this.clear();
		parse( polynomialString, this );
	}

	/**
	 * Adds the given PolynomialTerm to this instance. If a term with the same exponent already exists
	 * in this instance, the given term is added to that term.<br>
	 * This method returns immediately if the given term is null.<br>
	 * Use clear() to remove all terms from this instance.
	 * @param term a single PolynomialTerm to add to this instance
	 */
	public void add( PolynomialTerm term ) {
		if( term == null ) return;
		PolynomialTerm mappedTerm = this.terms.get( term.getExponent() );
		if( mappedTerm != null ) {
			// Changes the stored term in place, which is already this instance's own clone.
			mappedTerm.add( term );
		} else {
			this.replace( term );
		}
	}

	/**
	 * Adds all the terms in the given Polynomial to this instance. If a term with the same exponent already exists in
	 * this instance, the terms will be combined together.<br>
	 * Use clear() to remove all terms from this instance.
	 * @param other the polynomial whose terms are added
	 */
	public void add( Polynomial other ) {
		for( int key : other.terms.keySet() ) {
			this.add( other.getNonNullTerm( key ) );
		}
	}

	/**
	 * Completely replaces any exiting term with the same exponent as the given newTerm with the given newTerm.<br>
	 * Use clear() to remove all terms from this instance.
	 * @param newTerm the replacement term
	 */
	public void replace( PolynomialTerm newTerm ) {
		// A clone is stored so the caller's term cannot change this polynomial later.
		PolynomialTerm clone = newTerm.clone();
		this.terms.put( clone.getExponent(), clone );
	}

	/**
	 * Returns true iff this polynomial has a coefficient whose exponent is the specified value.
	 * @param exponent
	 * @return true iff this polynomial has a coefficient whose exponent is the specified value
	 */
	public boolean hasTerm( int exponent ) {
		return this.terms.containsKey( exponent );
	}

	/**
	 * Returns a SortedMap of this instance's list of terms. The key is the exponent of a given term who value field is
	 * that term.<br>
	 * This returns a sorted map of clones of the terms in this instance, from smallest exponential
	 * to largest exponential. It is not live. ie, changing an element of terms does not change this instance, and vice
	 * versa.<br>
	 * @return a SortedMap of this instance's list of terms with the key being the exponent and the value being the term
	 * with that exponent.
	 */
	public SortedMap<Integer, PolynomialTerm> getTerms() {
		SortedMap<Integer, PolynomialTerm> termClones = new TreeMap<Integer, PolynomialTerm>();
		for( int key : this.terms.keySet() ) {
			// getNonNullTerm returns clones, so changing the returned map leaves this instance
			// unchanged.
			termClones.put( key, this.getNonNullTerm( key ) );
		}
		return termClones;
	}

	/**
	 * Returns a clone of the term with the specified exponent. If that term doesn't exist in this instance, null is
	 * returned.
	 * @param exponent the exponent of the term to return
	 * @return the term with the specified exponent or null if there is no such term
	 */
	public PolynomialTerm getTerm( int exponent ) {
		return this.hasTerm( exponent ) ? this.getNonNullTerm( exponent ) : null;
	}

	/**
	 * Returns a clone of the term with the given exponent provided that the given exponent exists as an element in the
	 * map of terms. Otherwise, if the element does _not_ exist, a new term with a value of zero and the specified
	 * exponent is <i>returned</i> (but not added to the terms collection).
	 * @param exponent the exponent of the desired term
	 * @return a clone of the term with the given exponent
	 */
	public PolynomialTerm getNonNullTerm( int exponent ) {
		PolynomialTerm term = this.terms.get( exponent );
		if( term == null ) {
			// This zero term exists only in the return value and is never put into the map.
			term = new PolynomialTerm( 0.0, exponent );
		} else {
			term = term.clone();
		}
		return term;
	}

	/**
	 * Returns the order of the largest exponential term in this Polynomial. If there are no terms in this polynomial,
	 * zero is returned.
	 * @return the order of the polynomial
	 */
	public int order() {
		int order;
		try {
			// lastKey throws on an empty map. An empty polynomial and a constant-only polynomial
			// therefore both report order 0.
			order = this.terms.lastKey();
		} catch( NoSuchElementException ex ) {
			order = 0;
		}
		return order;
	}

	/**
	 * Returns the smallest exponent of any term in this Polynomial. If there are no terms in this polynomial, zero is
	 * returned. This method does <i>NOT</i> consider the coefficient of the term in question, so even a term with a
	 * coefficient of zero will be considered.
	 * @return the smallest exponent of any term in this Polynomial
	 */
	public int smallestExponent() {
		int exponent;
		try {
			exponent = this.terms.firstKey();
		} catch( NoSuchElementException ex ) {
			exponent = 0;
		}
		return exponent;
	}

	/**
	 * Returns the number of terms in this polynomial.
	 * @return the number of terms in this polynomial
	 */
	public int getNumberOfTerms() {
		return this.terms.size();
	}

	/**
	 * Calculates its value for the specified real number. If there are no coefficients found in this Polynomial, zero
	 * is returned.
	 * @param number some real number
	 * @return this polynomial evaluated for the specified real number
	 */
	public double calculateFor( double number ) {
		double answer = 0;
		for( int key : this.terms.keySet() ) {
			// Each term is evaluated on a clone and summed. With no terms, the sum stays 0.
			PolynomialTerm term = this.getNonNullTerm( key );
			answer += term.calculateFor( number );
		}
		return answer;
	}

	/**
	 * Creates and returns the derivative of this polynomial. <br>
	 * Here is an example: this: 2t^3 + 7t^2 + -9t + 3 returns: 6t^2 + 14t + -9<br>
	 * If this polynomial is empty (ie, has no terms) then an empty instance is returned.
	 * @return a new Polynomial instance for the derivative of this instance
	 */
	public Polynomial createDerivative() {
		Polynomial derivative = new Polynomial();
		for( PolynomialTerm term : this.terms.values() ) {
			// Constant terms are left out, because their derivative is zero.
			if( term.getExponent() != 0 ) {
				derivative.add( term.createDerivativeTerm() );
			}
		}
		return derivative;
	}

	/**
	 * Multiplies every coefficient by the factor, so the polynomial's values scale by it.
	 * @param factor the multiplier
	 */
	public void multiplyCoefficients( BigDecimal factor ) {
		for( PolynomialTerm term : this.terms.values() ) {
			term.setCoefficient( term.getCoefficient() * factor.doubleValue() );
		}
	}

	/**
	 * Replaces the variable t by factor * t: each coefficient is multiplied by the factor to the
	 * power of its exponent. With a factor of 1/60, 15t becomes 0.25t.
	 * @param factor the multiplier of the variable
	 */
	public void multiplyVariables( BigDecimal factor ) {
		for( PolynomialTerm term : this.terms.values() ) {
			term.setCoefficient( term.getCoefficient() * Math.pow( factor.doubleValue(), term.getExponent() ) );
		}
	}

	/**
	 * Removes all term coefficients from this instance.
	 */
	public void clear() {
		this.terms.clear();
	}

	/**
	 * Constructs a new instance by parsing the given polynomial string into it. The polynomial string must be complete;
	 * that is, incremental parsing is not allowed. See the javadoc for parse() for string parsing details.
	 * @param polynomialString the string to parse
	 * @return a new polynomial representing the parsed string
	 * @throws IllegalArgumentException if the string can't be parsed
	 */
	public static Polynomial parse( String polynomialString ) {
		Polynomial newPolynomial = new Polynomial();
		// Null or an empty string gives an empty polynomial, so the JAXB adapter turns an empty
		// element into no terms.
		if( polynomialString == null || polynomialString.equals( "" ) ) {
			// Do nothing to the polynomial.
		} else {
			// Let the private parse method handle it.
			parse( polynomialString, newPolynomial );
		}
		return newPolynomial;
	}

	/**
	 * This method parses the entire polynomial string and places the results in the given polynomial. Parsing a
	 * polynomial implies that the entire polynomial is parsed at once and not, for example, in piecemeal, as one might
	 * parse it as it is being typed into a GUI. The polynomial string may contain whitespace, which is ignored.<br>
	 * <br>
	 * General polynomial parsing form:<br>
	 *   {@code  term1 + term2 + ... + termN}<br>
	 *   where each term is parsed by {@link PolynomialTerm#parse(String)}.<br>
	 * <br>
	 * Examples:<br>
	 * 2t^3 + 8t^2 - 5.7t + 2.34<br>
	 *
	 * @param polynomialString the string to parse
	 * @param polynomial the polynomial instance to modify from the given string (not to be null)
	 * @throws IllegalArgumentException if any term of the string can't be parsed
	 */
	private static void parse( String polynomialString, Polynomial polynomial ) {
		// Get rid of all whitespace
		String terms = polynomialString.replaceAll( "\\s", "" );
		// Get rid of degenerate +- and -+ combinations by converting them to a single -
		terms = terms.replaceAll( "\\+\\-", "-" );
		// Example: "2t^-1 + -3" first becomes "2t^-1-3" here. Protecting the exponent sign gives
		// "2t^~1-3". Splitting gives "2t^~1;-3", and restoring gives the terms "2t^-1" and "-3".
		terms = terms.replaceAll( "\\-\\+", "-" );


		// Signs of exponents must not split terms, so change ^+ and ^- to ^# and ^~ temporarily.
		terms = terms.replaceAll( "\\^\\+", "^#" );
		// These two replacements must come before the + and - splits. Otherwise "t^-1" would be
		// cut into "t^" and "-1".
		terms = terms.replaceAll( "\\^\\-", "^~" );
		// Turn all + operators into semicolons (ie, terms separators).
		terms = terms.replaceAll( "\\+", ";" );
		// Turn all the minus operators into ;- combinations so each negative term keeps its sign.
		terms = terms.replaceAll( "\\-", ";-" );
		// Restore the exponent signs.
		terms = terms.replaceAll( "\\^\\#", "^+" );
		terms = terms.replaceAll( "\\^\\~", "^-" );

		StringBuilder termErrors = null;
		String[] termStrings = terms.split( ";" );
		for( String term : termStrings ) {
			// A leading minus sign produces an empty first piece, which is skipped here.
			if( !term.equals( "" ) ) {
				try {
					// Terms that parse are added even when a later term fails, so the target
					// polynomial may be partly filled when the exception is thrown.
					polynomial.add( PolynomialTerm.parse( term ) );
				} catch( IllegalArgumentException ex ) {
					if( termErrors == null )
						termErrors = new StringBuilder( "Problem parsing " + polynomialString + ":" );
					// All failing terms are collected so that one exception reports every one of
					// them.
					termErrors.append( "\n  " ).append( ex.getMessage() );
				}
			}
		}
		if( termErrors != null ) {
			throw new IllegalArgumentException( termErrors.toString() );
		}
	}

	@Override
	public Polynomial clone() {
		Polynomial clone = null;
		try {
			clone = (Polynomial)super.clone();
			// super.clone shares the terms map, so the clone needs its own map before the add. The
			// add stores a clone of each term.
			clone.terms = new TreeMap<Integer, PolynomialTerm>();
			clone.add( this );
			return clone;
		} catch( CloneNotSupportedException ex ) {
			throw new RuntimeException( ex );
		}
	}

	@Override
	public boolean equals( Object o ) {
		if( o == this )
			return true;
		if( o == null )
			return false;
		if( !o.getClass().equals( this.getClass() ) )
			return false;

		// Equality is defined by the string form, so any two polynomials that print the same are
		// equal. hashCode follows the same rule.
		return o.toString().equals( this.toString() );
	}

	@Override
	public int hashCode() {
		return this.toString().hashCode();
	}

	/** Compares this Polynomial to the other polynomial by the coefficients of their terms, starting with the smallest
	 * exponent. */
	@Override
	public int compareTo( Polynomial other ) {
		if( other.equals( this ) ) return 0;

		int smallestExponent = Math.min( this.smallestExponent(), other.smallestExponent() );
		int largestExponent = Math.max( this.order(), other.order() );

		int answer = 0;
		// Exponents missing from one side count as coefficient 0. The first exponent whose
		// coefficients differ decides the order, starting from the smallest exponent.
		for( int exp = smallestExponent; exp <= largestExponent; exp++ ) {
			PolynomialTerm thisTerm = this.getTerm( exp );
			PolynomialTerm otherTerm = other.getTerm( exp );
			double thisCoeff = thisTerm == null ? 0 : thisTerm.getCoefficient();
			double otherCoeff = otherTerm == null ? 0 : otherTerm.getCoefficient();
			// Only the sign of the coefficient difference is used, so the result is always -1, 0
			// or 1.
			answer = (int) Math.signum( thisCoeff - otherCoeff );
			if( answer != 0 ) break;
		}
		return answer;
	}

	@Override
	public String toString() {
		return toString( 't' );
	}

	/**
	 * Returns the string representation of this Polynomial, where the string represents the variable to use. ie, if the
	 * specified variable is 'x' and this instnace is 2x^1 + 3x^0, then the returned string will be 2x + 3<br>
	 * The format of the string is that used in {@link Polynomial#parse(String)}.
	 *
	 * @param variableName the variable name to use in the polynomial string
	 * @return the string representation of this Polynomial, using the given variable
	 */
	public String toString( char variableName ) {
		StringBuilder buff = new StringBuilder();
		int termCount = this.getNumberOfTerms();
		if( termCount > 0 ) {

			// Accomplish iteration over terms like this because the TreeMap of terms may have negative keys.
			int firstExponent = this.terms.firstKey();
			buff.append( this.terms.get( firstExponent ).toString( variableName ) );
			// tailMap starts one above the first key so the first term is not written a second
			// time.
			SortedMap<Integer, PolynomialTerm> remainingTerms = this.terms.tailMap( firstExponent + 1 );
			for( int key : remainingTerms.keySet() ) {
				String termString = this.terms.get( key ).toString( variableName );
				// If the term string starts with a '-', then we simply separate the term. Because we know we're not
				// on the first term, we therefore know that we need a + if we're not on the first term.
				if( termString.startsWith( "-" ) ) {
					// The term's own minus sign is turned into the separator, so a term of "-3t"
					// is written as " - 3t".
					termString = termString.substring( 1 );
					buff.append( " - " ).append( termString );
				} else {
					buff.append( " + " ).append( termString );
				}
			}

		}
		return buff.toString();
	}



	/** JaxbAdapter is a JAXB XmlAdapter for taking a Polynomial string and turning it into a Polynomial instance. */
	static class JaxbAdapter extends XmlAdapter<String, Polynomial> {
		@Override
		public String marshal( Polynomial polynomial ) {
			return polynomial.toString();
		}
		@Override
		public Polynomial unmarshal( String polynomialString ) {
			return Polynomial.parse( polynomialString );
		}
	}


}
