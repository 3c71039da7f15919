<%@ include file="/WEB-INF/jspf/common.jspf" %><%
	String index = (String) session.getAttribute("index");
	if (index == null || index.length() < 6) {
		index = "000000";
	}
	char path = index.charAt(0);
	String level = index.substring(1, 3);
	Date startTime = (Date) session.getAttribute("startTime");
	Date endTime = (Date) session.getAttribute("endTime");
	Boolean now = (Boolean) session.getAttribute("now");
%><!DOCTYPE html>
<html>
<head><title><%= labels.getString("title") %></title></head>
<body>
<h1><a href="<%= monitor %>"><%= labels.getString("title") %></a></h1>
<% if (Boolean.TRUE.equals(session.getAttribute("evalVersion"))) { %>
<p class="evalVersion"><%= labels.getString("evalVersion") %></p>
<% } %>
<form action="<%= monitor %>" method="get">
<fieldset><legend><%= labels.getString("context") %></legend>
<%= labels.getString("startTime") %> <input name="startTime" value="<%= startTime == null ? "" : startTime.getTime() %>"> <%= h(startTime) %><br>
<%= labels.getString("endTime") %> <input name="endTime" value="<%= endTime == null ? "" : endTime.getTime() %>"> <%= h(endTime) %><br>
<%= labels.getString("now") %> <select name="now">
<option value="true"<%= Boolean.FALSE.equals(now) ? "" : " selected" %>><%= labels.getString("yes") %></option>
<option value="false"<%= Boolean.FALSE.equals(now) ? " selected" : "" %>><%= labels.getString("no") %></option>
</select><br>
<% for (int n = 1; n <= 3; n++) { %>
<%= labels.getString("appDataName") %> <%= n %> <input name="appDataName<%= n %>" value="<%= h(session.getAttribute("appDataName" + n)) %>">
<%= labels.getString("appDataValue") %> <%= n %> <input name="appDataValue<%= n %>" value="<%= h(session.getAttribute("appDataValue" + n)) %>"><br>
<% } %>
<%= labels.getString("maxTransacPerPage") %> <input name="maxTransacPerPage" value="<%= h(session.getAttribute("maxTransacPerPage")) %>">
<input type="submit" value="<%= labels.getString("apply") %>">
</fieldset>
</form>
<%
	if (index.charAt(4) == '1') {
		/* the event messages of one business flow */
		Object[][] eventMsgList = (Object[][]) session.getAttribute("eventMsgList");
		Integer startTransac = (Integer) session.getAttribute("startTransac");
%>
<h2><%= labels.getString("eventMsgs") %>: <%= h(session.getAttribute("transac")) %></h2>
<p><a href="<%= monitor %>?action=goToTransacs&index=<%= u(index) %>&goToLine=<%= startTransac == null ? 1 : startTransac + 1 %>"><%= labels.getString("back") %></a></p>
<table border="1" id="eventMsgList">
<tr><th><%= labels.getString("msgKey") %></th><th><%= labels.getString("timestamp") %></th><th><%= labels.getString("eventName") %></th><th><%= labels.getString("eventType") %></th><th><%= labels.getString("server") %></th><th><%= labels.getString("applName") %></th><th><%= labels.getString("msgFlow") %></th><th><%= labels.getString("node") %></th><th><%= labels.getString("nodeType") %></th><th><%= labels.getString("terminal") %></th><th><%= labels.getString("appData") %></th></tr>
<% for (Object[] msg : eventMsgList) { %>
<tr><% for (int c = 0; c < 10; c++) { %><td><%= h(msg[c]) %></td><% } %><td><%= lines(msg[10]) %></td></tr>
<% } %>
</table>
<%
	} else if (index.charAt(3) != '0') {
		/* a page of the business flow list */
		Object[][] transacList = (Object[][]) session.getAttribute("transacList");
		int[] sortedTransacList = (int[]) session.getAttribute("sortedTransacList");
		int startTransac = ((Integer) session.getAttribute("startTransac")).intValue();
		int endTransac = ((Integer) session.getAttribute("endTransac")).intValue();
		String base = monitor + "?index=" + u(index) + "&action=";
		char sort = index.charAt(5);
		String[][] columns = { { "status", "4", "5" }, { "start", "0", "1" }, { "end", "2", "3" }, { "flowType", "6", "7" }, { "startServers", "8", "9" }, { "endServers", "a", "b" } };
%>
<h2><%= labels.getString(index.charAt(3) == '2' ? "failedFlows" : "flows") %></h2>
<% if (Boolean.TRUE.equals(session.getAttribute("maxBusFlowLineNumberReached"))) { %>
<p class="maxBusFlowLineNumberReached"><%= java.text.MessageFormat.format(labels.getString("maxBusFlowLineNumberReached"), session.getAttribute("maxBusFlowLineNumber")) %></p>
<% } %>
<table border="1" id="transacList">
<tr><th><%= labels.getString("line") %></th><%
		for (String[] column : columns) {
			String code = column[1].charAt(0) == sort ? column[2] : column[1];
%><th><a href="<%= monitor %>?action=sortTransacs&index=<%= u(index.substring(0, 5) + code) %>"><%= labels.getString(column[0]) %></a></th><% } %><th><%= labels.getString("otherServers") %></th><th><%= labels.getString("appData") %></th></tr>
<%
		for (int i = startTransac; i <= endTransac && i < sortedTransacList.length; i++) {
			Object[] transac = transacList[sortedTransacList[i]];
%>
<tr><td><a href="<%= monitor %>?action=listEventMsgs&index=<%= u(index.substring(0, 4) + "1" + index.substring(5)) %>&transac=<%= u(transac[0]) %>"><%= i + 1 %></a></td><td><%= h(transac[1]) %></td><td><%= h(transac[2]) %></td><td><%= h(transac[3]) %></td><td><%= h(transac[4]) %></td><td><%= lines(transac[5]) %></td><td><%= lines(transac[6]) %></td><td><%= lines(transac[7]) %></td><td><%= lines(transac[8]) %></td></tr>
<% } %>
</table>
<p><a href="<%= base %>firstTransacs"><%= labels.getString("first") %></a>
<a href="<%= base %>previousTransacs"><%= labels.getString("previous") %></a>
<a href="<%= base %>nextTransacs"><%= labels.getString("next") %></a>
<a href="<%= base %>lastTransacs"><%= labels.getString("last") %></a></p>
<form action="<%= monitor %>" method="get"><input type="hidden" name="action" value="goToTransacs"><input type="hidden" name="index" value="<%= h(index) %>">
<%= labels.getString("goToLine") %> <input name="goToLine" size="5"> <input type="submit" value="<%= labels.getString("goToLine") %>"></form>
<form action="<%= stats %>" method="get"><fieldset><legend><%= labels.getString("stats") %></legend>
<input type="hidden" name="index" value="<%= h(index) %>">
<select name="action"><%
		for (String statsAction : new String[] { "statsThruputs", "statsThruputsResults", "statsThruputsTranTypes", "statsThruputsTopos", "statsThruputsTopos2", "statsThruputsAppData", "statsProcTimes", "statsByTopo", "statsByTopo2", "statsByTransacType", "statsByTransacType2" }) {
%><option value="<%= statsAction %>"><%= labels.getString(statsAction) %></option><% } %></select>
<%= labels.getString("interval") %> <select name="interval"><% for (String interval : new String[] { "s", "m", "h", "D", "W", "M", "Y" }) { %><option><%= interval %></option><% } %></select>
<%= labels.getString("appDataName") %> <input name="appDataName" value="<%= h(session.getAttribute("appDataName")) %>">
<input type="submit" value="<%= labels.getString("show") %>"></fieldset></form>
<%
	} else if ((path == '1' && level.equals("00")) || (path == '2' && level.equals("20"))) {
		/* brokers: on the broker path (1) first, on the flow type path (2) after a flow type */
		String[] brokerList = (String[]) session.getAttribute("brokerList");
%>
<h2><%= labels.getString("brokers") %></h2>
<ul id="brokerList">
<% for (String broker : brokerList) { %>
<li><a href="<%= monitor %>?action=listEG&index=<%= path == '1' ? "110000" : "222000" %>&broker=<%= u(broker) %>"><%= h(broker) %></a>:
<a href="<%= monitor %>?action=listTransacs&index=<%= path == '1' ? "100100" : "220100" %>&broker=<%= u(broker) %>"><%= labels.getString("allFlows") %></a>
<a href="<%= monitor %>?action=listTransacs&index=<%= path == '1' ? "100200" : "220200" %>&broker=<%= u(broker) %>"><%= labels.getString("failedFlows") %></a></li>
<% } %>
</ul>
<%
	} else if ((path == '1' && level.equals("10")) || (path == '2' && level.equals("22"))) {
		/* execution groups of the selected broker */
		String[] egList = (String[]) session.getAttribute("egList");
%>
<h2><%= labels.getString("egs") %>: <%= h(session.getAttribute("broker")) %></h2>
<ul id="egList">
<% for (String eg : egList) { %>
<li><% if (path == '1') { %><a href="<%= monitor %>?action=listTransacTypes&index=111000&eg=<%= u(eg) %>"><%= h(eg) %></a><% } else { %><%= h(eg) %><% } %>:
<a href="<%= monitor %>?action=listTransacs&index=<%= path == '1' ? "110100" : "222100" %>&eg=<%= u(eg) %>"><%= labels.getString("allFlows") %></a>
<a href="<%= monitor %>?action=listTransacs&index=<%= path == '1' ? "110200" : "222200" %>&eg=<%= u(eg) %>"><%= labels.getString("failedFlows") %></a></li>
<% } %>
</ul>
<%
	} else if ((path == '1' && level.equals("11")) || (path == '2' && level.equals("00"))) {
		/* business flow types: on the broker path after an execution group, on the flow type path first */
		String[] transacTypeList = (String[]) session.getAttribute("transacTypeList");
%>
<h2><%= labels.getString("transacTypes") %></h2>
<ul id="transacTypeList">
<% for (String transacType : transacTypeList) { %>
<li><% if (path == '2') { %><a href="<%= monitor %>?action=listBrokers&index=220000&transacType=<%= u(transacType) %>"><%= h(transacType) %></a><% } else { %><%= h(transacType) %><% } %>:
<a href="<%= monitor %>?action=listTransacs&index=<%= path == '1' ? "111100" : "200100" %>&transacType=<%= u(transacType) %>"><%= labels.getString("allFlows") %></a>
<a href="<%= monitor %>?action=listTransacs&index=<%= path == '1' ? "111200" : "200200" %>&transacType=<%= u(transacType) %>"><%= labels.getString("failedFlows") %></a></li>
<% } %>
</ul>
<% } else { %>
<ul id="menu">
<li><a href="<%= monitor %>?action=listBrokers&index=100000"><%= labels.getString("brokers") %></a></li>
<li><a href="<%= monitor %>?action=listTransacTypes&index=200000"><%= labels.getString("transacTypes") %></a></li>
<li><a href="<%= monitor %>?action=listTransacs&index=000100"><%= labels.getString("allFlows") %></a></li>
<li><a href="<%= monitor %>?action=listTransacs&index=000200"><%= labels.getString("failedFlows") %></a></li>
</ul>
<% } %>
</body>
</html>
