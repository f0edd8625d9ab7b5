<%@ page contentType="text/html; charset=UTF-8" import="java.util.Vector,mellevex.imsession.IMSession,mellevex.imtables.ArchivesFieldManager,mellevex.imtables.IMFieldManager,mellevex.tables.TableParams,mellevex.util.Helper" %><%
  // The archive listing's field manager for cMode (IMFieldManager.MODE, default EP_ARCHIVES) and
  // cIssuer (LOCAL or REMOTE): its archives, fields and the filter clause of the filters qf_COLID
  // sorted by cSort (a_COLID, d_COLID).
  IMSession sess = new IMSession(request, response, out);
  ArchivesFieldManager fm = new ArchivesFieldManager(IMFieldManager.MODE.valueOf(request.getParameter("cMode") == null ? "EP_ARCHIVES" : request.getParameter("cMode")),
      IMFieldManager.ISSUER.valueOf(request.getParameter("cIssuer") == null ? "LOCAL" : request.getParameter("cIssuer")));
  String sort = request.getParameter("cSort");
  Vector<String> archives = fm.listArchives();
%><HTML><HEAD><TITLE>Archives</TITLE></HEAD><BODY>
<P>Mode <%= fm.getMode() %>, issuer <%= fm.getIssuer() %></P>
<P>Archives: <%= Helper.htmlEncode(archives == null ? "" : String.join(", ", archives)) %> (writable enterprise archive: <%= fm.hasNonReadonlyEPArchive() %>)</P>
<P>Fields: <%= Helper.htmlEncode(String.join(", ", fm.getFields())) %></P>
<P>Filter clause: <CODE><%= Helper.htmlEncode(fm.createFilterClause(new TableParams(sess, null).getFilters(), sort == null ? null : new String[] { sort })) %></CODE></P>
</BODY></HTML>
