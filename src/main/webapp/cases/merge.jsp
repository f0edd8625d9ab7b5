<%@ page contentType="text/html; charset=UTF-8" import="java.util.Arrays,java.util.Vector,mellevex.imsession.IMSession,mellevex.jsputil.MergeStudies,mellevex.util.Helper,mellevex.util.JSHelper,mellevex.util.LocalizedMessage,mellevex.util.MessageBox" %><%
  // The merge page: cGr are the studies; it shows their check and table, and cOp=Merge merges
  // them into the chosen cPrimary.
  IMSession sess = new IMSession(request, response, out);
  String[] gr = sess.imRequest.digUpVals("cGr");
  MergeStudies merge = gr == null ? null : new MergeStudies(new Vector<String>(Arrays.asList(gr)), sess);
  MessageBox box = null;
%><HTML><HEAD><TITLE><%= LocalizedMessage.getSimpleMessage("CASES_MERGE_MERGE_STUDIES") %></TITLE>
<STYLE>
.BgLight { background-color: #f4f4f4; } .BgErrorRow { background-color: #ff9c9c; } .BgContrast { background-color: #e0e0e0; }
.BgShadow { background-color: #ececec; } .Hover { background-color: #ffffe0; border: 1px solid black; padding: 2px; }
.warning { color: #a00000; }
</STYLE></HEAD><BODY>
<%
  if (merge == null || !merge.checkAccessList()) {
    box = new MessageBox(LocalizedMessage.getSimpleMessage("MERGE_ERROR_TITLE"), "60%");
    box.setMessage("<H3>" + Helper.htmlEncode(merge == null ? LocalizedMessage.getSimpleMessage("MERGE_NO_STUDIES") : merge.getErrorMessage()) + "</H3>");
  } else if ("Merge".equals(request.getParameter("cOp")) && request.getParameter("cPrimary") != null) {
    boolean merged = merge.doMerge();
    box = new MessageBox(LocalizedMessage.getSimpleMessage(merged ? "CASES_MERGE_MERGE_STUDIES" : "MERGE_ERROR_TITLE"), "60%");
    box.setMessage("<H3>" + Helper.htmlEncode(merged ? LocalizedMessage.getSimpleMessage("MERGE_STARTED") : merge.getErrorMessage()) + "</H3>");
  } else {
    merge.checkMerge(new Vector<String>(), new Vector<String>());
    if (!merge.printShortcutMessage()) {
%><FORM name="mergeForm" method="post" action="merge.jsp">
<INPUT type="hidden" name="cOp" value="Merge">
<INPUT type="hidden" name="cUser" value="<%= Helper.htmlEncode(sess.regID) %>">
<% for (String s : gr) { %><INPUT type="hidden" name="cGr" value="<%= Helper.htmlEncode(s) %>">
<% }
      merge.printTable(request.getParameter("cOldFilters"), request.getParameter("cPrimary") == null);
      if (merge.getNumberOfProblemStudies() > 0)
        out.println("<P>" + Helper.htmlEncode(LocalizedMessage.getCompoundMessage("MERGE_PROBLEM_COUNT", null, new Object[] { merge.getNumberOfProblemStudies() }, false)) + "</P>");
      if ("Merge".equals(request.getParameter("cOp")))
        out.println("<P CLASS=\"warning\">" + Helper.htmlEncode(LocalizedMessage.getSimpleMessage("MERGE_NO_PRIMARY")) + "</P>");
%><P><LABEL><INPUT type="checkbox" name="cKeepReports" value="true"> <%= Helper.htmlEncode(LocalizedMessage.getSimpleMessage("MERGE_KEEP_REPORTS")) %></LABEL></P>
<A HREF="JavaScript:document.mergeForm.submit();"><%= JSHelper.getJsLocalizedButton("BUTTON_MERGE", "BUTTON_MERGE_TITLE", false) %></A>
</FORM>
<%
      merge.printHoverJS();
    }
  }
  if (box != null)
    box.print(out);
%>
</BODY></HTML>
