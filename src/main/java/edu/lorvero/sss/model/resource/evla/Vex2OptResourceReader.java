package edu.lorvero.sss.model.resource.evla;

import edu.lorvero.sss.model.resource.Resource;

import java.io.IOException;
import java.io.PushbackReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Chooses a text or XML worker by previewing up to 1024 characters, then hands the whole stream to
 * that worker.
 */
public class Vex2OptResourceReader
{
    private static final Logger LOG =
        Logger.getLogger(Vex2OptResourceReader.class);

    /**
     * Null until read is first called, and replaced on every read.
     */
    private Vex2OptReader worker;

    // Problems encountered by this reader itself, as opposed to problems
    // the worker found in the input.
    private ArrayList<String> errors = new ArrayList<String>();

    /**
     * Returns the version of the contents of the stream this reader read
     * from.
     *
     * @return the version read by the worker, or -1 if nothing was read.
     */
    public int getVersionRead()
    {
        return (worker != null) ? worker.getVersionRead() : -1;
    }

    /**
     * Returns the List of resources detected while reading the stream.
     *
     * @return the List of resources detected while reading the stream.
     */
    public List<Resource> getResources()
    {
        ArrayList<Resource> resources = new ArrayList<Resource>();
        if(worker != null)
        {
            resources.addAll(worker.getResources());
        }
        return resources;
    }

    /**
     * Returns the List of general problems encountered while reading the
     * stream or the resources at its contents.
     *
     * @return the List of general problems encountered while reading the
     *         stream or the resources at its contents.
     */
    public List<String> getErrors()
    {
        List<String> localErrors = null;
        if(worker != null)
        {
            localErrors = worker.getErrors();
        } else
        {
            localErrors = new ArrayList<String>();
        }
        if(!errors.isEmpty())
        {
            // Errors from this reader are placed ahead of the worker's errors.
            localErrors.addAll(0, errors);
        }
        return localErrors;
    }

    /**
     * Flags whether or not any errors exist in this reader or its worker.
     *
     * @return true if any errors exist; otherwise, false
     */
    public boolean foundError()
    {
        if(!errors.isEmpty())
        {
            return true;
        }
        return (worker != null) ? worker.foundError() : false;
    }

    /**
     * Reads the entire contents of 'in' with a worker chosen by previewing
     * the start of the stream.
     *
     * @param in the stream to read.
     * @return true if everything went according to plan during the read; false,
     *         otherwise.
     */
    public boolean read(Reader in)
    {
        // Clears errors left by an earlier read so they are not reported again.
        errors.clear();

        int BUFF_SIZE = 1024;
        // The pushback buffer must hold everything previewed, or unread fails. Both sizes are
        // 1024.
        PushbackReader preview = new PushbackReader(in, BUFF_SIZE);
        int charsRead = 0;
        char[] firstChars = new char[BUFF_SIZE];

        // Peek at the start of the stream to choose the worker, then push it
        // back so the worker sees the whole stream.
        try
        {
            // One read may return fewer than 1024 characters, or -1 at end of stream. After a read
            // failure charsRead stays 0, and a worker is still chosen.
            charsRead = preview.read(firstChars, 0, BUFF_SIZE);
        } catch(IOException readEx)
        {
            String msg = "Problem reading from PushbackReader";
            errors.add(msg + ": " + readEx.getMessage());
            LOG.error(msg, readEx);
        }
        worker = chooseWorker(firstChars);
        try
        {
            if(charsRead > 0)
            {
                // Only the characters actually read are pushed back, so the worker starts at the
                // true beginning of the stream.
                preview.unread(firstChars, 0, charsRead);
            }
        } catch(IOException unreadEx)
        {
            String msg = "Problem unreading from PushbackReader";
            errors.add(msg + ": " + unreadEx.getMessage());
            LOG.error(msg, unreadEx);
        }

        boolean success = worker.read(preview);
        // True only if the worker succeeded and neither preview step failed.
        return (success && errors.isEmpty());
    }

    /**
     * Chooses the worker for the set of characters passed in: explicit
     * markers decide first, otherwise the counts of text and XML
     * punctuation are compared.
     *
     * @param charArray the first characters of the stream.
     * @return the worker for the format of the data passed in.
     */
    private Vex2OptReader chooseWorker(char[] charArray)
    {
        String s = new String(charArray);
        // Explicit markers override punctuation counts. The text marker is checked first, so input
        // containing both markers gets the text reader.
        if(s.contains("VERSION;"))
        {
            return new Vex2OptTextReader();
        }
        if(s.contains("<?xml") || s.contains("vex2opt>"))
        {
            return new Vex2OptXmlReader();
        }

        int xml = 0;
        int text = 0;
        // The whole array is scanned, including any tail the read did not fill. Those unfilled
        // characters match no case, so they do not change either count.
        for(char c : charArray)
        {
            switch(c)
            {
                case ';':
                case ',':
                    text++;
                    break;
                case '<':
                case '>':
                    xml++;
                    break;
            }
        }

        // Ties, including input with none of these characters, choose the text reader.
        return (xml > text) ? new Vex2OptXmlReader() : new Vex2OptTextReader();
    }
}
