<%@ page contentType="text/html; charset=UTF-8" import="java.util.Properties,mellevex.actions.DcDelete,mellevex.imsession.IMSession,mellevex.util.Helper,mellevex.util.LocalizedMessage" %><%
  // The preview of a purge in the overlay's frame previewFrame: the objects of the study cStudy
  // that the posted filters of the setup form (cFilter_<field>) select, as the purge removes them.
  IMSession sess = new IMSession(request, response, out);
  Properties filters = DcDelete.getObjectFilters(request.getParameterMap());
  String study = request.getParameter("cStudy");
%><HTML><HEAD><STYLE>.BgShadow { background-color: #ececec; }</STYLE></HEAD><BODY>
<%
  if (study == null || study.trim().length() == 0) {
    out.println(LocalizedMessage.getSimpleMessage("CASES_VIEWOBJS_NO_STUDY"));
  } else if (filters.isEmpty()) {
    out.println(LocalizedMessage.getSimpleMessage("CASES_VIEWOBJS_EMPTY_FILTER"));
  } else {
    try {
      DcDelete.rmiGetPreviewImages(null, filters, study.trim(), sess.regID).print(out);
    } catch (Exception e) {
      out.println(Helper.htmlEncode(e.toString()));
    }
  }
%>
</BODY></HTML>
