<%@ page trimDirectiveWhitespaces="true" import="java.io.File,java.nio.file.Files,mellevex.imsession.IMEnvBase" %><%
	// /getAttachment?cPath=<path>: a scheduler attachment, the file $ATTACHMENTS/<path> as it is
	File base= new File(IMEnvBase.getEnv("ATTACHMENTS")).getCanonicalFile();
	String path= request.getParameter("cPath");
	File file= new File(base, path== null? "": path).getCanonicalFile();
	if (!file.isFile() || !file.getPath().startsWith(base.getPath()+File.separator)) {
		response.sendError(HttpServletResponse.SC_NOT_FOUND);
		return;
	}
	response.setContentType(application.getMimeType(file.getName()));
	Files.copy(file.toPath(), response.getOutputStream());
%>
