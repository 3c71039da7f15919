/*
 * Each test clears its day and inserts rows with WebTestSupport's flow and event. It then sets the
 * execution context with a GET of AdvMonitor and window(day). After that it calls the servlet's
 * actions in one cookie-kept session, pulling ids, names or cells out of the HTML. Order matters:
 * the context request comes before listTransacs. Sorting, paging and listing event messages work
 * on the flow list that listTransacs leaves in the session. A new instance per test starts with no
 * cookie, so each test gets a fresh session.
 */
package adv.mon.servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * The jobs of AdvMonitor, through the servlet and its views in Jetty; each test works on a day of its own.
 */
public class AdvMonitorIT extends WebTestSupport {

	@Test
	public void opensTheMonitor() throws Exception {
		// Without parameters the page shows the start-time field and the four entry links checked
		// below.
		String page = get("AdvMonitor");
		assertTrue(page.contains("class=\"evalVersion\""));
		assertTrue(page.contains("name=\"startTime\""));
		for (String link : new String[] { "action=listBrokers&index=100000", "action=listTransacTypes&index=200000",
				"action=listTransacs&index=000100", "action=listTransacs&index=000200" }) {
			assertTrue(link, page.contains(link));
		}
	}

	@Test
	public void setsTheExecutionContext() throws Exception {
		String day = "2001-01-02";
		clearDay(day);
		// The next day is cleared too, so its Cust:A flow, outside the window, checks that the
		// time filter applies alongside the data filter.
		clearDay("2001-01-03");
		flow(day + "-A1", "T1", "E", day + " 10:00:00", day + " 10:00:01", "{B1/E1}", null, null, "{Cust:A}{Nb:1}");
		flow(day + "-B", "T1", "E", day + " 10:01:00", day + " 10:01:01", "{B1/E1}", null, null, "{Cust:B}");
		flow(day + "-A2", "T1", "E", day + " 10:02:00", day + " 10:02:01", "{B1/E1}", null, null, "{Cust:A}");
		flow("2001-01-03-A", "T1", "E", "2001-01-03 10:00:00", null, "{B1/E1}", null, null, "{Cust:A}");
		get("AdvMonitor?" + window(day) + "&appDataName1=Cust&appDataValue1=A&maxTransacPerPage=1");
		assertEquals(Arrays.asList(day + "-A1"), flowIds(get("AdvMonitor?action=listTransacs&index=000100")));
		assertEquals(Arrays.asList(day + "-A2"), flowIds(get("AdvMonitor?action=nextTransacs&index=000100")));
	}

	@Test
	public void browsesTheBrokerPath() throws Exception {
		String day = "2001-01-04";
		topology(day);
		// With X1 from B1/E1 to B2/E2 and X2 on B1/E2, both brokers are listed, each linking to
		// listEG.
		assertEquals(Arrays.asList("B1", "B2"), names(get("AdvMonitor?action=listBrokers&index=100000"), "listEG"));
		assertEquals(Arrays.asList("E1", "E2"), names(get("AdvMonitor?action=listEG&index=110000&broker=B1"), "listTransacTypes"));
		assertEquals(Arrays.asList("T1"), items(get("AdvMonitor?action=listTransacTypes&index=111000&eg=E1"), "transacTypeList"));
		assertEquals(Arrays.asList(day + "-X1"), flowIds(get("AdvMonitor?action=listTransacs&index=111100&transacType=T1")));
		assertEquals(Arrays.asList(day + "-X2"), flowIds(get("AdvMonitor?action=listTransacs&index=110100&eg=E2")));
		// B2 appears only as X1's end topology, so the broker filter is expected to match IN_IS_E
		// as well as IN_IS_S.
		assertEquals(Arrays.asList(day + "-X1"), flowIds(get("AdvMonitor?action=listTransacs&index=100100&broker=B2")));
	}

	@Test
	public void browsesTheFlowTypePath() throws Exception {
		String day = "2001-01-05";
		topology(day);
		assertEquals(Arrays.asList("T1", "T2"), names(get("AdvMonitor?action=listTransacTypes&index=200000"), "listBrokers"));
		// X1 starts on B1 and ends on B2, so both brokers are listed under T1; under B2, only E2
		// remains.
		assertEquals(Arrays.asList("B1", "B2"), names(get("AdvMonitor?action=listBrokers&index=220000&transacType=T1"), "listEG"));
		assertEquals(Arrays.asList("E2"), items(get("AdvMonitor?action=listEG&index=222000&broker=B2"), "egList"));
		assertEquals(Arrays.asList(day + "-X1"), flowIds(get("AdvMonitor?action=listTransacs&index=222100&eg=E2")));
		assertEquals(Arrays.asList(day + "-X1"), flowIds(get("AdvMonitor?action=listTransacs&index=220100&broker=B1")));
		assertEquals(Arrays.asList(day + "-X2"), flowIds(get("AdvMonitor?action=listTransacs&index=200100&transacType=T2")));
	}

	@Test
	public void listsAllAndFailedFlows() throws Exception {
		String day = "2001-01-06";
		statuses(day);
		// All three flows are listed in start order; the second list holds only flow 1, the one
		// with status F.
		assertEquals(Arrays.asList(day + "-1", day + "-2", day + "-3"), flowIds(get("AdvMonitor?action=listTransacs&index=000100")));
		assertEquals(Arrays.asList(day + "-1"), flowIds(get("AdvMonitor?action=listTransacs&index=000200")));
	}

	@Test
	public void sortsTheFlows() throws Exception {
		String day = "2001-01-07";
		statuses(day);
		get("AdvMonitor?action=listTransacs&index=000100");
		assertEquals(Arrays.asList(day + "-3", day + "-2", day + "-1"), flowIds(get("AdvMonitor?action=sortTransacs&index=000101")));
		assertEquals(Arrays.asList(day + "-2", day + "-1", day + "-3"), flowIds(get("AdvMonitor?action=sortTransacs&index=000104")));
		assertEquals(Arrays.asList(day + "-3", day + "-1", day + "-2"), flowIds(get("AdvMonitor?action=sortTransacs&index=000105")));
	}

	@Test
	public void sortsByEndTimeAFlowStillRunning() throws Exception {
		String day = "2001-01-08";
		statuses(day);
		get("AdvMonitor?action=listTransacs&index=000100");
		// Flow 3 has no end time. It comes before flows 2 and 1 when they run in rising end-time
		// order (10:02 then 10:05) and after them in falling order.
		assertEquals(Arrays.asList(day + "-3", day + "-2", day + "-1"), flowIds(get("AdvMonitor?action=sortTransacs&index=000102")));
		assertEquals(Arrays.asList(day + "-1", day + "-2", day + "-3"), flowIds(get("AdvMonitor?action=sortTransacs&index=000103")));
	}

	@Test
	public void pagesThroughTheFlows() throws Exception {
		String day = "2001-01-09";
		clearDay(day);
		for (int i = 1; i <= 5; i++) {
			// The minute is built as "10:0" + i, which holds only for one-digit i; five flows
			// start one minute apart.
			flow(day + "-" + i, "T1", "E", day + " 10:0" + i + ":00", day + " 10:0" + i + ":01", "{B1/E1}", null, null, null);
		}
		get("AdvMonitor?" + window(day) + "&maxTransacPerPage=2");
		get("AdvMonitor?action=listTransacs&index=000100");
		// Traced with 2 per page: the first page is 1–2, then next gives 3–4 and next again gives
		// 5. Previous returns 3–4 and first gives 1–2. Last gives the final two lines, 4–5, not
		// just 5. goToLine=2 starts at the second line, giving 2–3.
		assertEquals(ids(day, 3, 4), flowIds(get("AdvMonitor?action=nextTransacs&index=000100")));
		assertEquals(ids(day, 5), flowIds(get("AdvMonitor?action=nextTransacs&index=000100")));
		assertEquals(ids(day, 3, 4), flowIds(get("AdvMonitor?action=previousTransacs&index=000100")));
		assertEquals(ids(day, 1, 2), flowIds(get("AdvMonitor?action=firstTransacs&index=000100")));
		assertEquals(ids(day, 4, 5), flowIds(get("AdvMonitor?action=lastTransacs&index=000100")));
		assertEquals(ids(day, 2, 3), flowIds(get("AdvMonitor?action=goToTransacs&index=000100&goToLine=2")));
	}

	@Test
	public void listsTheEventMessagesOfAFlow() throws Exception {
		String day = "2001-01-10";
		clearDay(day);
		flow(day + "-F", "T1", "E", day + " 10:00:00", day + " 10:00:02", "{B1/E1}", "{B1/E2}", null, null);
		// m2 is inserted before m1, and flow G's message is on the same day. The expected rows are
		// ordered by time and exclude G. Row 0 holds the headers.
		event(day + "-m2", day + "-F", "E", "Sent", day + " 10:00:02", "B1/E2", null);
		event(day + "-m1", day + "-F", "S", "Received", day + " 10:00:00", "B1/E1", "{Id:7}{Doc/Name:x}");
		event(day + "-other", day + "-G", "S", "Other", day + " 10:00:01", "B1/E1", null);
		get("AdvMonitor?" + window(day));
		get("AdvMonitor?action=listTransacs&index=000100");
		List<List<String>> rows = table(get("AdvMonitor?action=listEventMsgs&index=000110&transac=" + day + "-F"), "eventMsgList");
		assertEquals(3, rows.size());
		assertEquals(Arrays.asList(day + "-m1", day + " 10:00:00", "Received", "S", "B1 / E1"), rows.get(1).subList(0, 5));
		// table() turns each <br> into a comma and strips the tags, so the data items show as
		// "Id:7,Doc/Name:x".
		assertEquals("Id:7,Doc/Name:x", rows.get(1).get(10));
		assertEquals("Sent", rows.get(2).get(2));
	}

	@Test
	public void showsTheLoginPageWhenTheSessionHasNoFlowList() throws Exception {
		// A fresh session has no flow list, so both a paging action and a topology step show the
		// page with the sessionExpired marker.
		assertTrue(get("AdvMonitor?action=nextTransacs&index=000100").contains("id=\"sessionExpired\""));
		assertTrue(get("AdvMonitor?action=listEG&index=110000&broker=B1").contains("id=\"sessionExpired\""));
	}

	@Test
	public void listsAtMost30FlowsInTheEvaluationVersion() throws Exception {
		String day = "2001-01-11";
		clearDay(day);
		for (int i = 10; i < 41; i++) {
			// i runs from 10 to 40, making 31 flows with two-digit minutes. The page size of 100
			// leaves the cut at 30 as the only limit, and the latest flow, 40, is the one expected
			// to drop.
			flow(day + "-" + i, "T1", "E", day + " 10:" + i + ":00", day + " 10:" + i + ":01", "{B1/E1}", null, null, null);
		}
		get("AdvMonitor?" + window(day) + "&maxTransacPerPage=100");
		String page = get("AdvMonitor?action=listTransacs&index=000100");
		assertEquals(30, flowIds(page).size());
		assertFalse(flowIds(page).contains(day + "-40"));
		assertTrue(page.contains("class=\"maxBusFlowLineNumberReached\""));
		assertTrue(page.contains("cut at 30 lines"));
	}

	/** X1 (T1) starts on B1/E1 and ends on B2/E2; X2 (T2) runs on B1/E2. */
	private void topology(String day) throws Exception {
		clearDay(day);
		flow(day + "-X1", "T1", "E", day + " 10:00:00", day + " 10:00:01", "{B1/E1}", "{B2/E2}", null, null);
		// X2 still runs: status S and no end time.
		flow(day + "-X2", "T2", "S", day + " 10:01:00", null, "{B1/E2}", null, null, null);
		get("AdvMonitor?" + window(day));
	}

	/** Flows 1 (F, ends last), 2 (E, ends first) and 3 (S, still running), started in that order. */
	private void statuses(String day) throws Exception {
		clearDay(day);
		flow(day + "-1", "T1", "F", day + " 10:00:00", day + " 10:05:00", "{B1/E1}", "{B1/E1}", null, null);
		flow(day + "-2", "T1", "E", day + " 10:01:00", day + " 10:02:00", "{B1/E1}", "{B1/E1}", null, null);
		flow(day + "-3", "T1", "S", day + " 10:02:00", null, "{B1/E1}", null, null, null);
		get("AdvMonitor?" + window(day));
	}

	private static List<String> ids(String day, int... numbers) {
		// E.g. ids("2001-01-09", 3, 4) gives ["2001-01-09-3", "2001-01-09-4"].
		String[] ids = new String[numbers.length];
		for (int i = 0; i < numbers.length; i++) {
			ids[i] = day + "-" + numbers[i];
		}
		return Arrays.asList(ids);
	}

	/** The names that a list page links to the given action. */
	private static List<String> names(String page, String action) {
		// This captures the text of each anchor whose href contains "action=" plus the given
		// action and "&".
		return all(Pattern.compile("action=" + action + "&[^\"]*\">([^<]*)</a>"), page);
	}

	/** The names of the items of the list with the given id. */
	private static List<String> items(String page, String id) {
		// The search runs from the element with that id up to the first "</ul>" of the page, and
		// takes each <li> text before its first colon.
		return all(Pattern.compile("<li>([^<:]*):"), page.substring(page.indexOf("id=\"" + id + "\""), page.indexOf("</ul>")));
	}
}
