<%@ page contentType="text/html; charset=UTF-8" import="java.io.*,mellevex.imsession.IMSession,mellevex.jsputil.StudyToolbox,mellevex.layout.*,mellevex.layout.datasource.*,mellevex.util.Helper" %><%
	// A layout with an iframe and one <studyElementIterator> that lists a study's attachments,
	// reports or notes: ?cUser=<user>&cStudy=<study>&cElementType=attachments|reports|notes
	IMSession ses= new IMSession(request, response, out);
	String study= request.getParameter("cStudy");
	ses.sessionVariables.setProperty("sourceStudy", StudyToolbox.getSourceStudyDB(study));
	String layout= "<iframe>\n<id>viewer</id>\n</iframe>\n<studyElementIterator>\n<elementType>"+
		Helper.htmlEncode(request.getParameter("cElementType"))+"</elementType>\n<iframe>viewer</iframe>\n<id>elements</id>\n</studyElementIterator>\n";
	LayoutPart root= new LayoutPart(null);
	BufferedReader in= new BufferedReader(new StringReader(layout));
	for (String line; (line= in.readLine())!= null; ) {
		String tag= line.substring(1, line.length()-1);
		if (Iframe.TAG.equals(tag))
			new Iframe(root).parseXML(tag, in);
		else
			new StudyElementIterator(root).parseXML(tag, in);
	}
	StudyElementIterator sei= (StudyElementIterator)root.getDescendant("elements");
	sei.check();
	LayoutDataSource data= new LayoutDataSource(ses, DBLayoutFactory.getDefaultDBLDS(study, "pacsStudy"));
%><html><head><title>Study <%= Helper.htmlEncode(study) %></title>
<script>var textPreviewContent= {}; function initSei(id, vertical) { document.getElementById(id+"_contentPanel").style.overflowY= vertical? "auto": "visible"; }
function showAttachment(url, iframe) { document.getElementById(iframe).src= url; }
function showSrt(study, index, iframe) { showAttachment("/reportInterpretation?cStudy="+encodeURIComponent(study)+"&cIndex="+index, iframe); }
function showNote(study, id, iframe) { showAttachment("/layout/note.jsp?cStudy="+encodeURIComponent(study)+"&cNote="+encodeURIComponent(id), iframe); }
function showTextualPreview(img) {
	var p= document.getElementById("textPreview"), r= img.getBoundingClientRect();
	p.innerHTML= textPreviewContent[img.id] || "";
	p.style.left= (r.right+window.scrollX+4)+"px";
	p.style.top= (r.top+window.scrollY)+"px";
	p.style.display= "block";
}
function hideTextualPreview() { document.getElementById("textPreview").style.display= "none"; }
</script>
</head><body>
<div id="textPreview" style="position:absolute; display:none; background:#ffffe0; border:1px solid gray; padding:4px; pointer-events:none"></div>
<%= sei.getNonXmlEditingHtml("", OperatingMode.VIEW, data, null) %>
<%= ((Iframe)root.getDescendant("viewer")).getNonXmlEditingHtml("", OperatingMode.VIEW, data, null) %>
</body></html>
