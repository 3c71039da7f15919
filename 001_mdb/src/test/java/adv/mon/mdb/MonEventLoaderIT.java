/*
 * Clears the SAMPLE- rows from both tables and sends every file of the events directory, in path
 * order, through EventSender. It then polls the message table until five SAMPLE- rows appear or
 * about a minute passes. Last, it checks the row counts and the three IN_IS columns of two flows.
 * One connection serves the clean-up, the polling and the checks.
 */
package adv.mon.mdb;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;

import org.junit.Test;

import adv.mon.stubs.EventSender;

/**
 * The MDB in the TomEE that the build starts: the sample events, sent by the integration broker's
 * stand-in, fill WMB_MSGS and WMB_BUSTRANS.
 */
public class MonEventLoaderIT {
	/**
	 * The jdbc.url system property wins; otherwise the local PostgreSQL database advmon is used.
	 */
	private static final String JDBC_URL = System.getProperty("jdbc.url", "jdbc:postgresql://127.0.0.1:5432/advmon");

	@Test
	public void storesTheSampleEventsAndTheirBusinessFlows() throws Exception {
		try (Connection c = DriverManager.getConnection(JDBC_URL, "postgres", "")) {
			// Removing SAMPLE- rows left by an earlier run keeps the exact counts below true on
			// reruns.
			c.createStatement().executeUpdate("DELETE FROM DB2INST1.WMB_MSGS WHERE GLOBAL_TRANSACTION_ID LIKE 'SAMPLE-%'");
			c.createStatement().executeUpdate("DELETE FROM DB2INST1.WMB_BUSTRANS WHERE GLOBAL_TRANSACTION_ID LIKE 'SAMPLE-%'");

			File[] files = new File("../stubs/events").listFiles();
			// listFiles gives no fixed order, so sorting by path fixes the order in which the
			// events are sent.
			Arrays.sort(files);
			String[] paths = new String[files.length];
			for (int i = 0; i < files.length; i++) {
				paths[i] = files[i].getPath();
			}
			EventSender.send(EventSender.BROKER_URL_DEFAULT, paths);

			// Up to 120 polls of 500 ms, about 60 s, stopping early once five rows exist; the
			// assertions run whatever count was reached.
			for (int wait = 0; wait < 120 && count(c, "WMB_MSGS") < 5; wait++) {
				Thread.sleep(500);
			}
			assertEquals(5, count(c, "WMB_MSGS"));
			assertEquals(2, count(c, "WMB_BUSTRANS"));
			assertEquals("ORDER E {BRK1/EG1} {BRK2/EG1} {BRK1/EG2}", flow(c, "SAMPLE-ORDER-0001"));
			// getString of a NULL column gives null, which the concatenation prints as "null".
			assertEquals("PAYMENT F {BRK1/EG1} {BRK1/EG2} null", flow(c, "SAMPLE-PAYMENT-0001"));
		}
	}

	private static int count(Connection c, String table) throws Exception {
		// Only SAMPLE- rows are counted, so rows of other tests in the same tables do not change
		// the result.
		ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(*) FROM DB2INST1." + table + " WHERE GLOBAL_TRANSACTION_ID LIKE 'SAMPLE-%'");
		rs.next();
		return rs.getInt(1);
	}

	private static String flow(Connection c, String id) throws Exception {
		PreparedStatement ps = c.prepareStatement("SELECT TRANSAC_NAME,STATUS,IN_IS_S,IN_IS_E,IN_IS_P FROM DB2INST1.WMB_BUSTRANS WHERE GLOBAL_TRANSACTION_ID=?");
		ps.setString(1, id);
		ResultSet rs = ps.executeQuery();
		rs.next();
		return rs.getString(1) + " " + rs.getString(2) + " " + rs.getString(3) + " " + rs.getString(4) + " " + rs.getString(5);
	}
}
