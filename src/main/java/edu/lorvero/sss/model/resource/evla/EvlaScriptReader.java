package edu.lorvero.sss.model.resource.evla;

import edu.lorvero.sss.measure.JulianDate;
import edu.lorvero.sss.measure.TimeDuration;
import edu.lorvero.sss.measure.TimeInterval;
import edu.lorvero.sss.measure.TimeUnits;

import java.io.File;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.Reader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads an EVLA observation script from a stream and discovers various
 * properties about the observation, which thereafter are available to the
 * caller.
 */
public class EvlaScriptReader
{
    private static final String NO_TEXT = "Not Specified";
    /**
     * -1 stands for an ID that is missing or not a whole number.
     */
    private static final Long NO_ID = -1L;
    
    private List<String> lines = new ArrayList<String>();
    
    private String       projectCode;
    private String       observerName;
    private Long         dbIdProject;
    private Long         dbIdSchedBlock;
    private Long         dbIdExecBlock;
    private List<Long>   dbIdScans = new ArrayList<Long>();
    private String       vciDirName;
    private List<String> vciFileNames = new ArrayList<String>();
    private String       startTimeText;
    private String       endTimeText;
    private boolean      timeIsFixed;
    
    private File           vciDirectory;
    private List<File>     vciFiles;
    private TimeDuration   scriptDuration;
    private JulianDate     startTime;
    private JulianDate     endTime;
    
    private static final String SCAN_ID_MARKER = "DB ID";

    
    
    public EvlaScriptReader()
    {
        reset();
    }
    
    
    /**
     * Erase all results from the most recent file read, and therefore clear
     * out any existing values. 
     */
    private void reset()
    {
        // reset also drops the cached values derived from the last read, so the getters recompute
        // them from the new script.
        lines.clear();
        dbIdScans.clear();
        vciFileNames.clear();
        projectCode = NO_TEXT;
        observerName = NO_TEXT;
        vciDirName = NO_TEXT;
        startTimeText = NO_TEXT;
        endTimeText = NO_TEXT;
        timeIsFixed = false;
        dbIdProject = NO_ID;
        dbIdSchedBlock = NO_ID;
        dbIdExecBlock = NO_ID;
        vciDirectory = null;
        vciFiles = null;
        scriptDuration = null;
        startTime = null;
        endTime = null;
    }
    
    
    /**
     * @return the scheduling block script as an array of lines.
     * Each element of the array represents a single line of the script,
     * which does not include the line terminator.
     */
    public List<String> getScript()
    {
        // A copy is returned, so callers cannot change the stored script.
        return new ArrayList<String>(lines);
    }
    
    
    /**
     * @return the scheduling block's observation code.
     */
    public String getProjectCode()
    {
        return projectCode;
    }
    
    
    /**
     * @return the observer's name
     */
    public String getObserverName()
    {
        return observerName;
    }
    
    
    /**
     * @return the project database ID, or -1 if it's not there.
     */
    public Long getProjectId()
    {
        return dbIdProject;
    }
    
    
    /**
     * @return the scheduling block database ID, or -1 if it's not there.
     */
    public Long getSchedulingBlockId()
    {
        return dbIdSchedBlock;
    }
    
    
    /**
     * @return the execution block database ID, or -1 if it's not there.
     */
    public Long getExecutionBlockId()
    {
        return dbIdExecBlock;
    }
    
    
    /**
     * @return the scan database IDs, each -1 if it could not be read.
     */
    public List<Long> getScanIds()
    {
        return new ArrayList<Long>(dbIdScans);
    }


    /**
     * @return the name of the directory where all of the VCI files for
     * the scheduling block will be.
     */
    public String getVciDirectoryName()
    {
        return vciDirName;
    }
    
    
    /**
     * @return the vci file names in this execution
     */
    public List<String> getVciFileNames()
    {
        return new ArrayList<String>(vciFileNames);
    }
    

    /**
     * @return the string representation of the observation start time without
     * parsing.
     */
    public String getStartTimeText()
    {
        return startTimeText;
    }
    
    
    /**
     * @return the string representation of the observation end time without
     * parsing.
     */
    public String getEndTimeText()
    {
        return endTimeText;
    }
    
    
    /**
     * @return true if this script has fixed beginning and ending times.
     * If the timeIsFixed is false, then there are no fixed times and you
     * should call {@link #getDuration()} to know how long the script is.
     */
    public boolean scriptIsInFixedTime()
    {
        return timeIsFixed;
    }
    

    /**
     * @return the File representation of the directory specified by 
     * {@link #getVciDirectoryName()}, which may or may not exist.  A relative
     * name is resolved against the current working directory.
     */
    public File getVciDirectory()
    {
        if (null == vciDirectory) {
            // Built on first use and kept until the next read.
            vciDirectory = new File(vciDirName);
        }
        return vciDirectory;
    }
    
    
    /**
     * @return the list of java.io.File files associated with the VCI files
     * for this scheduling block.
     */
    public List<File> getVciFiles()
    {
        if (null == vciFiles) {
        
            // The cached list itself is returned, not a copy, so a caller's changes to it persist
            // until the next read.
            vciFiles = new ArrayList<File>(vciFileNames.size());
            File vciDir = getVciDirectory();
            
            for (String fileName : vciFileNames) {
                vciFiles.add(new File(vciDir, fileName));
            }
        
        }
        
        return vciFiles;
    }
    

    /**
     * @return the duration of the execution block, however the script
     * provides its times.
     */
    public TimeDuration getDuration()
    {
        if (null == scriptDuration) {
            
            if (!timeIsFixed) {
            
                //
                // parse the end time as a duration
                //
                int index = -1;
                // Without fixed times, the end text holds a run length in days starting at its
                // first digit; for example, "+2.5" gives 2.5 days. Text with no digit gives a
                // no-argument TimeDuration.
                int len = endTimeText.length();
                for (int i = 0; i < len; i++)
                    if (Character.isDigit(endTimeText.charAt(i))) {
                        index = i;
                        break;
                    }
                scriptDuration = index < 0 ? new TimeDuration() :
                    new TimeDuration(new BigDecimal(endTimeText.substring(index))
                                         .multiply(TimeUnits.DAY.toUnits(TimeUnits.HOUR)),
                                     TimeUnits.HOUR);

            } else {
                
                //
                // compute the duration from the absolute start and end times.
                //
                TimeInterval interval =
                    new TimeInterval(getStartTime().toDate(), getEndTime().toDate());
                scriptDuration = interval.getDuration();
            }
        
        }
        
        // A clone is returned so the cached duration cannot be changed by callers.
        return scriptDuration.clone();
    }
    
    
    /**
     * @return the absolute start time as a JulianDate or null if the
     * script does not use an absolute start time.
     */
    public JulianDate getStartTime()
    {
        // The MJD text is parsed once and cached. When times are not fixed, this returns null and
        // never parses.
        if (timeIsFixed && null == startTime) {
            this.startTime = JulianDate.makeFromMjd(startTimeText);
        }
        return timeIsFixed ? startTime.clone() : null;
    }


    /**
     * @return the absolute end time as a JulianDate or null if the
     * script does not use an absolute end time.
     */
    public JulianDate getEndTime()
    {
        if (timeIsFixed && null == endTime) {
            this.endTime = JulianDate.makeFromMjd(endTimeText);
        }
        return timeIsFixed ? endTime.clone() : null;
    }
    
    
    /**
     * Reads the SchedulingBlock script from the provided reader stream.
     * 
     * @param in is a stream where the script can be found
     * @throws IOException if a read error occurs
     */
    public void read(Reader in) throws IOException
    {
        // Clearing first means nothing from an earlier read survives into this one.
        reset();
        LineNumberReader script = new LineNumberReader(in);
        String line;
        
        while (null != (line = script.readLine())) {

            // The first matching test wins. "subarray.execute" matches anywhere in a line, while
            // the other keys must start it.
            if (line.startsWith("obsCode")) {
                setProjectCode(line);
            } else if (line.startsWith("observerName")) {
                setObserverName(line);
            } else if (line.startsWith("vciDirectory")) {
                setVciDirName(line);
            } else if (line.startsWith("vciFile")) {
                addVciFileName(line);
            } else if (line.startsWith("projectDbId")) {
                setProjectDbId(line);
            } else if (line.startsWith("schedBlockDbId")) {
                setSchedBlockDbId(line);
            } else if (line.startsWith("execBlockDbId")) {
                setExecBlockDbId(line);
            } else if (line.contains("subarray.execute")) {
                setStartEndDate(line);
            } else if (line.startsWith("# Scan num")) {
                setScanDbId(line);
            } 
            
            // Every line is kept, matched or not, so getScript returns the whole script.
            lines.add(line);
        }
        
        // Closing the LineNumberReader also closes the caller's reader.
        script.close();
    }
    
    
    /**
     * @param scriptLine is the line of script in which you can find the
     * observing code.
     */
    private void setProjectCode(String scriptLine)
    {
        projectCode = getStringProperty(scriptLine);
    }
    
    
    /**
     * @param scriptLine is the line of script in which you can find the
     * observer's name.
     */
    private void setObserverName(String scriptLine)
    {
        observerName = getStringProperty(scriptLine);
    }
    
    
    /**
     * Sets the VCI directory from the argument line
     * @param scriptLine is the line of script in which you can find the
     * VCI directory value.
     */
    private void setVciDirName(String scriptLine)
    {
        vciDirName = getStringProperty(scriptLine);
    }
    
    
    /**
     * Adds a VCI file name from the argument line to the list of vci file
     * names.
     * 
     * @param scriptLine is the line of script in which you can find the
     * VCI file name.
     */
    private void addVciFileName(String scriptLine)
    {
        vciFileNames.add(getStringProperty(scriptLine));
    }
    
    
    /**
     * Sets the Project database ID.
     * @param scriptLine is the line of script in which the DB ID
     * can be found.
     */
    private void setProjectDbId(String scriptLine)
    {
        dbIdProject = getLongProperty(scriptLine);
    }
    
    
    /**
     * Sets the SchedulingBlock database ID.
     * @param scriptLine is the line of script in which the DB ID
     * can be found.
     */
    private void setSchedBlockDbId(String scriptLine)
    {
        dbIdSchedBlock = getLongProperty(scriptLine);
    }
    

    /**
     * Sets the ExecutionBlock database ID.
     * @param scriptLine is the line of script in which the DB ID
     * can be found.
     */
    private void setExecBlockDbId(String scriptLine)
    {
        dbIdExecBlock = getLongProperty(scriptLine);
    }
    
    
    /**
     * Adds a Scan database ID.
     * @param scriptLine each line identifies one scan's DB ID, after a
     * substring "DB ID".
     */
    private void setScanDbId(String scriptLine)
    {
        int i = scriptLine.indexOf(SCAN_ID_MARKER);
        // Exactly one ID is added per scan line, -1 when the text is not a whole number, so the
        // list stays one-to-one with scan lines.
        String idText = scriptLine.substring(i + SCAN_ID_MARKER.length()).trim();
        Long scanId;
        
        try {
            scanId = Long.parseLong(idText);
        } catch (Exception ex) {
            scanId = NO_ID;
        }
        
        dbIdScans.add(scanId);
    }
    
    
    /**
     * Sets the end time text from the text between the parentheses, and the
     * start time text too if it is not yet set.
     * @param scriptLine identifies a line in the scheduling block script 
     * where a start and end date can be discovered.
     */
    private void setStartEndDate(String scriptLine)
    {
        int openParenIndex = scriptLine.indexOf('(');
        int closeParenIndex = scriptLine.indexOf(')');
        // The line needs a '(' before its first ')', or substring throws. For example,
        // "x(55000.5)" gives "55000.5".
        endTimeText = scriptLine.substring(openParenIndex + 1, closeParenIndex);

        // this will honor the first assignment of start time, but can update
        // the fixed-state of the start/end time with each assignment of end
        // time.
        if (startTimeText.equals(NO_TEXT)) {
            // Only the first execute line sets the start text. Later ones replace only the end
            // text, so with a single such line the start and end texts are identical.
            startTimeText = endTimeText;
        }
        
        // a string that starts with a number stands for an MJD date.
        // Otherwise, the number in the string represents the runtime in days.
        timeIsFixed = !startTimeText.isEmpty() &&
                      Character.isDigit(startTimeText.charAt(0));
    }

    
    /**
     * @param scriptLine is the entire line of script; the value after the
     * first assignment operator is returned without its double quotes and
     * surrounding single quotes.
     * @return the scriptLine's value or NO_TEXT
     */
    private String getStringProperty(String scriptLine)
    {
        // Only the text between the first and second '=' is used. A line ending in "=" splits into
        // one part, since split drops trailing empty strings, and gives NO_TEXT.
        String[] parts = scriptLine.split("=");
        String property = NO_TEXT;
        
        if (parts.length > 1) {
            
            StringBuilder buff = new StringBuilder(parts[1].trim());
            
            //
            // Remove any remaining ", then remove any leading and trailing '
            //
            for (int i = buff.length() - 1; i >= 0; i--) {
                // Deleting from the end backwards keeps the indexes still to be visited valid.
                if (buff.charAt(i) == '"') buff.deleteCharAt(i);
            }
            // At most one single quote is removed from each end; for example, 'AB12' and "AB12"
            // both give AB12.
            if (buff.length() > 0 && buff.charAt(0) == '\'') buff.deleteCharAt(0);
            int lastIndex = buff.length() - 1;
            if (lastIndex >= 0 && buff.charAt(lastIndex) == '\'') buff.deleteCharAt(lastIndex);
            
            property = buff.toString();
            
        }
        
        return property;
    }
    
    
    /**
     * @param scriptLine is the entire line of script; the value after the
     * first assignment operator is parsed as a number.
     * @return you got it... or NO_ID, if there's nothing to see there.
     */
    private Long getLongProperty(String scriptLine)
    {
        String property = getStringProperty(scriptLine);
        
        try {
            // NO_TEXT and any other non-number fall through to NO_ID.
            return Long.parseLong(property);
        } catch (Exception ex) {
            return NO_ID;
        }
    }
}
