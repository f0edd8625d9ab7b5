<%@ page trimDirectiveWhitespaces="true" import="mellevex.dotcom.Dotcom,mellevex.dotcom.DotcomConfig,mellevex.dotcom.multihub.PutObjectsThread,mellevex.imsession.IMSession,mellevex.util.MultipartRequest" %><%
  // Receives the objects that PutObjectsThread sends: a hub that is not cEndDevice passes them on
  // toward it, the target stores them and writes TMP/chmput.<cSession>/done.
  IMSession sess = new IMSession(request, response, out);
  MultipartRequest mr = sess.getMpRequest();
  String endDevice = mr.getParameter("cEndDevice");
  if (endDevice != null && !endDevice.equals(DotcomConfig.selfId()))
    out.print(Dotcom.getMultipartHttpPage(DotcomConfig.getConfig().getServerNameTowards(endDevice), "/dotcom/putObjects.jsp", mr, null, null));
  else
    out.print(PutObjectsThread.storeObjects(mr));
%>
