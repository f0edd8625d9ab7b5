<%@ page trimDirectiveWhitespaces="true" import="java.io.File,java.io.InputStream,java.nio.file.Files,java.util.Properties,mellevex.dotcom.Dotcom,mellevex.dotcom.DotcomConfig,mellevex.imsession.IMEnvBase,mellevex.util.Helper" %><%
  // Serves the objects that ObjectGetter.rmiPrepareObjects prepared (TMP/getobjects.<cSession>)
  // to the hub that asks; a hub that is not cSourceHub fetches them from the next hub toward it
  // and passes them on, with that hub's response code and IM_INTERRUPTED when its answer broke off.
  String cmhSession = request.getParameter("cSession");
  String sourceHub = request.getParameter("cSourceHub");
  File file = new File(IMEnvBase.getEnv("TMP") + "/getobjects." + cmhSession, "objects.tar.gz");
  File fwdDir = null;
  if (!DotcomConfig.selfId().equals(sourceHub)) {
    fwdDir = new File(IMEnvBase.getEnv("TMP") + "/getobjects.fwd." + cmhSession + "." + Helper.getCounter());
    fwdDir.mkdirs();
    Properties hdrs = new Properties();
    file = Dotcom.getHttpPage(fwdDir, DotcomConfig.getConfig().getServerNameTowards(sourceHub), "/dotcom/getObjects.jsp",
        "cSession=" + Helper.URLEncodeUTF8(cmhSession) + "&cSourceHub=" + Helper.URLEncodeUTF8(sourceHub), null, hdrs);
    response.setStatus(Integer.parseInt(hdrs.getProperty("HTTP_RESPONSE_CODE")));
    if ("true".equals(hdrs.getProperty("IM_INTERRUPTED")))
      response.setHeader("IM_INTERRUPTED", "true");
  } else if (!file.exists()) {
    response.sendError(HttpServletResponse.SC_NOT_FOUND, "No objects prepared for " + cmhSession);
    return;
  }
  response.setContentType("application/octet-stream");
  response.setHeader("Content-Disposition", "attachment; filename=\"" + file.getName() + "\"");
  response.setContentLengthLong(file.length());
  try (InputStream in = Files.newInputStream(file.toPath())) {
    in.transferTo(response.getOutputStream());
  } finally {
    if (fwdDir != null)
      Helper.removeDirectoryRecursively(fwdDir.getAbsolutePath());
  }
%>
