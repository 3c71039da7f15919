/*
 * listFlows puts three flows on DAY, sets the context to that whole day and lists them through
 * AdvMonitor. This leaves the flow list in the session. Each test then requests an AdvStats action
 * in the same session and compares the parsed stats table, whose period labels read dd-MM-yyyy.
 */
package adv.mon.servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The statistics of AdvStats, drawn from the flow list that AdvMonitor leaves in the session.
 */
public class AdvStatsIT extends WebTestSupport {
	private static final String DAY = "2002-03-04";
	/**
	 * This is the single period label expected for the whole-day interval D.
	 */
	private static final String WHOLE_DAY = "04-03-2002 00:00:00 to 04-03-2002 23:59:59";

	/**
	 * A (T1) ends after 2 s, started on B1/E1 and ended on B2/E1; B (T2) failed on B1/E1;
	 * C (T1) still runs on B1/E2, an hour later.
	 */
	private void listFlows() throws Exception {
		clearDay(DAY);
		flow(DAY + "-A", "T1", "E", DAY + " 10:10:00", DAY + " 10:10:02", "{B1/E1}", "{B2/E1}", null, "{Cust:X}");
		flow(DAY + "-B", "T2", "F", DAY + " 10:20:00", DAY + " 10:20:05", "{B1/E1}", "{B1/E1}", null, "{Cust:Y}");
		flow(DAY + "-C", "T1", "S", DAY + " 11:30:00", null, "{B1/E2}", null, null, "{Cust:X}");
		get("AdvMonitor?" + window(DAY));
		get("AdvMonitor?action=listTransacs&index=000100");
	}

	@Test
	public void countsFlowsPerPeriod() throws Exception {
		listFlows();
		// Hourly periods give 25 rows, the header plus 24 hours. Row 11, 10:00 to 11:00, counts A
		// and B; row 12 counts C.
		List<List<String>> rows = table(get("AdvStats?action=statsThruputs&index=000100&interval=h"), "stats");
		assertEquals(25, rows.size());
		assertEquals(Arrays.asList("04-03-2002 10:00:00 to 04-03-2002 11:00:00", "2"), rows.get(11));
		assertEquals(Arrays.asList("04-03-2002 11:00:00 to 04-03-2002 12:00:00", "1"), rows.get(12));
		assertEquals("0", rows.get(13).get(1));
	}

	@Test
	public void countsFlowsPerResult() throws Exception {
		listFlows();
		List<List<String>> rows = table(get("AdvStats?action=statsThruputsResults&index=000100&interval=D"), "stats");
		// Each result counts one flow: A completed, C in progress, B failed.
		assertEquals(Arrays.asList(Arrays.asList("Period", "Completed", "In progress", "Failed"), Arrays.asList(WHOLE_DAY, "1", "1", "1")), rows);
	}

	@Test
	public void countsFlowsPerTypeTopologyAndApplicationData() throws Exception {
		listFlows();
		assertEquals(Arrays.asList(Arrays.asList("Period", "T1", "T2"), Arrays.asList(WHOLE_DAY, "2", "1")),
				table(get("AdvStats?action=statsThruputsTranTypes&index=000100&interval=D"), "stats"));
		// Brokers are counted per flow touching them. A, B and C all start on B1, giving 3; B2
		// counts only A's end. Per topology, B1/E1 counts A and B, B1/E2 counts C, and B2/E1
		// counts A.
		assertEquals(Arrays.asList(Arrays.asList("Period", "B1", "B2"), Arrays.asList(WHOLE_DAY, "3", "1")),
				table(get("AdvStats?action=statsThruputsTopos&index=000100&interval=D"), "stats"));
		assertEquals(Arrays.asList(Arrays.asList("Period", "B1 / E1", "B1 / E2", "B2 / E1"), Arrays.asList(WHOLE_DAY, "2", "1", "1")),
				table(get("AdvStats?action=statsThruputsTopos2&index=000100&interval=D"), "stats"));
		// Flows are counted by their Cust value: X for A and C, Y for B.
		assertEquals(Arrays.asList(Arrays.asList("Period", "X", "Y"), Arrays.asList(WHOLE_DAY, "2", "1")),
				table(get("AdvStats?action=statsThruputsAppData&index=000100&interval=D&appDataName=Cust"), "stats"));
	}

	@Test
	public void measuresProcessingTimesOfCompletedFlows() throws Exception {
		listFlows();
		String page = get("AdvStats?action=statsProcTimes&index=000100&interval=D");
		assertTrue(page.contains("<span id=\"completedFlowsNb\">1</span>"));
		// Only A has status E, so B's 5 s does not count; A's 2 s appear as 2000.0 in all three
		// columns.
		assertEquals(Arrays.asList(WHOLE_DAY, "2000.0", "2000.0", "2000.0"), table(page, "stats").get(1));
	}

	@Test
	public void countsFlowsPerTopologyAndType() throws Exception {
		listFlows();
		// For T1, B1 counts A and C and B2 counts A; for T2, B1 counts B. A pair with no flow
		// shows 0.
		assertEquals(Arrays.asList(Arrays.asList("Topology", "T1", "T2"), Arrays.asList("B1", "2", "1"), Arrays.asList("B2", "1", "0")),
				table(get("AdvStats?action=statsByTopo&index=000100"), "stats"));
		assertEquals(Arrays.asList(Arrays.asList("Topology", "T1", "T2"), Arrays.asList("B1 / E1", "1", "1"), Arrays.asList("B1 / E2", "1", "0"),
				Arrays.asList("B2 / E1", "1", "0")), table(get("AdvStats?action=statsByTopo2&index=000100"), "stats"));
	}

	@Test
	public void countsFlowsPerTypeAndTopology() throws Exception {
		listFlows();
		assertEquals(Arrays.asList(Arrays.asList("Flow type", "B1", "B2"), Arrays.asList("T1", "2", "1"), Arrays.asList("T2", "1", "0")),
				table(get("AdvStats?action=statsByTransacType&index=000100"), "stats"));
		assertEquals(Arrays.asList(Arrays.asList("Flow type", "B1 / E1", "B1 / E2", "B2 / E1"), Arrays.asList("T1", "1", "1", "1"),
				Arrays.asList("T2", "1", "0", "0")), table(get("AdvStats?action=statsByTransacType2&index=000100"), "stats"));
	}

	@Test
	public void matchesAnApplicationDataNameTypedWithEscapedCharacters() throws Exception {
		String day = "2002-03-05";
		clearDay(day);
		// The stored name is the escaped form of "Ref{1}:x". The raw name, URL-encoded, is
		// expected to match only flow 1, so just the V1 column appears and flow 2's plain Ref is
		// left out.
		flow(day + "-1", "T1", "E", day + " 10:00:00", day + " 10:00:01", "{B1/E1}", null, null, "{Ref&lbrace;1&rbrace;&#58;x:V1}");
		flow(day + "-2", "T1", "E", day + " 10:01:00", day + " 10:01:01", "{B1/E1}", null, null, "{Ref:V2}");
		get("AdvMonitor?" + window(day));
		get("AdvMonitor?action=listTransacs&index=000100");
		List<List<String>> rows = table(get("AdvStats?action=statsThruputsAppData&index=000100&interval=D&appDataName="
				+ URLEncoder.encode("Ref{1}:x", "UTF-8")), "stats");
		assertEquals(Arrays.asList("Period", "V1"), rows.get(0));
		assertEquals("1", rows.get(1).get(1));
	}

	@Test
	public void showsTheLoginPageWhenTheSessionHasNoFlowList() throws Exception {
		// A new session has no flow list, so the sessionExpired page is shown.
		assertTrue(get("AdvStats?action=statsThruputs&index=000100").contains("id=\"sessionExpired\""));
	}
}
