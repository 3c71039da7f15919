/*
 * Drives MonEventLoaderMDB without a container. setUp puts a PostgreSQL data source into its
 * private ds field by reflection and deletes the UT- rows. Each test then builds event XML with
 * event(), wraps it in an ActiveMQ BytesMessage with bytes() and calls onMessage. It reads the
 * stored results back with message() for WMB_MSGS and flowRow() for WMB_BUSTRANS. The eventName
 * takes the form "flow type#event type#event name", and the expected rows show where each part
 * lands.
 */
package adv.mon.mdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.apache.activemq.command.ActiveMQBytesMessage;
import org.apache.activemq.command.ActiveMQTextMessage;
import org.junit.Before;
import org.junit.Test;
import org.postgresql.ds.PGSimpleDataSource;

/**
 * The rules of event loading, through onMessage with real BytesMessages and the PostgreSQL tables.
 */
public class MonEventLoaderMDBTest {
	/**
	 * send appends the time and "Z", so creationTime reads e.g. "2003-04-05T10:00:00.000Z".
	 */
	private static final String DAY = "2003-04-05T";

	private final PGSimpleDataSource dataSource = new PGSimpleDataSource();
	private final MonEventLoaderMDB mdb = new MonEventLoaderMDB();
	/**
	 * Several events share one global transaction id, so this counter gives each message its own
	 * JMS id: "UT-flow-1", "UT-flow-2", and so on.
	 */
	private int messageNb;

	@Before
	public void setUp() throws Exception {
		dataSource.setUrl(System.getProperty("jdbc.url", "jdbc:postgresql://127.0.0.1:5432/advmon"));
		dataSource.setUser("postgres");
		// Nothing injects ds here, so it must be set before the first onMessage.
		Field ds = MonEventLoaderMDB.class.getDeclaredField("ds");
		ds.setAccessible(true);
		ds.set(mdb, dataSource);
		try (Connection c = dataSource.getConnection()) {
			// Only UT- rows are deleted, so each test reads just the rows it wrote, and reruns
			// start from empty flows.
			c.createStatement().executeUpdate("DELETE FROM DB2INST1.WMB_MSGS WHERE GLOBAL_TRANSACTION_ID LIKE 'UT-%'");
			c.createStatement().executeUpdate("DELETE FROM DB2INST1.WMB_BUSTRANS WHERE GLOBAL_TRANSACTION_ID LIKE 'UT-%'");
		}
	}

	@Test
	public void readsTheEventIdentityAndSource() throws Exception {
		send("UT-id1", "Alone", "10:00:00.000", "B1", "E1", "B1.E1.App.Flow", "");
		// A name without "#" lands entirely in EVENT_NAME, with empty flow and event types. The
		// application name is expected to be App for "B1.E1.App.Flow", empty for "E1.App.Flow" and
		// Shop for "B2.E3.Shop.Check".
		send("UT-id2", "ORDER#S", "10:00:00.000", "B1", "E1", "E1.App.Flow", "");
		send("UT-id3", "ORDER#P#Checked", "10:00:00.000", "B2", "E3", "B2.E3.Shop.Check", "");
		assertEquals("[, , Alone, B1/E1, App, Flow, Node, NodeType, out, , 2003-04-05 10:00:00.0]", message("UT-id1").toString());
		assertEquals("[ORDER, S, , B1/E1, , Flow, Node, NodeType, out, , 2003-04-05 10:00:00.0]", message("UT-id2").toString());
		assertEquals("[ORDER, P, Checked, B2/E3, Shop, Flow, Node, NodeType, out, , 2003-04-05 10:00:00.0]", message("UT-id3").toString());
	}

	@Test
	public void gathersSimpleAndComplexApplicationDataWithEscapes() throws Exception {
		// The expected APPL_DATA turns each simpleContent into {name:value} and each leaf of
		// complexContent into {slash-joined path:text}. An empty element such as Flag gives an
		// empty value. Braces and colons inside names and values become &lbrace;, &rbrace; and
		// &#58;, so only the separators stay literal.
		send("UT-data", "T#S#N", "10:00:00.000", "B1", "E1", "", "<wmb:simpleContent wmb:name=\"Id\" wmb:value=\"7\"/>"
				+ "<wmb:simpleContent wmb:name=\"Ref{1}\" wmb:value=\"a:b}\"/>"
				+ "<wmb:complexContent><Doc><Head><No>5</No><Flag/><Kind>x:y</Kind></Head><Text>t</Text></Doc></wmb:complexContent>");
		assertEquals("{Id:7}{Ref&lbrace;1&rbrace;:a&#58;b&rbrace;}{Doc/Head/No:5}{Doc/Head/Flag:}{Doc/Head/Kind:x&#58;y}{Doc/Text:t}",
				message("UT-data").get(9));
	}

	@Test
	public void followsAFlowFromStartThroughAnotherEventToEnd() throws Exception {
		// Traced: the S event sets the start time, IN_IS_S and the data. The P event sets status P
		// and IN_IS_P and replaces the data with {Id:2}. The E event, with empty data, sets the
		// end time and IN_IS_E but keeps {Id:2}.
		send("UT-flow", "T#S#In", "10:00:00.000", "B1", "E1", "", simple("Id", "1"));
		assertEquals("[T, S, 10:00:00, null, {B1/E1}, null, null, {Id:1}]", flow("UT-flow"));
		send("UT-flow", "T#P#Check", "10:00:01.000", "B1", "E2", "", simple("Id", "2"));
		assertEquals("[T, P, 10:00:00, null, {B1/E1}, null, {B1/E2}, {Id:2}]", flow("UT-flow"));
		send("UT-flow", "T#E#Out", "10:00:02.000", "B2", "E1", "", "");
		assertEquals("[T, E, 10:00:00, 10:00:02, {B1/E1}, {B2/E1}, {B1/E2}, {Id:2}]", flow("UT-flow"));
	}

	@Test
	public void keepsTheEndOrFailureWhateverArrivesLater() throws Exception {
		// An end arriving first creates the row with no start. The later S fills the start,
		// IN_IS_S and the data, but status E stays.
		send("UT-end-first", "T#E#Out", "10:00:02.000", "B2", "E1", "", "");
		assertEquals("[T, E, null, 10:00:02, null, {B2/E1}, null, null]", flow("UT-end-first"));
		send("UT-end-first", "T#S#In", "10:00:00.000", "B1", "E1", "", simple("Id", "1"));
		assertEquals("[T, E, 10:00:00, 10:00:02, {B1/E1}, {B2/E1}, null, {Id:1}]", flow("UT-end-first"));

		send("UT-failed", "T#S#In", "10:00:00.000", "B1", "E1", "", "");
		send("UT-failed", "T#F#Fail", "10:00:01.000", "B1", "E2", "", "");
		// A second S at an earlier time moves the start back to 09:59:59 and appends {B1/E3} to
		// IN_IS_S. The P after the F records IN_IS_P but leaves status F. No event carried data,
		// so APPL_DATA stays null.
		send("UT-failed", "T#S#In", "09:59:59.000", "B1", "E3", "", "");
		send("UT-failed", "T#P#Check", "10:00:03.000", "B1", "E4", "", "");
		assertEquals("[T, F, 09:59:59, 10:00:01, {B1/E1}{B1/E3}, {B1/E2}, {B1/E4}, null]", flow("UT-failed"));
	}

	@Test
	public void letsALaterEventSetTheStatusOfAFlowStartedByAnotherEvent() throws Exception {
		// The P event arrives before the S. Status P and data {Id:2} are expected to survive the
		// later S, which supplies only the start time and IN_IS_S.
		send("UT-other-first", "T#P#Check", "10:00:01.000", "B1", "E2", "", simple("Id", "2"));
		send("UT-other-first", "T#S#In", "10:00:00.000", "B1", "E1", "", simple("Id", "1"));
		List<Object> row = flowRow("UT-other-first");
		// Index 3, END_TIMESTAMP, is left out of both sublists and is not checked.
		assertEquals("[T, P, 10:00:00]", row.subList(0, 3).toString());
		assertEquals("[{B1/E1}, null, {B1/E2}, {Id:2}]", row.subList(4, 8).toString());
	}

	@Test
	public void onlyReportsAMessageThatIsNotABytesMessage() throws Exception {
		ActiveMQTextMessage text = new ActiveMQTextMessage();
		text.setText(event("UT-text", "T#S#N", "10:00:00.000", "B1", "E1", "", ""));
		// Neither a TextMessage nor null may throw or store anything; the only check is that no
		// flow row exists.
		mdb.onMessage(text);
		mdb.onMessage(null);
		assertNull(flow("UT-text"));
	}

	@Test
	public void failsSoThatTheHostRedeliversMalformedXmlOrAnUnreadableTime() throws Exception {
		// A truncated document and a time that is not ISO must each make onMessage throw a
		// RuntimeException, so the container redelivers. Both use message id UT-bad.
		for (String data : new String[] { "<wmb:event><wmb:eventIdentity", event("UT-bad-time", "T#S#N", "yesterday", "B1", "E1", "", "") }) {
			try {
				mdb.onMessage(bytes("UT-bad", data));
				fail("no exception for " + data);
			} catch (RuntimeException expected) {
			}
		}
		assertNull(flow("UT-bad-time"));
	}

	private void send(String id, String eventName, String time, String broker, String eg, String uniqueFlowName, String applData) throws Exception {
		// The pre-increment makes the first message number 1.
		mdb.onMessage(bytes(id + "-" + (++messageNb), event(id, eventName, DAY + time + "Z", broker, eg, uniqueFlowName, applData)));
	}

	private static ActiveMQBytesMessage bytes(String messageId, String data) throws Exception {
		ActiveMQBytesMessage message = new ActiveMQBytesMessage();
		message.setJMSMessageID("ID:" + messageId);
		message.writeBytes(data.getBytes(StandardCharsets.UTF_8));
		// reset turns the written message into read-only mode at position zero; without it, JMS
		// would refuse to read the body in onMessage.
		message.reset();
		return message;
	}

	/**
	 * Arguments go into the XML without escaping, so callers pass only values with no quote or
	 * "<".
	 */
	private static String event(String id, String eventName, String time, String broker, String eg, String uniqueFlowName, String applData) {
		return "<wmb:event><wmb:eventPointData><wmb:eventData><wmb:eventIdentity wmb:eventName=\"" + eventName + "\"/>"
				+ "<wmb:eventSequence wmb:creationTime=\"" + time + "\"/><wmb:eventCorrelation wmb:globalTransactionId=\"" + id + "\"/>"
				+ "</wmb:eventData><wmb:messageFlowData><wmb:broker wmb:name=\"" + broker + "\"/><wmb:executionGroup wmb:name=\"" + eg + "\"/>"
				+ "<wmb:messageFlow wmb:name=\"Flow\" wmb:uniqueFlowName=\"" + uniqueFlowName + "\"/>"
				+ "<wmb:node wmb:nodeLabel=\"Node\" wmb:nodeType=\"NodeType\" wmb:terminal=\"out\"/></wmb:messageFlowData></wmb:eventPointData>"
				+ "<wmb:applicationData>" + applData + "</wmb:applicationData></wmb:event>";
	}

	private static String simple(String name, String value) {
		return "<wmb:simpleContent wmb:name=\"" + name + "\" wmb:value=\"" + value + "\"/>";
	}

	/** TRANSAC_NAME to EVENT_TIMESTAMP of the one event of a flow. */
	private List<Object> message(String id) throws Exception {
		try (Connection c = dataSource.getConnection()) {
			PreparedStatement ps = c.prepareStatement("SELECT TRANSAC_NAME,EVENT_TYPE,EVENT_NAME,IN_IS,APPL_NAME,MSGFLOW_NAME,NODE_NAME,NODE_TYPE,TERMINAL_NAME,APPL_DATA,EVENT_TIMESTAMP FROM DB2INST1.WMB_MSGS WHERE GLOBAL_TRANSACTION_ID=?");
			ps.setString(1, id);
			ResultSet rs = ps.executeQuery();
			// A row is expected to exist; callers use this only for ids with a single stored
			// event.
			rs.next();
			List<Object> row = new ArrayList<Object>();
			// The 11 columns come back in SELECT order, from TRANSAC_NAME to EVENT_TIMESTAMP.
			for (int i = 1; i <= 11; i++) {
				row.add(rs.getObject(i));
			}
			return row;
		}
	}

	private String flow(String id) throws Exception {
		List<Object> row = flowRow(id);
		return row == null ? null : row.toString();
	}

	/** The flow's row, times of day only, or null. */
	private List<Object> flowRow(String id) throws Exception {
		try (Connection c = dataSource.getConnection()) {
			PreparedStatement ps = c.prepareStatement("SELECT TRANSAC_NAME,STATUS,START_TIMESTAMP,END_TIMESTAMP,IN_IS_S,IN_IS_E,IN_IS_P,APPL_DATA FROM DB2INST1.WMB_BUSTRANS WHERE GLOBAL_TRANSACTION_ID=?");
			ps.setString(1, id);
			ResultSet rs = ps.executeQuery();
			// No row gives null, which the tests that expect nothing stored assert on.
			if (!rs.next()) {
				return null;
			}
			List<Object> row = new ArrayList<Object>();
			for (int i = 1; i <= 8; i++) {
				Object value = rs.getObject(i);
				// Timestamp.toString gives "yyyy-mm-dd hh:mm:ss.f…", so characters 11 to 19 are
				// the time of day, e.g. "2003-04-05 10:00:00.0" becomes "10:00:00".
				row.add(value instanceof Timestamp ? value.toString().substring(11, 19) : value);
			}
			return row;
		}
	}
}
