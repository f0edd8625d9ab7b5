<%@ page contentType="text/plain; charset=UTF-8" trimDirectiveWhitespaces="true" import="java.util.Properties,java.util.Vector,mellevex.imsession.IMSession,mellevex.jsputil.StudyToolbox,mellevex.layout.datasource.ReportDataSource" %><%
	// /reportInterpretation?cStudy=<study>&cIndex=<i>: the text of a report of the study, read on its
	// owner; i>= 0 the i-th own report, -(i+1) the i-th external one
	new IMSession(request, response, out);
	ReportDataSource.DicomReportParts drp= ReportDataSource.parseDRP(null, StudyToolbox.getSourceStudyDB(request.getParameter("cStudy")));
	int i= Integer.parseInt(request.getParameter("cIndex"));
	Vector<Properties> parts= i< 0? drp.m_externals: drp.m_interpretations;
	if (i< 0)
		i= -i-1;
	if (i>= parts.size()) {
		response.sendError(HttpServletResponse.SC_NOT_FOUND);
		return;
	}
%><%= parts.get(i).getProperty("text") %>
