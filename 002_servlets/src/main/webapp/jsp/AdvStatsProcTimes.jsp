<%@ include file="/WEB-INF/jspf/common.jspf" %><%@ include file="/WEB-INF/jspf/stats.jspf" %><%
	String[] periods = (String[]) request.getAttribute("periods");
	float[][] times = { (float[]) request.getAttribute("aveProcTimes"), (float[]) request.getAttribute("minProcTimes"), (float[]) request.getAttribute("maxProcTimes") };
%>
<p><%= labels.getString("interval") %>: <%= h(request.getAttribute("interval")) %></p>
<p><%= labels.getString("completedFlowsNb") %>: <span id="completedFlowsNb"><%= h(request.getAttribute("completedFlowsNb")) %></span></p>
<table border="1" id="stats">
<tr><th><%= labels.getString("period") %></th><th><%= labels.getString("aveProcTime") %></th><th><%= labels.getString("minProcTime") %></th><th><%= labels.getString("maxProcTime") %></th></tr>
<% for (int p = 0; p < periods.length; p++) { %>
<tr><td><%= h(periods[p]) %></td><% for (float[] time : times) { %><td><%= p < time.length ? String.valueOf(time[p]) : "" %></td><% } %></tr>
<% } %>
</table>
</body>
</html>
