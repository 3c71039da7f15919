<%@ include file="/WEB-INF/jspf/common.jspf" %><%
	Throwable exception = (Throwable) request.getAttribute("exception");
%><!DOCTYPE html>
<html>
<head><title><%= labels.getString("error") %></title></head>
<body>
<h1><%= labels.getString("error") %></h1>
<p><%= labels.getString("errorType") %>: <span id="errorType"><%= h(request.getAttribute("errorType")) %></span></p>
<p id="exception"><%= exception == null ? "" : h(exception) %></p>
<p><a href="<%= monitor %>"><%= labels.getString("home") %></a></p>
</body>
</html>
