/*
 * Command-line tool that deletes source catalogs through one shared Hibernate DAO. With a "-ALL"
 * argument it deletes every catalog the DAO lists; otherwise it looks up each argument as a
 * catalog name and deletes every match. Each deletion is timed with a start/end timer pair, and
 * all deletions are committed together in a single call at the end.
 */
package edu.lorvero.sss.dao.source;

import edu.lorvero.sss.model.source.SourceCatalog;

import java.util.List;
import java.util.TimeZone;

import org.apache.log4j.Logger;

public class RemoveSourceCatalog
{
    /** Source DAO - instantiated once */
    private static final HibernateSourceDao SOURCE_DAO;
    private static final Logger LOG = Logger.getLogger(RemoveSourceCatalog.class);
    /**
     * Start time of the current deletion, written by startTimer and read by endTimer, so each
     * startTimer call must be followed by endTimer.
     */
    private static long taskStart;
    
    static {
        // create the data access object
        try {
            SOURCE_DAO = new HibernateSourceDao("/source_hibernate.cfg.xml", null);
        } catch (Throwable th) {
            LOG.fatal("Could not Initialize dao layer!", th);
            // Rethrowing as an initializer error makes the class fail to load, so main never runs
            // without a DAO.
            throw new ExceptionInInitializerError(th);
        }
    }
    
    public static void main(String args[]) throws Exception
    {               
        LOG.debug("Setting default timezone to UTC.");
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        
        if (args.length == 0) {
            // Execution continues after the message; with no arguments both deletion loops have
            // nothing to process.
            putUsageMessage("No catalogs were removed.");
        }
        
        boolean removeAll = false;
        // Any argument equal to "-ALL", ignoring case, switches to deleting every catalog, and the
        // other arguments are then ignored.
        for (String arg : args) {
            if (arg.equalsIgnoreCase("-ALL")) {
                removeAll = true;
            }
        }
        
        if (removeAll) {
            for (SourceCatalog catalog : SOURCE_DAO.getCatalogs()) {
                startTimer("Removing catalog " + catalog.getName());
                SOURCE_DAO.delete(catalog);
                endTimer();
            }
        } else {
            for (String arg : args) {
                List<SourceCatalog> catalogs = SOURCE_DAO.findCatalogByName(arg);
                if (catalogs.size() == 0) {
                    System.out.println("Found no catalogs named '" + arg + "'");
                } else {
                    System.out.println("Number of catalogs named '" + arg + 
                            "' found: " + catalogs.size());
                    
                    for (SourceCatalog catalog : catalogs) {
                        startTimer("Removing catalog " + catalog.getName());
                        SOURCE_DAO.delete(catalog);
                        endTimer();
                    }
                }
            }
        }
        // One commit covers every deletion made above.
        SOURCE_DAO.commitTransaction();

        System.out.println();
        System.out.println("DONE.");
    }
    
    private static void startTimer(String msg)
    {
        taskStart = System.currentTimeMillis();
        System.out.print(msg);
        
        // Pads the message with dots to 50 characters so the timings line up; a 30-character
        // message gets 20 dots, and one of 50 or more gets none.
        for (int i = msg.length(); i < 50; ++i) {
            System.out.print('.');
        }
    }
    
    private static void endTimer()
    {
        // Elapsed milliseconds divided by 1000.0, so 1500 ms prints "[1.5s]".
        System.out.println("[" + (System.currentTimeMillis() - taskStart) / 1000.0 + "s]");
    }
    
    private static void putUsageMessage(String msg)
    {
        System.out.println(msg);
        System.out.println();
        System.out.println("Usage:");
        System.out.println("  java RemoveSourceCatalog (-ALL | catalogName [catalogName]*)");
    }
}
