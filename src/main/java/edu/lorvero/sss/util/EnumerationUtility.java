/*
 * Caches per-enum settings (a default constant, a selectable subset and the complete set) in one
 * shared instance. Each enum's settings are loaded lazily from a properties resource named after
 * the enum, with built-in defaults when loading fails. Public lookups map the given class to its
 * enum type with getEnumClass and then go through getOrMakeMapValueFor, which builds and caches a
 * Value on first use; reload replaces cached entries by reading the resources again. Constants can
 * also be turned into display text or matched from text by name, toString result or, for Symbolic
 * enums, symbol.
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
import java.util.Random;

import org.apache.log4j.Logger;

public class EnumerationUtility {

    //fields

    private static Logger log = Logger.getLogger(EnumerationUtility.class);

    private static EnumerationUtility sharedInst;

    //public static methods

    public static EnumerationUtility getSharedInstance() {
        if (sharedInst == null)
            sharedInst = new EnumerationUtility();

        return sharedInst;
    }

    private Map<Class, Value> enums = new HashMap<Class, Value>();

    /**
     * Walks up the superclass chain, so the class of a constant with its own body (an anonymous
     * subclass) maps to its declaring enum. Returns null when no enum is found.
     */
    public <E extends Enum<E>> Class<E> getEnumClass(Class<?> enumTypeOrSubType) {
		Class<?> c = enumTypeOrSubType;
        while (c != null && !c.isEnum())
            c = c.getSuperclass();

        return c != null && c.isEnum() ? (Class<E>) c : null;
    }

    public <E extends Enum<E>> EnumSet<E> getCompleteSetFor(Class<E> enumType) {
        // Returns a clone, so callers can change the returned set without touching the cached one.
        return getOrMakeMapValueFor(enumType).complete.clone();
    }

    public <E extends Enum<E>> EnumSet<E> getSelectableSetFor(Class<E> enumType) {
        return getOrMakeMapValueFor(enumType).selectable.clone();
    }

    public <E extends Enum<E>> E getDefaultValueFor(Class<E> enumType) {
        return getOrMakeMapValueFor(enumType).dfault;
    }

    public <E extends Enum<E>> E getRandomValueFor(Class<E> enumType) {
        enumType = getEnumClass(enumType);

        List<E> values = new ArrayList<E>(EnumSet.allOf(enumType));

        // Math.random() lies in [0, 1), so the cast gives an index from 0 to size-1. For example,
        // three constants and 0.7 give 2.1, which is index 2.
        return values.get((int)(values.size() * Math.random()));
    }

    public <E extends Enum<E>> E getRandomValueFor(Class<E> enumType, Random random) {
        enumType = getEnumClass(enumType);

        List<E> values = new ArrayList<E>(EnumSet.allOf(enumType));

        return values.get(random.nextInt(values.size()));
    }

    public <E extends Enum<E>> void setSelectableSet(Class<E> enumType, EnumSet<E> selectableSet) {
        // Stores a clone, so later changes to the caller's set don't alter the cached selectable
        // set.
        getOrMakeMapValueFor(enumType).selectable = selectableSet.clone();
    }

    public <E extends Enum<E>> void addToSelectableSet(Class<E> enumType, E enumValue) {
        if (enumValue != null)
            getOrMakeMapValueFor(enumType).selectable.add(enumValue);
    }

    public <E extends Enum<E>> void removeFromSelectableSet(Class<E> enumType, E enumValue) {
        if (enumValue != null)
            getOrMakeMapValueFor(enumType).selectable.remove(enumValue);
    }

    public <E extends Enum<E>> void setDefaultValue(Class<E> enumType, E enumValue) {
        if (enumValue != null)
            getOrMakeMapValueFor(enumType).dfault = enumValue;
    }

    public <E extends Enum<E>> void reload(Class<E> enumType) {
        enumType = getEnumClass(enumType);
        // Builds a fresh Value, which reads the properties resource again and discards any changes
        // made through the setters.
        enums.put(enumType, new Value<E>(enumType));
    }

	public <E extends Enum<E>> void reload() {
		for (Class<?> enumType : enums.keySet()) {
			// Only enums already cached are reloaded; the raw cast lets each key reach the generic
			// reload.
			reload((Class) enumType);
		}
	}

    private <E extends Enum<E>> Value<E> getOrMakeMapValueFor(Class<E> enumType) {
        enumType = getEnumClass(enumType);

        Value<E> mapValue = (Value<E>)enums.get(enumType);

        if (mapValue == null) {
            mapValue = new Value<E>(enumType);
            enums.put(enumType, mapValue);
        }

        return mapValue;
    }

    public <E extends Enum<E>> String enumToString(E element) {
        if (element == null)
            return "";

        // For example, DARK_BLUE becomes "DARK BLUE" before the case conversion.
        String name = element.name().replaceAll("_", " ");

        return StringUtil.getInstance().lowerAndCapitalizeFirstLetterOfEachWord(name);
    }
    
    public <E extends Enum<E>> String enumToUpperString(E element) {
        if (element == null)
            return "";

        return element.name().replaceAll("_", " ");
    }

    public <E extends Enum<E>> E enumFromString(Class<E> enumType, String text) {
        if (enumType == null)
            return null;

        enumType = getEnumClass(enumType);

        E result = null;
        boolean hasSymbol = Symbolic.class.isAssignableFrom(enumType);

        text = StringUtil.getInstance().normalizeString(text);

        E[] elements = enumType.getEnumConstants();

        for (E element : elements) {
            // Name and toString matches ignore case. The first matching constant in declaration
            // order wins, and null is returned when none match.
            if (text.equalsIgnoreCase(element.name()) || text.equalsIgnoreCase(element.toString())) {
                result = element;
                break;
            } else if (hasSymbol) {
                Symbolic symbolHolder = (Symbolic)element;
                // By precedence this reads as (not case sensitive and equal ignoring case) or
                // exactly equal. An exact symbol match therefore always counts, and a
                // case-insensitive one counts only when the enum allows it.
                if (!symbolHolder.symbolsAreCaseSensitive() &&
                    text.equalsIgnoreCase(symbolHolder.getSymbol()) ||
                    text.equals(symbolHolder.getSymbol()))
                {
                    result = element;
                    break;
                }
            }
        }

        return result;
    }

    public <E extends Enum<E>> E enumFromStringOrDefault(Class<E> enumType, String text) {
        enumType = getEnumClass(enumType);

        E result = enumFromString(enumType, text);

        // Falls back to the cached default, which is null when the enum has no constants.
        if (result == null)
            result = getDefaultValueFor(enumType);

        return result;
    }

    //inner classes


    class Value<E extends Enum<E>> {
        E dfault;
        EnumSet<E> selectable;
        EnumSet<E> complete;


        /**
         * When the resource is missing, getResourceAsStream returns null and load fails. The catch
         * then fills in the built-in default and an all-selectable set.
         */
        Value(Class<E> enumType) {
            InputStream propFile = null;
            try {
                propFile = makePropFileFor(enumType);

                Properties enumProps = new Properties();
                enumProps.load(propFile);

                setValuesFrom(enumProps, enumType);
            } catch (Exception ex) {
                setDefaultEnumFor(enumType);
                setDefaultSelectableFor(enumType);
            } finally {
                if (propFile != null)
                    try {
                        propFile.close();
                    } catch (Exception ex) {
                        log.warn("EnumerationUtility unable to close properties file.", ex);
                    }
            }

            complete = EnumSet.allOf(enumType);
        }

        private void setValuesFrom(Properties properties, Class<E> enumType) {
            try {
                // A missing default key passes null to valueOf, and an unknown name is rejected
                // too; both cases fall back to setDefaultEnumFor.
                dfault = Enum.valueOf(enumType, properties.getProperty("default"));
            } catch (Exception ex) {
                setDefaultEnumFor(enumType);
            }

            // Reset to all constants first, so the names listed as nonselectable are the only ones
            // excluded.
            setDefaultSelectableFor(enumType);
            // Without a nonselectable entry every constant stays selectable. Whitespace is
            // stripped, so " A , B " becomes "A,B". An empty value splits into "", which valueOf
            // rejects and the code logs.
            String nonselectables = properties.getProperty("nonselectable");
            if (nonselectables == null)
                return;
            nonselectables = nonselectables.replaceAll("\\s", "");

            for (String nonselectable : nonselectables.split(","))
                try {
                    selectable.remove(Enum.valueOf(enumType, nonselectable));
                } catch (Exception ex) {
					log.error("EnumerationUtility unable to match value. Possibly due to a typo in the properties file.", ex);
                }
        }

        private void setDefaultEnumFor(Class<E> enumType) {
            dfault = null;

            if (enumType != null)
                try {
                    // Uses a static no-argument getDefault declared on the enum when one exists.
                    // If the lookup or the call fails, the first declared constant is used
                    // instead, and the default stays null for an enum with no constants.
                    Method getDefault = enumType.getDeclaredMethod("getDefault", (Class[])null);
                    dfault = (E)getDefault.invoke(enumType, (Object[])null);
                } catch (Exception ex) {
                    E[] elements = enumType.getEnumConstants();

                    if (elements.length > 0)
                        dfault = elements[0];
                }
        }

        private void setDefaultSelectableFor(Class<E> enumType) {
            selectable = EnumSet.allOf(enumType);
        }

        private InputStream makePropFileFor(Class<E> enumType) {
            return enumType.getResourceAsStream(makePropFileNameFor(enumType));
        }

        private String makePropFileNameFor(Class<E> enumType) {
            // For example, an enum Color yields Color.properties, which getResourceAsStream
            // resolves in the class's own package.
            return enumType.getSimpleName() + '.' + "properties";
        }
    }
}
