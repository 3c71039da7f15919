<%@ include file="/WEB-INF/jspf/common.jspf" %><!DOCTYPE html>
<html>
<head><title><%= labels.getString("title") %></title></head>
<body>
<h1><%= labels.getString("title") %></h1>
<% if (Boolean.TRUE.equals(request.getAttribute("sessionExpired"))) { %>
<p id="sessionExpired"><%= labels.getString("sessionExpired") %></p>
<% } %>
<p><a href="<%= monitor %>"><%= labels.getString("restart") %></a></p>
</body>
</html>
