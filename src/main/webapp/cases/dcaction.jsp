<%@ page contentType="text/html; charset=UTF-8" import="java.text.Format,mellevex.actions.DcAction,mellevex.actions.DcDelete,mellevex.imsession.IMSession,mellevex.util.Helper,mellevex.util.JSHelper,mellevex.util.LocalizedMessage" %><%
  // The shortest start of the data-call server: the setup page of a Datacall action on the
  // user's list (cUser, cList), where cOp Save stores the form in the action's properties, and
  // the server's run of the stored action on a new study of the list (cOp Run, cStudy).
  // DcDelete (Purge) is the one action of this tree.
  IMSession sess = new IMSession(request, response, out);
  DcAction action = new DcDelete();
  String list = request.getParameter("cList");
  String study = request.getParameter("cStudy");
  String op = request.getParameter("cOp");
  if (sess.regID == null || list == null || !sess.hasRight(action.getReqRights())) {
    response.sendError(HttpServletResponse.SC_FORBIDDEN, LocalizedMessage.getSimpleMessage("CASES_DCACTION_NO_RIGHTS"));
    return;
  }
  action.load(sess.regID, list);
  String msg = null;
  try {
    if ("Save".equals(op)) {
      action.saveParamInput(request.getParameterMap(), sess);
      msg = LocalizedMessage.getCompoundMessage("CASES_DCACTION_SAVED", new Format[] {null}, new Object[] {action.getName()}, false);
    } else if ("Run".equals(op) && (study == null || study.trim().length() == 0)) {
      msg = LocalizedMessage.getSimpleMessage("CASES_VIEWOBJS_NO_STUDY");
    } else if ("Run".equals(op)) {
      boolean res = action.runAction(sess, study);
      msg = LocalizedMessage.getCompoundMessage("CASES_DCACTION_RUN", new Format[] {null, null, null}, new Object[] {action.getName(), study, res}, false);
    }
  } catch (Exception e) {
    msg = Helper.htmlEncode(e.toString());
  }
  String title = LocalizedMessage.getCompoundMessage("CASES_DCACTION_TITLE", new Format[] {null, null}, new Object[] {action.getName(), list}, false);
%><HTML><HEAD><TITLE><%= title %></TITLE>
<STYLE>.BgShadow { background-color: #ececec; }</STYLE>
<SCRIPT language="JavaScript">
  function doSubmit(op) { var f = document.getElementById('listopForm'); f.cOp.value = op; f.submit(); }
</SCRIPT>
<% action.printScripts(sess); %>
</HEAD><BODY>
<H3><%= title %></H3>
<P><%= action.getEnableWarning() %></P>
<% if (msg != null) { %><P><B><%= msg %></B></P><% } %>
<FORM id="listopForm" name="listopForm" method="post" action="dcaction.jsp">
<INPUT type="hidden" name="cOp" value="">
<INPUT type="hidden" name="cUser" value="<%= Helper.htmlEncode(sess.regID) %>">
<INPUT type="hidden" name="cList" value="<%= Helper.htmlEncode(list) %>">
<TABLE>
<% action.printParamInput(sess); %>
<TR class=BgShadow><TD align=right><%= LocalizedMessage.getSimpleMessage("CASES_DCACTION_STUDY") %>:</TD>
<TD><INPUT type="text" name="cStudy" size="40" value="<%= Helper.htmlEncode(study == null ? "" : study) %>"></TD></TR>
</TABLE>
<A HREF="javascript:doSubmit('Save');"><%= JSHelper.getJsLocalizedButton("BUTTON_SAVE", "BUTTON_SAVE_DCACTION_TITLE", false) %></A>
<A HREF="javascript:doSubmit('Run');"><%= JSHelper.getJsLocalizedButton("BUTTON_RUN", "BUTTON_RUN_DCACTION_TITLE", false) %></A>
<% action.printExtraButtons(sess); %>
</FORM>
<% action.printMisc(sess); %>
</BODY></HTML>
