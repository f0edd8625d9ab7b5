<%@ page contentType="text/html; charset=UTF-8" import="com.erad.rmisubstitute.param.RmiLockResult,mellevex.exception.IMCommonGUIException,mellevex.imsession.IMSession,mellevex.jsputil.Splitter,mellevex.util.Helper,mellevex.util.IMLock,mellevex.util.LocalizedMessage" %><%
  // The split page: cOp Save/Clear store the new studies' choices, Confirm shows them, Split splits.
  IMSession sess = new IMSession(request, response, out);
  Splitter splitter = new Splitter(request, "cases");
%><HTML><HEAD><TITLE><%= LocalizedMessage.getSimpleMessage("BUTTON_SPLIT") %></TITLE>
<STYLE>
.BgPastel1 { background-color: #cfe8ff; } .BgPastel2 { background-color: #d8f5c8; } .BgPastel3 { background-color: #fff1b8; }
.BgPastel4 { background-color: #f3d6f5; } .BgPastel5 { background-color: #ffdcc2; } .BgLight { background-color: #f4f4f4; }
.BgErrorRow { background-color: #ff9c9c; } .BgContrast { background-color: #e0e0e0; } .BgShadow { background-color: #ececec; }
.Hover { position: absolute; background-color: #ffffe0; border: 1px solid black; padding: 2px; }
</STYLE>
<SCRIPT language="JavaScript">
  function doSubmit(form, op) { form.cOp.value = op; form.submit(); }
  function FullWindow_(study, fname, frame, dfname, cols, rows) { if (frame != '0') window.open('frame.jsp?f=' + study + '/' + fname + '_' + frame + '.jpg', dfname); }
  function showFOB(id, e, text) { var d = document.getElementById(id); d.innerHTML = text; d.style.left = (e.pageX + 10) + 'px'; d.style.top = (e.pageY + 10) + 'px'; d.style.display = 'block'; }
  function hideFOB(id) { document.getElementById(id).style.display = 'none'; }
</SCRIPT></HEAD><BODY>
<FORM name="splitform" method="post" action="split.jsp">
<INPUT type="hidden" name="cOp" value="">
<INPUT type="hidden" name="cStudy" value="<%= Helper.htmlEncode(splitter.getStudy()) %>">
<INPUT type="hidden" name="cUser" value="<%= Helper.htmlEncode(sess.regID) %>">
<% if (splitter.getBack() != null) { %><INPUT type="hidden" name="cBack" value="<%= Helper.htmlEncode(splitter.getBack()) %>"><% } %>
<% if (splitter.isIface()) { %><INPUT type="hidden" name="cIface" value="<%= Helper.htmlEncode(splitter.getIfaceMode()) %>"><% } %>
<%
  try {
    RmiLockResult locked = splitter.isStudyLocked(sess);
    if (locked != null) {
      out.println(splitter.getPrintableMessageBox(LocalizedMessage.getSimpleMessage("CASES_SPLIT_ERROR"),
          IMLock.getLockerMessage(IMLock.lockResToHeaders(locked, null)), splitter.getButtonsIfNecessary()));
    } else {
      splitter.save(out);
      splitter.load();
      if (splitter.doSplit(sess)) {
        out.println(splitter.getPrintableMessageBox(LocalizedMessage.getSimpleMessage("BUTTON_SPLIT"),
            LocalizedMessage.getSimpleMessage("CASES_SPLIT_STARTED"), splitter.getButtonsIfNecessary()));
      } else {
        splitter.checkSplit();
        splitter.printJSFunction(sess);
        splitter.printHeaderTable(sess, "BgLight");
        splitter.display(out);
      }
    }
  } catch (IMCommonGUIException e) {
    out.println(e.getPrintable());
  }
%>
</FORM></BODY></HTML>
