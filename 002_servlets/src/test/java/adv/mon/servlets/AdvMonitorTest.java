/*
 * Runs AdvMonitor's doGet inside this JVM. fake() builds dynamic proxies of servlet API
 * interfaces, backed by the test's maps and forward list. The servlet gets a PostgreSQL data
 * source through its private ds field and is initialised with a config that answers null to
 * everything. A listBrokers request for one day then shows up as a recorded forward and a
 * brokerList session attribute.
 */
package adv.mon.servlets;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.Test;
import org.postgresql.ds.PGSimpleDataSource;

/**
 * AdvMonitor in this JVM, with no JNDI and no general parameters file: its default settings apply, and the
 * connection's current schema holds the tables.
 */
public class AdvMonitorTest extends WebTestSupport {
	/**
	 * This map is shared by every fake session, so what doGet stores survives the new proxy that
	 * each getSession call returns.
	 */
	private final Map<String, Object> sessionAttributes = new HashMap<String, Object>();
	private final Map<String, Object> contextAttributes = new HashMap<String, Object>();
	/**
	 * Each path passed to getRequestDispatcher is recorded once a method of the dispatcher is
	 * called.
	 */
	private final List<String> forwards = new ArrayList<String>();

	@Test
	public void listsBrokersWithTheDefaultSchemaWhenThereIsNoParametersFile() throws Exception {
		String day = "2003-06-07";
		clearDay(day);
		flow(day + "-A", "T1", "E", day + " 10:00:00", day + " 10:00:01", "{B7/E1}", null, null, null);

		PGSimpleDataSource dataSource = new PGSimpleDataSource();
		dataSource.setUrl(System.getProperty("jdbc.url", "jdbc:postgresql://127.0.0.1:5432/advmon"));
		dataSource.setUser("postgres");
		// PostgreSQL folds the unquoted DB2INST1 to lowercase, so the schema name is set in
		// lowercase.
		dataSource.setCurrentSchema("db2inst1");
		AdvMonitor servlet = new AdvMonitor();
		Field ds = AdvMonitor.class.getDeclaredField("ds");
		ds.setAccessible(true);
		ds.set(servlet, dataSource);
		servlet.init(fake(ServletConfig.class, null, null));

		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("action", "listBrokers");
		parameters.put("index", "100000");
		// startTime and endTime are the epoch milliseconds of the day's bounds in the local zone,
		// as window() builds them.
		parameters.put("startTime", String.valueOf(Timestamp.valueOf(day + " 00:00:00").getTime()));
		parameters.put("endTime", String.valueOf(Timestamp.valueOf(day + " 23:59:59").getTime()));
		parameters.put("now", "false");
		servlet.doGet(fake(HttpServletRequest.class, new HashMap<String, Object>(), parameters), fake(HttpServletResponse.class, null, null));

		assertEquals(Arrays.asList("/jsp/AdvMonitor.jsp"), forwards);
		// B7 exists only in this day's IN_IS_S, so it is the only broker expected.
		assertEquals(Arrays.asList("B7"), Arrays.asList((String[]) sessionAttributes.get("brokerList")));
	}

	/** A servlet API object of this test: attributes in a map, request parameters, and forwards recorded. */
	private <T> T fake(Class<T> type, Map<String, Object> attributes, Map<String, Object> parameters) {
		// One handler serves every interface by method name; any other method returns null.
		// getRequestDispatcher captures args[0], so a forward or any other dispatcher call records
		// that path.
		return type.cast(Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			switch (method.getName()) {
			case "getAttribute":
				return attributes.get(args[0]);
			case "setAttribute":
				return attributes.put((String) args[0], args[1]);
			case "getParameter":
				return parameters.get(args[0]);
			case "getLocale":
				return Locale.ENGLISH;
			case "getSession":
				return fake(HttpSession.class, sessionAttributes, null);
			case "getServletContext":
				return fake(ServletContext.class, contextAttributes, null);
			case "getRequestDispatcher":
				return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { RequestDispatcher.class },
						(dispatcher, forward, request) -> forwards.add((String) args[0]));
			default:
				return null;
			}
		}));
	}
}
