<%@ include file="/WEB-INF/jspf/common.jspf" %><%@ include file="/WEB-INF/jspf/stats.jspf" %><%
	String[] topoList = (String[]) request.getAttribute("topoList");
	String[] transacTypeList = (String[]) request.getAttribute("transacTypeList");
%>
<table border="1" id="stats">
<tr><th><%= labels.getString("topology") %></th><% for (String transacType : transacTypeList) { %><th><%= h(transacType) %></th><% } %></tr>
<% for (int t = 0; t < topoList.length; t++) { %>
<tr><td><%= h(topoList[t]) %></td><% for (int y = 0; y < transacTypeList.length; y++) { %><td><%= y < transacNbList.length && t < transacNbList[y].length ? transacNbList[y][t] : 0 %></td><% } %></tr>
<% } %>
</table>
</body>
</html>
