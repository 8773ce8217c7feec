package edu.lorvero.sss.util;

import edu.lorvero.sss.math.MathUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.axis.utils.XMLChar;
import org.apache.log4j.Logger;

public class StringUtil 
{
    private static final Logger log = Logger.getLogger(StringUtil.class);
    
	/**
	 *  An end of line marker for this platform.
	 */
	public static final String EOL = System.getProperty("line.separator");
	/**
	 *  Default formatter used by the format method.
	 */
    private DecimalFormat numberFormatter = new DecimalFormat("0.0");
    
	/**
	 *  Singleton instance.
	 */
	private static StringUtil SINGLETON;
	
	/**
	 *  private constructor.
	 */
	private StringUtil() {
		// setup defaults
        numberFormatter.setMaximumFractionDigits(1000);
	}

	/**
	 *  Returns a reference to the singleton
	 *  instance of StringUtil.
	 */
	public static StringUtil getInstance() {
		if (SINGLETON == null) {
			SINGLETON = new StringUtil();
		}
		
		return SINGLETON;
	}
	
    /**
     * Null becomes the empty string; otherwise only leading and trailing whitespace is removed.
     */
    public String normalizeString(String str) {
    	String nStr = "";
    	
    	if(str != null) {
    		nStr = str.trim();
    	}

    	return nStr;
    }
	
    /**
     * Lowercases the source string and then capitalizes the first letter of each word.
     * <p> 
     * A word is defined to start after whitespace has been encountered.
     * </p>
     * @param str  The source string to be lowercased and capitalized; must not be null.
     * @return The resulting string.
     * @see #capitalizeFirstLetterOfEachWord(String) 
     */
	public String lowerAndCapitalizeFirstLetterOfEachWord(String str)
	{
		return capitalizeFirstLetterOfEachWord(str.toLowerCase());
	}

    /**
     * Capitalizes the first letter of each word in the source string.
     * <p> 
     * A word is defined to start after whitespace has been encountered.
     * </p>
     * @param str  The source string to be capitalized.
     * @return The resulting string or null if str is null.
     * @see #lowerAndCapitalizeFirstLetterOfEachWord(String)
     */
	public String capitalizeFirstLetterOfEachWord(String str)
	{
		// The flag starts true, so the first non-whitespace character is capitalized. Any
		// non-whitespace character, letter or not, ends the word start: "hello  world" gives
		// "Hello  World", while "(abc" is unchanged.
		if (str == null) return null;
    	
        // Use a StringBuilder since we don't need the thread safety of StringBuffer.
    	StringBuilder buff = new StringBuilder(str);
    	int index;
	    char currChar;
	    boolean previousCharWasSpace = true;
	    
	    // Iterate over each character in the string.
	    for (index = 0; index < buff.length(); index++) 
	    {
	    	currChar = buff.charAt(index);
	    	
	    	if (Character.isWhitespace(currChar)) 
	    	{
	    		previousCharWasSpace = true;
	    	} 
	    	else 
	    	{
	    		if (previousCharWasSpace) 
	    		{
	    			buff.setCharAt(index, Character.toUpperCase(currChar));
	    		}
	    		
	    		previousCharWasSpace = false;
	    	}
	    }
	    
	    return buff.toString();
	}
    
	/**
	 *  Returns a string of tabs.
	 *  @param multiplier  value used to determine number of tabs.
	 */
	public String getSpacer(int multiplier)
	{
		// A negative multiplier makes the StringBuilder constructor throw
		// NegativeArraySizeException; zero gives "".
		StringBuilder sp = new StringBuilder(multiplier);
		for(int i=0; i<multiplier; i++) 
			sp.append("\t");
		
		return sp.toString();
	}
	
	/**
	 * Format a double with or without scientific notation.
	 * The decision to format with scientific notation is made based on whether
	 * the absolute value of number is within the range of stdBeg and stdEnd.
	 * <p>
	 * Both stdBeg and stdEnd <em>must</em> be positive.
	 * </p>
	 */
	public String format(double number, double stdBeg, double stdEnd)
	{
		String str; 

		double absVal = Math.abs(number);
		
		// if absVal within bounds
		if(stdBeg <= absVal && absVal <= stdEnd)
		{
			str = numberFormatter.format(number);	
		}
		else
		{	// format using Double's default representation
			str = Double.toString(number);
		}
		
		return str;
	}
	
	/**
	 * Format a double without scientific notation and with a minimum of one
	 * fractional digit but otherwise as many needed.
	 */
	public String formatNoScientificNotation(double number)
	{
		String str; 

		// DecimalFormat would render these as symbols, so Double.toString keeps them as
		// "Infinity", "-Infinity" and "NaN".
		if (Double.isInfinite(number) || Double.isNaN(number))
		{
			str = Double.toString(number);
		}
		else
		{
			str = numberFormatter.format(number);
		}
		
		return str;
	}
	
	/**
	 * Format a double without scientific notation and with
	 * a minimum of minFracDigits fractional digits and a maximum of maxFracDigits
	 * fractional digits. 
	 */
	public String formatNoScientificNotation(double number, int minFracDigits, int maxFracDigits) {
	        String str; 
	        if (Double.isInfinite(number) || Double.isNaN(number)) {
	            str = Double.toString(number);
	        }
	        else {
	            int oldMin = numberFormatter.getMinimumFractionDigits();
	            int oldMax = numberFormatter.getMaximumFractionDigits();
	            numberFormatter.setMinimumFractionDigits(minFracDigits);
	            numberFormatter.setMaximumFractionDigits(maxFracDigits);
	            str = numberFormatter.format(number);
	            // The shared formatter's previous limits are restored so later calls to the other
	            // format methods keep their defaults. Changing and restoring state this way is not
	            // atomic across threads.
	            numberFormatter.setMinimumFractionDigits(oldMin);
	            numberFormatter.setMaximumFractionDigits(oldMax);
	        }
	        return str;
	    }

    /**
     * Format a BigDecimal without scientific notation and with a minimum of one
     * fractional digit but otherwise as many needed. Trailing zeros are removed.
     */
    public String formatNoScientificNotation(BigDecimal number) {
        if (MathUtil.doubleValueIsInfinite(number)) {
            // Values too large for a double are reported as signed infinity text instead of their
            // digits.
            return (number.signum() > 0) ? "+infinity" : "-infinity";
        }
        number = number.stripTrailingZeros();
        // Stripping can leave a negative scale (1200 becomes 1.2E+3, scale -2); raising the scale
        // to 1 prints "1200.0" and not "1.2E+3". Zero is forced to "0.0" since its stripped scale
        // may vary. 2.50 becomes "2.5".
        if (number.scale() < 1 || number.compareTo(BigDecimal.ZERO) == 0)
            number = number.setScale(1);
        return number.toPlainString();
    }

    /**
     * Format a BigDecimal without scientific notation and with
     * a minimum of minFracDigits fractional digits and a maximum of maxFracDigits
     * fractional digits. Trailing zeros beyond minFracDigits are removed.
     */
    public String formatNoScientificNotation(
                                BigDecimal number, 
                                int minFracDigits, 
                                int maxFracDigits) {
        if (MathUtil.doubleValueIsInfinite(number)) {
            return (number.signum() > 0) ? "+infinity" : "-infinity";
        }
        number = number.stripTrailingZeros();
        int scale = number.scale();
        // Zero gets exactly minFracDigits places. Example with min 2, max 4: 1.5 becomes "1.50"
        // and 1.23456 rounds half up to "1.2346".
        if (number.compareTo(BigDecimal.ZERO) == 0)
            number = number.setScale(minFracDigits);
        // Uses the scale taken before any zero adjustment. Raising the scale never needs rounding,
        // so no rounding mode is given.
        if (scale < minFracDigits)
            number = number.setScale(minFracDigits);
        else {
            if (scale > maxFracDigits) {
                number = number.setScale(maxFracDigits, RoundingMode.HALF_UP);
            }
        }
        return number.toPlainString();
    }

    

    public String fromCollection(Collection<?> source, String separator)
    {
    	// Same as the three-argument form, with no separator after the last value.
    	return fromCollection(source, separator, false);
    }
    
    /**
     * Puts the values from source in a String separated by the specified separator.  
     * @param source The values to be concatenated.  The values will be appended in 
     * the order <code>source.iterator()</code> will issue them.
     * @param separator The character(s) to use to separate values when concatenating.
     * @param appendSeparatorToEnd If true, append a separator to the end of the result string.  
     * @return The values as a string.
     */
    public String fromCollection(Collection<?> source, String separator, boolean appendSeparatorToEnd)
    {
    	// Use a StringBuilder since we don't need the thread safety of StringBuffer.
    	StringBuilder buff = new StringBuilder();
    	Object value;
    	
    	for(Iterator<?> it = source.iterator(); it.hasNext();) 
    	{
    		value = it.next();
    		// Null elements become empty strings: [a, null, b] with "," gives "a,,b". Every value,
    		// including the last, is followed by a separator here.
    		buff.append(value == null ? "" : value.toString()).append(separator);
    	}
    	
    	if(!appendSeparatorToEnd) 
    	{	// remove separator from end of buff
	    	int buffSize = buff.length();
	
	    	// Nonzero length means at least one value and separator were appended, so removing
	    	// separatorSize characters never reaches before the start.
	    	if(buffSize > 0) 
	    	{
	    		int separatorSize = separator.length();
	    		buff.delete(buffSize - separatorSize, buffSize);
	    	}
    	}

    	return buff.toString();
    }
    
    /**
     * Separates source into Strings based on separator and places them in destination 
     * in the order they appear in source.
     * Any missing final separator is added automatically (see toCollection(String,String,Collection, boolean)).
     * @param source The String to be split into separate values.
     * @param separator The character(s) to use to separator values when splitting.
     * @param destination Which Collection to use to hold the values after splitting.  Or null 
     * if you want a new ArrayList to be created in which to hold the values and returned.  If
     * this value is not null do not assume any values already in there will be removed prior 
     * to adding new values from source.
     * @return The collection of values that were split out out of source.
     */
    public Collection<String> toCollection(String source, String separator, Collection<String> destination)
    {
    	// The final value needs no trailing separator in this form.
    	return toCollection(source, separator, destination, true);
    }

    /**
     * Separates source into Strings based on separator and places them in destination
     * @param source The String to separate into values based on separator
     * @param separator The character(s) to use to separate values
     * @param destination Which Collection to use to hold the values after splitting.  Or null 
     * if you want a new ArrayList to be created in which to hold the values and returned.  If 
     * this value is not null do not assume any values already in there will be removed prior 
     * to adding new values from source.
     * @param addMissingFinalSeparator Whether to consider source to terminate in at least one 
     * separator or not.  If true then any non-empty characters after the last separator 
     * are added as a final value.
     * If false then the final characters in source which are not followed by a
     * separator will not be considered.
     * The difference can be illustrated by considering a source of "a_b" and a separator of 
     * "_".  If addMissingFinalSeparator is true then destination will have two entries: "a" and "b".  
     * But if it is false then destination will only get one "a".
     * @return A collection of values in the order they appear in source. 
     */
    public Collection<String> toCollection(String source, String separator, Collection<String> destination, boolean addMissingFinalSeparator)
    {
    	if(destination == null)
    	{
    		destination = new ArrayList<String>();
    	}
    	
    	if(source != null) // need to find tokens
    	{
        	// Use a StringBuilder since we don't need the thread safety of StringBuffer.
        	StringBuilder buff = new StringBuilder(source);
        	int sepPos;  // position of separator in source
        	int sepLen = separator.length();
        	// Consecutive separators yield empty tokens: "a__b" with "_" gives "a", "", "b". An
        	// empty tail after a final separator is never added.
        	while((sepPos = buff.indexOf(separator)) > -1)
        	{
        		destination.add(buff.substring(0, sepPos));
        		buff.delete(0, sepPos + sepLen);
        	}
        	// anything remaining after final separation is added as a token.
        	if (addMissingFinalSeparator)
        	{
        	    if (buff.length() > 0) destination.add(buff.toString());
        	}
    	}
    	return destination;
    }
    
    /**
     * Checks the <code>name</code> to see if it is a legal XML element name.  
     * If it is a valid name it is returned.  If it is not then an XML compliant
     * name is made and returned.  Any illegal characters in <code>name</code> are
     * replaced with <code>replacementForIllegalChars</code>.  If the first char
     * is a legal name char but not a legal start of a name then the
     * replacement is prepended to the name.  In this case, if this new first 
     * character is also not a valid name start, an IllegalArgumentException is thrown.
     * @param name The element name to check for validity or to convert to a valid name.
     * @param replacementForIllegalChars The char to use for replacing any illegal name 
     * chars in name or for preceding an illegal first char.
     * @return name if it is a valid name or a new replacement XML compliant 
     * name made from name by replacing illegal chars or prepending the replacement
     * char as necessary.
     * @throws IllegalArgumentException If name.length() < 1 or if the
     * replacement char, <code>replacementForIllegalChars</code>, is an illegal name char 
     * (meaning any illegal chars in name wouldn't be replaced by something legal) 
     * or the name is started by an illegal char and the replacement is not a legal name start,
     * which means it cannot then be converted into a valid xml name.
     */
    public String toXmlName(String name, char replacementForIllegalChars)
    {
        String xmlName;
        
        if (XMLChar.isValidName(name))
        {
            xmlName = name;
        }
        else
        {
            // Might throw IllegalArgumentException.
            if (!XMLChar.isName(replacementForIllegalChars)) throwIllegalXmlChar(replacementForIllegalChars, "Name", false);
            StringBuilder buff = new StringBuilder(name);
            int charCount = name.length();
            if (charCount == 0) throw new IllegalArgumentException("Name must have at least one character.");
            if (XMLChar.isNameStart(buff.charAt(0)))
            {
                // First char is an acceptable name start char.  The for loop just fixes characters.
            }
            else
            {
                // Only tested when the first char must be fixed, since only then does the
                // replacement become the first char.
                if (!XMLChar.isNameStart(replacementForIllegalChars)) throwIllegalXmlChar(replacementForIllegalChars, "Name", true);
                // First char is not an acceptable name start char.  
                if (!XMLChar.isName(buff.charAt(0))) buff.setCharAt(0, replacementForIllegalChars);
                else buff.insert(0, replacementForIllegalChars);
            }
            // Index 0 is already a valid start at this point, so the scan begins at 1.
            for (int i = 1; i < buff.length(); i++)
            {
                if (XMLChar.isName(buff.charAt(i))) continue;  // Legal Name char
                else buff.setCharAt(i, replacementForIllegalChars);  // Replace illegal Name char.
            }
            xmlName = buff.toString();
        }
        
        return xmlName;
    }
    
    /**
     * Checks the <code>name</code> to see if it is a legal XML NCName, or No-Colon name
     * (an element name without a colon).  If it is a valid name it is returned.  
     * If it is not then an XML compliant NCName is made and returned.  Any illegal 
     * characters in <code>name</code> are replaced with <code>replacementForIllegalChars</code>.  
     * If the first char is a legal NCName char but not a legal start of an NCName
     * then the replacement is prepended to the name.  In this case, if this new first 
     * character is also not a valid NCName start, an IllegalArgumentException is thrown.
     * @param name The element name to check for validity or to convert to a valid NCName.
     * @param replacementForIllegalChars The char to use for replacing any illegal NCName 
     * chars in name or for preceding an illegal first char.
     * @return name if it is a valid NCName or a new replacement XML compliant 
     * NCName made from name by replacing illegal chars or prepending the replacement
     * char as necessary.
     * @throws IllegalArgumentException If name.length() < 1 or if the
     * replacement char, <code>replacementForIllegalChars</code>, is an illegal NCName char 
     * (meaning any illegal chars in name wouldn't be replaced by something legal) 
     * or the name is started by an illegal char and the replacement is not a legal NCName start,
     * which means it cannot then be converted into a valid NCName.
     */
    public String toXmlNCName(String name, char replacementForIllegalChars)
    {
        String xmlNCName;
        
        if (XMLChar.isValidNCName(name))
        {
            xmlNCName = name;
        }
        else
        {
            // Might throw IllegalArgumentException.
            if (!XMLChar.isNCName(replacementForIllegalChars)) throwIllegalXmlChar(replacementForIllegalChars, "NCName", false);
            StringBuilder buff = new StringBuilder(name);
            int charCount = name.length();
            if (charCount == 0) throw new IllegalArgumentException("Name must have at least one character.");
            if (XMLChar.isNCNameStart(buff.charAt(0)))
            {
                // First char is an acceptable NCName start char.  The for loop just fixes characters.
            }
            else
            {
                if (!XMLChar.isNCNameStart(replacementForIllegalChars)) throwIllegalXmlChar(replacementForIllegalChars, "NCName", true);
                // First char is not an acceptable NCName start char.  
                if (!XMLChar.isNCName(buff.charAt(0))) buff.setCharAt(0, replacementForIllegalChars);
                else buff.insert(0, replacementForIllegalChars);
            }
            for (int i = 1; i < buff.length(); i++)
            {
                if (XMLChar.isNCName(buff.charAt(i))) continue;  // Legal NCName char
                else buff.setCharAt(i, replacementForIllegalChars);  // Replace illegal NCName char.
            }
            xmlNCName = buff.toString();
        }
        
        return xmlNCName;
    }
    
    /** 
     * Throws an IllegalArgumentException describing an illegal replacement char.
     */
    private void throwIllegalXmlChar(char c, String type, boolean start)
    {
        StringBuilder errMsg = new StringBuilder("The value of replacementForIllegalChars, ");
        errMsg.append(c).append(", is not a legal character for ");
        if (start) errMsg.append("the start of "); 
        errMsg.append("an XML ").append(type).append('.');
        // Always throws, so callers go on as if the replacement were legal.
        throw new IllegalArgumentException(errMsg.toString());
    }
    
    /**
     * Converts a glob string to a SQL like string.
     * <p>
     * In glob syntax, * matches any number of characters and ? matches a single
     * character.
     * </p>
     * <p>
     * In SQL, % matches any number of characters and _ matches a single
     * character.
     * </p>
     * <p>
     * Preexisting %, _ and quotation marks in the source glob
     * are replaced as follows:
     * <ul>
     * <li> % to escape% (percent preceded by the escape character)
     * <li> _ to escape_ (underscore preceded by the escape character)
     * <li> ' to '' (apostrophe replaced by two apostrophes)
     * <li> " to '''' (quote replaced by four apostrophes)
     * </ul>
     * In addition, glob wildcard syntax (* and ?) is converted to SQL wildcard
     * syntax (% and _ respectively).
     * </p>
     * <p>
     * Note that if * or ? are escaped with a \, they will be
     * treated as normal characters.
     * </p>
     * 
     * @param glob The glob pattern to convert into a SQL like string.
     * @param escape The character to use as the escape character in the SQL
     *            like string.
     * @return String The SQL like string corresponding to the glob pattern.
     * @throws NullPointerException if String glob is null.
     */
    public String globToSqlLike(String glob, char escape)
    {
        StringBuilder sql = new StringBuilder("");
        char[] chars = glob.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            // A backslash before * or ? yields that char as an ordinary one. Any other backslash
            // is kept as is. With escape '!', "f?o*_1" gives "f_o%!_1" and "a\*" gives "a*".
            if (chars[i] == '\\')
            {   
                // Escape character used to protect the next character.
                // Increment i so the next character isn't considered.
                if( i < chars.length - 1 && 
                    (chars[i+1] == '*' || chars[i+1] == '?') )
                { // We're inside a string and we're not at the very end.
                    // Not at the end so there's another character to escape
                    ++i; 
                }
                else if (escape == '\\')
                { // A plain backslash that is also the escape character is doubled.
                    sql.append(escape);
                }
                sql.append(chars[i]);
            }
            else if (chars[i] == '%')
            { // Literal % in input replaced with an escaped percent.
                sql.append(escape);
                sql.append('%');
            }
            else if (chars[i] == '_')
            { // Literal _ in input replaced with an escaped underscore.
                sql.append(escape);
                sql.append('_');
            }
            else if (chars[i] == '*')
            { // Converting glob wild card character to SQL wild card character.
                sql.append("%");
            }
            else if (chars[i] == '?')
            { // Converting single character glob wild card to SQL wild card character.
                sql.append("_");
            }
            else if (chars[i] == '\'')
            { // single quote must be escaped with single quote in SQL.
                sql.append("''");
            }
            else if (chars[i] == '"')
            { // Double quote replaced by four single quotes.
                sql.append("''''");
            }
            else if (chars[i] == escape)
            { // Literal escape character replaced with an escaped escape character.
                sql.append(escape);
                sql.append(escape);
            }
            else sql.append(chars[i]);
        }
        return sql.toString();
    }
    
    /**
     * Converts a glob string to a Java regular expression.
     * <p>
     * In glob syntax, * matches any number of characters and ? matches a single
     * character.
     * </p>
     * <p>
     * Preexisting ^, $, (, ), {, }, [, ], +, |, ., and \ are replaced with \^,
     * \$, \(, \), \{, \}, \[, \], \+, \|, \., and \\ respectively regardless
     * of whether they are already escaped (GLOB uses \ to escape only * and ?,
     * so \., \[, etc need to have the \ escaped in the regular expression)
     * </p>
     * In addition, glob wildcard syntax (* and ?) is converted to regular
     * expression wildcard syntax (.* and . respectively).
     * <p>
     * The regular expression is marked with line anchors (^ at the beginning
     * and $ at the end).
     * </p>
     * <p>
     * Only fully supports ASCII - it may not handle Unicode chars correctly (it
     * will handle the chars, just some of the regular expression "syntax" chars
     * may not be covered).
     * </p>
     * 
     * @param glob The glob pattern to convert into a regular expression string.
     * @return String The regular expression corresponding to the glob pattern.
     * @throws NullPointerException if String glob is null.
     */
    public String globToRegex(String glob)
    {
        StringBuilder regex = new StringBuilder("^");
        char[] chars = glob.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            // "\*" becomes "\*" in the regex (a literal star). A lone backslash becomes "\\", so
            // "a\b" gives "^a\\b$".
            if (chars[i] == '\\')
            { // Backslash is the escape character so take next character literally.
                // Character after backslash may be a glob wild card character.
                if( i < chars.length - 1 && 
                    (chars[i+1] == '*' || chars[i+1] == '?') )
                { // We're inside a string and we're not at the very end.
                    // So there's another character to escape.
                    ++i; 
                    // We've scanned the (*|?) so append it escaped.
                    regex.append("\\");
                    regex.append(chars[i]);
                }
                else 
                { // Otherwise we have to escape it because it's a regular expression metachar
                    regex.append("\\\\");
                }
            }
            else if (mustBeEscapedForRegex(chars[i]))
            { // Backslash it or it will be interpreted as a regex character.
                regex.append("\\");
                regex.append(chars[i]);
            }
            else if (chars[i] == '*')
            { // Converting glob wild card character to regex wild card characters.
                regex.append(".*");
            }
            else if (chars[i] == '?')
            { // Converting single character glob wild card to regex wild card character.
                regex.append(".");
            }
            // Otherwise take character at face value.
            else regex.append(chars[i]);
        }
        // The anchors make even Matcher.find require the whole input to match: "a.b*" gives
        // "^a\.b.*$".
        regex.append("$");
        return regex.toString();
    }
    
    /**
     * Returns a case-insensitive Pattern instance compiled from input String glob.
     * @param glob The glob pattern to convert into a java.util.regex compiled  
     * Pattern.
     * @return Pattern The pattern compiled from glob.
     * @throws NullPointerException if String glob is null.
     */
    public Pattern globToPattern(String glob)
    {
        try
        {
            // The flags make "A*" match "abc"; UNICODE_CASE extends case folding beyond ASCII.
            return Pattern.compile(globToRegex(glob), 
                                   Pattern.UNICODE_CASE | 
                                   Pattern.CASE_INSENSITIVE);
        }
        catch (PatternSyntaxException e)
        { // Shouldn't happen since we do the conversion.
            log.error("Programmer Error: ", e);
            throw new RuntimeException("Programmer Error: ", e);
        }
    }
    
    private boolean mustBeEscapedForRegex(char c)
    {
        // Omits '*', '?' and '\\' because globToRegex converts those itself.
        final char [] replace = new char [] {'^', '$', '(', ')', '{', '}', '[', ']', '+', '|', '.'};
        for (char r : replace)
        {
            if (c == r) return true;
        }
        return false;
    }
}
