<%@ page contentType="text/html;charset=UTF-8" import="net.telbelor.server.Pay,net.telbelor.wdata.HPage,net.telbelor.wdata.SC" %><%
  // Estimate of a subscription and its PayPal purchase form.
  String serv = request.getParameter("serv");
  if (serv == null) serv = SC.dbservice;
  String s = request.getParameter("ms");
  int ms = s == null ? Pay.ms_duration : Integer.parseInt(s);
  s = request.getParameter("in");
  int in = s == null ? 1 : Integer.parseInt(s);
  String order = request.getParameter("order");
  if (order == null) order = Pay.newOrder();
  String user = request.getParameter("user");
  float price = Pay.fs_price;
  if (serv.endsWith("DB")) price += Pay.db_price;
  float sum = price * ms / Pay.ms_duration + Pay.in_price * in;
  String custom = in + "-" + request.getRemoteAddr() + (user == null ? "" : "-" + user);
  String site = "http://" + request.getServerName() + ":" + request.getServerPort() + request.getContextPath();
%><html>
<head>
 <title>Estimate</title>
</head>
<body>
<b>Service:</b> <%= HPage.toHtml(serv) %><br/>
<b>Months:</b> <%= ms %><br/>
<b>Sum:</b> $<%= sum %><br/>
<form action='https://www.paypal.com/cgi-bin/webscr' method='post'>
<input type='hidden' name='cmd' value='_xclick'/>
<input type='hidden' name='business' value='<%= HPage.toHtml(Pay.payee) %>'/>
<input type='hidden' name='item_name' value='<%= HPage.toHtml(serv) %>'/>
<input type='hidden' name='amount' value='<%= sum %>'/>
<input type='hidden' name='currency_code' value='USD'/>
<input type='hidden' name='invoice' value='<%= HPage.toHtml(order) %>'/>
<input type='hidden' name='custom' value='<%= HPage.toHtml(custom) %>'/>
<input type='hidden' name='notify_url' value='<%= site + SC.servletPath %>/paypal'/>
<input type='hidden' name='return' value='<%= site + SC.servletPath %>/menu'/>
<input type='submit' value='Pay'/>
</form>
</body>
</html>
