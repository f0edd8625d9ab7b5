<%@ page contentType="text/html; charset=UTF-8" import="mellevex.util.Helper,mellevex.util.JSHelper,mellevex.util.LocalizedMessage" %><%
  // The preview overlay of a Datacall action's setup page (cUser, cList): the setup form's
  // showPreview posts itself into the frame previewFrame (viewobjs0.jsp), hidePreview closes it.
  String list = request.getParameter("cList");
%><HTML><BODY style="margin: 4px;">
<TABLE width="100%" height="100%" cellpadding=0 cellspacing=0>
<TR height="24"><TD><B><%= LocalizedMessage.getSimpleMessage("BUTTON_PREVIEW") %></B> <%= Helper.htmlEncode(list == null ? "" : list) %></TD>
<TD align=right><A HREF="javascript:parent.hidePreview();"><%= JSHelper.getJsLocalizedButton("BUTTON_CLOSE", "BUTTON_CLOSE_PREVIEW_TITLE", false) %></A></TD></TR>
<TR><TD colspan=2><IFRAME name="previewFrame" src="about:blank" width="100%" height="100%" frameborder="0"></IFRAME></TD></TR>
</TABLE>
</BODY></HTML>
