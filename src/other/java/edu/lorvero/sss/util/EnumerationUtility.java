/*
 * Keeps, for each enum class, a lazily built record of all its constants, a selectable subset and
 * a default constant, and converts constants to and from display text. The first request for a
 * class builds a Value from a properties resource named after the class's simple name, falling
 * back to a getDefault method or the first constant. Getters return clones of the stored sets,
 * setters change the cached record, and reload rebuilds records from the resource.
 */
package edu.lorvero.sss.util;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

public class EnumerationUtility
{
    public static EnumerationUtility getSharedInstance()
    {
        // Built on the first request and then reused, so every caller of this method shares one
        // cache of enum records.
        if (sharedInst == null)
        {
            sharedInst = new EnumerationUtility();
        }
        
        return sharedInst;
    }
    
    public <E extends Enum<E>> EnumSet<E> getCompleteSetFor(Class<E> enumType)
    {
        // A clone is returned so callers can change the set they get without touching the cached
        // record.
        return getOrMakeMapValueFor(enumType).complete.clone();
    }
    
    public <E extends Enum<E>> EnumSet<E> getSelectableSetFor(Class<E> enumType)
    {
        return getOrMakeMapValueFor(enumType).selectable.clone();
    }
    
    public <E extends Enum<E>> E getDefaultValueFor(Class<E> enumType)
    {
        return getOrMakeMapValueFor(enumType).dfault;
    }
    
    public <E extends Enum<E>> E getRandomValueFor(Class<E> enumType)
    {
        List<E> values = new ArrayList<E>(EnumSet.allOf(enumType));
        // Math.random is in [0, 1), so the index runs from 0 to size minus one: with three
        // constants and a draw of 0.7 the index is (int) 2.1, which is 2. The selectable set is
        // not consulted.
        return values.get((int) (values.size() * Math.random()));
    }
    
    public <E extends Enum<E>> void setSelectableSet(Class<E> enumType, EnumSet<E> selectableSet)
    {
        // The argument is cloned, so later changes the caller makes to its own set do not reach
        // the record.
        getOrMakeMapValueFor(enumType).selectable = selectableSet.clone();
    }
    
    public <E extends Enum<E>> void addToSelectableSet(Class<E> enumType, E enumValue)
    {
        if (enumValue != null)
        {
            getOrMakeMapValueFor(enumType).selectable.add(enumValue);
        }
    }
    
    public <E extends Enum<E>> void removeFromSelectableSet(Class<E> enumType, E enumValue)
    {
        if (enumValue != null)
        {
            getOrMakeMapValueFor(enumType).selectable.remove(enumValue);
        }
    }
    
    public <E extends Enum<E>> void setDefaultValue(Class<E> enumType, E enumValue)
    {
        if (enumValue != null)
        {
            getOrMakeMapValueFor(enumType).dfault = enumValue;
        }
    }
    
    public <E extends Enum<E>> void reload(Class<E> enumType)
    {
        // Replaces the record with a newly loaded one, dropping selectable or default changes made
        // through the setters.
        enums.put(enumType, new Value<E>(enumType));
    }
    
    public void reload()
    {
        for (Class enumType : enums.keySet())
        {
            reload(enumType);
        }
    }
    
    @SuppressWarnings("unchecked")
    private <E extends Enum<E>> Value<E> getOrMakeMapValueFor(Class<E> enumType)
    {
        Value<E> mapValue = enums.get(enumType);
        if (mapValue == null)
        {
            mapValue = new Value<E>(enumType);
            enums.put(enumType, mapValue);
        }
        
        return mapValue;
    }
   
    public <E extends Enum<E>> String enumToString(E element)
    {
        if (element == null)
        {
            return "";
        }
        
        // Underscores become spaces before StringUtil changes the letter case, so a constant named
        // RED_HOT reaches it as RED HOT.
        String name = element.name().replaceAll("_", " ");
        
        return StringUtil.getInstance().
             lowerAndCapitalizeFirstLetterOfEachWord(name);
    }
    
    public <E extends Enum<E>> String enumToUpperString(E element)
    {
        if (element == null)
        {
            return "";
        }
        
        String name = element.name().replaceAll("_", " ");
        
        return name;

    }
    
    public <E extends Enum<E>> E enumFromString(Class<E> enumType, String text)
    {
        if (enumType == null)
        {
            return null;
        }
        
        E result = null;
        boolean hasSymbol = Symbolic.class.isAssignableFrom(enumType);
        text = StringUtil.getInstance().normalizeString(text);
        E[] elements = enumType.getEnumConstants();
        
        // Constants are checked in declaration order and the first match wins; for each one, name
        // and toString are compared ignoring case before its symbol, which is compared with or
        // without case as symbolsAreCaseSensitive says.
        for (E element : elements)
        {
            if (text.equalsIgnoreCase(element.name()) ||
                text.equalsIgnoreCase(element.toString()))
            {
                result = element;
                break;
            }
            else if (hasSymbol)
            {
                Symbolic symbolHolder = (Symbolic) element;
                if (symbolHolder.symbolsAreCaseSensitive() ?
                    text.equals(symbolHolder.getSymbol()) :
                    text.equalsIgnoreCase(symbolHolder.getSymbol()))
                {
                    result = element;
                    break;
                }
            }
        }
        
        // Null means nothing matched; enumFromStringOrDefault turns that into the stored default.
        return result;
    }
    
    public <E extends Enum<E>> E enumFromStringOrDefault(Class<E> enumType, String text)
    {
        E result = enumFromString(enumType, text);
        if (result == null)
        {
            result = getDefaultValueFor(enumType);
        }
        
        return result;
    }
    
    class Value<E extends Enum<E>>
    {
        @SuppressWarnings("unchecked")
        Value(Class<E> enumType)
        {
            try
            {
                // Any exception, such as a missing file, drops what was read and falls back to
                // the built-in default with every constant selectable.
                InputStream propFile = makePropFileFor(enumType);
                Properties enumProps = new Properties();
                try
                {
                    enumProps.load(propFile);
                }
                finally
                {
                    if (propFile != null)
                    {
                        propFile.close();
                    }
                }
                setValuesFrom(enumProps, enumType);
            }
            catch(Exception ex)
            {
                setDefaultEnumFor(enumType);
                setDefaultSelectableFor(enumType);
            }
            
            // complete is every constant whether or not the resource was read.
            complete = EnumSet.allOf(enumType);
        }
        
        
        @SuppressWarnings("unchecked")
        private void  setValuesFrom(Properties properties, Class<E> enumType)
        {
            try
            {
                // A missing default key passes null to Enum.valueOf, which throws, as does an
                // unknown name; both fall back to setDefaultEnumFor.
                dfault = Enum.valueOf(enumType, properties.getProperty("default"));
            }
            catch(Exception ex)
            {
                setDefaultEnumFor(enumType);
            }
            
            // The selectable set starts as every constant and is only narrowed by the
            // nonselectable list, so an absent key leaves all selectable.
            setDefaultSelectableFor(enumType);
            String nonselectables = properties.getProperty("nonselectable");
            if (nonselectables == null)
            {
                return;
            }
            // Whitespace is stripped before splitting, so a value of "RED, BLUE" yields RED and
            // BLUE; a name that matches no constant is logged and skipped without stopping the
            // rest.
            nonselectables = nonselectables.replaceAll("\\s", "");
            for (String nonselectable : nonselectables.split(","))
            {
                try
                {
                    selectable.remove(Enum.valueOf(enumType, nonselectable));
                }
                catch(Exception ex)
                {
                    log.error("EnumerationUtility unable to match value. Possibly due to a typo in the properties file.", ex);
                }
            }
        }
        
        @SuppressWarnings("unchecked")
        private void setDefaultEnumFor(Class<E> enumType)
        {
            dfault = null;
            if (enumType != null)
            {
                try
                {
                    Method getDefault = enumType.getDeclaredMethod("getDefault", (Class[]) null); 
                    // getDefault is looked up only among methods declared by the enum class and
                    // called with no arguments; if that fails, the first declared constant is
                    // used, and an enum with no constants leaves the default null.
                    dfault = (E) (getDefault.invoke(enumType, (Object[]) null));
                }
                catch(Exception ex)
                {
                    E[] elements = enumType.getEnumConstants();
                    if (elements.length > 0)
                    {
                        dfault = elements[0];
                    }
                }
            }
        }
        
        private void setDefaultSelectableFor(Class<E> enumType)
        {
            selectable = EnumSet.allOf(enumType);
        }
        
        private InputStream makePropFileFor(Class<E> enumType)
        {
            // Class.getResourceAsStream resolves the simple file name relative to the enum's
            // package and gives null when no such resource exists.
            return enumType.getResourceAsStream(makePropFileNameFor(enumType));
        }
        
        private String makePropFileNameFor(Class<E> enumType)
        {
            return new StringBuilder().append(enumType.getSimpleName()).append('.').append("properties").toString();
        }
        
        /**
         * These fields are read and replaced directly by the enclosing class's getters and
         * setters.
         */
        E dfault;
        EnumSet<E> selectable;
        EnumSet<E> complete;
    }
    
    
    private static Logger log = Logger.getLogger(EnumerationUtility.class);
    
    private static EnumerationUtility sharedInst;
    /**
     * The key is a raw Class, so matching each Value's type to its key depends on
     * getOrMakeMapValueFor and reload building the Value from that same class.
     */
    private Map<Class, Value> enums = new HashMap<Class, Value>();
}
