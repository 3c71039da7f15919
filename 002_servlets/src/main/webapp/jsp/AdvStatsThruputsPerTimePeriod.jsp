<%@ include file="/WEB-INF/jspf/common.jspf" %><%@ include file="/WEB-INF/jspf/stats.jspf" %><%
	String[] periods = (String[]) request.getAttribute("periods");
	String[] series;
	if ("statsThruputs".equals(action)) {
		series = new String[] { labels.getString("total") };
	} else if ("statsThruputsResults".equals(action)) {
		series = new String[] { labels.getString("completed"), labels.getString("inProgress"), labels.getString("failed") };
	} else if ("statsThruputsTranTypes".equals(action)) {
		series = (String[]) request.getAttribute("transacTypeList");
	} else if ("statsThruputsAppData".equals(action)) {
		series = (String[]) request.getAttribute("transacAppDataList");
	} else {
		series = (String[]) request.getAttribute("transacTopoList");
	}
%>
<p><%= labels.getString("interval") %>: <%= h(request.getAttribute("interval")) %></p>
<% if (Boolean.TRUE.equals(session.getAttribute("maxTimeLineNumberReached"))) { %>
<p class="maxTimeLineNumberReached"><%= labels.getString("maxTimeLineNumberReached") %></p>
<% } %>
<table border="1" id="stats">
<tr><th><%= labels.getString("period") %></th><% for (String name : series) { %><th><%= h(name) %></th><% } %></tr>
<% for (int p = 0; p < periods.length; p++) { %>
<tr><td><%= h(periods[p]) %></td><% for (int s = 0; s < series.length; s++) { %><td><%= s < transacNbList.length && p < transacNbList[s].length ? transacNbList[s][p] : 0 %></td><% } %></tr>
<% } %>
</table>
</body>
</html>
