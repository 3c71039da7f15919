package adv.mon.servlets;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers of the web part's integration tests: one browser session against the Jetty that the build
 * starts, and the rows that a test puts into the tables for its own day.
 */
public abstract class WebTestSupport {
	private static final String BASE_URL = System.getProperty("advmon.url", "http://localhost:8090");
	private static final String JDBC_URL = System.getProperty("jdbc.url", "jdbc:postgresql://127.0.0.1:5432/advmon");

	private String cookie;

	/** GET a page of this session, e.g. get("AdvMonitor?action=..."). */
	protected String get(String pathAndQuery) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(BASE_URL + "/" + pathAndQuery).openConnection();
		if (cookie != null) {
			connection.setRequestProperty("Cookie", cookie);
		}
		assertEquals(pathAndQuery, 200, connection.getResponseCode());
		String setCookie = connection.getHeaderField("Set-Cookie");
		if (setCookie != null) {
			cookie = setCookie.split(";")[0];
		}
		try (InputStream in = connection.getInputStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		}
	}

	/** The query that sets the execution context to the whole given day ("yyyy-MM-dd"). */
	protected static String window(String day) {
		return "startTime=" + Timestamp.valueOf(day + " 00:00:00").getTime() + "&endTime="
				+ Timestamp.valueOf(day + " 23:59:59").getTime() + "&now=false";
	}

	/** Remove the flows and events that start on the given day, or whose id starts with it. */
	protected static void clearDay(String day) throws Exception {
		try (Connection c = DriverManager.getConnection(JDBC_URL, "postgres", "")) {
			update(c, "DELETE FROM DB2INST1.WMB_MSGS WHERE GLOBAL_TRANSACTION_ID LIKE ?", day + "%");
			update(c, "DELETE FROM DB2INST1.WMB_BUSTRANS WHERE GLOBAL_TRANSACTION_ID LIKE ? OR CAST(START_TIMESTAMP AS DATE) = CAST(? AS DATE)", day + "%", day);
		}
	}

	/** Insert a business flow; times are "yyyy-MM-dd HH:mm:ss", end may be null. */
	protected static void flow(String id, String type, String status, String start, String end, String inIsS, String inIsE,
			String inIsP, String applData) throws Exception {
		try (Connection c = DriverManager.getConnection(JDBC_URL, "postgres", "")) {
			update(c, "INSERT INTO DB2INST1.WMB_BUSTRANS(GLOBAL_TRANSACTION_ID,TRANSAC_NAME,STATUS,START_TIMESTAMP,END_TIMESTAMP,IN_IS_S,IN_IS_E,IN_IS_P,APPL_DATA) VALUES(?,?,?,?,?,?,?,?,?)",
					id, type, status, Timestamp.valueOf(start), end == null ? null : Timestamp.valueOf(end), inIsS, inIsE, inIsP, applData);
		}
	}

	/** Insert an event message of a flow. */
	protected static void event(String key, String flowId, String type, String name, String time, String topo, String applData)
			throws Exception {
		try (Connection c = DriverManager.getConnection(JDBC_URL, "postgres", "")) {
			update(c, "INSERT INTO DB2INST1.WMB_MSGS(WMB_MSGKEY,GLOBAL_TRANSACTION_ID,EVENT_TYPE,EVENT_NAME,EVENT_TIMESTAMP,IN_IS,APPL_DATA) VALUES(?,?,?,?,?,?,?)",
					key, flowId, type, name, Timestamp.valueOf(time), topo, applData);
		}
	}

	private static void update(Connection c, String sql, Object... values) throws Exception {
		try (PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				ps.setObject(i + 1, values[i]);
			}
			ps.executeUpdate();
		}
	}

	/** The ids of the flows listed on a page, in the order shown. */
	protected static List<String> flowIds(String page) {
		return all(Pattern.compile("action=listEventMsgs[^\"]*transac=([^\"&]+)\""), page);
	}

	/** The rows of the page's table with id "id", each a list of its cells' text. */
	protected static List<List<String>> table(String page, String id) {
		String table = page.substring(page.indexOf("id=\"" + id + "\""));
		table = table.substring(0, table.indexOf("</table>"));
		List<List<String>> rows = new ArrayList<List<String>>();
		for (String row : table.split("<tr>")) {
			List<String> cells = all(Pattern.compile("<t[dh]>(.*?)</t[dh]>"), row);
			if (!cells.isEmpty()) {
				List<String> texts = new ArrayList<String>();
				for (String cell : cells) {
					texts.add(cell.replaceAll("<br>", ",").replaceAll("<[^>]*>", ""));
				}
				rows.add(texts);
			}
		}
		return rows;
	}

	/** The first group of each match of the pattern in the text. */
	protected static List<String> all(Pattern pattern, String text) {
		List<String> found = new ArrayList<String>();
		for (Matcher m = pattern.matcher(text); m.find();) {
			found.add(m.group(1));
		}
		return found;
	}
}
