/*
 * Renders a layout part that shows one study's attachments, reports or notes as a panel of
 * clickable thumbnails or note boxes that open in a named iframe. The elementType property chooses
 * the branch, and the iframe property must name an Iframe elsewhere in the layout; check()
 * enforces both. getNonXmlEditingHtml builds the HTML, gathers the hover-preview texts into a map
 * keyed by element id, and finishes with a script that registers those texts and calls initSei.
 * The XML and properties-form methods delegate to the base class with this part's tag and property
 * tables.
 */
package mellevex.layout;

import mellevex.dcprocessing.StudyNotes;
import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.jsputil.AttachmentManager;
import mellevex.jsputil.ViewAttachments;
import mellevex.layout.datasource.DBLayoutFactory;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.ReportDataSource;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.types.IMType;
import mellevex.types.date.IMTypeDA_TM;
import mellevex.types.string.IMTypePN;
import mellevex.util.Helper;
import mellevex.util.ValTokenizer;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

public class StudyElementIterator extends ChildlessLayoutPart {
	public static final String TAG= "studyElementIterator";
	private static final String ELEMENTTYPE= "elementType";
	private static final String REPORTELEMENT= "reports";
	private static final String ATTACHMENTELEMENT= "attachments";
	private static final String NOTEELEMENT= "notes";
	public static final String IFRAME= "iframe";
	/**
	 * Allowed properties: elementType maps to its list of three values, the others to an empty
	 * string; PROPSLIST keeps the order in which they were added, for the properties form.
	 */
	private static final Map<String,Object> VALIDPROPS;
	private static final List<String> PROPSLIST= new ArrayList<String>();
	/**
	 * Only the notes type lays out vertically; rendering uses the same test to pick the notes
	 * branch and the notesPanel class.
	 */
	public boolean isVertical() {
		return NOTEELEMENT.equals(getProperty(ELEMENTTYPE, ""));
	}
	static {
		VALIDPROPS= new HashMap<String,Object>();
		List<String> vec= new Vector<String>();
		vec.add(ATTACHMENTELEMENT);
		vec.add(NOTEELEMENT);
		vec.add(REPORTELEMENT);
		VALIDPROPS.put(ELEMENTTYPE, vec);
		PROPSLIST.add(ELEMENTTYPE);
		VALIDPROPS.put(IFRAME, "");
		PROPSLIST.add(IFRAME);
		VALIDPROPS.put("styleClass", "");
		PROPSLIST.add("styleClass");
		VALIDPROPS.put("id", "");
		PROPSLIST.add("id");
	}
	/**
	 * Fails unless iframe names an Iframe found from the layout root and elementType is set; any
	 * other non-empty elementType passes here and renders as a placeholder.
	 */
	public void check() throws IMException {
		super.check();
		String iframe= getProperty(IFRAME, "");
		if ("".equals(iframe))
			throw new IMException("A required property is not filled: "+IFRAME);
		LayoutPart iteratorRef= getRoot().getDescendant(iframe);
		if (iteratorRef== null || !(iteratorRef instanceof Iframe))
			throw new IMException("Invalid Iframe reference: "+iframe);
		String elType= getProperty(ELEMENTTYPE, "");
		if ("".equals(elType))
			throw new IMException("A required property is not filled: "+ELEMENTTYPE);
	}
	public StudyElementIterator(LayoutPart parent) {
		super(parent, VALIDPROPS);
	}
	public String getNonXmlEditingHtml(String prefix, OperatingMode mode, LayoutDataSource data, String parentID) {
		StringBuilder s= new StringBuilder();
		String elemType= getProperty(ELEMENTTYPE, "");
		boolean vertical= NOTEELEMENT.equals(elemType);
		String styleClass= getProperty("styleClass");
		// A non-empty class gets a leading space so it can follow the fixed panel class inside one
		// class attribute.
		if (styleClass!= null && styleClass.length()>0)
			styleClass= " "+styleClass;
		else
			styleClass= "";

		s.append("<table cellspacing=0 cellpadding=0 class='iteratorWrapperTable'><tr><td>");
		s.append("<div class='"+(vertical?"notesPanel":"iteratorPanel")+styleClass+"' id='"+getID()+"_contentPanel'>");
		String study= (String)data.getValue(new FieldPointer(DBLayoutFactory.studyTable, "SYUI"));
		String iframe= getProperty(IFRAME, "");
		Map<String, String> noteTexts= new HashMap<String, String>();
		int sameHost= data.getSession().httpx_host.equals(data.getSession().https_host)?1:0;
		String sls= "erad"+(sameHost==1?"s":"")+"://"+data.getSession().httpx_host.substring(sameHost==1?8:7);
		// Counts the emitted elements across the branch, so each gets a distinct id of the form
		// <id>_element<n>.
		int nLink= 0;
		if (ATTACHMENTELEMENT.equals(elemType)) {
			try {
				ViewAttachments va= ViewAttachments.createAndCollectVA(data.getSession(), study, AttachmentManager.LOCATION.PATIENTFOLDER);
				// Hidden views are appended to the visible list here, so this panel shows both
				// kinds, hidden ones after visible ones.
				Vector vec= va.getVisibleViews();
				vec.addAll(va.getHiddenViews());
				if (vec.size()==0)
					s.append("	There are no attachments for this study.\n");
				else {
					for (Iterator it= vec.iterator(); it.hasNext(); ) {
						ViewAttachments.AttachmentView curr= (ViewAttachments.AttachmentView)it.next();
						String sopiuid= curr.getSOPIUID();
						String imgSrc= "";
						String url;
						// Scheduler views have no SOP instance UID; PACS views link by UID, and
						// JPEG frames also pass their frame number.
						if (sopiuid== null) {
							url= "/schedulerAttachment?cStudy="+study+"&url="+Helper.URLEncode(curr.getURL());
						}
						else if (curr instanceof ViewAttachments.JpegView)
							url= "/pacsImageAttachment?cStudy="+study+"&cSopiuid="+curr.getSOPIUID()+
								"&cFrameNum="+((ViewAttachments.JpegView)curr).m_frameNum+"&url="+Helper.URLEncode(curr.getURL());
						else
							url= "/pacsPdfAttachment?cStudy="+study+"&cSopiuid="+curr.getSOPIUID()+"&url="+Helper.URLEncode(curr.getURL());
						s.append("<a onclick=\"return false;\" id='"+getID()+"_element"+(nLink++)+"' ");
						// For Internet Explorer the link goes in the drag data instead of href;
						// both forms prefix the custom-scheme host.
						if (data.getSession().bIsMSIE)
							s.append("href=\"#\" ondragstart=\"event.dataTransfer.setData('Text', '"+sls+url+"' )\">");
						else
							s.append("href=\""+sls+url+"\" )\">");
						s.append(curr.getThumbnailImage(iframe));
						s.append(" </a>\n");
					}
				}
			} catch (Throwable t) {
				// Any failure keeps the markup built so far and adds a message, with the error
				// text hidden in an HTML comment.
				s.append("	An error occured while collecting attachments.");
				s.append("\n<!--"+Helper.toString(t)+"-->\n");
			}
		}
		else if (REPORTELEMENT.equals(elemType)) {
			try {
				// Reports are read for the session's sourceStudy variable, while the links carry
				// the page's study.
				String sourceStudy= data.getSession().sessionVariables.getProperty("sourceStudy");
				ReportDataSource.DicomReportParts drp= ReportDataSource.parseDRP(null, sourceStudy);
				if (drp.m_interpretations.size()== 0 && drp.m_externals.size()== 0)
					s.append("	There is no report for this study.\n");
				else {
					// Interpretations use indexes from 0 upward; each text goes into noteTexts for
					// the hover preview.
					for (int i= 0; i< drp.m_interpretations.size();i++) {
						Properties interpretation= drp.m_interpretations.get(i);
						String interpID= interpretation.getProperty("intid");
						String interpText= interpretation.getProperty("text");
						String textID= "srtDoc_Icon_"+interpID;
						noteTexts.put(textID, interpText);
						String url= "/reportInterpretation?cStudy="+study+"&cIndex="+i;
						s.append("<a onclick=\"return false;\" id='"+getID()+"_element"+(nLink++)+"' ");
						if (data.getSession().bIsMSIE)
							s.append("href=\"#\" ondragstart=\"event.dataTransfer.setData('Text', '"+sls+url+"' )\">");
						else
							s.append("href=\""+sls+url+"\" )\">");

						boolean srtLocked= false;
						String figdata= interpretation.getProperty("figure");
						// Any line of the figure data that starts with ID switches the icon to the
						// locked one.
						if (figdata!= null) {
							ValTokenizer figures= new ValTokenizer(figdata, '\n');
							while (figures.hasMoreTokens()) {
								String token= figures.nextToken();
								if (token.startsWith("ID")) {
									srtLocked= true;
									break;
								}
							}
						}
						s.append(" <IMG src=\"/art/img/"+ (srtLocked?"locked_":"") +"report_icon.png\" class='thumbimage2' id=\"" + textID + "\"");
						s.append(" onclick=\"showSrt( '" +sourceStudy+ "', '" + i + "', '"+iframe+"')\"");
						s.append(" onmouseover=\"showTextualPreview( this )\"");
						s.append(" onmouseout=\"hideTextualPreview()\"");
						s.append("></a>\n");
					}
					// External reports use negative indexes, -(i+1), so i = 0 and 1 become -1 and
					// -2 and never clash with interpretation indexes; the onclick computes the
					// same value.
					for (int i= 0; i< drp.m_externals.size(); i++)	{
						Properties external= drp.m_externals.get(i);
						String externalText= external.getProperty("text");
						String textID= "srExt_Icon_"+i;
						noteTexts.put(textID, externalText);

						String url= "/reportInterpretation?cStudy="+study+"&cIndex="+-(i+1);
						s.append("<a onclick=\"return false;\" id='"+getID()+"_element"+(nLink++)+"' ");
						if (data.getSession().bIsMSIE)
							s.append("href=\"#\" ondragstart=\"event.dataTransfer.setData('Text', '"+sls+url+"' )\">");
						else
							s.append("href=\""+sls+url+"\" )\">");
						s.append(" <IMG src=\"/cases/art/srExt.gif\" class='thumbimage' id=\"" + textID + "\"");
						s.append(" onclick=\"showSrt( '" +sourceStudy+ "', '" + (-i*1-1) + "', '"+iframe+"')\"");
						s.append(" onmouseover=\"showTextualPreview( this )\"");
						s.append(" onmouseout=\"hideTextualPreview()\"");
						s.append("></a>\n");
					}
				}
			} catch (Throwable t) {
				s.append("	An error occured while reading report.");
				s.append("\n<!--"+Helper.toString(t)+"-->\n");
			}
		}
		else if (vertical) {
			try {
				// Iterates from the end of the list, so the last note returned is shown first;
				// each full text goes to noteTexts, while the box shows a shortened one.
				Vector notes= StudyNotes.getNotes(study);
				for (int i= notes.size()-1; i>= 0; i--) {
					StudyNotes.Note n= (StudyNotes.Note)notes.get(i);
					String text= n.getText();
					String noteID= getID()+"_element"+(nLink++);
					noteTexts.put(noteID, text);
					String dateStr= ((IMTypeDA_TM)IMType.getTypeFor("DA_TM")).displayTextFromTypes(Helper.longToDate(n.getTimestamp().getTime()), Helper.longToTime(n.getTimestamp().getTime()));
					String displayName= IMTypePN.displayOrdinaryText(n.getUserName());
					// An empty display name falls back to the user id in brackets.
					if (displayName.length()== 0)
						displayName= "["+n.getUserId()+"]";
					// Only the first line is kept, then cut to 50 characters plus ..., so a
					// 60-character line shows as 53 characters.
					int nl= text.indexOf('\n');
					if (nl> -1)
						text= text.substring(0, nl);
					if (text.length()> 50)
						text= text.substring(0, 50)+"...";
					s.append("<Div id=\"" + noteID + "\" class=note");
					s.append(" onclick=\"showNote( '" +study+ "', '" + n.getId() + "', '"+iframe+"')\"");
					s.append(" onmouseover=\"showTextualPreview( this )\"");
					s.append(" onmouseout=\"hideTextualPreview()\"");
					s.append("><span class='date'>"+
					         dateStr+
					         " "+
					         displayName+
					         "</span><br>"+Helper.htmlEncode(text)+"</div>");
				}
			} catch (Throwable t) {
				s.append("	An error occured while gathering notes.");
				s.append("\n<!--"+Helper.toString(t)+"-->\n");
			}
		}
		else {
			// Any other element type renders a placeholder naming the type.
			s.append("	StudyElements of type \""+getProperty(ELEMENTTYPE)+"\" will be here.\n");
		}

		s.append("</div></td></tr></table>\n");
		s.append("<SCRIPT>\n");
		// Each preview text is stored under its element id in textPreviewContent for
		// showTextualPreview; initSei then receives the panel id and the vertical flag.
		if (noteTexts.size() > 0)
		{
			Iterator itr = noteTexts.keySet().iterator();
			while (itr.hasNext())
			{
				String noteID = (String)itr.next();
				String noteText = noteTexts.get(noteID);
				s.append("textPreviewContent[ '"+noteID+"' ] = '"+ Helper.htmlEncode(noteText,false,true) +"';\n");
			}
		}
		s.append("initSei('"+getID()+"', "+vertical+");");
		s.append("</SCRIPT>\n\n");
		return s.toString();
	}
	/**
	 * This and the next two methods pass this part's TAG and property tables to the base class.
	 */
	public String generateXML(String dataPrefix) {
		return generateXML(dataPrefix, TAG);
	}
	public String getPropertiesForm(String parentName, IMSession ses) {
		return getPropertiesForm(parentName, ses, VALIDPROPS, PROPSLIST, null);
	}
	public void parseXML(String tagName, BufferedReader in) throws IMException {
		parseXML(tagName, in, TAG);
	}
}
