<%@ page contentType="text/html; charset=UTF-8" import="java.io.File,java.nio.file.Files,java.util.Base64,java.util.Collections,java.util.Vector,mellevex.dotcom.multihub.CorrectionTool,mellevex.dotcom.multihub.StudyComparator,mellevex.imsession.IMEnvBase,mellevex.imsession.IMSession,mellevex.util.Helper,mellevex.util.IMLock,mellevex.util.MultipartRequest" %><%
  // The multi-hub correction: the study's objects and ownership move from cSourceHub to
  // cTargetHub, and the study becomes obsolete elsewhere (CorrectionTool, step by step).
  IMSession sess = new IMSession(request, response, out);
  String study = request.getParameter("cStudy");
  String source = request.getParameter("cSourceHub");
  String target = request.getParameter("cTargetHub");
  String user = sess.regID == null ? "" : sess.regID;
%><HTML><HEAD><TITLE>Multi-hub correction</TITLE>
<STYLE> .FontOK { color: green; } .BgShadow { background-color: #ececec; } </STYLE>
<SCRIPT language="JavaScript">
  function changeStyleColor(id, color) { document.getElementById(id).style.color = color; }
  function writeTD(id, html) { document.getElementById(id + 'R').innerHTML = html; }
</SCRIPT></HEAD><BODY><CENTER>
<% if (study == null || source == null || target == null) { %>
<FORM method="post" action="correction.jsp">
<INPUT type="hidden" name="cUser" value="<%= Helper.htmlEncode(user) %>">
<TABLE><TR><TD>Study</TD><TD><INPUT name="cStudy" size="64"></TD></TR>
<TR><TD>Source hub</TD><TD><INPUT name="cSourceHub"></TD></TR>
<TR><TD>Target hub</TD><TD><INPUT name="cTargetHub"></TD></TR></TABLE>
<INPUT type="submit" value="Correct">
</FORM></CENTER></BODY></HTML>
<% return; } %>
<H2><%= Helper.htmlEncode(study) %>: <%= Helper.htmlEncode(source) %> &rarr; <%= Helper.htmlEncode(target) %></H2>
<TABLE BORDER=1 CELLPADDING=5 CELLSPACING=0>
<TR id="lock" style="color: gray"><TD>Locking the study on every hub</TD><TD id="lockR" width="80"></TD></TR>
<TR id="get" style="color: gray"><TD>Getting the objects from <%= Helper.htmlEncode(source) %></TD><TD id="getR"></TD></TR>
<TR id="owner" style="color: gray"><TD>Making <%= Helper.htmlEncode(target) %> the owner</TD><TD id="ownerR"></TD></TR>
<TR id="put" style="color: gray"><TD>Sending the objects to <%= Helper.htmlEncode(target) %></TD><TD id="putR"></TD></TR>
<TR id="obsolete" style="color: gray"><TD>Making the study obsolete elsewhere</TD><TD id="obsoleteR"></TD></TR>
</TABLE><BR>
<%
  String back = "correction.jsp?cUser=" + Helper.URLEncodeUTF8(user);
  String sid = sess._sid;
  File wd = new File(IMEnvBase.getEnv("TMP") + "/correction." + sid);
  wd.mkdirs();
  StudyComparator comp = new StudyComparator(study);

  CorrectionTool.nextStep(out, "lock");
  if (!CorrectionTool.checkResult(out, CorrectionTool.systemLock(comp, sess), back, "lock"))
    return;
  CorrectionTool.nextStep(out, "get");
  if (!CorrectionTool.checkResult(out, CorrectionTool.getObjectsFrom(wd, study, sid, source, true, true, null, sess.regID, target), back, "get"))
    return;
  CorrectionTool.nextStep(out, "owner");
  if (!CorrectionTool.checkResult(out, CorrectionTool.setOwnerTo(sess, target, study), back, "owner"))
    return;
  CorrectionTool.nextStep(out, "put");
  MultipartRequest mr = new MultipartRequest();
  mr.addParam("cSession", sid, 0);
  mr.addParam("cStudy", study, 0);
  mr.addParam("cObjects", Base64.getEncoder().encodeToString(Files.readAllBytes(new File(wd, "objects.tar.gz").toPath())), 0);
  if (!CorrectionTool.checkResult(out, CorrectionTool.putObjectsTo(out, target, sid, mr), back, "put"))
    return;
  CorrectionTool.nextStep(out, "obsolete");
  // the source hub checks that no object came to it since its objects were listed
  if (!CorrectionTool.checkResult(out, CorrectionTool.obsoleteStudy(sess, study, sid, Collections.singleton(source), source, target), back, "obsolete"))
    return;
  // the system lock goes again where the study is kept
  comp.lock(IMLock.StudyLockOper.UNLOCK, sid, false, sess, new Vector());
  Helper.removeDirectoryRecursively(wd.getAbsolutePath());
%>
</CENTER></BODY></HTML>
