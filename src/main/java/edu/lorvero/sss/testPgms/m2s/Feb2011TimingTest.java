/*
 * Times script generation for a fixed list of scheduling blocks in the test or production
 * database. For each block it times a load plus a first script build, then a second build alone.
 * It prints "id;name;first;second;" with both durations in seconds, and closes the DAO session
 * before moving to the next block. setRunType must run before main uses DAO, because it picks both
 * the database and the list.
 */
package edu.lorvero.sss.testPgms.m2s;

import edu.lorvero.network.cas.CASQuery;
import edu.lorvero.sss.dao.project.HibernateSchedulingBlockDao;
import edu.lorvero.sss.model.project.ObserveScriptBuilder;
import edu.lorvero.sss.model.project.SchedulingBlock;

import java.util.ArrayList;
import java.util.List;

public class Feb2011TimingTest {

    private static List<Long> sbIdList;
    private static HibernateSchedulingBlockDao DAO;

    public static void main(String... args) throws Exception{

        setRunType(args);

    	// The query address can be overridden with the cas.queryUrl system property.
    	CASQuery userProvider = new CASQuery(System.getProperty("cas.queryUrl", "https://accounts.example/cas/secure/QueryFilter.htm"), "QUERY_USER", "QUERY_PASSWORD");

    	ObserveScriptBuilder builder = new ObserveScriptBuilder();
    	builder.setUserProvider(userProvider);
    	
        // warm-up lookup so one-time setup is not counted in the timings
        DAO.findById((long)0);

    	for (Long id : sbIdList){
    		// Millisecond clock readings, printed as seconds: a 1530 ms gap prints as 1.53.
    		double start = System.currentTimeMillis();
    		SchedulingBlock sb = DAO.findById(id);

    		builder.generateScript(sb, null);
    		
    		double stop = System.currentTimeMillis();
    		System.out.print(sb.getId());
    		System.out.print(';');
    		System.out.print(sb.getName());
    		System.out.print(';');
    		System.out.print((stop - start) / 1000);

    		// The second build reuses the block already loaded, so its time leaves out the
    		// database lookup.
    		start = System.currentTimeMillis();
    		builder.generateScript(sb, null);
    		
    		stop = System.currentTimeMillis();
    		System.out.print(';');
    		System.out.print((stop - start) / 1000);
    		System.out.println(';');

    		DAO.closeSession();
    	}

    }

    private static void setRunType(String... args){

        sbIdList = new ArrayList<Long>();
        
        // With no argument, or any argument not starting with "prod", the test database and test
        // IDs are used.
        String runType = "test";

        if (args != null && args.length > 0)
            runType = args[0];
        
        if (runType.startsWith("prod")){

            configureDao("prod");

            sbIdList.add(2526515L);
            sbIdList.add(2530609L);
            sbIdList.add(2535046L);
            sbIdList.add(2539096L);
            sbIdList.add(2543575L);
            sbIdList.add(2548010L);
            sbIdList.add(2550639L);
            sbIdList.add(2551674L);
            sbIdList.add(2552756L);
            sbIdList.add(2553837L);

        }
        else{

            configureDao("test");

        	sbIdList.add(327265L);
        	sbIdList.add(331359L);
        	sbIdList.add(335796L);
        	sbIdList.add(339846L);
        	sbIdList.add(344325L);
        	sbIdList.add(348758L);
        	sbIdList.add(351387L);
        	sbIdList.add(352422L);
        	sbIdList.add(353504L);
        	sbIdList.add(354585L);

        }

    }

    private static void configureDao(String runType){
        // For example, "prod" gives "/project_hibernate_prod.cfg.xml".
        String cfgFileName = "/project_hibernate_" + runType + ".cfg.xml";
        System.out.println("Connecting to DB using " + cfgFileName + "...");
        DAO = new HibernateSchedulingBlockDao(cfgFileName);
    }
    
}
