<%@ page contentType="text/plain; charset=UTF-8" trimDirectiveWhitespaces="true" import="mellevex.dcprocessing.StudyNotes,mellevex.exception.IMException,mellevex.imsession.IMSession,mellevex.types.IMType,mellevex.types.date.IMTypeDA_TM,mellevex.types.string.IMTypePN,mellevex.util.Helper" %><%
	// ?cStudy=<study>&cNote=<note id>: the note's date, its user's name and its text, read on the
	// study's owner
	new IMSession(request, response, out);
	String id= request.getParameter("cNote");
	try {
		StudyNotes.Note n= StudyNotes.getNote(request.getParameter("cStudy"), id);
		if (n== null)
			throw new IMException("Unknown note: "+id);
		long t= n.getTimestamp().getTime();
		String name= IMTypePN.displayOrdinaryText(n.getUserName());
		out.println(((IMTypeDA_TM)IMType.getTypeFor("DA_TM")).displayTextFromTypes(Helper.longToDate(t), Helper.longToTime(t))+" "+
			(name.length()== 0? "["+n.getUserId()+"]": name));
		out.print(n.getText());
	} catch (Exception e) {
		response.setStatus(HttpServletResponse.SC_NOT_FOUND);
		out.print(e.getMessage());
	}
%>
