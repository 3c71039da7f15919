/*
 * Turns the transaction rows stored in the session under transacList into chart data and forwards
 * the request to one of several JSPs. doGet first checks the session and loads two things cached
 * in the servlet context: the general parameters bundle, which supplies the cap on timeline
 * length, and a label bundle per language. The time-period actions then split the session's
 * startTime to endTime window into calendar periods using getNextFullTime. For each period they
 * count transactions per key or collect processing-time statistics. The statsBy actions instead
 * cross-count all transactions by transaction type and topology. Helpers keep key lists aligned
 * with count rows (findKeyInList, sortLists), merge topology arrays, extract application data and
 * convert lists to primitive arrays for the JSPs.
 */
package adv.mon.servlets;

import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.PropertyResourceBundle;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Servlet implementation class AdvStats
 */
@WebServlet("/AdvStats")
public class AdvStats extends HttpServlet {
	    
	private static final long serialVersionUID = 1L;
    	
	// Initialization parameters

	private static final String GENERAL_PARAMETERS_FILE_DEFAULT        = 
    	"/opt/ibm/iib/GeneraleParameters.properties";
	
	// Other parameters
	
	private static final int    MAX_TIME_LINE_NUMBER_DEFAULT           = 10000;

	// JSPs that are called by this Servlet
	private static final String JSP_ThruputsPerTimePeriod = 
	  "/jsp/AdvStatsThruputsPerTimePeriod.jsp";
	/**
	 * Forward targets: the per-topology page serves statsByTopo and statsByTopo2, the
	 * per-transaction-type page serves statsByTransacType and statsByTransacType2, and the
	 * processing-time page serves statsProcTimes; every other time-period action forwards to the
	 * per-time-period page declared above.
	 */
	private static final String JSP_ThruputsPerTopo       = 
	  "/jsp/AdvStatsThruputsPerTopo.jsp";
	private static final String JSP_ThruputsPerTransacType = 
	  "/jsp/AdvStatsThruputsPerTransacType.jsp";
	private static final String JSP_ProcTimes             = 
	  "/jsp/AdvStatsProcTimes.jsp";
   
    /**
     * Handles every request, since doPost delegates here. The action parameter picks one of two
     * families: time-period actions bucket transactions into periods between the session's
     * startTime and endTime, while statsBy actions count every transaction by type and topology.
     * Results are put into request attributes and the request is forwarded to a JSP; any Throwable
     * is routed to the error page instead.
     */
    protected void doGet(HttpServletRequest  request, HttpServletResponse response) 
    throws ServletException, IOException
    {
    	// The outer try spans the whole handler, so any failure, including casts or index errors
    	// on malformed session data, ends in the forward to AdvError.jsp in the catch below.
    	try
    	{	
    		// index, broker, eg and transacType are only echoed back to the JSP as request
    		// attributes; action, interval and appDataName are what steer the computation.
    		String action              = request.getParameter("action");
        	String index               = request.getParameter("index");
    		String broker              = request.getParameter("broker");
    		String eg                  = request.getParameter("eg");
    		String transacType         = request.getParameter("transacType");
    		String interval            = request.getParameter("interval");
    		String appDataName         = request.getParameter("appDataName");
    		
    		// Formats both ends of every period label with a fixed day-first pattern.
    		SimpleDateFormat sdf = 
    			new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", request.getLocale());
    				
    		// --------------------
    		// get session context
    		// --------------------
    		HttpSession session = request.getSession();
    		
    		// check that session is still valid
    	    boolean sessionExpired = false;
    	    // A missing transacList is the only expiry test; every branch below reads that array,
    	    // so without it the user is logged out and sent to the login page.
    	    if (session.getAttribute("transacList") == null)
    	    {
    	    	sessionExpired = true;
    	    }
    	    if (sessionExpired)
    	    {
    	    	// session has expired, redirect to login page
        		System.out.println("Session expired");
    			// logout drops the authenticated identity before the login page is shown, and the
    			// request attribute tells the login JSP why it was reached.
    			request.logout();
    	    	request.setAttribute("sessionExpired", new Boolean(true));
    			
    	    	ServletContext sc = getServletContext();
    			RequestDispatcher rd = sc.
    			    getRequestDispatcher("/jsp/security/Login.jsp");
    			
    			// Return right after forwarding so no further processing or output follows on the
    			// forwarded response.
    			rd.forward(request, response); 	    	
    			return ;
    	    }
    		
    		// -----------------------
    		// get application context
    		// -----------------------
    		ServletContext context = getServletContext();

        	// get general parameters file name 
        	int  maxTimeLineNumber     = MAX_TIME_LINE_NUMBER_DEFAULT;
        	// Resolves MaxTimeLineNumber, the cap on the number of periods built. Any failure
        	// inside this block (missing file, missing key, non-numeric value, failed cast) is
        	// swallowed and leaves the default of 10000.
        	try
        	{
        	    PropertyResourceBundle generalParameters =
        	         (PropertyResourceBundle)context.getAttribute(
    		         "GeneralParameters");
    		    // The parsed bundle is cached in the servlet context so the file is read once;
    		    // when loading fails nothing is cached and the next request tries again.
    		    if (generalParameters == null)
    		    {
    		    	String generalParametersFile = 
    		    	         GENERAL_PARAMETERS_FILE_DEFAULT;
    		        
    		        try
    		        {
    	                // A JNDI entry named GeneralParametersFile overrides the default path; if
    	                // the lookup fails the default path is kept.
    	                Context envEntryContext = new InitialContext();
    	                generalParametersFile   = (String)envEntryContext.
    	    	             lookup("GeneralParametersFile");
    		        }
    		        catch (NamingException ne)
    		        {
    		        	// keep default file name
    		        }

    		        // try-with-resources closes the stream once the bundle has read it; a missing
    		        // or unreadable file throws here and is caught by the enclosing catch, keeping
    		        // the default.
    		        try (FileInputStream fis = 
    			        new FileInputStream(generalParametersFile))
    		        {
    			        generalParameters = 
    			        	  new PropertyResourceBundle(fis);
    		        }
            	    // Store the freshly loaded bundle for later requests; getServletContext()
            	    // returns the same context held in context.
            	    getServletContext().setAttribute("GeneralParameters",
            		   generalParameters);
    		    }
    		    maxTimeLineNumber = Integer.parseInt(
    		    	   generalParameters.getString("MaxTimeLineNumber"));
    		}
    		catch (Exception e)
    		{
    			// default is set
    		}
    		
    		// get label bundle for the locale of the request 
    		Locale locale = request.getLocale();
    		// Label bundles are cached per language only, so requests with different countries but
    		// the same language share whichever bundle was loaded first.
    		PropertyResourceBundle labels = (PropertyResourceBundle)
    			   context.getAttribute("AdvMonLabels_" +
    			   request.getLocale().getLanguage());
    		if (labels == null)
    		{
    			// The cast needs getBundle to return a properties-based bundle; any other kind
    			// throws ClassCastException and ends on the error page.
    			labels = (PropertyResourceBundle)
    			     PropertyResourceBundle.getBundle("AdvMonLabels", locale);
    			context.setAttribute("AdvMonLabels_" + locale.getLanguage(), 
    				   labels);
    		}
    		
    		// -----------------
    		// get request data
    		// -----------------
    		Object[][] transacList = 
    			  (Object[][])session.getAttribute("transacList");
    		
    		// A supplied name has braces and colons replaced by HTML entities and is remembered in
    		// the session, so later requests without the parameter reuse it; for example a:b
    		// becomes a&#58;b, and getApplData matches transaction data against this escaped form.
    		if (appDataName != null)
    		{
    			appDataName = appDataName.replace("{", "&lbrace;");
    			appDataName = appDataName.replace("}", "&rbrace;");
    			appDataName = appDataName.replace(":", "&#58;" );
    	    	
    			session.setAttribute("appDataName", appDataName);
    		}
    		else
    		{
    			appDataName = (String)session.getAttribute("appDataName");
    		}
    		// Without this default a null name would be concatenated into the prefix "null:" in
    		// getApplData.
    		if (appDataName == null)
    		{
    			appDataName = "";
    		}
    		
    		// ---------------------------------------------------------------
    		// split transactions according to the selected time period
    		// ---------------------------------------------------------------
    		if ( "statsThruputs".equals(action)      ||
    			 "statsThruputsResults".equals(action)        ||
    			 "statsThruputsTranTypes".equals(action) ||
    			 "statsThruputsTopos".equals(action)     ||
    			 "statsThruputsTopos2".equals(action)    ||
    			 "statsThruputsAppData".equals(action)	 ||
    			 "statsProcTimes".equals(action)         )
    		{
    			// get the start and end times that are selected by the user
    			Date startTime = (Date)session.getAttribute("startTime");
    			// Both bounds come from the session, not the request; a missing startTime or
    			// endTime throws a NullPointerException in selectDefaultInterval or the period
    			// loop and ends on the error page.
    			Date endTime   = (Date)session.getAttribute("endTime"  );
    			
    			// get first transaction
    			Object[] curTransac = null;
    			int it = 0;
    			// Rows are read in array order through it, starting at row 0; an empty transacList
    			// throws ArrayIndexOutOfBoundsException here and ends on the error page. The
    			// period loop only moves forward, so counts land in the right periods only when
    			// rows are ordered by start time (column 2).
    			curTransac = transacList[it];
    		
    			// set default interval in case it is not set
        		if (interval == null)
        		{
        			// With no interval parameter the granularity follows the window length; for
        			// example a 2-hour window gives "m", one period per minute.
        			interval = selectDefaultInterval(startTime, endTime);
        		}
        		
        		// initialize timeline:
        		//   periods       - period strings
        		//   transacNbList - number of transactions per key and period
        		//   ave/min/maxProcTimes - processing times per period
        		List<String>       periods         = new ArrayList<String>();
        		// Key lists for the per-type, per-topology and per-application-data actions;
        		// position n in a key list names row n of transacNbList, because findKeyInList
        		// appends a new key exactly when the code adds a new row.
        		List<String>       transacTypeList = new ArrayList<String>();
        		List<String>       transacTopoList = new ArrayList<String>();
        		List<String>       transacAppDataList = new ArrayList<String>();
        		
        		// Indexed [row][period index]. Rows grow lazily and are zero-padded only up to the
        		// latest period in which they were incremented, so rows can be shorter than
        		// periods and of different lengths.
        		List<List<Integer>> transacNbList   = new ArrayList<List<Integer>>();
        		
        		// These stay null except for statsProcTimes, which appends exactly one value to
        		// each list per visited period.
        		List<Float>   aveProcTimes = null;
        		List<Float>   minProcTimes = null;
        		List<Float>   maxProcTimes = null;
        		
        		// statsThruputs uses one row counting every transaction; statsThruputsResults uses
        		// three fixed rows, 0 for status E, 1 for S or P and 2 for F. The key-based
        		// actions start with no rows and add them as keys appear.
        		if ( "statsThruputs".equals(action) )
        		{
        			transacNbList.add(new ArrayList<Integer>());
        		}
        		else if ( "statsThruputsResults".equals(action) )
        		{
        			transacNbList.add(new ArrayList<Integer>());
        			transacNbList.add(new ArrayList<Integer>());
        			transacNbList.add(new ArrayList<Integer>());
        		}
        		else if ( "statsProcTimes".equals(action) )
        		{
        			aveProcTimes = new ArrayList<Float>();
        			minProcTimes = new ArrayList<Float>();
        			maxProcTimes = new ArrayList<Float>();
        		}
        		        		
        		// loop on time intervals
        		long          procTimesSum   = 0L;
        		int           procTimesNb    = 0;
        		long          procTimesMin   = 9999999L;
        		long          procTimesMax   = 0L;
            	// Counts status E transactions over the whole window and is never reset per
            	// period.
            	int           completedFlowsNb = 0;
            	Date          nextFullTime;
            	// Index of the current period: it selects the column incremented in transacNbList
            	// and is compared with maxTimeLineNumber.
            	int           i              = 0;
            	boolean       maxTimeLineNumberReached = false;
            	// Each pass builds one period from curTime to the next calendar boundary of the
            	// interval unit. Example with interval "h", start 10:15:30 and end 12:40:00: the
            	// periods are 10:15:30 to 11:00:00, 11:00:00 to 12:00:00 and 12:00:00 to 12:40:00,
            	// the last one clipped to endTime.
            	for(Date curTime=startTime;
                    curTime.getTime()<=endTime.getTime();
            	    curTime=nextFullTime)
            	{
            		// compute next date
            		nextFullTime = getNextFullTime(curTime, interval);
            		
            		// loop on transactions for the current period
                    for(;;)
                    {
                    	// curTransac is null once the last row has been consumed; every later
                    	// period still appends one set of processing-time values (all zero) so
                    	// those lists stay aligned with periods.
                    	if (curTransac == null)
                    	{
                    		// no transaction left for the current period
                        	if ( "statsProcTimes".equals(action) )
                        	{
                        		// The average is a float from sum and count, e.g. flows of 100,
                        		// 200 and 600 ms give 900 / 3 = 300.0; a period with no completed
                        		// flow gets 0.
                        		if (procTimesNb>0)
                        		{
                        		    aveProcTimes.add(new Float((float)procTimesSum/procTimesNb));
                        		}
                        		else
                        		{
                        			aveProcTimes.add(new Float(0.0f));
                        		}
                        		// The sentinel still being in place means this period had no
                        		// completed flow, so 0 is reported instead of 9999999.
                        		if (procTimesMin==9999999L)
                        		{
                        			procTimesMin=0L;
                        		}
                        		minProcTimes.add(new Float(procTimesMin));
                        		maxProcTimes.add(new Float(procTimesMax));
                        		procTimesSum   = 0L;
                        		procTimesNb    = 0;
                        		procTimesMin   = 9999999L;
                        		procTimesMax   = 0L;
                        	}
                        	break;
                    	}

                    	// get start time of the transaction
                        Date transacStartTime = 
                    		 (Date)curTransac[2];
                        // A row starting strictly after the period end belongs to a later period
                        // and stays in curTransac for the next pass; a start equal to nextFullTime
                        // counts in the current period. There is no lower bound check, so rows
                        // starting before startTime are counted in the first period.
                        if (transacStartTime.getTime() > nextFullTime.getTime())
                        {
                        	// reached last transaction within current period
                        	if ( "statsProcTimes".equals(action) )
                        	{
                        		if (procTimesNb>0)
                        		{
                        		    aveProcTimes.add(new Float((float)procTimesSum/procTimesNb));
                        		}
                        		else
                        		{
                        			aveProcTimes.add(new Float(0.0f));
                        		}
                        		if (procTimesMin==9999999L)
                        		{
                        			procTimesMin=0L;
                        		}
                        		minProcTimes.add(new Float(procTimesMin));
                        		maxProcTimes.add(new Float(procTimesMax));
                        		procTimesSum   = 0L;
                        		procTimesNb    = 0;
                        		procTimesMin   = 9999999L;
                        		procTimesMax   = 0L;
                        	}
	                        break;
                        }

                        // transaction within the current period
                        if ( "statsThruputs".equals(action) )
                        {
                        	// get number of transactions for current period 
                        	// and increment it
                        	List<Integer> transacNbSubList = transacNbList.get(0);
                        	// Pad with zeros until index i exists; periods this row skipped since
                        	// its last increment get 0.
                        	while (i >= transacNbSubList.size())
                        	{
                        		transacNbSubList.add(new Integer(0));
                        	}
                        	int curNbTransac = 
                        		transacNbSubList.get(i).intValue();
                            transacNbSubList.set(i, new Integer(curNbTransac+1));
                            // Stores back the same list object that was just modified in place.
                            transacNbList.set(0, transacNbSubList);
                        }
                        else if ( "statsThruputsResults".equals(action) )
                        {
                        	// Column 1 holds the status: E goes to row 0, S and P to row 1, F to
                        	// row 2; any other value is not counted.
                        	if ("E".equals(curTransac[1]))
                        	{
                            	List<Integer> transacNbSubList = transacNbList.get(0);
                            	while (i >= transacNbSubList.size())
                            	{
                            		transacNbSubList.add(new Integer(0));
                            	}
                            	int curNbTransac = 
                            		transacNbSubList.get(i).intValue();
                                transacNbSubList.set(i, new Integer(curNbTransac+1));
                                transacNbList.set(0, transacNbSubList);
                        	}
                        	else if ("S".equals(curTransac[1]) ||
                        			"P".equals(curTransac[1]))
                        	{
                            	List<Integer> transacNbSubList = transacNbList.get(1);
                            	while (i >= transacNbSubList.size())
                            	{
                            		transacNbSubList.add(new Integer(0));
                            	}
                            	int curNbTransac = 
                            		transacNbSubList.get(i).intValue();
                                transacNbSubList.set(i, new Integer(curNbTransac+1));
                                transacNbList.set(1, transacNbSubList);
                        	}
                        	else if ("F".equals(curTransac[1]))
                        	{
                            	List<Integer> transacNbSubList = transacNbList.get(2);
                            	while (i >= transacNbSubList.size())
                            	{
                            		transacNbSubList.add(new Integer(0));
                            	}
                            	int curNbTransac = 
                            		transacNbSubList.get(i).intValue();
                                transacNbSubList.set(i, new Integer(curNbTransac+1));
                                transacNbList.set(2, transacNbSubList);
                        	}
                        }
                        else if ( "statsThruputsTranTypes".equals(action) )
                        {
                        	// get transaction type of the transaction
                        	String curTransacType = null;
                        	// Column 4 holds the transaction type; untyped transactions are
                        	// skipped.
                        	if (curTransac[4]!=null)
                        	{
                        	    curTransacType = 
                        	      (String)curTransac[4];
                        	}
                        	if (curTransacType != null)
                        	{
                        		// find transaction type position in list transacTypeList
    	                        // and add transaction type to list if necessary
                        		int j = findKeyInList(curTransacType, transacTypeList);
                        		
                        		// get number of transactions for current time and increment it
                        		if (j >= transacNbList.size())
                            	{
                            		transacNbList.add(new ArrayList<Integer>());
                            	}
                        		List<Integer> transacNbSubList = transacNbList.get(j);
                        		while (i >= transacNbSubList.size())
                            	{
                            		transacNbSubList.add(new Integer(0));
                            	}
                        		int curNbTransac = 
                        			transacNbSubList.get(i).intValue();
                                transacNbSubList.set(i, new Integer(curNbTransac+1));
                                
                                // save incremented transaction number for current period
                                // in transaction number list
                                transacNbList.set(j, transacNbSubList);
                        	}
                        }
                        else if ( "statsThruputsTopos".equals(action) )
                        {
                        	// get topologies of transaction and
                        	// check if topology appears in list
	                        String[] topos = getAllTopos( 
	                        		(String [])curTransac[5],
	                        		(String [])curTransac[6],
	                        		(String [])curTransac[7] );
	                        
                        	// Columns 5 to 7 hold three topology arrays that getAllTopos merges
                        	// into distinct names with any " / " suffix removed; a transaction is
                        	// counted once per distinct topology, so a period's row totals can
                        	// exceed its transaction count.
                        	if (topos.length != 0)
                        	{
                        		// loop on transaction topologies
                        		for (int j=0; j<topos.length; j++)
                        		{
	                        		// find topology position in list transacTopoList
                        			// and add topology to list if necessary
	                        		int k = findKeyInList(topos[j], transacTopoList);
	                        		
	                        		// get number of transactions for current time and increment it
	                        		if (k >= transacNbList.size())
	                            	{
	                            		transacNbList.add(new ArrayList<Integer>());
	                            	}
	                        		List<Integer> transacNbSubList = transacNbList.get(k);
	                        		while (i >= transacNbSubList.size())
	                            	{
	                            		transacNbSubList.add(new Integer(0));
	                            	}
	                        		int curNbTransac = 
	                        			transacNbSubList.get(i).intValue();
	                                transacNbSubList.set(i, new Integer(curNbTransac+1));
	
	                                // save incremented transaction number for current period
	                                // in transaction number list
	                                transacNbList.set(k, transacNbSubList);
	                                
                        		}
                        	}
                        }
                        else if ( "statsThruputsTopos2".equals(action) )
                        {
                        	// get topologies of transaction and
                        	// check if topology appears in list
	                        String[] topos = getAllTopos2( 
	                        		(String [])curTransac[5],
	                        		(String [])curTransac[6],
	                        		(String [])curTransac[7] );
	                        
                        	// Same counting as statsThruputsTopos, but getAllTopos2 keeps the full
                        	// topology strings including any " / " part.
                        	if (topos.length != 0)
                        	{
                        		// loop on transaction topologies
                        		for (int j=0; j<topos.length; j++)
                        		{
	                        		// find topology position in list transacTopoList
                        			// and add topology to list if necessary
	                        		int k = findKeyInList(topos[j], transacTopoList);
	                        		
	                        		// get number of transactions for current time and increment it
	                        		if (k >= transacNbList.size())
	                            	{
	                            		transacNbList.add(new ArrayList<Integer>());
	                            	}
	                        		List<Integer> transacNbSubList = transacNbList.get(k);
	                        		while (i >= transacNbSubList.size())
	                            	{
	                            		transacNbSubList.add(new Integer(0));
	                            	}
	                        		int curNbTransac = 
	                        			transacNbSubList.get(i).intValue();
	                                transacNbSubList.set(i, new Integer(curNbTransac+1));
	
	                                // save incremented transaction number for current period
	                                // in transaction number list
	                                transacNbList.set(k, transacNbSubList);
	                                
                        		}
                        	}
                        }
                        else if ( "statsThruputsAppData".equals(action) )
                        {
                        	// get application data of transaction matching
                        	// the selected application data name
                        	String curAppData = null;
                        	// Column 8 holds application data entries; the transaction is counted
                        	// under the value of its entry named appDataName, and transactions
                        	// without such an entry are skipped.
                        	if (curTransac[8]!=null)
                        	{
                        	    curAppData = 
                        	        getApplData(appDataName, (String [])curTransac[8]);
                        	}
                        	if (curAppData != null)
                        	{
                        		// get position of application data in list transacAppDataList
                        		// and add application data to list if necessary
                        		int j = findKeyInList(curAppData, transacAppDataList);
                        		
                        		// get number of transactions for current period and increment it
                        		if (j >= transacNbList.size())
                            	{
                            		transacNbList.add(new ArrayList<Integer>());
                            	}
                        		List<Integer> transacNbSubList = transacNbList.get(j);
                        		while (i >= transacNbSubList.size())
                            	{
                            		transacNbSubList.add(new Integer(0));
                            	}
                        		int curNbTransac = 
                        			transacNbSubList.get(i).intValue();
                                transacNbSubList.set(i, new Integer(curNbTransac+1));

                                // save incremented transaction number for current period
                                // in transaction number list
                                transacNbList.set(j, transacNbSubList);
                        		
                        	}
                        }
                        else if ( "statsProcTimes".equals(action) )
                        {
                        	// Only status E transactions contribute; their processing time is end
                        	// time (column 3) minus start time, in milliseconds.
                        	if ("E".equals(curTransac[1]))
                        	{
	                        	// get processing time
	                        	Date      transacEndTime  = (Date)curTransac[3];
	    		                long      timeDiff = 
	    			                 transacEndTime.getTime() -
	                                 transacStartTime.getTime();
	    		                procTimesSum += timeDiff;
	    		                procTimesNb++;
	    		                if (timeDiff<procTimesMin)
	    		                {
	    		                	procTimesMin = timeDiff;
	    		                }
	    		                if (timeDiff>procTimesMax)
	    		                {
	    		                	procTimesMax = timeDiff;
	    		                }
	    		                completedFlowsNb++;
                        	}
                        }
                        
                        // next transaction
                        if (it < transacList.length-1)
                        {
                        	// Advance and loop again to test the next row against the same period.
                        	curTransac = transacList[++it];
                        }
                        else
                        {
                        	// After the last row the current period's processing-time values are
                        	// appended here and the inner loop ends; later periods then take the
                        	// curTransac == null path.
                        	curTransac=null;
                        	
                        	if ( "statsProcTimes".equals(action) )
                        	{
                        		if (procTimesNb>0)
                        		{
                        		    aveProcTimes.add(new Float((float)procTimesSum/procTimesNb));
                        		}
                        		else
                        		{
                        			aveProcTimes.add(new Float(0.0f));
                        		}
                        		if (procTimesMin==9999999L)
                        		{
                        			procTimesMin=0L;
                        		}
                        		minProcTimes.add(new Float(procTimesMin));
                        		maxProcTimes.add(new Float(procTimesMax));
                        		procTimesSum   = 0L;
                        		procTimesNb    = 0;
                        		procTimesMin   = 9999999L;
                        		procTimesMax   = 0L;
                        	}
                        	break;
                        }
                    }
                    // add current period to list
                    if (nextFullTime.getTime()>=endTime.getTime())
                    {
                        // The period reaching or passing endTime is labelled up to endTime and
                        // closes the timeline; each label joins the two formatted times with the
                        // localized "to" label.
                        periods.add(sdf.format(curTime) +" "+labels.getString("to") +" "+                             
                            		    sdf.format(endTime));
                        break;
                    }
                    else
                    {
                        // Intermediate periods end at the boundary; the for statement's update
                        // assigns the same nextFullTime again, so curTime advances once per pass.
                        periods.add(sdf.format(curTime) +" "+ labels.getString("to") +" "+                             
        		                    sdf.format(nextFullTime));
                        	
                        // next period
                        curTime = nextFullTime;
                        i++;
                        // At most maxTimeLineNumber periods are built; the flag goes into the
                        // session so the page can show the timeline was cut short, and rows after
                        // that point are left uncounted.
                        if (i>=maxTimeLineNumber)
                        {
                        	// maximum time line number is exceeded
                        	maxTimeLineNumberReached = true;
                        	break;
                        }
                    }
            	}
                // periods holds one label per visited period and is the index base for every
                // transacNbList row and processing-time list.
                request.setAttribute("SessionExpired", 
                		         new Boolean(false));
            	request.setAttribute("index",          index);
                request.setAttribute("broker",         broker);
                request.setAttribute("eg",             eg);
                request.setAttribute("transacType",    transacType);
                request.setAttribute("interval",       interval);
                request.setAttribute("periods",        periods.toArray(new String[0]));
        		request.setAttribute("action",         action);
        		session.setAttribute("maxTimeLineNumberReached", 
		                             new Boolean(maxTimeLineNumberReached));
        		
        		// JSP to be called next
        		RequestDispatcher rd = null;
        		
    		    // Both plain and per-status counts use the per-time-period page: one row for
    		    // statsThruputs, three status rows for statsThruputsResults, and neither is
    		    // sorted.
    		    if ( "statsThruputs".equals(action) ||
    		    	 "statsThruputsResults".equals(action) )
    		    {
                    // toIntArrayArray keeps the jagged row lengths.
                    request.setAttribute("transacNbList",  toIntArrayArray(transacNbList));
                    
        			ServletContext sc = getServletContext();
        			rd = sc.getRequestDispatcher(JSP_ThruputsPerTimePeriod);
        				
        			rd.forward(request, response); 	    	
        			return ;
    		    }
    		    else if ( "statsThruputsTranTypes".equals(action) )
    		    {
    		    	// sort lists alphabetically
    		    	sortLists(transacTypeList, transacNbList);
    		    	
                    // After sortLists, key n still names row n, because rows were swapped together
                    // with their keys.
                    request.setAttribute("transacTypeList",   transacTypeList.toArray(new String[0]));
                    request.setAttribute("transacNbList",     toIntArrayArray(transacNbList));
                    
        			ServletContext sc = getServletContext();
        			rd = sc.getRequestDispatcher(JSP_ThruputsPerTimePeriod);
        				
        			rd.forward(request, response); 	    	
        			return ;
    		    }
    		    else if ( 
    		    		 "statsThruputsTopos".equals(action) ||
    		    		 "statsThruputsTopos2".equals(action) ) 
    		    {
    		    	// sort lists alphabetically
    		    	sortLists(transacTopoList, transacNbList);
    		    	
                    // Topology names come sorted alphabetically, each paired with its per-period
                    // row.
                    request.setAttribute("transacTopoList",   transacTopoList.toArray(new String[0]));
                    request.setAttribute("transacNbList",     toIntArrayArray(transacNbList));
                    
        			ServletContext sc = getServletContext();
        			rd = sc.getRequestDispatcher(JSP_ThruputsPerTimePeriod);
            				
        			rd.forward(request, response); 	    	
        			return ;
    		    }
    		    else if ( "statsThruputsAppData".equals(action) ) 
    		    {
    		    	// sort lists alphabetically
    		    	sortLists(transacAppDataList, transacNbList);
    		    	
                    request.setAttribute("transacAppDataList", transacAppDataList.toArray(new String[0]));
                    request.setAttribute("transacNbList",      toIntArrayArray(transacNbList));
                    
        			ServletContext sc = getServletContext();
        			rd = sc.getRequestDispatcher(JSP_ThruputsPerTimePeriod);
            				
        			rd.forward(request, response); 	    	
        			return ;
    		    }
        		else if ( "statsProcTimes".equals(action) )
                {
    	            // Each processing-time list becomes a float array with one value per period,
    	            // index-aligned with periods; completedFlowsNb is passed as a string.
    	            request.setAttribute("aveProcTimes",    
    	                   toFloatArray(aveProcTimes.toArray(new Float[0])));
    	            request.setAttribute("minProcTimes",    
    	                   toFloatArray(minProcTimes.toArray(new Float[0])));
    	            request.setAttribute("maxProcTimes",    
    	                   toFloatArray(maxProcTimes.toArray(new Float[0])));
    	            request.setAttribute("completedFlowsNb", Integer.toString(completedFlowsNb));
    	            
    	            ServletContext sc = getServletContext();
    	            rd = sc.getRequestDispatcher(JSP_ProcTimes);
    		
    	            rd.forward(request, response); 
    	            return ;
    	   	    }
    			
    		}		
    		
    	    // ----------------------------------------------------------------------
    		// split transactions according to transaction type and topology
    		// ----------------------------------------------------------------------
    		else if ( "statsByTopo".equals(action)  ||
    				  "statsByTransacType".equals(action)  ||
    				  "statsByTopo2".equals(action)  ||
   				      "statsByTransacType2".equals(action)  )
    		{
    			// initialize topology list
    			// initialize transaction type list
        		List<String>  topoList          = new ArrayList<String>();
        		// Cross-count over all rows of transacList with no time filter: topoList and
        		// transacTypeList name the two axes, and which one keys the rows of transacNbList
        		// depends on the action.
        		List<String>  transacTypeList        = new ArrayList<String>();
        		
        		// initialize number of transactions per topology and
        		// transaction type
        		List<List<Integer>>  transacNbList   = new ArrayList<List<Integer>>(); 
        		
    			int it = 0;
        		// Each row is visited once; rows without a type or without any topology are not
        		// counted.
        		for(it=0; it<transacList.length; it++)
                {
    				// get transaction type for current transaction
                	Object[] curTransac = transacList[it];
                	String curTransacType = null;
                	if (curTransac[4]!=null)
                	{
                	    curTransacType = 
                	      (String)curTransac[4];
                	}
         	
            		// only transactions that have a type are counted
            		if (curTransacType != null)
            		{
                		// get the topologies of the transaction
            			String [] topos = new String[0];
            			
                        // The plain actions strip any " / " suffix from topology names via
                        // getAllTopos; the 2 variants keep full names via getAllTopos2.
                        if ( "statsByTopo".equals(action)  ||
               				 "statsByTransacType".equals(action) )
               			{
	                        topos = getAllTopos( 
	                      		(String [])curTransac[5],
	                      		(String [])curTransac[6],
	                      		(String [])curTransac[7] );   
               			}
                        else if ( "statsByTopo2".equals(action)  ||
                				  "statsByTransacType2".equals(action) )
                		{
	                        topos = getAllTopos2( 
	                   		(String [])curTransac[5],
	                   		(String [])curTransac[6],
	                   		(String [])curTransac[7] );   
                		}
                        
                    	if (topos.length != 0)
                    	{
       	        	        // statsByTopo layout: rows are transaction types and columns are
       	        	        // topologies, so the row is chosen once per transaction and one cell
       	        	        // is incremented per distinct topology.
       	        	        if ( "statsByTopo".equals(action) ||
       	        	        	 "statsByTopo2".equals(action)  )
           	        	{
           					// A new type gets a new row here; row index and key index stay equal
           					// because both lists grow together.
           					int i = findKeyInList(curTransacType, transacTypeList);
           					if (i >= transacNbList.size())
           					{
           						transacNbList.add(new ArrayList<Integer>());
           					}
           					// The row is fetched once and incremented in place for each topology
           					// of the transaction.
           					List<Integer> transacNbSubList = transacNbList.get(i);
	                		for (int k=0; k<topos.length; k++)
	        				{
		   		                // get position of topology name in list topoList
		           		        // and add topology to list if necessary
	        					int j = findKeyInList(topos[k], topoList);
	        					
		        				// get number of transactions for current topology
		           				// and transaction type and increment it
		                		while (j >= transacNbSubList.size())
		                    	{
		        				// Columns are padded only up to the topology's index, so a row
		        				// reaches just the highest topology it has counted; the three-list
		        				// sortLists later fills every row to full width.
		        				transacNbSubList.add(new Integer(0));
		                    	}
		           				int curTransacNb = 
		           				          transacNbSubList.get(j).intValue();
		           				
		        				transacNbSubList.set(j, new Integer(curTransacNb+1));
	        				}
	                		// save incremented transaction numbers for current
	                        // transaction type in transaction number list
            				transacNbList.set(i, transacNbSubList);
        	        	}
       	        	    else if ( "statsByTransacType".equals(action) ||
       	        		          "statsByTransacType2".equals(action) )
           	        	{
	        				// get position of transaction type in list transacTypeList
        					// and add transaction type to list if necessary
        	                int i = findKeyInList(curTransacType, transacTypeList);

	                		// statsByTransacType layout: the axes swap, rows are topologies and
	                		// columns are transaction types, so each topology of the transaction
	                		// selects its own row and column i is incremented.
	                		for (int k=0; k<topos.length; k++)
	        				{
		   		                // get position of topology name in list topoList
		           		        // and add topology to list if necessary
	        					int j = findKeyInList(topos[k], topoList);
	        	
		        				// get number of transactions for current topology
		           				// and transaction type and increment it
		           		        if (j >= transacNbList.size())
		                    	{
		                		transacNbList.add(new ArrayList<Integer>());
		                    	}
		        				// A topology seen for the first time gets a new row, which is then
		        				// padded with zeros up to the type's column index i.
		        				List<Integer> transacNbSubList = transacNbList.get(j);
		                		while (i >= transacNbSubList.size())
		                    	{
		        				transacNbSubList.add(new Integer(0));
		                    	}
		           				int curNbTransac = 
		           				          transacNbSubList.get(i).intValue();
		           				transacNbSubList.set(i, new Integer(curNbTransac+1));
		           				
		        				// save incremented transaction number for current topology
		        				// and transaction type in transaction number list
		           				transacNbList.set(j, transacNbSubList);
	        				}
	        	        }
            		}
                }
        		}
				
        		// sort lists alphabetically
                if ( "statsByTopo".equals(action) ||
                	 "statsByTopo2".equals(action)   )
        		{
                    // Rows are keyed by transaction type here, so transacTypeList is passed as the
                    // row key list and topoList as the column list; this also widens every row to
                    // the full topology count.
                    sortLists(topoList, transacTypeList, transacNbList);
        		}
                else if ( "statsByTransacType".equals(action) ||
                		  "statsByTransacType2".equals(action) )
                {
                    // Reversed roles: topologies key the rows and transaction types the columns.
                    sortLists(transacTypeList, topoList, transacNbList);
                }
                request.setAttribute("SessionExpired", 
                new Boolean(false));
                request.setAttribute("index",            index);
                request.setAttribute("broker",           broker);
                request.setAttribute("eg",               eg);
                request.setAttribute("transacType",      transacType);
                request.setAttribute("action",           action);
                // Both axis lists go out in their sorted order, matching the row and column order
                // of transacNbList.
                request.setAttribute("topoList",         topoList.toArray(new String[0]));
                request.setAttribute("transacTypeList",  transacTypeList.toArray(new String[0]));
                request.setAttribute("transacNbList",    toIntArrayArray(transacNbList));
                
    			ServletContext sc = getServletContext();
    			RequestDispatcher rd = null;
    			// This branch is entered only for the four statsBy actions, so one of the two JSPs
    			// is always selected below.
    			if ( "statsByTopo".equals(action) ||
    			     "statsByTopo2".equals(action)  )
        		{
    			    rd = sc.getRequestDispatcher(JSP_ThruputsPerTopo);
        		}
                else if ( "statsByTransacType".equals(action) ||
                		  "statsByTransacType2".equals(action) )
                {
                	rd = sc.getRequestDispatcher(JSP_ThruputsPerTransacType);
                }
				
				rd.forward(request, response); 	    	
				return ;
    		}
    		else
    		{
        		// Any other or missing action falls through without a forward, so this servlet
        		// writes nothing to the response.
        		System.out.println("Unsupported action");
    		}
    	}
    	catch (Throwable e)
    	{
    		// The stack trace goes to standard error; the error page receives errorType "unknown"
    		// and the exception itself.
    		e.printStackTrace();
        	request.setAttribute("errorType", 
        		         "unknown");
        	request.setAttribute("exception", e);
        	
    		ServletContext sc = getServletContext();
			RequestDispatcher rd = sc.
			    getRequestDispatcher("/jsp/AdvError.jsp");
			
			rd.forward(request, response);     	    	
    	}
    }
        
    protected void doPost(HttpServletRequest  request, HttpServletResponse response) 
    throws ServletException, IOException
    {
    	// POST follows exactly the GET path, so parameters may come from the query string or a
    	// form body.
    	doGet(request, response);
    }

    /**
     * Returns the start of the next calendar unit after curTime, in the default time zone: fields
     * finer than the unit stay cleared at zero, then one unit is added. Example: curTime 10:15:30
     * with "h" gives 11:00:00 the same day, and with "m" gives 10:16:00.
     */
    private Date getNextFullTime(Date    curTime, 
    		                     String  interval)
    {
        Calendar curCal = new GregorianCalendar();
        curCal.setTime(curTime);
        int year   = curCal.get(Calendar.YEAR);
        int month  = curCal.get(Calendar.MONTH);
        // The day is carried as week-of-month plus day-of-week rather than day-of-month; together
        // with YEAR and MONTH they resolve to the same date.
        int week   = curCal.get(Calendar.WEEK_OF_MONTH);
        int day    = curCal.get(Calendar.DAY_OF_WEEK);
        int hour   = curCal.get(Calendar.HOUR_OF_DAY);
        int minute = curCal.get(Calendar.MINUTE);
        int second = curCal.get(Calendar.SECOND);
        Calendar nextCal = new GregorianCalendar();
        // clear() resets every field, so units below the chosen one sit at their minimum; this is
        // what makes the result a full boundary.
        nextCal.clear();
        // Interval codes are case-sensitive: "M" is month and "m" is minute, while "Y", "W", "D",
        // "h" and "s" are year, week, day, hour and second.
        if ("Y".equals(interval))
        {
        	nextCal.set(Calendar.YEAR, year);
        	nextCal.add(Calendar.YEAR, 1);
        }
        else if ("M".equals(interval))
        {
        	nextCal.set(Calendar.YEAR,  year);
        	nextCal.set(Calendar.MONTH, month);
        	nextCal.add(Calendar.MONTH, 1);
        }
        else if ("W".equals(interval))
        {
        	// No day of week is set for "W", so the calendar resolves the week to its first day of
        	// week, and one week is added to that.
        	nextCal.set(Calendar.YEAR,         year);
        	nextCal.set(Calendar.MONTH,        month);
        	nextCal.set(Calendar.WEEK_OF_MONTH, week);
        	nextCal.add(Calendar.WEEK_OF_MONTH, 1);
        }
        else if ("D".equals(interval))
        {
        	nextCal.set(Calendar.YEAR,         year);
        	nextCal.set(Calendar.MONTH,        month);
        	nextCal.set(Calendar.WEEK_OF_MONTH, week);
        	nextCal.set(Calendar.DAY_OF_WEEK,   day);
        	nextCal.add(Calendar.DAY_OF_WEEK,   1);
        }
        else if ("h".equals(interval))
        {
        	nextCal.set(Calendar.YEAR,         year);
        	nextCal.set(Calendar.MONTH,        month);
        	nextCal.set(Calendar.WEEK_OF_MONTH, week);
        	nextCal.set(Calendar.DAY_OF_WEEK,   day);
        	nextCal.set(Calendar.HOUR_OF_DAY,   hour);
        	nextCal.add(Calendar.HOUR_OF_DAY,   1);
        }
        else if ("m".equals(interval))
        {
        	nextCal.set(Calendar.YEAR,         year);
        	nextCal.set(Calendar.MONTH,        month);
        	nextCal.set(Calendar.WEEK_OF_MONTH, week);
        	nextCal.set(Calendar.DAY_OF_WEEK,   day);
        	nextCal.set(Calendar.HOUR_OF_DAY,   hour);
        	nextCal.set(Calendar.MINUTE,        minute);
        	nextCal.add(Calendar.MINUTE,        1);
        }
        else if ("s".equals(interval))
        {
        	nextCal.set(Calendar.YEAR,         year);
        	nextCal.set(Calendar.MONTH,        month);
        	nextCal.set(Calendar.WEEK_OF_MONTH, week);
        	nextCal.set(Calendar.DAY_OF_WEEK,   day);
        	nextCal.set(Calendar.HOUR_OF_DAY,   hour);
        	nextCal.set(Calendar.MINUTE,        minute);
        	nextCal.set(Calendar.SECOND,        second);
        	nextCal.add(Calendar.SECOND,        1);
        }
  		// Any interval code other than these seven leaves the calendar cleared, so the epoch
  		// origin in the default time zone is returned.
  		return new Date(nextCal.getTimeInMillis());
	}

   /**
    * Picks an interval from the window length in whole minutes: up to 9 minutes gives seconds, up
    * to 9 hours minutes, under 9 days hours, under 9 weeks days, under 270 days weeks, under 9
    * years of 365 days months, and otherwise years. Example: 2 hours is 120 minutes, giving "m"
    * and about 120 periods.
    */
   private String selectDefaultInterval(Date startTime, 
		           Date endTime)
   {
	   // Integer division truncates, so 9 minutes 59 seconds counts as 9 and still selects
	   // seconds.
	   long duration = (endTime.getTime()-startTime.getTime())/60000; // time difference in minutes
	   if (duration <= 9)
	   {
		   return "s";
	   }
	   else if (duration <= 9*60)
	   {
		   return "m";
	   }
	   else if (duration < 9*24*60)
	   {
		   return "h";
	   }
	   else if (duration < 9*7*24*60)
	   {
		   return "D";
	   }
	   else if (duration < 9*30*24*60)
	   {
		   return "W";
	   }
	   else if (duration < 9*365*24*60)
	   {
		   return "M";
	   }
	   else
	   {
		   return "Y";
	   }
   }
   
   /**
    * Returns the index of key in list; when it is absent, appends it and returns its new index,
    * which equals the old size. Example: on [A, B], key B gives 1, and key C gives 2 with the list
    * becoming [A, B, C]. Callers depend on this to add the matching transacNbList row when the
    * index reaches that list's size.
    */
   private int findKeyInList(String key, List<String> list)
   {
   	   int i = 0;
   	   ListIterator<String> it = list.listIterator();
   	   boolean found = false;
   	   while (it.hasNext())
   	   {
   		   String item = it.next();
   		   if (key.equals(item))
   		   {
   			   found = true;
   			   break;
   		   }
   		   i++;
   	   }
   	   if (found)
   	   {
   		   return i;
   	   }
   	   else
   	   {
   		   list.add(key);
   		   return i;
   	   }
   }
   
   /**
    * Appends zeros until the result has 23 characters, e.g. an 8-character input gets 15 zeros; an
    * input longer than 23 characters throws StringIndexOutOfBoundsException.
    */
   private String rightPadDate(String date)
   {
	   String padString = "00000000000000000000000";
	   return date+padString.substring(date.length());
   }

   /**
    * Bubble sort of list1 by String.compareTo that swaps the rows of list2 at the same positions,
    * so key n keeps naming row n. Row contents are untouched, so period columns keep their order.
    * list2 needs at least as many rows as list1 has keys, and equal keys are never swapped.
    */
   private void sortLists(List<String>  list1, 
                          List<List<Integer>> list2            )
   {
	   int list1Size = list1.size();
	   String tmpS1 = null;
	   String tmpS2 = null;
	   List<Integer> tmpL1 = null;
	   List<Integer> tmpL2 = null;
	   for (int i=0; i<list1Size; i++)
	   {
	       // After pass i the largest i+1 keys are already at the end, so each pass stops one
	       // position earlier.
	       for (int j=0; j<list1Size-i-1; j++)
	       {
		       tmpS1 = list1.get(j);
		       tmpS2 = list1.get(j+1);
		       if (tmpS1.compareTo(tmpS2)>0)
		       {
		    	   list1.set(j, tmpS2);
		    	   list1.set(j+1, tmpS1);
		    	   tmpL1 = list2.get(j);
				   tmpL2 = list2.get(j+1);
				   list2.set(j, tmpL2);
				   list2.set(j+1, tmpL1);
		       }
	       }
	   }
   }

   /**
    * Sorts both axes of a row-by-column count matrix. list2 holds the row keys and is bubble
    * sorted with whole rows of list3 swapped along; list1 holds the column keys and is sorted
    * while a permutation is recorded, which is then applied to every row.
    */
   private void sortLists(List<String>  list1, 
		                  List<String>  list2, 
		                  List<List<Integer>> list3)
   {
       // sort the second list and apply transformation to the third list of lists
	   int list2Size = list2.size();
	   String tmpS1 = null;
	   String tmpS2 = null;
	   List<Integer> tmpL1 = null;
	   List<Integer> tmpL2 = null;
	   // Swapping whole row lists reorders rows only, leaving each row's column order for the
	   // second step.
	   for (int i=0; i<list2Size; i++)
	   {
	       for (int j=0; j<list2Size-i-1; j++)
	       {
		       tmpS1 = list2.get(j);
		       tmpS2 = list2.get(j+1);
		       if (tmpS1.compareTo(tmpS2)>0)
		       {
		    	   // swap strings in list
		    	   list2.set(j, tmpS2);
		    	   list2.set(j+1, tmpS1);
		    	   
		    	   // apply swap transformation to the third list of lists
		    	   tmpL1 = list3.get(j);
				   tmpL2 = list3.get(j+1);
				   list3.set(j, tmpL2);
				   list3.set(j+1, tmpL1);
	               
	            }
	       }
	   }

       // sort the first list and apply transformation to the third list of lists
	   int list1Size = list1.size();
	   // orderPlan[j] ends as the original column index of the key now at position j. Example:
	   // list1 [b, a] becomes [a, b] with orderPlan [1, 0].
	   int[] orderPlan = new int[list1Size];
	   for (int i=0; i<list1Size; i++)
	   {
		   orderPlan[i]=i;
	   }
	   int tmp = 0;
	   for (int i=0; i<list1Size; i++)
	   {
	       for (int j=0; j<list1Size-i-1; j++)
	       {
		       tmpS1 = list1.get(j);
		       tmpS2 = list1.get(j+1);
		       if (tmpS1.compareTo(tmpS2)>0)
		       {
		    	   // swap strings in first list
		    	   list1.set(j, tmpS2);
		    	   list1.set(j+1, tmpS1);
		    	   
		    	   // apply swap transformation to order plan
				   tmp = orderPlan[j+1];
				   orderPlan[j+1] = orderPlan[j];
				   orderPlan[j] = tmp;
	               
	            }
	       }
	   }
       // Every row is rebuilt at full width list1Size. Example with orderPlan [1, 0]: row [5],
       // which only reached column b, becomes [0, 5].
       for (int i=0; i<list2Size; i++)
       {
    	   // create new list of integers using order plan
    	   List<Integer> tmpOldList = list3.get(i);
    	   int tmpOldListSize = tmpOldList.size();
    	   List<Integer> tmpNewList = new ArrayList<Integer>();
           int val = 0;
           int k   = 0;
    	   for (int j=0; j<list1Size; j++)
    	   {
    	       // reorganize transaction number lists 
    		   k = orderPlan[j];
    		   val=0;
    		   // Rows can be shorter than list1Size, so an index past a row's end means no count
    		   // and gives 0.
    		   if (tmpOldListSize>k)
    		   {
    		       val = tmpOldList.get(k).intValue();                    				
    		   }
               tmpNewList.add(new Integer(val));
    	   }
		   // Replaces the row with its reordered, full-width copy.
		   list3.set(i, tmpNewList);
       }
   }

   /**
    * Unboxes each element in order; a null element throws NullPointerException.
    */
   private int [] toIntArray ( Integer [] ints1 )
   {
	   int [] ints2 = new int[ints1.length];
	   for ( int i = 0; i < ints1.length ; i++ )
	   {
		   ints2[i] = ints1[i];
	   }
       return ints2;
   }

   /**
    * Same unboxing for the processing-time lists; a null element throws NullPointerException.
    */
   private float [] toFloatArray ( Float [] floats1 )
   {
	   float [] floats2 = new float[floats1.length];
	   for ( int i = 0; i < floats1.length ; i++ )
	   {
		   floats2[i] = floats1[i];
	   }
       return floats2;
   }

   /**
    * Each row is converted separately, so the result is jagged with the same row lengths as the
    * list.
    */
   private int [][] toIntArrayArray ( List<List<Integer>> list )
   {
       int [][] intArrayArray = new int[list.size()][];
       for (int i=0; i<list.size(); i++)
       {
           intArrayArray[i] = toIntArray ( list.get(i).toArray(new Integer[0]));
       }
       return intArrayArray;
   }
   
   /**
    * Merges three topology arrays, any of which may be null, into one array of names cut before
    * the first " / ". The merge treats the arrays as sorted sequences: each step emits the
    * smallest head by compareTo and advances every array whose head equals it, so a name at
    * several heads appears once. Duplicates inside one array are kept, and an empty array is
    * returned when all three are null.
    */
   private String[] getAllTopos( 
		   String[] topos1,
	       String[] topos2,
	       String[] topos3 )
   {
	   if (!( topos1 == null &&
	          topos2 == null &&
	          topos3 == null )    )
	   {
           String [] nTopos1 = new String[0];
		   String [] nTopos2 = new String[0];
		   String [] nTopos3 = new String[0];
		   if (topos1!=null)
		   {
			   nTopos1 = new String[topos1.length];
			   for (int i=0; i< topos1.length; i++)
			   {
				   // Example: "A / b" becomes "A"; an entry without " / " is kept whole.
				   int pos = topos1[i].indexOf(" / ");
				   if (pos >= 0)
				   {
				       nTopos1[i] = topos1[i].substring(0, pos );
				   }
				   else
				   {
					   nTopos1[i] = topos1[i];
				   }
			   }
		   }
		   if (topos2!=null)
		   {
			   nTopos2 = new String[topos2.length];
			   for (int i=0; i< topos2.length; i++)
			   {
				   int pos = topos2[i].indexOf(" / ");
				   if (pos >= 0)
				   {
				       nTopos2[i] = topos2[i].substring(0, pos );
				   }
				   else
				   {
					   nTopos2[i] = topos2[i];
				   }
			   }
		   }
		   if (topos3!=null)
		   {
			   nTopos3 = new String[topos3.length];
			   for (int i=0; i< topos3.length; i++)
			   {
				   int pos = topos3[i].indexOf(" / ");
				   if (pos >= 0)
				   {
				       nTopos3[i] = topos3[i].substring(0, pos );
				   }
				   else
				   {
					   nTopos3[i] = topos3[i];
				   }
			   }
		   }
           int i=0, j=0, k=0;
		   List<String> nToposL = new ArrayList<String>();
		   // Example: heads ["A", "C"], ["A"] and empty: "A" is emitted once and both first arrays
		   // advance, then "C" follows, giving ["A", "C"].
		   while ( i<nTopos1.length ||
		           j<nTopos2.length ||
		           k<nTopos3.length   )
		   {
                if ( i<nTopos1.length && 
                	 j<nTopos2.length &&
                	 k<nTopos3.length  )
                {
    			    // Array 1 wins when it is smallest or tied; the next branch is reached only
    			    // when array 2 is strictly below array 1, and the last only when array 3 is
    			    // strictly smallest, so no equal head is left behind.
    			    if ( nTopos1[i].compareTo(nTopos2[j]) <=0 && 
    			    	 nTopos1[i].compareTo(nTopos3[k]) <=0    )
    			    {
    			    	nToposL.add(nTopos1[i]);
    			    	
    			    	if (nTopos1[i].equals(nTopos2[j]))
    			    	{
    			    		j++;
    			    	}
    			    	if (nTopos1[i].equals(nTopos3[k]))
    			    	{
    			    		k++;
    			    	}
    			    	i++;
    			    }
    			    else if ( nTopos2[j].compareTo(nTopos1[i]) <=0 &&
    			    		  nTopos2[j].compareTo(nTopos3[k]) <=0   )
    			    {
    			    	nToposL.add(nTopos2[j]);
    			    	
    			    	if (nTopos2[j].equals(nTopos3[k]))
    			    	{
    			    		k++;
    			    	}
    			    	j++;
    			    }
    			    else
    			    {
    			    	nToposL.add(nTopos3[k]);
    			    	k++;
    			    }
                }
                else if ( i<nTopos1.length &&
                          j<nTopos2.length    )
                {
    			    // Once one array is exhausted, the same smallest-head rule runs on the
    			    // remaining pair.
    			    if ( nTopos1[i].compareTo(nTopos2[j]) <=0 )
    			    {
    			    	nToposL.add(nTopos1[i]);
    			    	
    			    	if (nTopos1[i].equals(nTopos2[j]))
    			    	{
    			    		j++;
    			    	}
    			    	i++;
    			    }
    			    else
    			    {
    			    	nToposL.add(nTopos2[j]);
    			    	j++;
    			    }
                }
                else if ( i<nTopos1.length &&
                          k<nTopos3.length    )
                {
    			    if ( nTopos1[i].compareTo(nTopos3[k]) <=0 )
    			    {
    			    	nToposL.add(nTopos1[i]);
    			    	
    			    	if (nTopos1[i].equals(nTopos3[k]))
    			    	{
    			    		k++;
    			    	}
    			    	i++;
    			    }
    			    else
    			    {
    			    	nToposL.add(nTopos3[k]);
    			    	k++;
    			    }
                }
                else if ( j<nTopos2.length &&
                          k<nTopos3.length    )
                {
    			    if ( nTopos2[j].compareTo(nTopos3[k]) <=0 )
    			    {
    			    	nToposL.add(nTopos2[j]);
    			    	
    			    	if (nTopos2[j].equals(nTopos3[k]))
    			    	{
    			    		k++;
    			    	}
    			    	j++;
    			    }
    			    else
    			    {
    			    	nToposL.add(nTopos3[k]);
    			    	k++;
    			    }
                }
                else if ( i<nTopos1.length)
                {
			    	// With a single array left, its remaining entries are appended one by one
			    	// without duplicate checks.
			    	nToposL.add(nTopos1[i]);
			    	i++;
			    }
                else if ( j<nTopos2.length)
                {
			    	nToposL.add(nTopos2[j]);
			    	j++;
			    }
                else if ( k<nTopos3.length)
                {
			    	nToposL.add(nTopos3[k]);
			    	k++;
			    }
		   }
	       return nToposL.toArray(new String[0]);
	   }
	   else
	   {
		   return new String[0];
	   }
   }
   
   /**
    * Same three-way merge as getAllTopos but on the full, untruncated entries; the input arrays
    * are read directly, not copied.
    */
   private String[] getAllTopos2( 
		   String[] topos1,
	       String[] topos2,
	       String[] topos3 )
   {
	   if (!( topos1 == null &&
	          topos2 == null &&
	          topos3 == null )    )
	   {
           String [] nTopos1 = new String[0];
		   String [] nTopos2 = new String[0];
		   String [] nTopos3 = new String[0];
		   if (topos1!=null)
		   {
			   nTopos1 = topos1;
		   }
		   if (topos2!=null)
		   {
			   nTopos2 = topos2;
		   }
		   if (topos3!=null)
		   {
			   nTopos3 = topos3;
		   }
           int i=0, j=0, k=0;
		   List<String> nToposL = new ArrayList<String>();
		   while ( i<nTopos1.length ||
		           j<nTopos2.length ||
		           k<nTopos3.length   )
		   {
                if ( i<nTopos1.length && 
                	 j<nTopos2.length &&
                	 k<nTopos3.length  )
                {
    			    if ( nTopos1[i].compareTo(nTopos2[j]) <=0 && 
    			    	 nTopos1[i].compareTo(nTopos3[k]) <=0    )
    			    {
    			    	nToposL.add(nTopos1[i]);
    			    	
    			    	if (nTopos1[i].equals(nTopos2[j]))
    			    	{
    			    		j++;
    			    	}
    			    	if (nTopos1[i].equals(nTopos3[k]))
    			    	{
    			    		k++;
    			    	}
    			    	i++;
    			    }
    			    else if ( nTopos2[j].compareTo(nTopos1[i]) <=0 &&
    			    		  nTopos2[j].compareTo(nTopos3[k]) <=0   )
    			    {
    			    	nToposL.add(nTopos2[j]);
    			    	
    			    	if (nTopos2[j].equals(nTopos3[k]))
    			    	{
    			    		k++;
    			    	}
    			    	j++;
    			    }
    			    else
    			    {
    			    	nToposL.add(nTopos3[k]);
    			    	k++;
    			    }
                }
                else if ( i<nTopos1.length &&
                          j<nTopos2.length    )
                {
    			    if ( nTopos1[i].compareTo(nTopos2[j]) <=0 )
    			    {
    			    	nToposL.add(nTopos1[i]);
    			    	
    			    	if (nTopos1[i].equals(nTopos2[j]))
    			    	{
    			    		j++;
    			    	}
    			    	i++;
    			    }
    			    else
    			    {
    			    	nToposL.add(nTopos2[j]);
    			    	j++;
    			    }
                }
                else if ( i<nTopos1.length &&
                          k<nTopos3.length    )
                {
    			    if ( nTopos1[i].compareTo(nTopos3[k]) <=0 )
    			    {
    			    	nToposL.add(nTopos1[i]);
    			    	
    			    	if (nTopos1[i].equals(nTopos3[k]))
    			    	{
    			    		k++;
    			    	}
    			    	i++;
    			    }
    			    else
    			    {
    			    	nToposL.add(nTopos3[k]);
    			    	k++;
    			    }
                }
                else if ( j<nTopos2.length &&
                          k<nTopos3.length    )
                {
    			    if ( nTopos2[j].compareTo(nTopos3[k]) <=0 )
    			    {
    			    	nToposL.add(nTopos2[j]);
    			    	
    			    	if (nTopos2[j].equals(nTopos3[k]))
    			    	{
    			    		k++;
    			    	}
    			    	j++;
    			    }
    			    else
    			    {
    			    	nToposL.add(nTopos3[k]);
    			    	k++;
    			    }
                }
                else if ( i<nTopos1.length)
                {
			    	nToposL.add(nTopos1[i]);
			    	i++;
			    }
                else if ( j<nTopos2.length)
                {
			    	nToposL.add(nTopos2[j]);
			    	j++;
			    }
                else if ( k<nTopos3.length)
                {
			    	nToposL.add(nTopos3[k]);
			    	k++;
			    }
		   }
	       return nToposL.toArray(new String[0]);
	   }
	   else
	   {
		   return new String[0];
	   }
   }
   
   /**
    * Returns the value of the first entry in data of the form name:value, or null if none matches.
    * A value that is empty or starts or ends with a space is wrapped in single quotes; e.g. name N
    * with entry "N: 12" gives "' 12'", while "N:12" gives "12". Null entries are skipped, but data
    * itself must not be null.
    */
   private String getApplData(
		   String name,
		   String [] data )
   {
	   for (int i=0; i<data.length; i++)
	   {
		   if (data[i] != null   &&
			   data[i].startsWith(name+":") )
		   {
		       // Only the name and the single colon after it are removed, so "N:a:b" gives "a:b".
		       String  dataStr = data[i].substring(name.length()+1);
		       if ("".equals(dataStr) ||
		    	   dataStr.startsWith(" ")     ||
		    	   dataStr.endsWith(" ")         )
		       {
		           return "'"+dataStr+"'";
		       }
		       else
		       {
		           return dataStr;
		       }
		   }
	   }
	   return null;
   }
}
