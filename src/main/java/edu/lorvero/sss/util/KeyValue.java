package edu.lorvero.sss.util;

import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Key and value pairs, used to write maps to XML as arrays of entries.
 */
public class KeyValue
{
    private KeyValue() {}

    /**
     * One entry of a String to String map.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class StringString
    {
        private String key;
        private String value;

        StringString() {}

        StringString(String key, String value)
        {
            this.key = key;
            this.value = value;
        }

        /** Returns the entries of the map, in its iteration order. */
        public static StringString[] mapToArray(Map<String, String> map)
        {
            StringString[] entries = new StringString[map.size()];
            int i = 0;
            for (Map.Entry<String, String> entry : map.entrySet())
                entries[i++] = new StringString(entry.getKey(), entry.getValue());
            return entries;
        }

        /** Replaces the contents of the map with the given entries; null leaves it empty. */
        public static void arrayToMap(StringString[] entries, Map<String, String> map)
        {
            map.clear();
            if (entries != null)
            {
                for (StringString entry : entries)
                    map.put(entry.key, entry.value);
            }
        }
    }
}
