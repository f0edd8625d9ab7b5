<%@ page trimDirectiveWhitespaces="true" import="java.io.File,java.nio.file.Files,mellevex.dcprocessing.Frame,mellevex.util.RepositoryHandler" %><%
  // An image of a study (f=<study>/<object>_<frame>.<size>.jpg, e.g. the split page's thumbnails),
  // drawn into the study's cache by the renderer's stand-in (Frame) when it is not there yet.
  String f = request.getParameter("f");
  String[] parts = f == null ? new String[0] : f.split("/", -1);
  if (parts.length != 2 || parts[0].length() == 0 || parts[0].equals("..") || parts[1].length() == 0 || parts[1].equals("..")
      || !new File(RepositoryHandler.getLocation(RepositoryHandler.DATA, parts[0])).isDirectory()) {
    response.sendError(HttpServletResponse.SC_NOT_FOUND);
    return;
  }
  RepositoryHandler.createLocation(RepositoryHandler.CACHE, parts[0], false);
  if (!new Frame(f).checkAndCreateImage()) {
    response.sendError(HttpServletResponse.SC_NOT_FOUND);
    return;
  }
  response.setContentType("image/jpeg");
  Files.copy(new File(RepositoryHandler.getLocation(RepositoryHandler.CACHE, parts[0]), parts[1]).toPath(), response.getOutputStream());
%>
