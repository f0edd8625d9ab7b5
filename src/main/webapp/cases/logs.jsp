<%@ page contentType="text/html; charset=UTF-8" import="mellevex.imsession.IMEnvBase,mellevex.imsession.IMSession,mellevex.imtables.CollectedLogsResult,mellevex.imtables.IMFieldManager,mellevex.tables.Table,mellevex.tables.TableDescriptor,mellevex.tables.TableParams,mellevex.util.Helper,mellevex.util.LocalizedMessage" %><%
  // The operation log of all hubs, merged in time order: qf_0LED=(from)(to)(last minutes) is the
  // time filter (see Helper.shiftLogDTFilter), cFields the fields, cSort a sort (a_COLID, d_COLID);
  // after it the rows go by time (0LED), shown or not.
  IMSession sess = new IMSession(request, response, out);
  TableParams params = new TableParams(sess, new String[] { "0LED", "0LID", "0LAC", "0LLV", "0LUS", "0LST", "0LPN", "0LMS", "0LAI" });
  IMFieldManager fm = new IMFieldManager(IMEnvBase.getEnv("FIELDSTBL"), IMEnvBase.getEnv("TYPESTBL"), new String[] { IMEnvBase.getEnv("OPERLOGTBL") }, new String[0]);
  String sort = request.getParameter("cSort");
  CollectedLogsResult result = new CollectedLogsResult(fm, params, sort == null ? new String[] { "a_0LED" } : new String[] { sort, "a_0LED" }, sess);
  TableDescriptor td = new TableDescriptor("/cases/logs.jsp", true, true, true, true);
  td.setFieldManager(fm);
  td.setResult(result);
%><HTML><HEAD><TITLE>Operation log</TITLE>
<STYLE>.BgLight { background-color: #f4f4f4; } .warning { color: #a00000; }</STYLE></HEAD><BODY>
<FORM method="get" action="logs.jsp">(from)(to)(last minutes):
<INPUT type="text" name="qf_0LED" value="<%= Helper.htmlEncode(sess.imRequest.getProperty("qf_0LED", "()()()")) %>"> <INPUT type="submit" value="OK"></FORM>
<% if (!result.isComplete()) { %><P CLASS="warning"><%= Helper.htmlEncode(LocalizedMessage.getSimpleMessage("LOGS_INCOMPLETE")) %></P><% }
  Table table = new Table(td);
  table.printTableTop(sess);
  table.printTableWithoutPageNavigation(sess);
%></BODY></HTML>
