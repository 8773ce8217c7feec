package edu.lorvero.sss.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.StringTokenizer;

/**
 * Utilities for scheduling.
 */
public class SchedulingUtil {

    private SchedulingUtil(){}
    
    /**
     * Formats a value as a percent, rounded to a fixed number of places.
     * @param val to convert
     * @param digits power of ten the value is scaled up by before rounding
     * @param places power of ten the rounded value is scaled down by
     * @return the formatted value
     */
    public static float formatPercent(double val, int digits, int places) {
        // formatPercent(0.12345, 4, 2) gives 1235 / 100 = 12.35. The int cast rounds half up only
        // for non-negative values and caps at Integer.MAX_VALUE.
        return (float)((int)(val * Math.pow(10, digits) + .5) / Math.pow(10, places));
    }

    /**
     * 3.7 gives 3.5, or 4.0 with up; 3.2 gives 3.0, or 3.5. Because up always adds a half, 3.0
     * becomes 3.5.
     */
    public static float nearestHalf(double window, boolean up){
        int wholeNumber = (int)window;
        double fractional = window - wholeNumber;
        int point = (int) (fractional * 10);
        int pt = point / 5;
        if (up) pt += 1;
        
        return wholeNumber + (pt * 0.5F);
    }

    /**
     * Write the xml to a temporary file.
     * (For debugging only).
     * @param xmlStr the xml to write
     */
    public static void writeDebugFile(String xmlStr) {
        try {
            // The suffix has no dot, so names end in "xml" rather than ".xml". Bytes use the
            // platform charset.
            File f = File.createTempFile("scheduler", "xml");
            FileOutputStream fos = new FileOutputStream(f);
            fos.write(xmlStr.getBytes());
            fos.flush();
            fos.close();
            System.out.println("Wrote file " + f.getAbsolutePath());
        } catch (IOException ioe) {
            System.out.println("Could not write file " + ioe.getMessage());
        }
    }
    
    /**
     * Put values into a string (CSV) with a separator between them.
     *
     * @param source the source
     * @param separator the separator placed between values
     * @return a string of the collection
     */
    public static String fromCollection(Collection<?> source, String separator){
        
        StringBuilder buff = new StringBuilder();
        StringUtil sUtil = StringUtil.getInstance();
        // Nulls are skipped and the trailing separator removed, so [a, null, b] with "," gives
        // "a,b".
        for (Object value : source) {
            if (value != null) {
                String valueStr = sUtil.normalizeString(value.toString());
                buff.append(valueStr).append(separator);
            }
        }
        
        int buffSize = buff.length();
        if(buffSize > 0){
            int separatorSize = separator.length();
            buff.delete(buffSize - separatorSize, buffSize);
        }

        return buff.toString();
    }
    
    public static Collection<String> toCollection(String source, String separator, Collection<String> destination) {
        
        if(destination == null) destination = new ArrayList<String>();
        
        StringUtil stringUtil = StringUtil.getInstance();
        // StringTokenizer splits on each character of separator and drops empty tokens, so "a,,b"
        // yields two entries.
        StringTokenizer splitter = new StringTokenizer(source, separator);
        while(splitter.hasMoreTokens()){
            String nextToken = stringUtil.normalizeString(splitter.nextToken());
            destination.add(nextToken);
        }

        return destination;
    }
}
