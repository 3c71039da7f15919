<%@ include file="/WEB-INF/jspf/common.jspf" %><%@ include file="/WEB-INF/jspf/stats.jspf" %><%
	String[] topoList = (String[]) request.getAttribute("topoList");
	String[] transacTypeList = (String[]) request.getAttribute("transacTypeList");
%>
<table border="1" id="stats">
<tr><th><%= labels.getString("flowType") %></th><% for (String topo : topoList) { %><th><%= h(topo) %></th><% } %></tr>
<% for (int y = 0; y < transacTypeList.length; y++) { %>
<tr><td><%= h(transacTypeList[y]) %></td><% for (int t = 0; t < topoList.length; t++) { %><td><%= t < transacNbList.length && y < transacNbList[t].length ? transacNbList[t][y] : 0 %></td><% } %></tr>
<% } %>
</table>
</body>
</html>
