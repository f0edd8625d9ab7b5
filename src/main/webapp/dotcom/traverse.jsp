<%@ page contentType="text/plain; charset=UTF-8" trimDirectiveWhitespaces="true"
    import="mellevex.dotcom.DotcomTraversal, mellevex.imsession.IMSession" %><%
  // A traversal sent by a parent hub: cTraversalType names its class, readParams takes the rest.
  IMSession imSession = new IMSession(request, response, out);
  DotcomTraversal dt = DotcomTraversal.createTraversal(imSession);
  if (dt == null) {
    response.sendError(HttpServletResponse.SC_BAD_REQUEST, "No traversal of type " + imSession.getMpRequest().getParameter("cTraversalType"));
    return;
  }
  dt.readParams(imSession);
  out.print(dt.doAndCall(imSession));
%>
