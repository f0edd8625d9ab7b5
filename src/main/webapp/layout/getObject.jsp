<%@ page trimDirectiveWhitespaces="true" import="mellevex.imsession.IMSession,mellevex.jsputil.ViewAttachments" %><%
	// /getObject?cStudy=<study>&cFile=<object>[&cFrameNum=N]: frame N of an image object as a JPEG,
	// without a frame the PDF of an encapsulated PDF; made on the hub that holds the study's files
	new IMSession(request, response, out);
	String frame= request.getParameter("cFrameNum");
	byte[] view= ViewAttachments.rmiGetObjectView(null, request.getParameter("cStudy"), request.getParameter("cFile"), frame== null? null: Integer.valueOf(frame));
	response.setContentType(frame== null? "application/pdf": "image/jpeg");
	response.getOutputStream().write(view);
%>
