/*
 * Serves each request of a monitoring web page that reads two tables: business flow records and
 * their event messages. Each call reads an action and a six-character index, rebuilds a filter
 * context from request parameters or the HTTP session, runs at most one SQL query, and forwards to
 * a JSP that renders what was stored. The filter context (time interval, up to three application
 * data name/value pairs, page size) lives in session attributes, so later requests can omit it.
 * List actions store arrays that the paging, sorting and message actions read back, so a list
 * action must run first; otherwise the request is treated as an expired session. Settings read
 * from a properties file are held in static fields that every request shares, and private helpers
 * parse the brace-delimited topology and application data columns and compute sort permutations.
 */
package adv.mon.servlets;

import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.PropertyResourceBundle;

import javax.annotation.Resource;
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
import javax.sql.DataSource;

/**
 * This servlet controls the Advanced Monitor tool.
 */
@WebServlet("/AdvMonitor")
public class AdvMonitor extends HttpServlet {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Indicates if it is delivered as an Evaluation version.
	 */
	private static final boolean EVAL_VERSION = true;
	
	/**
	 * Default location of the file holding general parameters: "/opt/ibm/iib/GeneralParameters.properties".
	 */
	private static final String GENERAL_PARAMETERS_FILE_DEFAULT = "/opt/ibm/iib/GeneralParameters.properties";
	
	/**
	 * Default type of DB used to store Broker data: "DB2".
	 */
	private static final String DB_TYPE_DEFAULT = "DB2";
	
	/**
	 * Default schema of DB tables used to store Broker data: "" (table names are not prefixed).
	 */
	private static final String DB_SCHEMA_DEFAULT = "";
	
	/**
	 * Default maximum number of lines in a business flow page: 10000.
	 */
	private static final int MAX_BUS_FLOW_LINE_NUMBER_DEFAULT = 10000;
	
	/**
	 * Default maximum number of business execution units in a list page: 20.
	 */
	private static final int MAX_TRANSAC_PER_PAGE_DEFAULT = 20;
	
	/**
	 * Maximum number of lines in a business flow page.
	 */
	private static int maxBusFlowLineNumber = -1;
	
	/**
	 * Type of DB used to store Broker data.
	 */
	private static String dbType = null;
	
	/**
	 * Schema of DB tables used to store Broker data.
	 */
	private static String dbSchema = null;
	
	/**
	 * Data source used to connect to the Broker database.
	 */
	@Resource(lookup="jdbc/ADVMON")
	private DataSource ds;
	
	/**
	 * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse response)
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		
		// Every step below runs inside this block. Any Throwable that no inner catch handles
		// reaches the catch at the bottom, which forwards to the error page with errorType set to
		// unknown.
		try {
			
			/*
			 * The name of the action to be performed.
			 */
			String action = request.getParameter("action");
			
			/*
			 * The index of the current page.
			 * Its 4th character set to "2" restricts the business flow list to failed ones
			 * and its 6th character selects the sort order of the business flow list.
			 */
			String index = request.getParameter("index");
			
			/*
			 * The start time of the current execution context.
			 */
			String startTimeStr = request.getParameter("startTime");
			
			/*
			 * The end time of the current execution context.
			 */
			String endTimeStr = request.getParameter("endTime");
			
			/*
			 * Is "end time" not set in the execution context.
			 */
			String nowStr = request.getParameter("now");
			
			/*
			 * The 1st user-defined application data name of the execution context.
			 */
			String appDataName1 = request.getParameter("appDataName1");
			
			/*
			 * The 1st user-defined application data value of the execution context.
			 */
			String appDataValue1 = request.getParameter("appDataValue1");
			
			/*
			 * The 2nd user-defined application data name of the execution context.
			 */
			String appDataName2 = request.getParameter("appDataName2");
			
			/*
			 * The 2nd user-defined application data value of the execution context.
			 */
			String appDataValue2 = request.getParameter("appDataValue2");
			
			/*
			 * The 3rd user-defined application data name of the execution context.
			 */
			String appDataName3 = request.getParameter("appDataName3");
			
			/*
			 * The 3rd user-defined application data value of the execution context.
			 */
			String appDataValue3 = request.getParameter("appDataValue3");
			
			/*
			 * The maximum number of business execution units per list page.
			 */
			String maxTransacPerPageStr = request.getParameter("maxTransacPerPage");
			
			/*
			 * A line number when goto in transaction list page.
			 */
			String goToLine = request.getParameter("goToLine");
			
			/*
			 * The session.
			 */
			HttpSession session = request.getSession();
			
			/*
			 * Session never expires.
			 */
			session.setMaxInactiveInterval(-1);
			
			// A request without an index reuses the one saved by the previous action, so paging
			// and sort links can leave it out. The checks below read its leading characters.
			if(index == null)
				index = (String)session.getAttribute("index");
			
			/*
			 * Is the session expired?
			 */
			boolean sessionExpired = false;
			
			// A leading 1 in the index means the navigation started from brokers, and a leading 2
			// means it started from business flow types. Each page reached that way reads a list
			// that an earlier action left in the session. If that list is absent, the session no
			// longer holds the state the page depends on.
			if((("listEG".equals(action)) || ("listTransacTypes".equals(action)) || ("listTransacs".equals(action))) && (index.startsWith("1")))  {
				/*
				 * These pages need the broker list in the session.
				 */
				if(session.getAttribute("brokerList") == null)
					sessionExpired = true;
			} else if((("listBrokers".equals(action)) || ("listEG".equals(action)) || ("listTransacs".equals(action))) && (index.startsWith("2"))) {
				/*
				 * These pages need the business flow type list in the session.
				 */
				if(session.getAttribute("transacTypeList") == null)
					sessionExpired = true;
			} else if(("previousTransacs".equals(action)) || ("nextTransacs".equals(action)) || ("firstTransacs".equals(action)) || ("lastTransacs".equals(action)) || ("goToTransacs".equals(action)) || ("sortTransacs".equals(action)) || ("listEventMsgs".equals(action))) {
				/*
				 * User wants to navigate between business flow pages or get message event list.
				 */
				if(session.getAttribute("transacList") == null)
					sessionExpired = true;
			}
			
			// When a required list is missing, nothing below runs: the user is logged out and
			// forwarded to the login page with the request attribute sessionExpired set to true.
			if(sessionExpired) {
				System.out.println("Session expired");
				
				// logout removes the caller identity from the request before the login page is
				// shown, so the user must authenticate again.
				request.logout();
				
				request.setAttribute("sessionExpired", new Boolean(true));
				
				// After this forward the method returns at once, so no session attribute of the
				// monitor is touched for this request.
				ServletContext sc = getServletContext();
				RequestDispatcher rd = sc.getRequestDispatcher("/jsp/security/Login.jsp");
				rd.forward(request, response);
				return;
			}
			
			// The evaluation flag is copied into the session on every request. It also overrides
			// the configured line cap a few lines below.
			boolean evalVersion = EVAL_VERSION;
			session.setAttribute("evalVersion", evalVersion);
			
			ServletContext context = getServletContext();
			// The three static settings start at -1 and null, so this block runs on the first
			// request and then only while one of them is still unset. The values it sets are
			// shared by every later request, in every session.
			if ((maxBusFlowLineNumber < 0) || (dbType == null) || (dbSchema == null)) {
				try {
					// The parsed properties are cached in the servlet context under the name
					// GeneralParameters, so the file is read at most once per context while that
					// attribute stays in place.
					PropertyResourceBundle generalParameters = (PropertyResourceBundle)context.getAttribute("GeneralParameters");
					if (generalParameters == null) {
						String generalParametersFile = null;
						try {
							// The path of the file comes from the JNDI name GeneralParametersFile.
							// Any naming failure, such as the entry not being defined, falls back
							// to the default path.
							Context envEntryContext = new InitialContext();
							generalParametersFile = (String)envEntryContext.lookup("GeneralParametersFile");
						}
						catch(NamingException ne) {
							generalParametersFile = GENERAL_PARAMETERS_FILE_DEFAULT;
						}
						
						// try-with-resources closes the stream as soon as the bundle has read it.
						// A missing or unreadable file throws here, and the outer catch then
						// applies all three defaults together.
						try(FileInputStream fis = new FileInputStream(generalParametersFile)) {
							generalParameters = new PropertyResourceBundle(fis);
						}
						// The bundle is cached only after it has been read in full, so a failed
						// read leaves the context attribute empty and the next request tries the
						// file again.
						getServletContext().setAttribute("GeneralParameters", generalParameters);
					}
					// Each setting falls back on its own. A missing key (getString throws
					// MissingResourceException) or a non-numeric MaxBusFlowLineNumber replaces
					// only that one value with its default.
					try { maxBusFlowLineNumber = Integer.parseInt(generalParameters.getString("MaxBusFlowLineNumber")); } catch(Exception e) { maxBusFlowLineNumber = MAX_BUS_FLOW_LINE_NUMBER_DEFAULT; }
					// The type string is compared later with a fixed name to choose between two
					// SQL dialects. Any other value, including the default, selects the
					// quoted-literal form of the timestamps.
					try { dbType = generalParameters.getString("DBType"); } catch(Exception e) { dbType = DB_TYPE_DEFAULT; }
					// A dot is appended so the schema can sit directly in front of table names.
					// For example, DBSchema=MON yields MON.WMB_BUSTRANS. Without the key, the
					// empty default leaves table names unqualified.
					try { dbSchema = generalParameters.getString("DBSchema") + "."; } catch(Exception e) { dbSchema = DB_SCHEMA_DEFAULT; }
				}
				catch(Exception e) {
					// Reached when the file cannot be opened or parsed, or when the cached
					// attribute is not a PropertyResourceBundle. All three settings then take
					// their defaults at once.
					System.out.println("GeneralParametersFile not found. Using default settings.");
					maxBusFlowLineNumber = MAX_BUS_FLOW_LINE_NUMBER_DEFAULT;
					dbType = DB_TYPE_DEFAULT;
					dbSchema = DB_SCHEMA_DEFAULT;
				}
			}
			
			// Because maxBusFlowLineNumber is static, this overwrite holds for every request while
			// the flag is set. List queries then fetch at most 31 rows and keep 30, whatever the
			// file says, and the block above never runs again because the value is no longer
			// negative.
			if (evalVersion)
				maxBusFlowLineNumber = 30;
			
			Locale locale = request.getLocale();
			// Labels are cached in the servlet context under AdvMonLabels_ followed by the
			// language code, for example AdvMonLabels_fr. The bundle resolved for the first locale
			// seen with a language is therefore the one that every later request in that language
			// gets, whatever its country.
			PropertyResourceBundle localeLabels = (PropertyResourceBundle)context.getAttribute("AdvMonLabels_" + locale.getLanguage());
			if (localeLabels == null) {
				// Labels not cached yet ==> load them for the request locale
				localeLabels = (PropertyResourceBundle)PropertyResourceBundle.getBundle("AdvMonLabels", locale);
				// getBundle picks the closest properties file for the locale, falling back through
				// the usual ResourceBundle chain. The result is stored so later requests skip that
				// lookup.
				context.setAttribute("AdvMonLabels_" + locale.getLanguage(), localeLabels);
			}
			
			/*
			 * Start time of the execution context.
			 */
			Date startTime = null;
			
			/*
			 * End time of the execution context.
			 */
			Date endTime = null;
			
			/*
			 * Is the time interval of the current execution context calculated dynamically.
			 */
			boolean now = true;
			
			// startTime arrives as epoch milliseconds. Its presence means the user submitted a new
			// interval, and that interval replaces the one in the session.
			if(startTimeStr != null) {
				/* 
				 * Reset the execution time interval.
				 */
				startTime = new Date(Long.parseLong(startTimeStr.trim()));
				session.setAttribute("startTime", startTime);
				// Only the exact string false fixes the end of the interval. Any other value, or a
				// missing now parameter, makes the end the current time.
				if("false".equals(nowStr)) {
					if(endTimeStr != null) {
						endTime = new Date(Long.parseLong(endTimeStr.trim()));
						session.setAttribute("endTime", endTime);
					} else {
						// A fixed interval sent without endTime ends at the moment of this
						// request, and that moment is then stored as its fixed end.
						endTime = new Date();
						session.setAttribute("endTime", endTime);
					}
					now = false;
					session.setAttribute("now", new Boolean(false));
				} else {
					endTime = new Date();
					session.setAttribute("endTime", endTime);
					now = true;
					session.setAttribute("now", new Boolean(true));
					// When the end is the current time, a start in the future is pulled back to
					// now, giving an interval of zero length instead of an inverted one. A fixed
					// end gets no such check, so startTime can stay after endTime and the queries
					// then match no rows.
					if(startTime.after(endTime)) {
						startTime = endTime;
						session.setAttribute("startTime", startTime);
					}
				}
			} else {
				// With no new interval in the request, the interval stored earlier is used. A null
				// start time is what signals that no interval has been stored yet.
				startTime = (Date)session.getAttribute("startTime");
				// The default interval runs from midnight of the current day, in the server
				// default time zone, up to the moment of this request, with now set to true.
				if(startTime == null) {
					/* 
					 * Start and end times not defined in the session.
					 */
					Calendar date = new GregorianCalendar();
					// reset hour, minutes, seconds and millis
					date.set(Calendar.HOUR_OF_DAY, 0);
					date.set(Calendar.MINUTE, 0);
					date.set(Calendar.SECOND, 0);
					date.set(Calendar.MILLISECOND, 0);
					// Clearing the hour, minute, second and millisecond fields keeps the calendar
					// date, so the start is midnight of the current day in that zone.
					startTime = date.getTime();
					session.setAttribute("startTime", startTime);
					endTime = new Date();
					session.setAttribute("endTime", endTime);
					now = true;
					session.setAttribute("now", new Boolean(now));
				} else {
					/*
					 * These times were already defined.
					 */
					startTime = (Date)session.getAttribute("startTime");
					// The stored values are used exactly as they were saved. The end time is not
					// recomputed here, even when now is true.
					endTime = (Date)session.getAttribute("endTime");
					now = ((Boolean)session.getAttribute("now")).booleanValue();
				}
			}
			
			// A pair is replaced only when both its name and its value are sent; otherwise both
			// come from the session. Sending an empty name clears the filter, because every query
			// builder skips a pair whose name is empty.
			if((appDataName1 != null) && (appDataValue1 != null)) {
				/* 
				 * Reset the 1st user-defined application data of the execution context.
				 */
				appDataName1 = appDataName1.trim();
				// Braces and colons become HTML entities because the queries search APPL_DATA for
				// the text {name:value}. For example, a:b becomes a&#58;b, so these characters in
				// user input do not appear as delimiters in the pattern. Only the name is trimmed.
				appDataName1 = appDataName1.replace("{", "&lbrace;");
				appDataName1 = appDataName1.replace("}", "&rbrace;");
				appDataName1 = appDataName1.replace(":", "&#58;");
				appDataValue1  = appDataValue1.replace("{", "&lbrace;");
				appDataValue1  = appDataValue1.replace("}", "&rbrace;");
				appDataValue1  = appDataValue1.replace(":", "&#58;");
				// The entity-replaced pair is stored, so later requests without these parameters
				// reuse it without replacing again.
				session.setAttribute("appDataName1", appDataName1);
				session.setAttribute("appDataValue1", appDataValue1);
			} else {
				// Session values were already entity-replaced when they were stored, so they go
				// into the queries unchanged. Either one can be null if no pair was ever set.
				appDataName1 = (String)session.getAttribute("appDataName1");
				appDataValue1 = (String)session.getAttribute("appDataValue1");
			}
			
			// The second pair follows the same rules as the first: both parts must be sent, the
			// name is trimmed, and {, } and : are replaced before storing.
			if((appDataName2 != null) && (appDataValue2 != null)) {
				/* 
				 * Reset the 2nd user-defined application data of the execution context.
				 */
				appDataName2 = appDataName2.trim();
				appDataName2 = appDataName2.replace("{", "&lbrace;");
				appDataName2 = appDataName2.replace("}", "&rbrace;");
				appDataName2 = appDataName2.replace(":", "&#58;");
				appDataValue2  = appDataValue2.replace("{", "&lbrace;");
				appDataValue2  = appDataValue2.replace("}", "&rbrace;");
				appDataValue2  = appDataValue2.replace(":", "&#58;");
				session.setAttribute("appDataName2", appDataName2);
				session.setAttribute("appDataValue2", appDataValue2);
			} else {
				appDataName2 = (String)session.getAttribute("appDataName2");
				appDataValue2 = (String)session.getAttribute("appDataValue2");
			}
			
			// The third pair follows the same rules. A query can therefore carry up to three
			// APPL_DATA conditions, joined with AND.
			if((appDataName3 != null) && (appDataValue3 != null)) {
				/* 
				 * Reset the 3rd user-defined application data of the execution context.
				 */
				appDataName3 = appDataName3.trim();
				appDataName3 = appDataName3.replace("{", "&lbrace;");
				appDataName3 = appDataName3.replace("}", "&rbrace;");
				appDataName3 = appDataName3.replace(":", "&#58;");
				appDataValue3  = appDataValue3.replace("{", "&lbrace;");
				appDataValue3  = appDataValue3.replace("}", "&rbrace;");
				appDataValue3  = appDataValue3.replace(":", "&#58;");
				session.setAttribute("appDataName3", appDataName3);
				session.setAttribute("appDataValue3", appDataValue3);
			} else {
				appDataName3 = (String)session.getAttribute("appDataName3");
				appDataValue3 = (String)session.getAttribute("appDataValue3");
			}
			
			/*
			 * From here on the application data are only used inside SQL string literals.
			 */
			appDataName1 = escapeSql(appDataName1);
			// Quotes are doubled only after the session copies were stored, so the session keeps
			// single quotes and each request escapes exactly once. For example, it's becomes it''s
			// in the SQL text.
			appDataValue1 = escapeSql(appDataValue1);
			appDataName2 = escapeSql(appDataName2);
			appDataValue2 = escapeSql(appDataValue2);
			appDataName3 = escapeSql(appDataName3);
			appDataValue3 = escapeSql(appDataValue3);
			
			/*
			 * The new maximum number of business execution units per list page.
			 */
			int maxTransacPerPage = -1;
			// A page size in the request is kept only if it parses to a positive integer.
			// Otherwise, as when no size is sent, the session value is used; if there is none, or
			// it is not an Integer, 20 is used and stored. For example, maxTransacPerPage=abc with
			// nothing stored gives 20.
			if(maxTransacPerPageStr != null) {
				// A parse failure leaves -1, which fails the positive test below just like 0 or a
				// negative number.
				try { maxTransacPerPage = Integer.parseInt(maxTransacPerPageStr.trim()); } catch(NumberFormatException e) {}
				if(maxTransacPerPage > 0) {
					session.setAttribute("maxTransacPerPage", new Integer(maxTransacPerPage));
				} else {
					try { maxTransacPerPage = ((Integer)session.getAttribute("maxTransacPerPage")).intValue(); } catch(Exception e) {
						maxTransacPerPage = MAX_TRANSAC_PER_PAGE_DEFAULT;
						session.setAttribute("maxTransacPerPage", new Integer(maxTransacPerPage));
					}
				}
			} else {
				try { maxTransacPerPage = ((Integer)session.getAttribute("maxTransacPerPage")).intValue(); } catch(Exception e) {
					maxTransacPerPage = MAX_TRANSAC_PER_PAGE_DEFAULT;
					session.setAttribute("maxTransacPerPage", new Integer(maxTransacPerPage));
				}
			}
			
			// With no action, only the index is reset, to 000000. That value starts with neither 1
			// nor 2 and matches none of the list prefixes. The interval, pairs and lists stay in
			// the session.
			if(action == null) {
				/*
				 * No action: reset the current index.
				 */
				session.setAttribute("index", "000000");
			} else if("listBrokers".equals(action)) {
				/*
				 * List brokers matching the current execution context.
				 */
				String transacType = request.getParameter("transacType");
				// Each data action opens its own connection from the injected data source and
				// closes it in its finally block, so no connection is held between requests.
				Connection connection = null;
				PreparedStatement ps = null;
				// This list is filled with the IN_IS_S, IN_IS_E and IN_IS_P values of matching
				// rows. These are brace-delimited strings, which cleanBrokerList splits into
				// broker names.
				List<String> brokerList = new ArrayList<String>();
				try {
					connection  = ds.getConnection();
					String psStr = null;
					// An index starting with 10000 lists brokers for every flow type. Any other
					// index also requires TRANSAC_NAME to equal the transacType request parameter.
					if(index.startsWith("10000")) {
						/*
						 * Brokers for all business flow types.
						 */
						if(!"Oracle".equals(dbType)) {
							// The three SELECTs are joined with UNION, which also drops identical
							// column values, and each repeats the same time and application data
							// filters. Timestamp.toString writes each bound as yyyy-mm-dd
							// hh:mm:ss.fffffffff inside quotes, and the database converts that
							// text when comparing it with START_TIMESTAMP.
							psStr = new StringBuilder("(SELECT DISTINCT IN_IS_S FROM ").append(dbSchema).append("WMB_BUSTRANS ").append("WHERE START_TIMESTAMP >= '").append(new Timestamp(startTime.getTime())).append("' AND START_TIMESTAMP <= '").append(new Timestamp(endTime.getTime())).append("'").toString();
							// A pair adds a condition only when its name is non-empty and its
							// value is not null. An empty value still filters, with the pattern
							// %{name:}%. Name and value were escaped earlier and are not escaped
							// again here.
							if(appDataName1 != null && appDataName1.length() > 0 && appDataValue1 != null)
								psStr = new StringBuilder(psStr).append(" AND APPL_DATA LIKE '%{").append(appDataName1).append(":").append(appDataValue1).append("}%'").toString();
							if(appDataName2 != null && appDataName2.length() > 0 && appDataValue2 != null)
								psStr = new StringBuilder(psStr).append(" AND APPL_DATA LIKE '%{").append(appDataName2).append(":").append(appDataValue2).append("}%'").toString();
							if(appDataName3 != null && appDataName3.length() > 0 && appDataValue3 != null)
								psStr = new StringBuilder(psStr).append(" AND APPL_DATA LIKE '%{").append(appDataName3).append(":").append(appDataValue3).append("}%'").toString();
							// The second SELECT reads the IN_IS_E column with the same bounds and
							// pairs. The broker list therefore covers every broker that appears in
							// any of the three columns.
							psStr = new StringBuilder(psStr).append(") UNION ").append("(SELECT DISTINCT IN_IS_E FROM ").append(dbSchema).append("WMB_BUSTRANS ").append("WHERE START_TIMESTAMP >= '").append(new Timestamp(startTime.getTime())).append("' AND START_TIMESTAMP <= '").append(new Timestamp(endTime.getTime())).append("'").toString();
							if(appDataName1 != null && appDataName1.length() > 0 && appDataValue1 != null)
								psStr = new StringBuilder(psStr).append(" AND APPL_DATA LIKE '%{").append(appDataName1).append(":").append(appDataValue1).append("}%'").toString();
							if(appDataName2 != null && appDataName2.length() > 0 && appDataValue2 != null)
								psStr = new StringBuilder(psStr).append(" AND APPL_DATA LIKE '%{").append(appDataName2).append(":").append(appDataValue2).append("}%'").toString();
							if(appDataName3 != null && appDataName3.length() > 0 && appDataValue3 != null)
								psStr = new StringBuilder(psStr).append(" AND APPL_DATA LIKE '%{").append(appDataName3).append(":").append(appDataValue3).append("}%'").toString();
							psStr = new StringBuilder(psStr).append(") UNION ").append("(SELECT DISTINCT IN_IS_P FROM ").append(dbSchema).append("WMB_BUSTRANS ").append("WHERE START_TIMESTAMP >= '").append(new Timestamp(startTime.getTime())).append("' AND START_TIMESTAMP <= '").append(new Timestamp(endTime.getTime())).append("'").toString();
							if(appDataName1 != null && appDataName1.length() > 0 && appDataValue1 != null)
								psStr = new StringBuilder(psStr).append(" AND APPL_DATA LIKE '%{").append(appDataName1).append(":").append(appDataValue1).append("}%'").toString();
							if(appDataName2 != null && appDataName2.length() > 0 && appDataValue2 != null)
								psStr = new StringBuilder(psStr).append(" AND APPL_DATA LIKE '%{").append(appDataName2).append(":").append(appDataValue2).append("}%'").toString();
							if(appDataName3 != null && appDataName3.length() > 0 && appDataValue3 != null)
								psStr = new StringBuilder(psStr).append(" AND APPL_DATA LIKE '%{").append(appDataName3).append(":").append(appDataValue3).append("}%'").toString();
							// This closes the last parenthesised SELECT, giving text of the form
							// (SELECT ...) UNION (SELECT ...) UNION (SELECT ...).
							psStr = new StringBuilder(psStr).append(")").toString();
						} else {
							// For the other database type, both bounds go through TO_TIMESTAMP
							// with the format RRRR-MM-DD HH24:MI:SS.FF, which reads the text that
							// Timestamp.toString produces. The rest of the query is the same.
							psStr = new StringBuilder("(SELECT DISTINCT IN_IS_S FROM ").append(dbSchema).append("WMB_BUSTRANS ").append("WHERE START_TIMESTAMP >= TO_TIMESTAMP('").append(new Timestamp(startTime.getTime())).append("', 'RRRR-MM-DD HH24:MI:SS.FF')").append(" AND START_TIMESTAMP <= TO_TIMESTAMP('").append(new Timestamp(endTime.getTime())).append("', 'RRRR-MM-DD HH24:MI:SS.FF')").toString();
							if(appDataName1 != null && appDataName1.length() > 0 && appDataValue1 != null)
								psStr = new StringBuilder(psStr).append(" AND APPL_DATA LIKE '%{").append(appDataName1).append(":").append(appDataValue1).append("}%'").toString();
							if(appDataName2 != null && appDataName2.length() > 0 && appDataValue2 != null)
								psStr = new StringBuilder(psStr).append(" AND APPL_DATA LIKE '%{").append(appDataName2).append(":").append(appDataValue2).append("}%'").toString();
							if(appDataName3 != null && appDataName3.length() > 0 && appDataValue3 != null)
								psStr = new StringBuilder(psStr).append(" AND APPL_DATA LIKE '%{").append(appDataName3).append(":").append(appDataValue3).append("}%'").toString();
							psStr = new StringBuilder(psStr).append(") UNION ").append("(SELECT DISTINCT IN_IS_E FROM ").append(dbSchema).append("WMB_BUSTRANS ").append("WHERE START_TIMESTAMP >= TO_TIMESTAMP('").append(new Timestamp(startTime.getTime())).append("', 'RRRR-MM-DD HH24:MI:SS.FF')").append(" AND START_TIMESTAMP <= TO_TIMESTAMP('").append(new Timestamp(endTime.getTime())).append("', 'RRRR-MM-DD HH24:MI:SS.FF')").toString();
							if(appDataName1 != null && appDataName1.length() > 0 && appDataValue1 != null)
								psStr = new StringBuilder(psStr).append(" AND APPL_DATA LIKE '%{").append(appDataName1).append(":").append(appDataValue1).append("}%'").toString();
							if(appDataName2 != null && appDataName2.length() > 0 && appDataValue2 != null)
								psStr = new StringBuilder(psStr).append(" AND APPL_DATA LIKE '%{").append(appDataName2).append(":").append(appDataValue2).append("}%'").toString();
							if(appDataName3 != null && appDataName3.length() > 0 && appDataValue3 != null)
								psStr = new StringBuilder(psStr).append(" AND APPL_DATA LIKE '%{").append(appDataName3).append(":").append(appDataValue3).append("}%'").toString();
							psStr = new StringBuilder(psStr).append(") UNION ").append("(SELECT DISTINCT IN_IS_P FROM ").append(dbSchema).append("WMB_BUSTRANS ").append("WHERE START_TIMESTAMP >= TO_TIMESTAMP('").append(new Timestamp(startTime.getTime())).append("', 'RRRR-MM-DD HH24:MI:SS.FF')").append(" AND START_TIMESTAMP <= TO_TIMESTAMP('").append(new Timestamp(endTime.getTime())).append("', 'RRRR-MM-DD HH24:MI:SS.FF')").toString();
							if(appDataName1 != null && appDataName1.length() > 0 && appDataValue1 != null)
								psStr = new StringBuilder(psStr).append(" AND APPL_DATA LIKE '%{").append(appDataName1).append(":").append(appDataValue1).append("}%'").toString();
							if(appDataName2 != null && appDataName2.length() > 0 && appDataValue2 != null)
								psStr = new StringBuilder(psStr).append(" AND APPL_DATA LIKE '%{").append(appDataName2).append(":").append(appDataValue2).append("}%'").toString();
							if(appDataName3 != null && appDataName3.length() > 0 && appDataValue3 != null)
								psStr = new StringBuilder(psStr).append(" AND APPL_DATA LIKE '%{").append(appDataName3).append(":").append(appDataValue3).append("}%'").toString();
							psStr = new StringBuilder(psStr).append(")").toString();
						}
					} else if(!"Oracle".equals(dbType)) {
						// transacType is escaped at each use. When the parameter is absent,
						// escapeSql returns null, and StringBuilder appends it as the four
						// characters null.
						psStr = new StringBuilder("(SELECT DISTINCT IN_IS_S FROM ").append(dbSchema).append("WMB_BUSTRANS ").append("WHERE TRANSAC_NAME='").append(escapeSql(transacType)).append("' AND START_TIMESTAMP >= '").append(new Timestamp(startTime.getTime())).append("' AND START_TIMESTAMP <= '").append(new Timestamp(endTime.getTime())).append("'").toString();
						if(appDataName1 != null && appDataName1.length() > 0 && appDataValue1 != null)
							psStr = new StringBuilder(psStr).append(" AND APPL_DATA LIKE '%{").append(appDataName1).append(":").append(appDataValue1).append("}%'").toString();
						if(appDataName2 != null && appDataName2.length() > 0 && appDataValue2 != null)
							psStr = new StringBuilder(psStr).append(" AND APPL_DATA LIKE '%{").append(appDataName2).append(":").append(appDataValue2).append("}%'").toString();
						if(appDataName3 != null && appDataName3.length() > 0 && appDataValue3 != null)
							psStr = new StringBuilder(psStr).append(" AND APPL_DATA LIKE '%{").append(appDataName3).append(":").append(appDataValue3).append("}%'").toString();
						psStr = new StringBuilder(psStr).append(") UNION ").append("(SELECT DISTINCT IN_IS_E FROM ").append(dbSchema).append("WMB_BUSTRANS ").append("WHERE TRANSAC_NAME='").append(escapeSql(transacType)).append("' AND START_TIMESTAMP >= '").append(new Timestamp(startTime.getTime())).append("' AND START_TIMESTAMP <= '").append(new Timestamp(endTime.getTime())).append("'").toString();
						if(appDataName1 != null && appDataName1.length() > 0 && appDataValue1 != null)
							psStr = new StringBuilder(psStr).append(" AND APPL_DATA LIKE '%{").append(appDataName1).append(":").append(appDataValue1).append("}%'").toString();
						if(appDataName2 != null && appDataName2.length() > 0 && appDataValue2 != null)
							psStr = new StringBuilder(psStr).append(" AND APPL_DATA LIKE '%{").append(appDataName2).append(":").append(appDataValue2).append("}%'").toString();
						if(appDataName3 != null && appDataName3.length() > 0 && appDataValue3 != null)
							psStr = new StringBuilder(psStr).append(" AND APPL_DATA LIKE '%{").append(appDataName3).append(":").append(appDataValue3).append("}%'").toString();
						psStr = new StringBuilder(psStr).append(") UNION ").append("(SELECT DISTINCT IN_IS_P FROM ").append(dbSchema).append("WMB_BUSTRANS ").append("WHERE TRANSAC_NAME='").append(escapeSql(transacType)).append("' AND START_TIMESTAMP >= '").append(new Timestamp(startTime.getTime())).append("' AND START_TIMESTAMP <= '").append(new Timestamp(endTime.getTime())).append("'").toString();
						if(appDataName1 != null && appDataName1.length() > 0 && appDataValue1 != null)
							psStr = new StringBuilder(psStr).append(" AND APPL_DATA LIKE '%{").append(appDataName1).append(":").append(appDataValue1).append("}%'").toString();
						if(appDataName2 != null && appDataName2.length() > 0 && appDataValue2 != null)
							psStr = new StringBuilder(psStr).append(" AND APPL_DATA LIKE '%{").append(appDataName2).append(":").append(appDataValue2).append("}%'").toString();
						if(appDataName3 != null && appDataName3.length() > 0 && appDataValue3 != null)
							psStr = new StringBuilder(psStr).append(" AND APPL_DATA LIKE '%{").append(appDataName3).append(":").append(appDataValue3).append("}%'").toString();
						psStr = new StringBuilder(psStr).append(")").toString();
					} else {
						psStr = new StringBuilder("(SELECT DISTINCT IN_IS_S FROM ").append(dbSchema).append("WMB_BUSTRANS ").append("WHERE TRANSAC_NAME='").append(escapeSql(transacType)).append("' AND START_TIMESTAMP >= TO_TIMESTAMP('").append(new Timestamp(startTime.getTime())).append("', 'RRRR-MM-DD HH24:MI:SS.FF')").append(" AND START_TIMESTAMP <= TO_TIMESTAMP('").append(new Timestamp(endTime.getTime())).append("', 'RRRR-MM-DD HH24:MI:SS.FF')").toString();
						if(appDataName1 != null && appDataName1.length() > 0 && appDataValue1 != null)
							psStr = new StringBuilder(psStr).append(" AND APPL_DATA LIKE '%{").append(appDataName1).append(":").append(appDataValue1).append("}%'").toString();
						if(appDataName2 != null && appDataName2.length() > 0 && appDataValue2 != null)
							psStr = new StringBuilder(psStr).append(" AND APPL_DATA LIKE '%{").append(appDataName2).append(":").append(appDataValue2).append("}%'").toString();
						if(appDataName3 != null && appDataName3.length() > 0 && appDataValue3 != null)
							psStr = new StringBuilder(psStr).append(" AND APPL_DATA LIKE '%{").append(appDataName3).append(":").append(appDataValue3).append("}%'").toString();
						psStr = new StringBuilder(psStr).append(") UNION ").append("(SELECT DISTINCT IN_IS_E FROM ").append(dbSchema).append("WMB_BUSTRANS ").append("WHERE TRANSAC_NAME='").append(escapeSql(transacType)).append("' AND START_TIMESTAMP >= TO_TIMESTAMP('").append(new Timestamp(startTime.getTime())).append("', 'RRRR-MM-DD HH24:MI:SS.FF')").append(" AND START_TIMESTAMP <= TO_TIMESTAMP('").append(new Timestamp(endTime.getTime())).append("', 'RRRR-MM-DD HH24:MI:SS.FF')").toString();
						if(appDataName1 != null && appDataName1.length() > 0 && appDataValue1 != null)
							psStr = new StringBuilder(psStr).append(" AND APPL_DATA LIKE '%{").append(appDataName1).append(":").append(appDataValue1).append("}%'").toString();
						if(appDataName2 != null && appDataName2.length() > 0 && appDataValue2 != null)
							psStr = new StringBuilder(psStr).append(" AND APPL_DATA LIKE '%{").append(appDataName2).append(":").append(appDataValue2).append("}%'").toString();
						if(appDataName3 != null && appDataName3.length() > 0 && appDataValue3 != null)
							psStr = new StringBuilder(psStr).append(" AND APPL_DATA LIKE '%{").append(appDataName3).append(":").append(appDataValue3).append("}%'").toString();
						psStr = new StringBuilder(psStr).append(") UNION ").append("(SELECT DISTINCT IN_IS_P FROM ").append(dbSchema).append("WMB_BUSTRANS ").append("WHERE TRANSAC_NAME='").append(escapeSql(transacType)).append("' AND START_TIMESTAMP >= TO_TIMESTAMP('").append(new Timestamp(startTime.getTime())).append("', 'RRRR-MM-DD HH24:MI:SS.FF')").append(" AND START_TIMESTAMP <= TO_TIMESTAMP('").append(new Timestamp(endTime.getTime())).append("', 'RRRR-MM-DD HH24:MI:SS.FF')").toString();
						if(appDataName1 != null && appDataName1.length() > 0 && appDataValue1 != null)
							psStr = new StringBuilder(psStr).append(" AND APPL_DATA LIKE '%{").append(appDataName1).append(":").append(appDataValue1).append("}%'").toString();
						if(appDataName2 != null && appDataName2.length() > 0 && appDataValue2 != null)
							psStr = new StringBuilder(psStr).append(" AND APPL_DATA LIKE '%{").append(appDataName2).append(":").append(appDataValue2).append("}%'").toString();
						if(appDataName3 != null && appDataName3.length() > 0 && appDataValue3 != null)
							psStr = new StringBuilder(psStr).append(" AND APPL_DATA LIKE '%{").append(appDataName3).append(":").append(appDataValue3).append("}%'").toString();
						psStr = new StringBuilder(psStr).append(")").toString();
					}
					// The SQL text is complete before prepareStatement, so there are no parameters
					// to bind. execute followed by getResultSet reads the single result set of the
					// SELECT.
					ps = connection.prepareStatement(psStr);
					ps.execute();
					ResultSet rs = ps.getResultSet();
					// Column 1 is the only column of the union. Null values are added too, and
					// cleanBrokerList skips them.
					while(rs.next()) {
						brokerList.add(rs.getString(1));
					}
					// cleanBrokerList returns a new, sorted list of distinct broker names, which
					// replaces the raw column values.
					brokerList = cleanBrokerList(brokerList);
					// The statement is closed here and again in the finally block. JDBC defines
					// closing an already closed statement as having no effect.
					ps.close();
				} catch(Throwable sqle) {
					sqle.printStackTrace();
					request.setAttribute("errorType", "SQL");
					request.setAttribute("exception", sqle);
					ServletContext sc = getServletContext();
					RequestDispatcher rd = sc.getRequestDispatcher("/jsp/AdvError.jsp");
					rd.forward(request, response);
					return;
				} finally {
					if(ps != null) {
						try { ps.close(); } catch(Throwable ex) { ex.printStackTrace(); }
					}
					// A failure while closing the connection also sets the error attributes and
					// forwards to the error page.
					if(connection != null) {
						try { connection.close(); } catch(Throwable ex) {
							ex.printStackTrace();
							request.setAttribute("errorType", "SQL");
							request.setAttribute("exception", ex);
							ServletContext sc = getServletContext();
							RequestDispatcher rd = sc.getRequestDispatcher("/jsp/AdvError.jsp");
							rd.forward(request, response);
						}
					}
				}
				/*
				 * Update the session.
				 */
				session.setAttribute("index", index);
				// transacType is stored only when it was sent. A broker list for all flow types
				// therefore leaves the previous type in the session.
				if(transacType != null)
					session.setAttribute("transacType", transacType);
				// Stored as a String[]. Its presence is what the expiry check requires for listEG,
				// listTransacTypes and listTransacs when the index starts with 1.
				session.setAttribute("brokerList", brokerList.toArray(new String[0]));
			} else if("listEG".equals(action)) {
				/*
				 * List execution groups matching the current execution context.
				 */
				String broker = request.getParameter("broker");
				// The flow type comes from the session, as saved by listBrokers or listTransacs,
				// not from this request.
				String transacType = (String)session.getAttribute("transacType");
				Connection connection = null;
				PreparedStatement ps = null;
				List<String> egList = new ArrayList<String>();
				try {
					connection  = ds.getConnection();
					String psStr = null;
					// An index starting with 11000 lists the execution groups of the broker across
					// every flow type. Any other index also requires TRANSAC_NAME to match the
					// session's transacType.
					if(index.startsWith("11000")) {
						/*
						 * Execution groups for all business flow types.
						 */
						if(!"Oracle".equals(dbType)) {
							// LIKE '%{broker/%' matches any value containing an entry for the
							// chosen broker, whatever its execution group. Each SELECT filters on
							// the column it returns, so a value comes back only from a column that
							// names the broker.
							psStr = new StringBuilder("(SELECT DISTINCT IN_IS_S FROM ").append(dbSchema).append("WMB_BUSTRANS ").append("WHERE IN_IS_S LIKE '%{").append(escapeSql(broker)).append("/%' AND START_TIMESTAMP >= '").append(new Timestamp(startTime.getTime())).append("' AND START_TIMESTAMP <= '").append(new Timestamp(endTime.getTime())).append("'").toString();
							if(appDataName1 != null && appDataName1.length() > 0 && appDataValue1 != null)
								psStr = new StringBuilder(psStr).append(" AND APPL_DATA LIKE '%{").append(appDataName1).append(":").append(appDataValue1).append("}%'").toString();
							if(appDataName2 != null && appDataName2.length() > 0 && appDataValue2 != null)
								psStr = new StringBuilder(psStr).append(" AND APPL_DATA LIKE '%{").append(appDataName2).append(":").append(appDataValue2).append("}%'").toString();
							if(appDataName3 != null && appDataName3.length() > 0 && appDataValue3 != null)
								psStr = new StringBuilder(psStr).append(" AND APPL_DATA LIKE '%{").append(appDataName3).append(":").append(appDataValue3).append("}%'").toString();
							psStr = new StringBuilder(psStr).append(") UNION ").append("(SELECT DISTINCT IN_IS_E FROM ").append(dbSchema).append("WMB_BUSTRANS ").append("WHERE IN_IS_E LIKE '%{").append(escapeSql(broker)).append("/%' AND START_TIMESTAMP >= '").append(new Timestamp(startTime.getTime())).append("' AND START_TIMESTAMP <= '").append(new Timestamp(endTime.getTime())).append("'").toString();
							if(appDataName1 != null && appDataName1.length() > 0 && appDataValue1 != null)
								psStr = new StringBuilder(psStr).append(" AND APPL_DATA LIKE '%{").append(appDataName1).append(":").append(appDataValue1).append("}%'").toString();
							if(appDataName2 != null && appDataName2.length() > 0 && appDataValue2 != null)
								psStr = new StringBuilder(psStr).append(" AND APPL_DATA LIKE '%{").append(appDataName2).append(":").append(appDataValue2).append("}%'").toString();
							if(appDataName3 != null && appDataName3.length() > 0 && appDataValue3 != null)
								psStr = new StringBuilder(psStr).append(" AND APPL_DATA LIKE '%{").append(appDataName3).append(":").append(appDataValue3).append("}%'").toString();
							psStr = new StringBuilder(psStr).append(") UNION ").append("(SELECT DISTINCT IN_IS_P FROM ").append(dbSchema).append("WMB_BUSTRANS ").append("WHERE IN_IS_P LIKE '%{").append(escapeSql(broker)).append("/%' AND START_TIMESTAMP >= '").append(new Timestamp(startTime.getTime())).append("' AND START_TIMESTAMP <= '").append(new Timestamp(endTime.getTime())).append("'").toString();
							if(appDataName1 != null && appDataName1.length() > 0 && appDataValue1 != null)
								psStr = new StringBuilder(psStr).append(" AND APPL_DATA LIKE '%{").append(appDataName1).append(":").append(appDataValue1).append("}%'").toString();
							if(appDataName2 != null && appDataName2.length() > 0 && appDataValue2 != null)
								psStr = new StringBuilder(psStr).append(" AND APPL_DATA LIKE '%{").append(appDataName2).append(":").append(appDataValue2).append("}%'").toString();
							if(appDataName3 != null && appDataName3.length() > 0 && appDataValue3 != null)
								psStr = new StringBuilder(psStr).append(" AND APPL_DATA LIKE '%{").append(appDataName3).append(":").append(appDataValue3).append("}%'").toString();
							// The closing parenthesis completes three unioned selects, as in the
							// broker query, but each one is now narrowed to the chosen broker.
							psStr = new StringBuilder(psStr).append(")").toString();
						} else {
							psStr = new StringBuilder("(SELECT DISTINCT IN_IS_S FROM ").append(dbSchema).append("WMB_BUSTRANS ").append("WHERE IN_IS_S LIKE '%{").append(escapeSql(broker)).append("/%' AND ").append("START_TIMESTAMP >= TO_TIMESTAMP('").append(new Timestamp(startTime.getTime())).append("', 'RRRR-MM-DD HH24:MI:SS.FF')").append(" AND START_TIMESTAMP <= TO_TIMESTAMP('").append(new Timestamp(endTime.getTime())).append("', 'RRRR-MM-DD HH24:MI:SS.FF')").toString();
							if(appDataName1 != null && appDataName1.length() > 0 && appDataValue1 != null)
								psStr = new StringBuilder(psStr).append(" AND APPL_DATA LIKE '%{").append(appDataName1).append(":").append(appDataValue1).append("}%'").toString();
							if(appDataName2 != null && appDataName2.length() > 0 && appDataValue2 != null)
								psStr = new StringBuilder(psStr).append(" AND APPL_DATA LIKE '%{").append(appDataName2).append(":").append(appDataValue2).append("}%'").toString();
							if(appDataName3 != null && appDataName3.length() > 0 && appDataValue3 != null)
								psStr = new StringBuilder(psStr).append(" AND APPL_DATA LIKE '%{").append(appDataName3).append(":").append(appDataValue3).append("}%'").toString();
							psStr = new StringBuilder(psStr).append(") UNION ").append("(SELECT DISTINCT IN_IS_E FROM ").append(dbSchema).append("WMB_BUSTRANS ").append("WHERE IN_IS_E LIKE '%{").append(escapeSql(broker)).append("/%' AND ").append("START_TIMESTAMP >= TO_TIMESTAMP('").append(new Timestamp(startTime.getTime())).append("', 'RRRR-MM-DD HH24:MI:SS.FF')").append(" AND START_TIMESTAMP <= TO_TIMESTAMP('").append(new Timestamp(endTime.getTime())).append("', 'RRRR-MM-DD HH24:MI:SS.FF')").toString();
							if(appDataName1 != null && appDataName1.length() > 0 && appDataValue1 != null)
								psStr = new StringBuilder(psStr).append(" AND APPL_DATA LIKE '%{").append(appDataName1).append(":").append(appDataValue1).append("}%'").toString();
							if(appDataName2 != null && appDataName2.length() > 0 && appDataValue2 != null)
								psStr = new StringBuilder(psStr).append(" AND APPL_DATA LIKE '%{").append(appDataName2).append(":").append(appDataValue2).append("}%'").toString();
							if(appDataName3 != null && appDataName3.length() > 0 && appDataValue3 != null)
								psStr = new StringBuilder(psStr).append(" AND APPL_DATA LIKE '%{").append(appDataName3).append(":").append(appDataValue3).append("}%'").toString();
							psStr = new StringBuilder(psStr).append(") UNION ").append("(SELECT DISTINCT IN_IS_P FROM ").append(dbSchema).append("WMB_BUSTRANS ").append("WHERE IN_IS_P LIKE '%{").append(escapeSql(broker)).append("/%' AND ").append("START_TIMESTAMP >= TO_TIMESTAMP('").append(new Timestamp(startTime.getTime())).append("', 'RRRR-MM-DD HH24:MI:SS.FF')").append(" AND START_TIMESTAMP <= TO_TIMESTAMP('").append(new Timestamp(endTime.getTime())).append("', 'RRRR-MM-DD HH24:MI:SS.FF')").toString();
							if(appDataName1 != null && appDataName1.length() > 0 && appDataValue1 != null)
								psStr = new StringBuilder(psStr).append(" AND APPL_DATA LIKE '%{").append(appDataName1).append(":").append(appDataValue1).append("}%'").toString();
							if(appDataName2 != null && appDataName2.length() > 0 && appDataValue2 != null)
								psStr = new StringBuilder(psStr).append(" AND APPL_DATA LIKE '%{").append(appDataName2).append(":").append(appDataValue2).append("}%'").toString();
							if(appDataName3 != null && appDataName3.length() > 0 && appDataValue3 != null)
								psStr = new StringBuilder(psStr).append(" AND APPL_DATA LIKE '%{").append(appDataName3).append(":").append(appDataValue3).append("}%'").toString();
							psStr = new StringBuilder(psStr).append(")").toString();
						}
					} else if(!"Oracle".equals(dbType)) {
						psStr = new StringBuilder("(SELECT DISTINCT IN_IS_S FROM ").append(dbSchema).append("WMB_BUSTRANS ").append("WHERE IN_IS_S LIKE '%{").append(escapeSql(broker)).append("/%' AND TRANSAC_NAME='").append(escapeSql(transacType)).append("' AND START_TIMESTAMP >= '").append(new Timestamp(startTime.getTime())).append("' AND START_TIMESTAMP <= '").append(new Timestamp(endTime.getTime())).append("'").toString();
						if(appDataName1 != null && appDataName1.length() > 0 && appDataValue1 != null)
							psStr = new StringBuilder(psStr).append(" AND APPL_DATA LIKE '%{").append(appDataName1).append(":").append(appDataValue1).append("}%'").toString();
						if(appDataName2 != null && appDataName2.length() > 0 && appDataValue2 != null)
							psStr = new StringBuilder(psStr).append(" AND APPL_DATA LIKE '%{").append(appDataName2).append(":").append(appDataValue2).append("}%'").toString();
						if(appDataName3 != null && appDataName3.length() > 0 && appDataValue3 != null)
							psStr = new StringBuilder(psStr).append(" AND APPL_DATA LIKE '%{").append(appDataName3).append(":").append(appDataValue3).append("}%'").toString();
						psStr = new StringBuilder(psStr).append(") UNION ").append("(SELECT DISTINCT IN_IS_E FROM ").append(dbSchema).append("WMB_BUSTRANS ").append("WHERE IN_IS_E LIKE '%{").append(escapeSql(broker)).append("/%' AND TRANSAC_NAME='").append(escapeSql(transacType)).append("' AND START_TIMESTAMP >= '").append(new Timestamp(startTime.getTime())).append("' AND START_TIMESTAMP <= '").append(new Timestamp(endTime.getTime())).append("'").toString();
						if(appDataName1 != null && appDataName1.length() > 0 && appDataValue1 != null)
							psStr = new StringBuilder(psStr).append(" AND APPL_DATA LIKE '%{").append(appDataName1).append(":").append(appDataValue1).append("}%'").toString();
						if(appDataName2 != null && appDataName2.length() > 0 && appDataValue2 != null)
							psStr = new StringBuilder(psStr).append(" AND APPL_DATA LIKE '%{").append(appDataName2).append(":").append(appDataValue2).append("}%'").toString();
						if(appDataName3 != null && appDataName3.length() > 0 && appDataValue3 != null)
							psStr = new StringBuilder(psStr).append(" AND APPL_DATA LIKE '%{").append(appDataName3).append(":").append(appDataValue3).append("}%'").toString();
						psStr = new StringBuilder(psStr).append(") UNION ").append("(SELECT DISTINCT IN_IS_P FROM ").append(dbSchema).append("WMB_BUSTRANS ").append("WHERE IN_IS_P LIKE '%{").append(escapeSql(broker)).append("/%' AND TRANSAC_NAME='").append(escapeSql(transacType)).append("' AND START_TIMESTAMP >= '").append(new Timestamp(startTime.getTime())).append("' AND START_TIMESTAMP <= '").append(new Timestamp(endTime.getTime())).append("'").toString();
						if(appDataName1 != null && appDataName1.length() > 0 && appDataValue1 != null)
							psStr = new StringBuilder(psStr).append(" AND APPL_DATA LIKE '%{").append(appDataName1).append(":").append(appDataValue1).append("}%'").toString();
						if(appDataName2 != null && appDataName2.length() > 0 && appDataValue2 != null)
							psStr = new StringBuilder(psStr).append(" AND APPL_DATA LIKE '%{").append(appDataName2).append(":").append(appDataValue2).append("}%'").toString();
						if(appDataName3 != null && appDataName3.length() > 0 && appDataValue3 != null)
							psStr = new StringBuilder(psStr).append(" AND APPL_DATA LIKE '%{").append(appDataName3).append(":").append(appDataValue3).append("}%'").toString();
						psStr = new StringBuilder(psStr).append(")").toString();
					} else {
						psStr = new StringBuilder("(SELECT DISTINCT IN_IS_S FROM ").append(dbSchema).append("WMB_BUSTRANS ").append("WHERE IN_IS_S LIKE '%{").append(escapeSql(broker)).append("/%' AND TRANSAC_NAME='").append(escapeSql(transacType)).append("' AND START_TIMESTAMP >= TO_TIMESTAMP('").append(new Timestamp(startTime.getTime())).append("', 'RRRR-MM-DD HH24:MI:SS.FF')").append(" AND START_TIMESTAMP <= TO_TIMESTAMP('").append(new Timestamp(endTime.getTime())).append("', 'RRRR-MM-DD HH24:MI:SS.FF')").toString();
						if(appDataName1 != null && appDataName1.length() > 0 && appDataValue1 != null)
							psStr = new StringBuilder(psStr).append(" AND APPL_DATA LIKE '%{").append(appDataName1).append(":").append(appDataValue1).append("}%'").toString();
						if(appDataName2 != null && appDataName2.length() > 0 && appDataValue2 != null)
							psStr = new StringBuilder(psStr).append(" AND APPL_DATA LIKE '%{").append(appDataName2).append(":").append(appDataValue2).append("}%'").toString();
						if(appDataName3 != null && appDataName3.length() > 0 && appDataValue3 != null)
							psStr = new StringBuilder(psStr).append(" AND APPL_DATA LIKE '%{").append(appDataName3).append(":").append(appDataValue3).append("}%'").toString();
						psStr = new StringBuilder(psStr).append(") UNION ").append("(SELECT DISTINCT IN_IS_E FROM ").append(dbSchema).append("WMB_BUSTRANS ").append("WHERE IN_IS_E LIKE '%{").append(escapeSql(broker)).append("/%' AND TRANSAC_NAME='").append(escapeSql(transacType)).append("' AND START_TIMESTAMP >= TO_TIMESTAMP('").append(new Timestamp(startTime.getTime())).append("', 'RRRR-MM-DD HH24:MI:SS.FF')").append(" AND START_TIMESTAMP <= TO_TIMESTAMP('").append(new Timestamp(endTime.getTime())).append("', 'RRRR-MM-DD HH24:MI:SS.FF')").toString();
						if(appDataName1 != null && appDataName1.length() > 0 && appDataValue1 != null)
							psStr = new StringBuilder(psStr).append(" AND APPL_DATA LIKE '%{").append(appDataName1).append(":").append(appDataValue1).append("}%'").toString();
						if(appDataName2 != null && appDataName2.length() > 0 && appDataValue2 != null)
							psStr = new StringBuilder(psStr).append(" AND APPL_DATA LIKE '%{").append(appDataName2).append(":").append(appDataValue2).append("}%'").toString();
						if(appDataName3 != null && appDataName3.length() > 0 && appDataValue3 != null)
							psStr = new StringBuilder(psStr).append(" AND APPL_DATA LIKE '%{").append(appDataName3).append(":").append(appDataValue3).append("}%'").toString();
						psStr = new StringBuilder(psStr).append(") UNION ").append("(SELECT DISTINCT IN_IS_P FROM ").append(dbSchema).append("WMB_BUSTRANS ").append("WHERE IN_IS_P LIKE '%{").append(escapeSql(broker)).append("/%' AND TRANSAC_NAME='").append(escapeSql(transacType)).append("' AND START_TIMESTAMP >= TO_TIMESTAMP('").append(new Timestamp(startTime.getTime())).append("', 'RRRR-MM-DD HH24:MI:SS.FF')").append(" AND START_TIMESTAMP <= TO_TIMESTAMP('").append(new Timestamp(endTime.getTime())).append("', 'RRRR-MM-DD HH24:MI:SS.FF')").toString();
						if(appDataName1 != null && appDataName1.length() > 0 && appDataValue1 != null)
							psStr = new StringBuilder(psStr).append(" AND APPL_DATA LIKE '%{").append(appDataName1).append(":").append(appDataValue1).append("}%'").toString();
						if(appDataName2 != null && appDataName2.length() > 0 && appDataValue2 != null)
							psStr = new StringBuilder(psStr).append(" AND APPL_DATA LIKE '%{").append(appDataName2).append(":").append(appDataValue2).append("}%'").toString();
						if(appDataName3 != null && appDataName3.length() > 0 && appDataValue3 != null)
							psStr = new StringBuilder(psStr).append(" AND APPL_DATA LIKE '%{").append(appDataName3).append(":").append(appDataValue3).append("}%'").toString();
						psStr = new StringBuilder(psStr).append(")").toString();
					}
					// One column comes back for each distinct matching value. A value can still
					// hold entries of other brokers next to the chosen one.
					ps = connection.prepareStatement(psStr);
					ps.execute();
					ResultSet rs = ps.getResultSet();
					while(rs.next()) {
						egList.add(rs.getString(1));
					}
					// cleanEGList keeps only the groups paired with this broker, because one
					// column value can list entries of several brokers.
					egList = cleanEGList(egList, broker);
					ps.close();
				} catch(Throwable sqle) {
					sqle.printStackTrace();
					request.setAttribute("errorType", "SQL");
					request.setAttribute("exception", sqle);
					ServletContext sc = getServletContext();
					RequestDispatcher rd = sc.getRequestDispatcher("/jsp/AdvError.jsp");
					rd.forward(request, response);
					return;
				} finally {
					if(ps != null) {
						try { ps.close(); } catch(Throwable ex) { ex.printStackTrace(); }
					}
					if(connection != null) {
						try { connection.close(); } catch(Throwable ex) {
							ex.printStackTrace();
							request.setAttribute("errorType", "SQL");
							request.setAttribute("exception", ex);
							ServletContext sc = getServletContext();
							RequestDispatcher rd = sc.getRequestDispatcher("/jsp/AdvError.jsp");
							rd.forward(request, response);
						}
					}
				}
				/*
				 * Update the session.
				 */
				session.setAttribute("index", index);
				// The chosen broker is remembered for listTransacTypes and listTransacs, which
				// read it from the session.
				session.setAttribute("broker", broker);
				if(index.startsWith("22200"))
					session.setAttribute("transacType", transacType);
				session.setAttribute("egList", egList.toArray(new String[0]));
			} else if("listTransacTypes".equals(action)) {
				/*
				 * List business flow types matching the context.
				 */
				String eg = request.getParameter("eg");
				// The broker comes from the session, as left by listEG, while the execution group
				// comes from the request.
				String broker = (String)session.getAttribute("broker");
				Connection connection = null;
				PreparedStatement ps = null;
				List<String> transacTypeList = new ArrayList<String>();
				try {
					connection  = ds.getConnection();
					String psStr = null;
					// An index starting with 11100 restricts the types to rows where one of the
					// three columns contains exactly {broker/eg}. Every other index lists all
					// types in the interval.
					if(index.startsWith("11100")) {
						/*
						 * Business flow types of the selected execution group.
						 */
						if(!"Oracle".equals(dbType)) {
							// Here the three columns are ORed in one WHERE clause instead of being
							// unioned, because the selected value is TRANSAC_NAME rather than the
							// column that matched. DISTINCT with ORDER BY gives each type once, in
							// ascending order.
							psStr = new StringBuilder("SELECT DISTINCT TRANSAC_NAME FROM ").append(dbSchema).append("WMB_BUSTRANS ").append("WHERE (IN_IS_S LIKE '%{").append(escapeSql(broker)).append("/").append(escapeSql(eg)).append("}%' OR IN_IS_E LIKE '%{").append(escapeSql(broker)).append("/").append(escapeSql(eg)).append("}%' OR IN_IS_P LIKE '%{").append(escapeSql(broker)).append("/").append(escapeSql(eg)).append("}%') ").append("AND START_TIMESTAMP >= '").append(new Timestamp(startTime.getTime())).append("' AND START_TIMESTAMP <= '").append(new Timestamp(endTime.getTime())).append("'").toString();
							if(appDataName1 != null && appDataName1.length() > 0 && appDataValue1 != null)
								psStr = new StringBuilder(psStr).append(" AND APPL_DATA LIKE '%{").append(appDataName1).append(":").append(appDataValue1).append("}%'").toString();
							if(appDataName2 != null && appDataName2.length() > 0 && appDataValue2 != null)
								psStr = new StringBuilder(psStr).append(" AND APPL_DATA LIKE '%{").append(appDataName2).append(":").append(appDataValue2).append("}%'").toString();
							if(appDataName3 != null && appDataName3.length() > 0 && appDataValue3 != null)
								psStr = new StringBuilder(psStr).append(" AND APPL_DATA LIKE '%{").append(appDataName3).append(":").append(appDataValue3).append("}%'").toString();
							psStr = new StringBuilder(psStr).append(" ORDER BY TRANSAC_NAME ASC").toString();
						} else {
							psStr = new StringBuilder("SELECT DISTINCT TRANSAC_NAME FROM ").append(dbSchema).append("WMB_BUSTRANS ").append("WHERE (IN_IS_S LIKE '%{").append(escapeSql(broker)).append("/").append(escapeSql(eg)).append("}%' OR IN_IS_E LIKE '%{").append(escapeSql(broker)).append("/").append(escapeSql(eg)).append("}%' OR IN_IS_P LIKE '%{").append(escapeSql(broker)).append("/").append(escapeSql(eg)).append("}%') ").append("AND START_TIMESTAMP >= TO_TIMESTAMP('").append(new Timestamp(startTime.getTime())).append("', 'RRRR-MM-DD HH24:MI:SS.FF')").append(" AND START_TIMESTAMP <= TO_TIMESTAMP('").append(new Timestamp(endTime.getTime())).append("', 'RRRR-MM-DD HH24:MI:SS.FF')").toString();
							if(appDataName1 != null && appDataName1.length() > 0 && appDataValue1 != null)
								psStr = new StringBuilder(psStr).append(" AND APPL_DATA LIKE '%{").append(appDataName1).append(":").append(appDataValue1).append("}%'").toString();
							if(appDataName2 != null && appDataName2.length() > 0 && appDataValue2 != null)
								psStr = new StringBuilder(psStr).append(" AND APPL_DATA LIKE '%{").append(appDataName2).append(":").append(appDataValue2).append("}%'").toString();
							if(appDataName3 != null && appDataName3.length() > 0 && appDataValue3 != null)
								psStr = new StringBuilder(psStr).append(" AND APPL_DATA LIKE '%{").append(appDataName3).append(":").append(appDataValue3).append("}%'").toString();
							psStr = new StringBuilder(psStr).append(" ORDER BY TRANSAC_NAME ASC").toString();
						}
					} else if(!"Oracle".equals(dbType)) {
						// Without a broker and group, only the interval and the application data
						// pairs filter the types.
						psStr = new StringBuilder("SELECT DISTINCT TRANSAC_NAME FROM ").append(dbSchema).append("WMB_BUSTRANS ").append("WHERE START_TIMESTAMP >= '").append(new Timestamp(startTime.getTime())).append("' AND START_TIMESTAMP <= '").append(new Timestamp(endTime.getTime())).append("'").toString();
						if(appDataName1 != null && appDataName1.length() > 0 && appDataValue1 != null)
							psStr = new StringBuilder(psStr).append(" AND APPL_DATA LIKE '%{").append(appDataName1).append(":").append(appDataValue1).append("}%'").toString();
						if(appDataName2 != null && appDataName2.length() > 0 && appDataValue2 != null)
							psStr = new StringBuilder(psStr).append(" AND APPL_DATA LIKE '%{").append(appDataName2).append(":").append(appDataValue2).append("}%'").toString();
						if(appDataName3 != null && appDataName3.length() > 0 && appDataValue3 != null)
							psStr = new StringBuilder(psStr).append(" AND APPL_DATA LIKE '%{").append(appDataName3).append(":").append(appDataValue3).append("}%'").toString();
						psStr = new StringBuilder(psStr).append(" ORDER BY TRANSAC_NAME ASC").toString();
					} else {
						psStr = new StringBuilder("SELECT DISTINCT TRANSAC_NAME FROM ").append(dbSchema).append("WMB_BUSTRANS ").append("WHERE START_TIMESTAMP >= TO_TIMESTAMP('").append(new Timestamp(startTime.getTime())).append("', 'RRRR-MM-DD HH24:MI:SS.FF')").append(" AND START_TIMESTAMP <= TO_TIMESTAMP('").append(new Timestamp(endTime.getTime())).append("', 'RRRR-MM-DD HH24:MI:SS.FF')").toString();
						if(appDataName1 != null && appDataName1.length() > 0 && appDataValue1 != null)
							psStr = new StringBuilder(psStr).append(" AND APPL_DATA LIKE '%{").append(appDataName1).append(":").append(appDataValue1).append("}%'").toString();
						if(appDataName2 != null && appDataName2.length() > 0 && appDataValue2 != null)
							psStr = new StringBuilder(psStr).append(" AND APPL_DATA LIKE '%{").append(appDataName2).append(":").append(appDataValue2).append("}%'").toString();
						if(appDataName3 != null && appDataName3.length() > 0 && appDataValue3 != null)
							psStr = new StringBuilder(psStr).append(" AND APPL_DATA LIKE '%{").append(appDataName3).append(":").append(appDataValue3).append("}%'").toString();
						psStr = new StringBuilder(psStr).append(" ORDER BY TRANSAC_NAME ASC").toString();
					}
					ps = connection.prepareStatement(psStr);
					ps.execute();
					ResultSet rs = ps.getResultSet();
					while(rs.next()) {
						transacTypeList.add(rs.getString(1));
					}
					// Removes null and empty names in place. The list object is kept, so no return
					// value is needed.
					cleanTransacTypeList(transacTypeList);
					ps.close();
				} catch(Throwable sqle) {
					sqle.printStackTrace();
					request.setAttribute("errorType", "SQL");
					request.setAttribute("exception", sqle);
					ServletContext sc = getServletContext();
					RequestDispatcher rd = sc.getRequestDispatcher("/jsp/AdvError.jsp");
					rd.forward(request, response);
					return;
				} finally {
					if(ps != null) {
						try { ps.close(); } catch(Throwable ex) { ex.printStackTrace(); }
					}
					if(connection != null) {
						try { connection.close(); } catch(Throwable ex) {
							ex.printStackTrace();
							request.setAttribute("errorType", "SQL");
							request.setAttribute("exception", ex);
							ServletContext sc = getServletContext();
							RequestDispatcher rd = sc.getRequestDispatcher("/jsp/AdvError.jsp");
							rd.forward(request, response);
						}
					}
				}
				/*
				 * Update the session.
				 */
				session.setAttribute("index", index);
				// eg is saved for listTransacs. transacTypeList must be in the session for the
				// pages checked above when the index starts with 2.
				session.setAttribute("eg", eg);
				session.setAttribute("transacTypeList", transacTypeList.toArray(new String[0]));
			} else if("listTransacs".equals(action)) {
				/*
				 * List business flows matching criteria.
				 */
				String broker = request.getParameter("broker");
				// Each filter comes from the request when sent and from the session otherwise. A
				// flow list can therefore be rebuilt, for example after a new interval, without
				// sending the filters again.
				if(broker == null)
					broker = (String)session.getAttribute("broker");
				String eg = request.getParameter("eg");
				if(eg == null)
					eg = (String)session.getAttribute("eg");
				String transacType = request.getParameter("transacType");
				if(transacType == null)
					transacType = (String)session.getAttribute("transacType");
				Connection connection = null;
				PreparedStatement ps = null;
				List<Object[]> transacList = new ArrayList<Object[]>();
				// Overwritten once the rows are known. It stays empty only when the query fails,
				// and the method then returns before using it.
				int[] sortedTransacList = new int[0];
				try {
					connection  = ds.getConnection();
					String psStr = null;
					// The index prefix chooses the filters. 11110, 11120, 22210 and 22220 filter
					// on broker, group and type; 11010 and 11020 on broker and group; 10010 and
					// 10020 on broker; 22010 and 22020 on broker and type; 20010 and 20020 on
					// type; any other index on none. Every branch also applies the interval, the
					// pairs and the optional failed-only condition.
					if(index.startsWith("11110") || index.startsWith("22210") || index.startsWith("11120") || index.startsWith("22220")) {
						/*
						 * Filter on broker, execution group and business flow type.
						 */
						if(!"Oracle".equals(dbType)) {
							// The text {broker/eg} must occur in at least one of the three
							// topology columns. Whole rows are selected here, so one OR condition
							// covers all three.
							psStr = new StringBuilder("SELECT GLOBAL_TRANSACTION_ID,STATUS,START_TIMESTAMP,END_TIMESTAMP,TRANSAC_NAME,IN_IS_S,IN_IS_E,IN_IS_P,APPL_DATA FROM ").append(dbSchema).append("WMB_BUSTRANS WHERE ").append("(IN_IS_S LIKE '%{").append(escapeSql(broker)).append("/").append(escapeSql(eg)).append("}%' OR IN_IS_E LIKE '%{").append(escapeSql(broker)).append("/").append(escapeSql(eg)).append("}%' OR IN_IS_P LIKE '%{").append(escapeSql(broker)).append("/").append(escapeSql(eg)).append("}%') AND TRANSAC_NAME='").append(escapeSql(transacType)).append("' ").append("AND START_TIMESTAMP >= '").append(new Timestamp(startTime.getTime())).append("' AND START_TIMESTAMP <= '").append(new Timestamp(endTime.getTime())).append("' ").toString();
							if(appDataName1 != null && appDataName1.length() > 0 && appDataValue1 != null)
								psStr = new StringBuilder(psStr).append("AND APPL_DATA LIKE '%{").append(appDataName1).append(":").append(appDataValue1).append("}%' ").toString();
							if(appDataName2 != null && appDataName2.length() > 0 && appDataValue2 != null)
								psStr = new StringBuilder(psStr).append("AND APPL_DATA LIKE '%{").append(appDataName2).append(":").append(appDataValue2).append("}%' ").toString();
							if(appDataName3 != null && appDataName3.length() > 0 && appDataValue3 != null)
								psStr = new StringBuilder(psStr).append("AND APPL_DATA LIKE '%{").append(appDataName3).append(":").append(appDataValue3).append("}%' ").toString();
							// A 2 as the fourth index character limits the list to rows whose
							// STATUS is F. For example, index 111201 adds AND STATUS='F'.
							if("2".equals(index.substring(3, 4)))
								psStr = new StringBuilder(psStr).append("AND STATUS='F' ").toString();
							// One row more than the cap is fetched so the code after the query can
							// tell that more rows exist; with the cap at 30, the query asks for
							// 31. Rows come ordered by START_TIMESTAMP ascending, and the
							// start-time sorts below rely on that order.
							psStr = new StringBuilder(psStr).append("ORDER BY START_TIMESTAMP ASC FETCH FIRST ").append(maxBusFlowLineNumber + 1).append(" ROWS ONLY").toString();
						} else {
							// This is the other dialect: only the form of the two bounds changes,
							// through TO_TIMESTAMP. The FETCH FIRST row limit and the order are
							// the same in both branches.
							psStr = new StringBuilder("SELECT GLOBAL_TRANSACTION_ID,STATUS,START_TIMESTAMP,END_TIMESTAMP,TRANSAC_NAME,IN_IS_S,IN_IS_E,IN_IS_P,APPL_DATA FROM ").append(dbSchema).append("WMB_BUSTRANS WHERE ").append("(IN_IS_S LIKE '%{").append(escapeSql(broker)).append("/").append(escapeSql(eg)).append("}%' OR IN_IS_E LIKE '%{").append(escapeSql(broker)).append("/").append(escapeSql(eg)).append("}%' OR IN_IS_P LIKE '%{").append(escapeSql(broker)).append("/").append(escapeSql(eg)).append("}%') AND TRANSAC_NAME='").append(escapeSql(transacType)).append("' ").append("AND START_TIMESTAMP >= TO_TIMESTAMP('").append(new Timestamp(startTime.getTime())).append("', 'RRRR-MM-DD HH24:MI:SS.FF') AND START_TIMESTAMP <= TO_TIMESTAMP('").append(new Timestamp(endTime.getTime())).append("', 'RRRR-MM-DD HH24:MI:SS.FF') ").toString();
							if(appDataName1 != null && appDataName1.length() > 0 && appDataValue1 != null)
								psStr = new StringBuilder(psStr).append("AND APPL_DATA LIKE '%{").append(appDataName1).append(":").append(appDataValue1).append("}%' ").toString();
							if(appDataName2 != null && appDataName2.length() > 0 && appDataValue2 != null)
								psStr = new StringBuilder(psStr).append("AND APPL_DATA LIKE '%{").append(appDataName2).append(":").append(appDataValue2).append("}%' ").toString();
							if(appDataName3 != null && appDataName3.length() > 0 && appDataValue3 != null)
								psStr = new StringBuilder(psStr).append("AND APPL_DATA LIKE '%{").append(appDataName3).append(":").append(appDataValue3).append("}%' ").toString();
							if("2".equals(index.substring(3, 4)))
								psStr = new StringBuilder(psStr).append("AND STATUS='F' ").toString();
							psStr = new StringBuilder(psStr).append("ORDER BY START_TIMESTAMP ASC FETCH FIRST ").append(maxBusFlowLineNumber + 1).append(" ROWS ONLY").toString();
						}
					} else if((index.startsWith("11010")) || (index.startsWith("11020"))) {
						/*
						 * Filter on broker and execution group.
						 */
						if(!"Oracle".equals(dbType)) {
							psStr = new StringBuilder("SELECT GLOBAL_TRANSACTION_ID,STATUS,START_TIMESTAMP,END_TIMESTAMP,TRANSAC_NAME,IN_IS_S,IN_IS_E,IN_IS_P,APPL_DATA FROM ").append(dbSchema).append("WMB_BUSTRANS ").append("WHERE ").append("(IN_IS_S LIKE '%{").append(escapeSql(broker)).append("/").append(escapeSql(eg)).append("}%' OR IN_IS_E LIKE '%{").append(escapeSql(broker)).append("/").append(escapeSql(eg)).append("}%' OR IN_IS_P LIKE '%{").append(escapeSql(broker)).append("/").append(escapeSql(eg)).append("}%') ").append("AND START_TIMESTAMP >= '").append(new Timestamp(startTime.getTime())).append("' AND START_TIMESTAMP <= '").append(new Timestamp(endTime.getTime())).append("' ").toString();
							if(appDataName1 != null && appDataName1.length() > 0 && appDataValue1 != null)
								psStr = new StringBuilder(psStr).append("AND APPL_DATA LIKE '%{").append(appDataName1).append(":").append(appDataValue1).append("}%' ").toString();
							if(appDataName2 != null && appDataName2.length() > 0 && appDataValue2 != null)
								psStr = new StringBuilder(psStr).append("AND APPL_DATA LIKE '%{").append(appDataName2).append(":").append(appDataValue2).append("}%' ").toString();
							if(appDataName3 != null && appDataName3.length() > 0 && appDataValue3 != null)
								psStr = new StringBuilder(psStr).append("AND APPL_DATA LIKE '%{").append(appDataName3).append(":").append(appDataValue3).append("}%' ").toString();
							if("2".equals(index.substring(3, 4)))
								psStr = new StringBuilder(psStr).append("AND STATUS='F' ").toString();
							psStr = new StringBuilder(psStr).append("ORDER BY START_TIMESTAMP ASC FETCH FIRST ").append(maxBusFlowLineNumber + 1).append(" ROWS ONLY").toString();
						} else {
							psStr = new StringBuilder("SELECT GLOBAL_TRANSACTION_ID,STATUS,START_TIMESTAMP,END_TIMESTAMP,TRANSAC_NAME,IN_IS_S,IN_IS_E,IN_IS_P,APPL_DATA FROM ").append(dbSchema).append("WMB_BUSTRANS ").append("WHERE ").append("(IN_IS_S LIKE '%{").append(escapeSql(broker)).append("/").append(escapeSql(eg)).append("}%' OR IN_IS_E LIKE '%{").append(escapeSql(broker)).append("/").append(escapeSql(eg)).append("}%' OR IN_IS_P LIKE '%{").append(escapeSql(broker)).append("/").append(escapeSql(eg)).append("}%') ").append("AND START_TIMESTAMP >= TO_TIMESTAMP('").append(new Timestamp(startTime.getTime())).append("', 'RRRR-MM-DD HH24:MI:SS.FF')").append(" AND START_TIMESTAMP <= TO_TIMESTAMP('").append(new Timestamp(endTime.getTime())).append("', 'RRRR-MM-DD HH24:MI:SS.FF') ").toString();
							if(appDataName1 != null && appDataName1.length() > 0 && appDataValue1 != null)
								psStr = new StringBuilder(psStr).append("AND APPL_DATA LIKE '%{").append(appDataName1).append(":").append(appDataValue1).append("}%' ").toString();
							if(appDataName2 != null && appDataName2.length() > 0 && appDataValue2 != null)
								psStr = new StringBuilder(psStr).append("AND APPL_DATA LIKE '%{").append(appDataName2).append(":").append(appDataValue2).append("}%' ").toString();
							if(appDataName3 != null && appDataName3.length() > 0 && appDataValue3 != null)
								psStr = new StringBuilder(psStr).append("AND APPL_DATA LIKE '%{").append(appDataName3).append(":").append(appDataValue3).append("}%' ").toString();
							if("2".equals(index.substring(3, 4)))
								psStr = new StringBuilder(psStr).append("AND STATUS='F' ").toString();
							psStr = new StringBuilder(psStr).append("ORDER BY START_TIMESTAMP ASC FETCH FIRST ").append(maxBusFlowLineNumber + 1).append(" ROWS ONLY").toString();
						}
					} else if((index.startsWith("10010")) || (index.startsWith("10020"))) {
						/*
						 * Filter on broker.
						 */
						if(!"Oracle".equals(dbType)) {
							// With only a broker, LIKE '%{broker/%' matches the broker in any of
							// the three columns, whatever the group.
							psStr = new StringBuilder("SELECT GLOBAL_TRANSACTION_ID,STATUS,START_TIMESTAMP,END_TIMESTAMP,TRANSAC_NAME,IN_IS_S,IN_IS_E,IN_IS_P,APPL_DATA FROM ").append(dbSchema).append("WMB_BUSTRANS ").append("WHERE ").append("(IN_IS_S LIKE '%{").append(escapeSql(broker)).append("/%' OR IN_IS_E LIKE '%{").append(escapeSql(broker)).append("/%' OR IN_IS_P LIKE '%{").append(escapeSql(broker)).append("/%') ").append("AND START_TIMESTAMP >= '").append(new Timestamp(startTime.getTime())).append("' AND START_TIMESTAMP <= '").append(new Timestamp(endTime.getTime())).append("' ").toString();
							if(appDataName1 != null && appDataName1.length() > 0 && appDataValue1 != null)
								psStr = new StringBuilder(psStr).append("AND APPL_DATA LIKE '%{").append(appDataName1).append(":").append(appDataValue1).append("}%' ").toString();
							if(appDataName2 != null && appDataName2.length() > 0 && appDataValue2 != null)
								psStr = new StringBuilder(psStr).append("AND APPL_DATA LIKE '%{").append(appDataName2).append(":").append(appDataValue2).append("}%' ").toString();
							if(appDataName3 != null && appDataName3.length() > 0 && appDataValue3 != null)
								psStr = new StringBuilder(psStr).append("AND APPL_DATA LIKE '%{").append(appDataName3).append(":").append(appDataValue3).append("}%' ").toString();
							if("2".equals(index.substring(3, 4)))
								psStr = new StringBuilder(psStr).append("AND STATUS='F' ").toString();
							psStr = new StringBuilder(psStr).append("ORDER BY START_TIMESTAMP ASC FETCH FIRST ").append(maxBusFlowLineNumber + 1).append(" ROWS ONLY").toString();
						} else {
							psStr = new StringBuilder("SELECT GLOBAL_TRANSACTION_ID,STATUS,START_TIMESTAMP,END_TIMESTAMP,TRANSAC_NAME,IN_IS_S,IN_IS_E,IN_IS_P,APPL_DATA FROM ").append(dbSchema).append("WMB_BUSTRANS ").append("WHERE ").append("(IN_IS_S LIKE '%{").append(escapeSql(broker)).append("/%' OR IN_IS_E LIKE '%{").append(escapeSql(broker)).append("/%' OR IN_IS_P LIKE '%{").append(escapeSql(broker)).append("/%') ").append("AND START_TIMESTAMP >= TO_TIMESTAMP('").append(new Timestamp(startTime.getTime())).append("', 'RRRR-MM-DD HH24:MI:SS.FF') AND START_TIMESTAMP <= TO_TIMESTAMP('").append(new Timestamp(endTime.getTime())).append("', 'RRRR-MM-DD HH24:MI:SS.FF') ").toString();
							if(appDataName1 != null && appDataName1.length() > 0 && appDataValue1 != null)
								psStr = new StringBuilder(psStr).append("AND APPL_DATA LIKE '%{").append(appDataName1).append(":").append(appDataValue1).append("}%' ").toString();
							if(appDataName2 != null && appDataName2.length() > 0 && appDataValue2 != null)
								psStr = new StringBuilder(psStr).append("AND APPL_DATA LIKE '%{").append(appDataName2).append(":").append(appDataValue2).append("}%' ").toString();
							if(appDataName3 != null && appDataName3.length() > 0 && appDataValue3 != null)
								psStr = new StringBuilder(psStr).append("AND APPL_DATA LIKE '%{").append(appDataName3).append(":").append(appDataValue3).append("}%' ").toString();
							if("2".equals(index.substring(3, 4)))
								psStr = new StringBuilder(psStr).append("AND STATUS='F' ").toString();
							psStr = new StringBuilder(psStr).append("ORDER BY START_TIMESTAMP ASC FETCH FIRST ").append(maxBusFlowLineNumber + 1).append(" ROWS ONLY").toString();
						}
					} else if((index.startsWith("22010")) || (index.startsWith("22020"))) {
						/*
						 * Filter on broker and business flow type.
						 */
						if(!"Oracle".equals(dbType)) {
							psStr = new StringBuilder("SELECT GLOBAL_TRANSACTION_ID,STATUS,START_TIMESTAMP,END_TIMESTAMP,TRANSAC_NAME,IN_IS_S,IN_IS_E,IN_IS_P,APPL_DATA FROM ").append(dbSchema).append("WMB_BUSTRANS ").append("WHERE ").append("(IN_IS_S LIKE '%{").append(escapeSql(broker)).append("/%' OR IN_IS_E LIKE '%{").append(escapeSql(broker)).append("/%' OR IN_IS_P LIKE '%{").append(escapeSql(broker)).append("/%') ").append("AND TRANSAC_NAME='").append(escapeSql(transacType)).append("' ").append("AND START_TIMESTAMP >= '").append(new Timestamp(startTime.getTime())).append("' AND START_TIMESTAMP <= '").append(new Timestamp(endTime.getTime())).append("' ").toString();
							if(appDataName1 != null && appDataName1.length() > 0 && appDataValue1 != null)
								psStr = new StringBuilder(psStr).append("AND APPL_DATA LIKE '%{").append(appDataName1).append(":").append(appDataValue1).append("}%' ").toString();
							if(appDataName2 != null && appDataName2.length() > 0 && appDataValue2 != null)
								psStr = new StringBuilder(psStr).append("AND APPL_DATA LIKE '%{").append(appDataName2).append(":").append(appDataValue2).append("}%' ").toString();
							if(appDataName3 != null && appDataName3.length() > 0 && appDataValue3 != null)
								psStr = new StringBuilder(psStr).append("AND APPL_DATA LIKE '%{").append(appDataName3).append(":").append(appDataValue3).append("}%' ").toString();
							if("2".equals(index.substring(3, 4)))
								psStr = new StringBuilder(psStr).append("AND STATUS='F' ").toString();
							psStr = new StringBuilder(psStr).append("ORDER BY START_TIMESTAMP ASC FETCH FIRST ").append(maxBusFlowLineNumber + 1).append(" ROWS ONLY").toString();
						} else {
							psStr = new StringBuilder("SELECT GLOBAL_TRANSACTION_ID,STATUS,START_TIMESTAMP,END_TIMESTAMP,TRANSAC_NAME,IN_IS_S,IN_IS_E,IN_IS_P,APPL_DATA FROM ").append(dbSchema).append("WMB_BUSTRANS ").append("WHERE ").append("(IN_IS_S LIKE '%{").append(escapeSql(broker)).append("/%' OR IN_IS_E LIKE '%{").append(escapeSql(broker)).append("/%' OR IN_IS_P LIKE '%{").append(escapeSql(broker)).append("/%') ").append("AND TRANSAC_NAME='").append(escapeSql(transacType)).append("' ").append("AND START_TIMESTAMP >= TO_TIMESTAMP('").append(new Timestamp(startTime.getTime())).append("', 'RRRR-MM-DD HH24:MI:SS.FF') AND START_TIMESTAMP <= TO_TIMESTAMP('").append(new Timestamp(endTime.getTime())).append("', 'RRRR-MM-DD HH24:MI:SS.FF') ").toString();
							if(appDataName1 != null && appDataName1.length() > 0 && appDataValue1 != null)
								psStr = new StringBuilder(psStr).append("AND APPL_DATA LIKE '%{").append(appDataName1).append(":").append(appDataValue1).append("}%' ").toString();
							if(appDataName2 != null && appDataName2.length() > 0 && appDataValue2 != null)
								psStr = new StringBuilder(psStr).append("AND APPL_DATA LIKE '%{").append(appDataName2).append(":").append(appDataValue2).append("}%' ").toString();
							if(appDataName3 != null && appDataName3.length() > 0 && appDataValue3 != null)
								psStr = new StringBuilder(psStr).append("AND APPL_DATA LIKE '%{").append(appDataName3).append(":").append(appDataValue3).append("}%' ").toString();
							if("2".equals(index.substring(3, 4)))
								psStr = new StringBuilder(psStr).append("AND STATUS='F' ").toString();
							psStr = new StringBuilder(psStr).append("ORDER BY START_TIMESTAMP ASC FETCH FIRST ").append(maxBusFlowLineNumber + 1).append(" ROWS ONLY").toString();
						}
					} else if((index.startsWith("20010")) || (index.startsWith("20020"))) {
						/*
						 * Filter on business flow type.
						 */
						if(!"Oracle".equals(dbType)) {
							// With only a type, the topology columns are not tested. Rows of every
							// broker and group with that TRANSAC_NAME match.
							psStr = new StringBuilder("SELECT GLOBAL_TRANSACTION_ID,STATUS,START_TIMESTAMP,END_TIMESTAMP,TRANSAC_NAME,IN_IS_S,IN_IS_E,IN_IS_P,APPL_DATA FROM ").append(dbSchema).append("WMB_BUSTRANS WHERE TRANSAC_NAME= '").append(escapeSql(transacType)).append("' AND START_TIMESTAMP >= '").append(new Timestamp(startTime.getTime())).append("' AND START_TIMESTAMP <= '").append(new Timestamp(endTime.getTime())).append("' ").toString();
							if(appDataName1 != null && appDataName1.length() > 0 && appDataValue1 != null)
								psStr = new StringBuilder(psStr).append("AND APPL_DATA LIKE '%{").append(appDataName1).append(":").append(appDataValue1).append("}%' ").toString();
							if(appDataName2 != null && appDataName2.length() > 0 && appDataValue2 != null)
								psStr = new StringBuilder(psStr).append("AND APPL_DATA LIKE '%{").append(appDataName2).append(":").append(appDataValue2).append("}%' ").toString();
							if(appDataName3 != null && appDataName3.length() > 0 && appDataValue3 != null)
								psStr = new StringBuilder(psStr).append("AND APPL_DATA LIKE '%{").append(appDataName3).append(":").append(appDataValue3).append("}%' ").toString();
							if("2".equals(index.substring(3, 4)))
								psStr = new StringBuilder(psStr).append("AND STATUS='F' ").toString();
							psStr = new StringBuilder(psStr).append("ORDER BY START_TIMESTAMP ASC FETCH FIRST ").append(maxBusFlowLineNumber + 1).append(" ROWS ONLY").toString();
						} else {
							psStr = new StringBuilder("SELECT GLOBAL_TRANSACTION_ID,STATUS,START_TIMESTAMP,END_TIMESTAMP,TRANSAC_NAME,IN_IS_S,IN_IS_E,IN_IS_P,APPL_DATA FROM ").append(dbSchema).append("WMB_BUSTRANS WHERE TRANSAC_NAME= '").append(escapeSql(transacType)).append("' AND START_TIMESTAMP >= TO_TIMESTAMP('").append(new Timestamp(startTime.getTime())).append("', 'RRRR-MM-DD HH24:MI:SS.FF') AND START_TIMESTAMP <= TO_TIMESTAMP('").append(new Timestamp(endTime.getTime())).append("', 'RRRR-MM-DD HH24:MI:SS.FF') ").toString();
							if(appDataName1 != null && appDataName1.length() > 0 && appDataValue1 != null)
								psStr = new StringBuilder(psStr).append("AND APPL_DATA LIKE '%{").append(appDataName1).append(":").append(appDataValue1).append("}%' ").toString();
							if(appDataName2 != null && appDataName2.length() > 0 && appDataValue2 != null)
								psStr = new StringBuilder(psStr).append("AND APPL_DATA LIKE '%{").append(appDataName2).append(":").append(appDataValue2).append("}%' ").toString();
							if(appDataName3 != null && appDataName3.length() > 0 && appDataValue3 != null)
								psStr = new StringBuilder(psStr).append("AND APPL_DATA LIKE '%{").append(appDataName3).append(":").append(appDataValue3).append("}%' ").toString();
							if("2".equals(index.substring(3, 4)))
								psStr = new StringBuilder(psStr).append("AND STATUS='F' ").toString();
							psStr = new StringBuilder(psStr).append("ORDER BY START_TIMESTAMP ASC FETCH FIRST ").append(maxBusFlowLineNumber + 1).append(" ROWS ONLY").toString();
						}
					} else {
						/*
						 * No broker, execution group or business flow type filter.
						 */
						if(!"Oracle".equals(dbType)) {
							// With no entity filter, only the interval, the pairs and the
							// failed-only condition limit the rows.
							psStr = new StringBuilder("SELECT GLOBAL_TRANSACTION_ID,STATUS,START_TIMESTAMP,END_TIMESTAMP,TRANSAC_NAME,IN_IS_S,IN_IS_E,IN_IS_P,APPL_DATA FROM ").append(dbSchema).append("WMB_BUSTRANS ").append("WHERE START_TIMESTAMP >= '").append(new Timestamp(startTime.getTime())).append("' AND START_TIMESTAMP <= '").append(new Timestamp(endTime.getTime())).append("' ").toString();
							if(appDataName1 != null && appDataName1.length() > 0 && appDataValue1 != null)
								psStr = new StringBuilder(psStr).append("AND APPL_DATA LIKE '%{").append(appDataName1).append(":").append(appDataValue1).append("}%' ").toString();
							if(appDataName2 != null && appDataName2.length() > 0 && appDataValue2 != null)
								psStr = new StringBuilder(psStr).append("AND APPL_DATA LIKE '%{").append(appDataName2).append(":").append(appDataValue2).append("}%' ").toString();
							if(appDataName3 != null && appDataName3.length() > 0 && appDataValue3 != null)
								psStr = new StringBuilder(psStr).append("AND APPL_DATA LIKE '%{").append(appDataName3).append(":").append(appDataValue3).append("}%' ").toString();
							if("2".equals(index.substring(3, 4)))
								psStr = new StringBuilder(psStr).append("AND STATUS='F' ").toString();
							psStr = new StringBuilder(psStr).append("ORDER BY START_TIMESTAMP ASC FETCH FIRST ").append(maxBusFlowLineNumber + 1).append(" ROWS ONLY").toString();
						} else {
							psStr = new StringBuilder("SELECT GLOBAL_TRANSACTION_ID,STATUS,START_TIMESTAMP,END_TIMESTAMP,TRANSAC_NAME,IN_IS_S,IN_IS_E,IN_IS_P,APPL_DATA FROM ").append(dbSchema).append("WMB_BUSTRANS ").append("WHERE START_TIMESTAMP >= TO_TIMESTAMP('").append(new Timestamp(startTime.getTime())).append("', 'RRRR-MM-DD HH24:MI:SS.FF')").append(" AND START_TIMESTAMP <= TO_TIMESTAMP('").append(new Timestamp(endTime.getTime())).append("', 'RRRR-MM-DD HH24:MI:SS.FF') ").toString();
							if(appDataName1 != null && appDataName1.length() > 0 && appDataValue1 != null)
								psStr = new StringBuilder(psStr).append("AND APPL_DATA LIKE '%{").append(appDataName1).append(":").append(appDataValue1).append("}%' ").toString();
							if(appDataName2 != null && appDataName2.length() > 0 && appDataValue2 != null)
								psStr = new StringBuilder(psStr).append("AND APPL_DATA LIKE '%{").append(appDataName2).append(":").append(appDataValue2).append("}%' ").toString();
							if(appDataName3 != null && appDataName3.length() > 0 && appDataValue3 != null)
								psStr = new StringBuilder(psStr).append("AND APPL_DATA LIKE '%{").append(appDataName3).append(":").append(appDataValue3).append("}%' ").toString();
							if("2".equals(index.substring(3, 4)))
								psStr = new StringBuilder(psStr).append("AND STATUS='F' ").toString();
							psStr = new StringBuilder(psStr).append("ORDER BY START_TIMESTAMP ASC FETCH FIRST ").append(maxBusFlowLineNumber + 1).append(" ROWS ONLY").toString();
						}
					}
					ps = connection.prepareStatement(psStr);
					ps.execute();
					ResultSet rs = ps.getResultSet();
					while(rs.next()) {
						// Row layout: 0 GLOBAL_TRANSACTION_ID, 1 STATUS, 2 START_TIMESTAMP, 3
						// END_TIMESTAMP (null when absent), 4 TRANSAC_NAME, 5 and 6 the formatted
						// IN_IS_S and IN_IS_E entries, 7 the IN_IS_P entries not already in 5 or
						// 6, and 8 the APPL_DATA pairs. The sort helpers read slots 1, 3, 4, 5 and
						// 6 by these positions.
						Object[] transacData =  new Object[9];
						transacData[0] = rs.getString(1);
						transacData[1] = rs.getString(2);
						transacData[2] = rs.getTimestamp(3);
						transacData[3] = rs.getTimestamp(4);
						transacData[4] = rs.getString(5);
						transacData[5] = formatTransacTopos(rs.getString(6));
						transacData[6] = formatTransacTopos(rs.getString(7));
						// Slots 5 and 6 must be built first, because the three-argument overload
						// removes their entries from the IN_IS_P list. It relies on both arrays
						// being sorted ascending.
						transacData[7] = formatTransacTopos(rs.getString(8), (String[])transacData[5], (String[])transacData[6]);
						transacData[8] = formatApplData(rs.getString(9));
						transacList.add(transacData);
					}
					ps.close();
				} catch(Throwable sqle) {
					sqle.printStackTrace();
					request.setAttribute("errorType", "SQL");
					request.setAttribute("exception", sqle);
					ServletContext sc = getServletContext();
					RequestDispatcher rd = sc.getRequestDispatcher("/jsp/AdvError.jsp");
					rd.forward(request, response);
					return;
				} finally {
					if(ps != null) {
						try { ps.close(); } catch(Throwable ex) { ex.printStackTrace(); }
					}
					if(connection != null) {
						try { connection.close(); } catch(Throwable ex) {
							ex.printStackTrace();
							request.setAttribute("errorType", "SQL");
							request.setAttribute("exception", ex);
							ServletContext sc = getServletContext();
							RequestDispatcher rd = sc.getRequestDispatcher("/jsp/AdvError.jsp");
							rd.forward(request, response);
						}
					}
				}
				
				/*
				 * Build the sort order of the business flow list.
				 */
				boolean maxBusFlowLineNumberReached = false;
				// The query fetched at most cap + 1 rows, so at most one row lies beyond the cap.
				// Removing the element at position cap therefore trims the list to exactly cap
				// rows. For example, a cap of 30 and 31 rows leaves 30 rows and sets the flag.
				if(transacList.size() > maxBusFlowLineNumber) {
					/*
					 * Too much data have been retrieved ==> drop over max.
					 */
					maxBusFlowLineNumberReached = true;
					// remove(int) removes by position, so the row at index maxBusFlowLineNumber,
					// the one with the latest start time, is dropped.
					transacList.remove(maxBusFlowLineNumber);
				}
				// sortedTransacList holds positions into nTransacList. The rows themselves stay in
				// start-time order, and only this array is reordered.
				Object[][] nTransacList = transacList.toArray(new Object[0][]);
				if(nTransacList.length == 0) {
					sortedTransacList = new int[0];
				} else if(nTransacList.length == 1) {
					// A single row needs no sorting, because a new int[1] already holds position
					// 0.
					sortedTransacList = new int[1];
				} else {
					sortedTransacList = new int[nTransacList.length];
					// The characters from the sixth onward select the order: 0/1 start time, 2/3
					// end time, 4/5 status, 6/7 flow type, 8/9 start server, a/b end server. Even
					// digits and a sort ascending; odd digits and b sort descending.
					if(index.substring(5).equals("0"))
						sortTransacsByStartTimesAscending(sortedTransacList);
					else if(index.substring(5).equals("1"))
						sortTransacsByStartTimesDescending(sortedTransacList);
					else if(index.substring(5).equals("2"))
						sortTransacsByEndTimesAscending(sortedTransacList, nTransacList);
					else if(index.substring(5).equals("3"))
						sortTransacsByEndTimesDescending(sortedTransacList, nTransacList);
					else if(index.substring(5).equals("4"))
						sortTransacsByStatusAscending(sortedTransacList, nTransacList);
					else if(index.substring(5).equals("5"))
						sortTransacsByStatusDescending(sortedTransacList, nTransacList);
					else if(index.substring(5).equals("6"))
						sortTransacsByFlowTypesAscending(sortedTransacList, nTransacList);
					else if(index.substring(5).equals("7"))
						sortTransacsByFlowTypesDescending(sortedTransacList, nTransacList);
					else if(index.substring(5).equals("8"))
						sortTransacsByStartNodesServersAscending(sortedTransacList, nTransacList);
					else if(index.substring(5).equals("9"))
						sortTransacsByStartNodesServersDescending(sortedTransacList, nTransacList);
					else if(index.substring(5).equals("a"))
						sortTransacsByEndNodesServersAscending(sortedTransacList, nTransacList);
					else if(index.substring(5).equals("b"))
						sortTransacsByEndNodesServersDescending(sortedTransacList, nTransacList);
				}
				
				/*
				 * Update the session.
				 */
				if(broker != null)
					session.setAttribute("broker", broker);
				if(eg != null)
					session.setAttribute("eg", eg);
				if(transacType != null)
					session.setAttribute("transacType", transacType);
				// endTransac is the inclusive last position of the first page. With 45 rows and 20
				// per page, the page is 0 to 19 with endOfListReached false; with 12 rows it is 0
				// to 11 with true; with no rows, endTransac is -1 with true.
				int endTransac = maxTransacPerPage - 1;
				boolean endOfListReached = false;
				if(endTransac >= nTransacList.length) {
					endTransac = nTransacList.length - 1;
					endOfListReached = true;
				} else if(endTransac == nTransacList.length - 1) {
					endOfListReached = true;
				}
				// The cap keeps the last position of a page at or below maxBusFlowLineNumber, and
				// reaching it ends the list.
				if(endTransac >= maxBusFlowLineNumber) {
					endTransac = maxBusFlowLineNumber;
					endOfListReached = true;
				}
				// These attributes together form the paging state, which the navigation actions
				// below read and update. maxBusFlowLineNumberReached records that rows beyond the
				// cap were dropped.
				session.setAttribute("transacList", nTransacList);
				session.setAttribute("sortedTransacList", sortedTransacList);
				session.setAttribute("startTransac", new Integer(0));
				session.setAttribute("endTransac", new Integer(endTransac));
				session.setAttribute("endOfListReached", new Boolean(endOfListReached));
				// The cap in force when the list was built is stored with it, since the static
				// value can change on a later request.
				session.setAttribute("maxBusFlowLineNumber", new Integer(maxBusFlowLineNumber));
				session.setAttribute("maxBusFlowLineNumberReached", new Boolean(maxBusFlowLineNumberReached));
				session.setAttribute("index", index);
			} else if("sortTransacs".equals(action)) {
				// Sorting works on the stored rows, without a new query. Every sort helper first
				// resets the permutation to 0..n-1, so the result does not depend on the previous
				// order.
				Object[][] transacList = (Object[][])session.getAttribute("transacList");
				int[] sortedTransacList = (int[])session.getAttribute("sortedTransacList");
				// Lists of zero or one row keep their stored permutation.
				if(sortedTransacList.length > 1) {
					if(index.substring(5).equals("0"))
						sortTransacsByStartTimesAscending(sortedTransacList);
					else if(index.substring(5).equals("1"))
						sortTransacsByStartTimesDescending(sortedTransacList);
					else if(index.substring(5).equals("2"))
						sortTransacsByEndTimesAscending(sortedTransacList, transacList);
					else if(index.substring(5).equals("3"))
						sortTransacsByEndTimesDescending(sortedTransacList, transacList);
					else if(index.substring(5).equals("4"))
						sortTransacsByStatusAscending(sortedTransacList, transacList);
					else if(index.substring(5).equals("5"))
						sortTransacsByStatusDescending(sortedTransacList, transacList);
					else if(index.substring(5).equals("6"))
						sortTransacsByFlowTypesAscending(sortedTransacList, transacList);
					else if(index.substring(5).equals("7"))
						sortTransacsByFlowTypesDescending(sortedTransacList, transacList);
					else if(index.substring(5).equals("8"))
						sortTransacsByStartNodesServersAscending(sortedTransacList, transacList);
					else if(index.substring(5).equals("9"))
						sortTransacsByStartNodesServersDescending(sortedTransacList, transacList);
					else if(index.substring(5).equals("a"))
						sortTransacsByEndNodesServersAscending(sortedTransacList, transacList);
					else if(index.substring(5).equals("b"))
						sortTransacsByEndNodesServersDescending(sortedTransacList, transacList);
				}
				// After re-sorting, the view goes back to the first page, with the same end
				// computation as listTransacs.
				int endTransac = maxTransacPerPage - 1;
				boolean endOfListReached = false;
				if(endTransac >= sortedTransacList.length) {
					endTransac = sortedTransacList.length - 1;
					endOfListReached = true;
				} else if(endTransac == transacList.length - 1) {
					endOfListReached = true;
				}
				if(endTransac >= maxBusFlowLineNumber) {
					endTransac = maxBusFlowLineNumber;
					endOfListReached = true;
				}
				session.setAttribute("sortedTransacList", sortedTransacList);
				session.setAttribute("startTransac", new Integer(0));
				session.setAttribute("endTransac", new Integer(endTransac));
				session.setAttribute("endOfListReached", new Boolean(endOfListReached));
				session.setAttribute("index", index);
			} else if("firstTransacs".equals(action)) {
				/*
				 * Show the first page of the current list.
				 */
				Object[][] transacList = (Object[][])session.getAttribute("transacList");
				// The same first-page bounds as after listing. Only the positions change; the list
				// and its order stay as they are.
				int endTransac = maxTransacPerPage - 1;
				boolean endOfListReached = false;
				if(endTransac >= transacList.length) {
					endTransac = transacList.length - 1;
					endOfListReached = true;
				} else if(endTransac == transacList.length - 1) {
					endOfListReached = true;
				}
				if(endTransac >= maxBusFlowLineNumber) {
					endTransac = maxBusFlowLineNumber;
					endOfListReached = true;
				}
				session.setAttribute("startTransac", new Integer(0));
				session.setAttribute("endTransac", new Integer(endTransac));
				session.setAttribute("endOfListReached", new Boolean(endOfListReached));
				// Each navigation action sets the fifth index character to 0; for example, 111210
				// becomes 111200. The other characters, including the sort code and the
				// failed-only flag, are kept.
				session.setAttribute("index", index.substring(0, 4) + "0" + index.substring(5));
			} else if("previousTransacs".equals(action)) {
				/*
				 * Show the previous page of the current list.
				 */
				int startTransac = ((Integer)session.getAttribute("startTransac")).intValue();
				Object[][] transacList = (Object[][])session.getAttribute("transacList");
				// Moves back one page and clamps at 0. For example, start 20 with 20 per page
				// gives 0 to 19, and start 5 also gives 0 to 19, realigning to the head of the
				// list.
				startTransac -= maxTransacPerPage;
				if(startTransac < 0)
					startTransac = 0;
				int endTransac = startTransac + maxTransacPerPage - 1;
				boolean endOfListReached = false;
				if(endTransac >= transacList.length) {
					endTransac = transacList.length - 1;
					endOfListReached = true;
				} else if(endTransac == transacList.length - 1) {
					endOfListReached = true;
				}
				if(endTransac >= maxBusFlowLineNumber) {
					endTransac = maxBusFlowLineNumber;
					endOfListReached = true;
				}
				session.setAttribute("startTransac", new Integer(startTransac));
				session.setAttribute("endTransac", new Integer(endTransac));
				session.setAttribute("endOfListReached", new Boolean(endOfListReached));
				session.setAttribute("index", index.substring(0, 4) + "0" + index.substring(5));
			} else if("nextTransacs".equals(action)) {
				/*
				 * Show the next page of the current list.
				 */
				int startTransac = ((Integer)session.getAttribute("startTransac")).intValue();
				int endTransac = ((Integer)session.getAttribute("endTransac")).intValue();
				Object[][] transacList = (Object[][])session.getAttribute("transacList");
				// The next page starts right after the current end. With 45 rows and 20 per page,
				// 0 to 19 becomes 20 to 39, then 40 to 44 with endOfListReached true.
				startTransac = endTransac + 1;
				endTransac = startTransac + maxTransacPerPage - 1;
				boolean endOfListReached = false;
				if(endTransac >= transacList.length) {
					endTransac = transacList.length - 1;
					endOfListReached = true;
				} else if(endTransac == transacList.length - 1) {
					endOfListReached = true;
				}
				if(endTransac >= maxBusFlowLineNumber) {
					endTransac = maxBusFlowLineNumber;
					endOfListReached = true;
				}
				session.setAttribute("startTransac", new Integer(startTransac));
				session.setAttribute("endTransac", new Integer(endTransac));
				session.setAttribute("endOfListReached", new Boolean(endOfListReached));
				session.setAttribute("index", index.substring(0, 4) + "0" + index.substring(5));
			} else if("lastTransacs".equals(action)) {
				/*
				 * Show the last page of the current list.
				 */
				Object[][] transacList = (Object[][])session.getAttribute("transacList");
				// The last page ends at the last row and starts one page size earlier, clamped at
				// 0. With 45 rows and 20 per page it is 25 to 44, so its start need not line up
				// with pages reached by nextTransacs. An empty list gives start 0 and end -1.
				int endTransac = transacList.length - 1;
				boolean endOfListReached = true;
				if(endTransac >= maxBusFlowLineNumber) {
					endTransac = maxBusFlowLineNumber;
				}
				int startTransac = endTransac - maxTransacPerPage + 1;
				if(startTransac < 0)
					startTransac = 0;
				session.setAttribute("startTransac", new Integer(startTransac));
				session.setAttribute("endTransac", new Integer(endTransac));
				session.setAttribute("endOfListReached", new Boolean(endOfListReached));
				session.setAttribute("index", index.substring(0, 4) + "0" + index.substring(5));
			} else if("goToTransacs".equals(action)) {
				/*
				 * Show the page of the current list containing specified line number.
				 */
				int goToLineNb = 1;
				// goToLine is 1-based. A value that does not parse keeps the default 1, which the
				// decrement turns into position 0.
				try {
					goToLineNb = Integer.parseInt(goToLine.trim());
				} catch(NumberFormatException e) {}
				goToLineNb--;
				Object[][] transacList = (Object[][])session.getAttribute("transacList");
				int startTransac = 0;
				int endTransac = -1;
				boolean endOfListReached = true;
				if(transacList.length > 0) {
					if(goToLineNb < 0)
						goToLineNb = 0;
					if(goToLineNb > (transacList.length - 1))
						goToLineNb = transacList.length - 1;
					if(goToLineNb >= maxBusFlowLineNumber) {
						goToLineNb = maxBusFlowLineNumber;
					}
					startTransac = goToLineNb;
					endTransac = startTransac + maxTransacPerPage - 1;
					endOfListReached = false;
					if(endTransac >= transacList.length) {
						endTransac = transacList.length - 1;
						endOfListReached = true;
					} else if(endTransac == transacList.length - 1) {
						endOfListReached = true;
					}
					if(endTransac >= maxBusFlowLineNumber) {
						endTransac = maxBusFlowLineNumber;
						endOfListReached = true;
					}
				}
				session.setAttribute("startTransac", new Integer(startTransac));
				session.setAttribute("endTransac", new Integer(endTransac));
				session.setAttribute("endOfListReached", new Boolean(endOfListReached));
				session.setAttribute("index", index.substring(0, 4) + "0" + index.substring(5));
			} else if("listEventMsgs".equals(action)) {
				/*
				 * List messages for a business flow.
				 */
				String transac = request.getParameter("transac");
				Connection connection = null;
				PreparedStatement ps = null;
				List<Object[]> eventMsgList = new ArrayList<Object[]>();
				try {
					connection  = ds.getConnection();
					// The messages of one flow are read from WMB_MSGS by matching the transac
					// parameter against GLOBAL_TRANSACTION_ID, ordered by EVENT_TIMESTAMP
					// ascending. This query text is the same for both database types.
					String psStr = new StringBuilder("SELECT WMB_MSGKEY,EVENT_TIMESTAMP,EVENT_NAME,EVENT_TYPE,IN_IS,APPL_NAME,MSGFLOW_NAME,NODE_NAME,NODE_TYPE,TERMINAL_NAME,APPL_DATA FROM ").append(dbSchema).append("WMB_MSGS ").append("WHERE GLOBAL_TRANSACTION_ID='").append(escapeSql(transac)).append("' ORDER BY EVENT_TIMESTAMP ASC").toString();
					ps = connection.prepareStatement(psStr);
					ps.execute();
					ResultSet rs = ps.getResultSet();
					while(rs.next()) {
						// Message row layout: 0 WMB_MSGKEY, 1 EVENT_TIMESTAMP as text, 2
						// EVENT_NAME, 3 EVENT_TYPE, 4 IN_IS, 5 APPL_NAME, 6 MSGFLOW_NAME, 7
						// NODE_NAME, 8 NODE_TYPE, 9 TERMINAL_NAME, 10 APPL_DATA split into its
						// brace-delimited pairs.
						Object[] eventMsgData =  new Object[11];
						for(int i = 0; i < 4; i++)
							eventMsgData[i] = rs.getString(i + 1);
						eventMsgData[4] = rs.getString(5);
						// Only the first slash gets spaces around it; for example, BRK/EG1 becomes
						// BRK / EG1, the same broker / group form that formatTransacTopos builds.
						if(eventMsgData[4] != null)
							eventMsgData[4] = ((String)eventMsgData[4]).replaceFirst("/", " / ");
						for(int i = 5; i < 10; i++)
							eventMsgData[i] = rs.getString(i + 1);
						eventMsgData[10] = formatApplData(rs.getString(11));
						eventMsgList.add(eventMsgData);
					}
					ps.close();
				} catch(Throwable sqle) {
					sqle.printStackTrace();
					request.setAttribute("errorType", "SQL");
					request.setAttribute("exception", sqle);
					ServletContext sc = getServletContext();
					RequestDispatcher rd = sc.getRequestDispatcher("/jsp/AdvError.jsp");
					rd.forward(request, response);
					return;
				} finally {
					if(ps != null) {
						try { ps.close(); } catch(Throwable ex) { ex.printStackTrace(); }
					}
					if(connection != null) {
						try { connection.close(); } catch(Throwable ex) {
							ex.printStackTrace();
							request.setAttribute("errorType", "SQL");
							request.setAttribute("exception", ex);
							ServletContext sc = getServletContext();
							RequestDispatcher rd = sc.getRequestDispatcher("/jsp/AdvError.jsp");
							rd.forward(request, response);
						}
					}
				}
				/*
				 * Update the session.
				 */
				session.setAttribute("index", index);
				// The flow id and its messages are stored together. listEventMsgs itself requires
				// transacList in the session, so a flow list must have been built earlier in the
				// session.
				session.setAttribute("transac", transac);
				session.setAttribute("eventMsgList", eventMsgList.toArray(new Object[0][0]));
			} else {
				// An unknown action ends the request without forwarding, so this servlet produces
				// no page content for it.
				System.out.print("Unsupported action");
				return;
			}
			// Every handled action ends here and forwards to the monitor page, which reads the
			// session and request attributes set above.
			request.setAttribute("SessionExpired", new Boolean(false));
			ServletContext sc = getServletContext();
			RequestDispatcher rd = sc.getRequestDispatcher("/jsp/AdvMonitor.jsp");
			rd.forward(request, response);
		} catch(Throwable e) {
			// Catches failures outside the query blocks, such as a non-numeric startTime or
			// endTime, and reports them as errorType unknown.
			e.printStackTrace();
			request.setAttribute("errorType", "unknown");
			request.setAttribute("exception", e);
			ServletContext sc = getServletContext();
			RequestDispatcher rd = sc.getRequestDispatcher("/jsp/AdvError.jsp");
			rd.forward(request, response);
		}
	}
	
	/**
	 * @see HttpServlet#doPost(HttpServletRequest request, HttpServletResponse response)
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// POST requests are handled exactly like GET, so the page's forms can use either method.
		doGet(request, response);
	}
	
	/**
	 * Turns raw topology column values into broker names. Each value holds entries like {BRK/EG},
	 * and for every opening brace the text up to the following slash is taken. For example,
	 * {BRK1/EG1}{BRK2/EG2} yields BRK1 and BRK2. A null value is skipped, and a value without a
	 * brace adds nothing.
	 */
	private List<String> cleanBrokerList(List<String> brl) {
		List<String> nBrl = new ArrayList<String>();
		ListIterator<String> it = brl.listIterator();
		while(it.hasNext()) {
			String br = it.next();
			if(br == null) {
				continue;
			}
			int i = br.indexOf("{");
			int j = 0;
			int k = 0;
			int l = 0;
			while(i >= 0) {
				j = br.indexOf("/", i + 1);
				k = br.indexOf("}", i + 1);
				l = br.indexOf("{", i + 1);
				// A well-formed entry has a slash, then a closing brace, then either no further
				// opening brace or one after the closing brace; the scan then jumps to that next
				// brace. Otherwise the scan ends after this entry: with a slash, the text up to it
				// is taken; without one, the rest of the string.
				if((j >= 0) && (k > j) && ((l > k) || (l < 0))) {
					nBrl.add(br.substring(i + 1, j));
					i = l;
				} else if(j >= 0) {
					nBrl.add(br.substring(i + 1, j));
					i = -1;
				} else {
					nBrl.add(br.substring(i + 1));
					i = -1;
				}
			}
		}
		String tmpS1 = null;
		String tmpS2 = null;
		int val;
		/*
		 * Order and remove redundant entries.
		 */
		for(int i = 0; i < nBrl.size(); i++) {
			// A bubble sort that also drops equal neighbours. When two adjacent names compare
			// equal, the left one is removed and j steps back so the pair now at that position is
			// compared. For example, [B, A, B] becomes [A, B, B] after the swap, then [A, B] after
			// the removal.
			for(int j = 0; j < nBrl.size() - i - 1; j++) {
				tmpS1 = nBrl.get(j);
				tmpS2 = nBrl.get(j + 1);
				// compareTo orders by UTF-16 code units, so upper-case names sort before
				// lower-case ones: BRK comes before brk.
				val = tmpS1.compareTo(tmpS2);
				if(val > 0) {
					nBrl.set(j, tmpS2);
					nBrl.set(j + 1, tmpS1);
				} else if(val == 0) {
					nBrl.remove(j);
					j--;
				}
			}
		}
		return nBrl;
	}
	
	/**
	 * Works like cleanBrokerList, but keeps the execution group, the text between the slash and
	 * the closing brace, of entries whose broker part equals br. For example, with br BRK1,
	 * {BRK1/EG1}{BRK2/EG2}{BRK1/EG3} yields EG1 and EG3. Entries without a slash are ignored.
	 */
	private List<String> cleanEGList(List<String> egl, String br) {
		List<String> nEgl = new ArrayList<String>();
		ListIterator<String> it = egl.listIterator();
		while(it.hasNext()) {
			String eg = it.next();
			if(eg == null) {
				continue;
			}
			int i = eg.indexOf("{");
			int j = 0;
			int k = 0;
			int l = 0;
			while(i >= 0) {
				j = eg.indexOf("/", i + 1);
				k = eg.indexOf("}", i + 1);
				l = eg.indexOf("{", i + 1);
				if((j >= 0) && (k > j) && ((l > k) || (l < 0))) {
					// An exact, case-sensitive match is needed, because the SQL filter only
					// checked that the broker appears somewhere in the value.
					if(br.equals(eg.substring(i + 1, j)))
						nEgl.add(eg.substring(j + 1, k));
					i = l;
				} else if(j >= 0) {
					// A malformed entry that has a slash takes everything after the slash as the
					// group and ends the scan.
					if(br.equals(eg.substring(i + 1, j)))
						nEgl.add(eg.substring(j + 1));
					i = -1;
				} else {
					i = -1;
				}
			}
		}
		String tmpS1 = null;
		String tmpS2 = null;
		int val;
		/*
		 * Order and remove redundant entries.
		 */
		for(int i = 0; i < nEgl.size(); i++) {
			// The same sort-and-drop pass as in cleanBrokerList, giving ascending, distinct group
			// names.
			for(int j = 0; j < nEgl.size() - i - 1; j++) {
				tmpS1 = nEgl.get(j);
				tmpS2 = nEgl.get(j + 1);
				val = tmpS1.compareTo(tmpS2);
				if(val > 0) {
					nEgl.set(j, tmpS2);
					nEgl.set(j + 1, tmpS1);
				} else if(val == 0) {
					nEgl.remove(j);
					j--;
				}
			}
		}
		return nEgl;
	}
	
	/**
	 * Removes null and empty strings in place. i steps back after each removal because the next
	 * element shifts into position i. The SQL ORDER BY already sorted the list, and removal keeps
	 * that order.
	 */
	private void cleanTransacTypeList(List<String> transacTypeList) {
		for(int i = 0; i < transacTypeList.size(); i++) {
			String transacType = transacTypeList.get(i);
			if((transacType == null) || (transacType.length() == 0)) {
				transacTypeList.remove(i);
				i--;
			}
		}
	}
	
	/**
	 * Converts one topology column into sorted, distinct display strings of the form broker /
	 * group; for example, {BRK/EG}{BRK/EG} yields one entry, BRK / EG. A null column gives an
	 * empty array, which the server sorts treat as an empty name.
	 */
	private String[] formatTransacTopos(String topo) {
		if(topo == null)
			return new String[0];
		List<String> nTopol = new ArrayList<String>();
		int i = topo.indexOf("{");
		int j = 0;
		int k = 0;
		int l = 0;
		while(i >= 0) {
			j = topo.indexOf("/", i + 1);
			k = topo.indexOf("}", i + 1);
			l = topo.indexOf("{", i + 1);
			// Uses the same entry rules as cleanBrokerList. An entry without a slash becomes its
			// remaining text followed by a spaced slash, so {BRK yields BRK / with a trailing
			// space.
			if((j >= 0) && (k > j) && ((l > k) || (l < 0))) {
				String nTopo = new StringBuilder(topo.substring(i + 1, j)).append(" / ").append(topo.substring(j + 1, k)).toString();
				nTopol.add(nTopo);
				i = l;
			} else if(j >= 0) {
				String nTopo = new StringBuilder(topo.substring(i + 1, j)).append(" / ").append(topo.substring(j + 1)).toString();
				nTopol.add(nTopo);
				i = -1;
			} else {
				String nTopo = new StringBuilder(topo.substring(i + 1)).append(" / ").toString();
				nTopol.add(nTopo);
				i = -1;
			}
		}
		String tmpS1 = null;
		String tmpS2 = null;
		int val;
		/*
		 * Order and remove redundant entries.
		 */
		for(i = 0; i < nTopol.size(); i++) {
			// The ascending, duplicate-free result is what the three-argument overload relies on
			// when it walks these arrays with positions that only move forward.
			for(j = 0; j < nTopol.size() - i - 1; j++) {
				tmpS1 = nTopol.get(j);
				tmpS2 = nTopol.get(j + 1);
				val = tmpS1.compareTo(tmpS2);
				if(val > 0) {
					nTopol.set(j, tmpS2);
					nTopol.set(j + 1, tmpS1);
				} else if(val == 0) {
					nTopol.remove(j);
					j--;
				}
			}
		}
		return nTopol.toArray(new String[0]);
	}
	
	/**
	 * Builds the sorted, distinct entries of a third topology column, then removes every entry
	 * that also appears in topoS or topoE. Both arrays must be sorted ascending by
	 * String.compareTo, as the one-argument overload returns them.
	 */
	private String[] formatTransacTopos(String topo, String[] topoS, String[] topoE) {
		if(topo == null)
			return new String[0];
		List<String> nTopol = new ArrayList<String>();
		int i = topo.indexOf("{");
		int j = 0;
		int k = 0;
		int l = 0;
		while(i >= 0) {
			j = topo.indexOf("/", i + 1);
			k = topo.indexOf("}", i + 1);
			l = topo.indexOf("{", i + 1);
			if((j >= 0) && (k > j) && ((l > k) || (l < 0))) {
				String nTopo = new StringBuilder(topo.substring(i + 1, j)).append(" / ").append(topo.substring(j + 1, k)).toString();
				nTopol.add(nTopo);
				i = l;
			} else if(j >= 0) {
				String nTopo = new StringBuilder(topo.substring(i + 1, j)).append(" / ").append(topo.substring(j + 1)).toString();
				nTopol.add(nTopo);
				i = -1;
			} else {
				String nTopo = new StringBuilder(topo.substring(i + 1)).append(" / ").toString();
				nTopol.add(nTopo);
				i = -1;
			}
		}
		String tmpS1 = null;
		String tmpS2 = null;
		int val;
		/*
		 * Order and remove redundant entries.
		 */
		for(i = 0; i < nTopol.size(); i++) {
			for(j = 0; j < nTopol.size() - i - 1; j++) {
				tmpS1 = nTopol.get(j);
				tmpS2 = nTopol.get(j + 1);
				val = tmpS1.compareTo(tmpS2);
				if(val > 0) {
					nTopol.set(j, tmpS2);
					nTopol.set(j + 1, tmpS1);
				} else if(val == 0) {
					nTopol.remove(j);
					j--;
				}
			}
		}
		/*
		 * Remove start and end servers.
		 */
		j = 0;
		// A merge-style removal: j and k only move forward through topoS and topoE, because the
		// entries are ascending too, so each array is scanned once in total. For example, topoS [A
		// / 1], topoE [C / 3] and entries [A / 1, B / 2, C / 3] leave [B / 2].
		k = 0;
		for(i = 0; i < nTopol.size(); i++) {
			String nTopo = nTopol.get(i);
			if(j < topoS.length) {
				while((j < topoS.length) && (topoS[j].compareTo(nTopo) < 0)) j++;
				if((j < topoS.length) && (topoS[j].equals(nTopo))) {
					// After a removal, i steps back so that the element shifted into position i is
					// checked. j is not advanced, and the next, larger entry moves it on when
					// needed.
					nTopol.remove(i);
					i--;
					continue;
				}
			}
			if(k < topoE.length) {
				while((k < topoE.length) && (topoE[k].compareTo(nTopo) < 0)) k++;
				if((k < topoE.length) && (topoE[k].equals(nTopo))) {
					nTopol.remove(i);
					i--;
					continue;
				}
			}
		}
		return nTopol.toArray(new String[0]);
	}
	
	/**
	 * Splits APPL_DATA into the texts between braces; for example, {k1:v1}{k2:v2} yields k1:v1 and
	 * k2:v2. Text before the first brace is ignored, and a null column gives an empty array.
	 * Unlike the topology helpers, this neither sorts nor removes duplicates, so the pairs keep
	 * their stored order.
	 */
	private String[] formatApplData(String data) {
		if(data == null)
			return new String[0];
		List<String> nDatal = new ArrayList<String>();
		int i = data.indexOf("{");
		int j = 0;
		int k = 0;
		while(i >= 0) {
			j = data.indexOf("}", i + 1);
			k = data.indexOf("{", i + 1);
			// An entry is complete when a closing brace exists and no opening brace comes before
			// it. Otherwise the text after the brace becomes the last entry and the scan ends, so
			// {k1:v1 yields k1:v1.
			if((j > 0) && ((k > j) || (k < 0))) {
				String nData = data.substring(i + 1, j);
				nDatal.add(nData);
				i = k;
			} else {
				String nData = data.substring(i + 1);
				nDatal.add(nData);
				i = -1;
			}
		}
		return nDatal.toArray(new String[0]);
	}
	
	/**
	 * The rows were fetched ORDER BY START_TIMESTAMP ASC, so ascending start time is the identity
	 * permutation and needs no comparison.
	 */
	private void sortTransacsByStartTimesAscending(int[] sortedTransacList) {
		int max = sortedTransacList.length;
		for(int i = 0; i < max; i++)
			sortedTransacList[i] = i;
	}
	
	/**
	 * Reverses the query order; with four rows, the permutation becomes 3, 2, 1, 0.
	 */
	private void sortTransacsByStartTimesDescending(int[] sortedTransacList) {
		int max = sortedTransacList.length;
		for(int i = 0; i < max; i++)
			sortedTransacList[i] = max - i - 1;
	}
	
	/**
	 * Sorts the permutation by END_TIMESTAMP. The times are read once per row into
	 * transacEndTimes, and a missing end time counts as Long.MIN_VALUE, so it sorts first. Each
	 * outer pass carries the largest time seen to the end of the unsorted part.
	 */
	private void sortTransacsByEndTimesAscending(int[] sortedTransacList, Object[][] transacList) {
		int max = sortedTransacList.length;
		long[] transacEndTimes = new long[max];
		for(int i = 0; i < max; i++) {
			sortedTransacList[i] = i;
			// sortedTransacList[i] equals i at this point, so transacEndTimes is indexed by row
			// position and stays valid while the permutation is shuffled.
			transacEndTimes[i] = transacList[sortedTransacList[i]][3] == null ? Long.MIN_VALUE : ((Date)transacList[sortedTransacList[i]][3]).getTime();
		}
		for(int i = 0; i < max; i++) {
			long transacEndTime1 = -1;
			for(int j = 1; j < max - i; j++) {
				// Between iterations, transacEndTime1 holds the time at position j - 1, whether or
				// not a swap happened. -1 marks it as not loaded. Any negative time, including the
				// null marker, is simply read again from position j - 1, which gives the same
				// value.
				if(transacEndTime1 < 0) {
					transacEndTime1 = transacEndTimes[sortedTransacList[j - 1]];
				}
				long transacEndTime2 = transacEndTimes[sortedTransacList[j]];
				// Only a strictly larger left value causes a swap, so rows with equal end times
				// keep their start-time order.
				if(transacEndTime1 > transacEndTime2) {
					int temp = sortedTransacList[j - 1];
					sortedTransacList[j - 1] = sortedTransacList[j];
					sortedTransacList[j] = temp;
				} else {
					transacEndTime1 = transacEndTime2;
				}
			}
		}
	}
	
	/**
	 * Mirrors the ascending version with the comparison reversed: later end times come first, and
	 * rows without an end time, at Long.MIN_VALUE, go last.
	 */
	private void sortTransacsByEndTimesDescending(int[] sortedTransacList, Object[][] transacList) {
		int max = sortedTransacList.length;
		long[] transacEndTimes = new long[max];
		for(int i = 0; i < max; i++) {
			sortedTransacList[i] = i;
			transacEndTimes[i] = transacList[sortedTransacList[i]][3] == null ? Long.MIN_VALUE : ((Date)transacList[sortedTransacList[i]][3]).getTime();
		}
		for(int i = 0; i < max; i++) {
			long transacEndTime1 = -1;
			for(int j = 1; j < max - i; j++) {
				if(transacEndTime1 < 0) {
					transacEndTime1 = transacEndTimes[sortedTransacList[j - 1]];
				}
				long transacEndTime2 = transacEndTimes[sortedTransacList[j]];
				if(transacEndTime1 < transacEndTime2) {
					int temp = sortedTransacList[j - 1];
					sortedTransacList[j - 1] = sortedTransacList[j];
					sortedTransacList[j] = temp;
				} else {
					transacEndTime1 = transacEndTime2;
				}
			}
		}
	}
	
	/**
	 * Sorts by STATUS text with String.compareTo. A null status becomes the empty string and so
	 * sorts first. Ties keep start-time order, because only a strictly greater left value causes a
	 * swap.
	 */
	private void sortTransacsByStatusAscending(int[] sortedTransacList, Object[][] transacList) {
		int max = sortedTransacList.length;
		String[] statuses = new String[max];
		for(int i = 0; i < max; i++) {
			sortedTransacList[i] = i;
			statuses[i] = (String)transacList[sortedTransacList[i]][1];
			if(statuses[i] == null)
				statuses[i] = "";
		}
		for(int i = 0; i < max; i++) {
			String status1 = null;
			for(int j = 1; j < max - i; j++) {
				// status1 starts each pass as null and is loaded once. No status stays null after
				// the replacement above, so from then on it carries forward as in the end-time
				// sort.
				if(status1 == null) {
					status1 = statuses[sortedTransacList[j - 1]];
				}
				String status2 = statuses[sortedTransacList[j]];
				if(status1.compareTo(status2) > 0) {
					int temp = sortedTransacList[j - 1];
					sortedTransacList[j - 1] = sortedTransacList[j];
					sortedTransacList[j] = temp;
				} else {
					status1 = status2;
				}
			}
		}
	}
	
	/**
	 * Descending status order: empty statuses go last, and ties keep start-time order.
	 */
	private void sortTransacsByStatusDescending(int[] sortedTransacList, Object[][] transacList) {
		int max = sortedTransacList.length;
		String[] statuses = new String[max];
		for(int i = 0; i < max; i++) {
			sortedTransacList[i] = i;
			statuses[i] = (String)transacList[sortedTransacList[i]][1];
			if(statuses[i] == null)
				statuses[i] = "";
		}
		for(int i = 0; i < max; i++) {
			String status1 = null;
			for(int j = 1; j < max - i; j++) {
				if(status1 == null) {
					status1 = statuses[sortedTransacList[j - 1]];
				}
				String status2 = statuses[sortedTransacList[j]];
				if(status1.compareTo(status2) < 0) {
					int temp = sortedTransacList[j - 1];
					sortedTransacList[j - 1] = sortedTransacList[j];
					sortedTransacList[j] = temp;
				} else {
					status1 = status2;
				}
			}
		}
	}
	
	/**
	 * Sorts by TRANSAC_NAME from slot 4 with the same bubble pass. A missing name sorts as the
	 * empty string, so it comes first.
	 */
	private void sortTransacsByFlowTypesAscending(int[] sortedTransacList, Object[][] transacList) {
		int max = sortedTransacList.length;
		String[] flowTypes = new String[max];
		for(int i = 0; i < max; i++) {
			sortedTransacList[i] = i;
			flowTypes[i] = (String)transacList[sortedTransacList[i]][4];
			if(flowTypes[i] == null)
				flowTypes[i] = "";
		}
		for(int i = 0; i < max; i++) {
			String flowType1 = null;
			for(int j = 1; j < max - i; j++) {
				if(flowType1 == null) {
					flowType1 = flowTypes[sortedTransacList[j - 1]];
				}
				String flowType2 = flowTypes[sortedTransacList[j]];
				if(flowType1.compareTo(flowType2) > 0) {
					int temp = sortedTransacList[j - 1];
					sortedTransacList[j - 1] = sortedTransacList[j];
					sortedTransacList[j] = temp;
				} else {
					flowType1 = flowType2;
				}
			}
		}
	}
	
	/**
	 * Descending flow type order, with ties in start-time order and missing names last.
	 */
	private void sortTransacsByFlowTypesDescending(int[] sortedTransacList, Object[][] transacList) {
		int max = sortedTransacList.length;
		String[] flowTypes = new String[max];
		for(int i = 0; i < max; i++) {
			sortedTransacList[i] = i;
			flowTypes[i] = (String)transacList[sortedTransacList[i]][4];
			if(flowTypes[i] == null)
				flowTypes[i] = "";
		}
		for(int i = 0; i < max; i++) {
			String flowType1 = null;
			for(int j = 1; j < max - i; j++) {
				if(flowType1 == null) {
					flowType1 = flowTypes[sortedTransacList[j - 1]];
				}
				String flowType2 = flowTypes[sortedTransacList[j]];
				if(flowType1.compareTo(flowType2) < 0) {
					int temp = sortedTransacList[j - 1];
					sortedTransacList[j - 1] = sortedTransacList[j];
					sortedTransacList[j] = temp;
				} else {
					flowType1 = flowType2;
				}
			}
		}
	}
	
	/**
	 * Sorts by the first entry of slot 5, the start topology. That array is sorted ascending, so
	 * its first element is the alphabetically smallest broker / group of the row.
	 */
	private void sortTransacsByStartNodesServersAscending(int[] sortedTransacList, Object[][] transacList) {
		int max = sortedTransacList.length;
		String[] startNodesServers = new String[max];
		for(int i = 0; i < max; i++) {
			sortedTransacList[i] = i;
			// An empty array throws ArrayIndexOutOfBoundsException, and a slot of another type
			// throws ClassCastException. Both are caught and leave null, which becomes the empty
			// string.
			try {
				startNodesServers[i] = ((String[])transacList[sortedTransacList[i]][5])[0];
			} catch(Exception e) {}
			if(startNodesServers[i] == null)
				startNodesServers[i] = "";
		}
		for(int i = 0; i < max; i++) {
			String startNodeServer1 = null;
			for(int j = 1; j < max - i; j++) {
				if(startNodeServer1 == null) {
					startNodeServer1 = startNodesServers[sortedTransacList[j - 1]];
				}
				String startNodeServer2 = startNodesServers[sortedTransacList[j]];
				if(startNodeServer1.compareTo(startNodeServer2) > 0) {
					int temp = sortedTransacList[j - 1];
					sortedTransacList[j - 1] = sortedTransacList[j];
					sortedTransacList[j] = temp;
				} else {
					startNodeServer1 = startNodeServer2;
				}
			}
		}
	}
	
	/**
	 * Descending order of the same key; rows without a start entry go last.
	 */
	private void sortTransacsByStartNodesServersDescending(int[] sortedTransacList, Object[][] transacList) {
		int max = sortedTransacList.length;
		String[] startNodesServers = new String[max];
		for(int i = 0; i < max; i++) {
			sortedTransacList[i] = i;
			try {
				startNodesServers[i] = ((String[])transacList[sortedTransacList[i]][5])[0];
			} catch(Exception e) {}
			if(startNodesServers[i] == null)
				startNodesServers[i] = "";
		}
		for(int i = 0; i < max; i++) {
			String startNodeServer1 = null;
			for(int j = 1; j < max - i; j++) {
				if(startNodeServer1 == null) {
					startNodeServer1 = startNodesServers[sortedTransacList[j - 1]];
				}
				String startNodeServer2 = startNodesServers[sortedTransacList[j]];
				if(startNodeServer1.compareTo(startNodeServer2) < 0) {
					int temp = sortedTransacList[j - 1];
					sortedTransacList[j - 1] = sortedTransacList[j];
					sortedTransacList[j] = temp;
				} else {
					startNodeServer1 = startNodeServer2;
				}
			}
		}
	}
	
	/**
	 * Same as the start-server sort, but keyed on slot 6, the end topology entries. Rows without
	 * one sort first.
	 */
	private void sortTransacsByEndNodesServersAscending(int[] sortedTransacList, Object[][] transacList) {
		int max = sortedTransacList.length;
		String[] endNodesServers = new String[max];
		for(int i = 0; i < max; i++) {
			sortedTransacList[i] = i;
			try {
				endNodesServers[i] = ((String[])transacList[sortedTransacList[i]][6])[0];
			} catch(Exception e) {}
			if(endNodesServers[i] == null)
				endNodesServers[i] = "";
		}
		for(int i = 0; i < max; i++) {
			String endNodeServer1 = null;
			for(int j = 1; j < max - i; j++) {
				if(endNodeServer1 == null) {
					endNodeServer1 = endNodesServers[sortedTransacList[j - 1]];
				}
				String endNodeServer2 = endNodesServers[sortedTransacList[j]];
				if(endNodeServer1.compareTo(endNodeServer2) > 0) {
					int temp = sortedTransacList[j - 1];
					sortedTransacList[j - 1] = sortedTransacList[j];
					sortedTransacList[j] = temp;
				} else {
					endNodeServer1 = endNodeServer2;
				}
			}
		}
	}
	
	/**
	 * Descending end-server order; rows without an end entry go last.
	 */
	private void sortTransacsByEndNodesServersDescending(int[] sortedTransacList, Object[][] transacList) {
		int max = sortedTransacList.length;
		String[] endNodesServers = new String[max];
		for(int i = 0; i < max; i++) {
			sortedTransacList[i] = i;
			try {
				endNodesServers[i] = ((String[])transacList[sortedTransacList[i]][6])[0];
			} catch(Exception e) {}
			if(endNodesServers[i] == null)
				endNodesServers[i] = "";
		}
		for(int i = 0; i < max; i++) {
			String endNodeServer1 = null;
			for(int j = 1; j < max - i; j++) {
				if(endNodeServer1 == null) {
					endNodeServer1 = endNodesServers[sortedTransacList[j - 1]];
				}
				String endNodeServer2 = endNodesServers[sortedTransacList[j]];
				if(endNodeServer1.compareTo(endNodeServer2) < 0) {
					int temp = sortedTransacList[j - 1];
					sortedTransacList[j - 1] = sortedTransacList[j];
					sortedTransacList[j] = temp;
				} else {
					endNodeServer1 = endNodeServer2;
				}
			}
		}
	}
	
	/**
	 * Pads a string on the right with zeros to 23 characters; for example, a 19-character input
	 * gets 4 zeros. An input longer than 23 characters makes substring throw
	 * StringIndexOutOfBoundsException.
	 */
	private String rightPadDate(String date) {
		String padString = "00000000000000000000000";
		return new StringBuilder(date).append(padString.substring(date.length())).toString();
	}
	
	/**
	 * Doubles the single quotes of a value put inside an SQL string literal.
	 */
	private static String escapeSql(String value) {
		// A null value is returned as null, so callers can still test for it. Otherwise it's
		// becomes it''s, which the database reads back as the original single quote inside a
		// quoted literal.
		return value == null ? null : value.replace("'", "''");
	}
}
