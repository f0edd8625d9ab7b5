/*
 * Collects the attachments of one study or order into lists of visible and hidden views, and
 * serves the title, frame images and PDF of a study's stored objects. createVA reads the study
 * table to choose between the order side and the PACS side. collectAttachments then fills both
 * lists, filtering each entry by access: first from the scheduler attachment lists, then, on the
 * PACS side only, from the object table. AttachmentView and its two subclasses turn each entry
 * into a thumbnail tag. The rmi methods forward to the study's owner device when this device is
 * database-only, and otherwise accept only file names that resolve inside the study's data
 * directory.
 */
package mellevex.jsputil;

import com.erad.rmisubstitute.RMIContext;
import com.erad.rmisubstitute.RMIException;

import mellevex.dcprocessing.Frame;
import mellevex.dicom.DicomParser;
import mellevex.dotcom.DotcomConfig;
import mellevex.exception.IMException;
import mellevex.http.RMISubstitute;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;
import mellevex.util.RepositoryHandler;
import mellevex.util.RunCommandResult;
import mellevex.util.StoreState;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Vector;

public class ViewAttachments {
	/**
	 * The study UID the views belong to; on the PACS side createVA sets it equal to m_id.
	 */
	String m_study;
	/**
	 * What the attachment lookups are keyed by: an order number or a study UID on the order side,
	 * the source study UID on the PACS side.
	 */
	String m_id;
	/**
	 * True for the order side, where only scheduler attachments are read; false also reads the
	 * PACS object table.
	 */
	boolean m_isOrder;
	/**
	 * Set by createVA to false only when m_id holds an order number.
	 */
	boolean m_isUID;
	/**
	 * Both lists are filled by collectAttachments, which only appends, so a second call adds each
	 * view again; views with HIDDEN access go to m_hidden and all other kept views go to
	 * m_visible.
	 */
	Vector<AttachmentView> m_visible;
	Vector<AttachmentView> m_hidden;
	public ViewAttachments(String study, String id, boolean isOrder, boolean isUID) {
		m_study= study;
		m_id= id;
		m_isOrder= isOrder;
		m_isUID= isUID;
		m_visible= new Vector<AttachmentView>();
		m_hidden= new Vector<AttachmentView>();
	}
	public Vector<AttachmentView> getVisibleViews() {
		return m_visible;
	}
	public Vector<AttachmentView> getHiddenViews() {
		return m_hidden;
	}
	/**
	 * Adds up to two counts, treating a null count as zero. With doOrders it adds the scheduler
	 * count (last flags true, false) on the order side, or the study count on the PACS side. With
	 * doLocals it adds the scheduler count with the flags reversed. With both false the result is
	 * 0.
	 */
	public int getAttachmentCount(IMSession session, AttachmentManager.LOCATION loc, boolean doOrders, boolean doLocals)
	throws SQLException, IMException, IOException, ClassNotFoundException, RMIException {
		int count= 0;
		if (doOrders) {
			if (m_isOrder) {
				Integer c=
					 AttachmentManager.rmiGetSchedulerAttachmentCount(null,
						m_study,
						m_id,
						new Boolean(m_isOrder), 
						session.regID,
						loc,
						Boolean.TRUE,
						Boolean.FALSE);
				if (c!=null) count+= c.intValue();
			}
			else {
				Integer c= 
					AttachmentManager.rmiGetStudyAttachmentCount(null, m_study, session.regID, loc);
				if (c!=null) count+= c.intValue();
			}
		}
		if (doLocals) {
			Integer c=
				AttachmentManager.rmiGetSchedulerAttachmentCount(null,
					m_study,
					m_id,
					new Boolean(m_isOrder), 
					session.regID,
					loc,
					Boolean.FALSE,
					Boolean.TRUE);
			if (c!=null) count+= c.intValue();
		}
		return count;
	}
	/**
	 * Fills the lists in two passes, scheduler attachments first and then PACS object rows, and
	 * returns true when either list holds a view afterwards, which includes views from earlier
	 * calls.
	 */
	public boolean collectAttachments(IMSession session, AttachmentManager.LOCATION loc) 
	throws SQLException, IMException, IOException, ClassNotFoundException, RMIException {

		// Stays null when this is not an order and the device has no scheduler, which skips the
		// scheduler loop.
		Vector vec= null;

		// first, collect attachments from the orders subsystem.
		if (m_isOrder)
			vec= AttachmentManager.listAttachments(m_id);
		else if (DotcomConfig.selfDevice().hasScheduler())
			vec= AttachmentManager.listAttachmentsForStudy(m_id);

		if (vec!= null)
		for (Iterator iter= vec.iterator(); iter.hasNext();) {
			AttachmentManager.SchedulerAttachment att= (AttachmentManager.SchedulerAttachment)iter.next();
			// Access is decided per document type for the session's regID and the location; NO
			// drops the attachment, HIDDEN routes its views to m_hidden.
			AttachmentManager.ACCESS access= AttachmentManager.getAccess(att.getDocType(), session.regID, loc);
			if (access== AttachmentManager.ACCESS.NO)
				continue;
			AttachmentView view= null;
			// One view per frame; a scheduler JPEG uses the frame URL as its own thumbnail and has
			// no size, SOP instance UID or frame number.
			for (AttachmentManager.Frame frm : att.getFrames()) {
				if (att.getType()== AttachmentManager.TYPE.PDF) {
					view= new PdfView(session, AttachmentManager.STORAGE_TYPE.SCHEDULER, att.getName(), att.getDocType(), frm.getUrl(session), att.getName(), null);
				}
				else { // jpg
					view= new JpegView(session, AttachmentManager.STORAGE_TYPE.SCHEDULER, att.getName(), att.getDocType(), frm.getUrl(session), frm.getUrl(session), 0, 0, null, 0);
				}
				if (access== AttachmentManager.ACCESS.HIDDEN)
					m_hidden.add(view);
				else
					m_visible.add(view);
			}
		}

		// collect attachments from pacs
		if (!m_isOrder) {
			// Object table rows of the study; each row's document type is checked for access in
			// the same way as the scheduler attachments.
			Vector rows= AttachmentManager.rmiGetObjectTableResult(null, m_id, "");
			for (int i= 0; i< rows.size(); i++)
			{
				AttachmentManager.ObjectTableResult r= (AttachmentManager.ObjectTableResult)rows.get(i);
				String fName= r.m_fname;
				String docuid= r.m_sopiuid;
				String docType= r.m_docType;
				AttachmentManager.ACCESS access= AttachmentManager.getAccess(docType, session.regID, loc);
				if (access== AttachmentManager.ACCESS.NO)
					continue;
				int nFrames= r.m_frames;
				int colDim= r.m_cols;
				int rowDim= r.m_rows;
				// A row with zero frames is shown as a PDF; any other count yields one JPEG view
				// per frame, numbered from 1.
				if (nFrames == 0)	{
					// pdf
					AttachmentManager.PacsPdfFrame frame;
					String sopcuid= r.m_sopcluid;
					// Kept when the SOP class differs or the title read throws; rmiGetPdfTitle may
					// also return null, which PdfView replaces with the doc-type title.
					String title= "Unrecognized Document Type";
					if (sopcuid.equals("1.2.840.10008.5.1.4.1.1.104.1")) {
						try {
							title= rmiGetPdfTitle(null, m_id, fName);
						} catch (Throwable t) {}
					}
					frame= new AttachmentManager.PacsPdfFrame(m_id, fName, docuid);
					PdfView view= new PdfView(session, AttachmentManager.STORAGE_TYPE.PACS, fName, docType, frame.getUrl(session), title, frame.m_sopiuid);
					if (access== AttachmentManager.ACCESS.HIDDEN)
						m_hidden.add(view);
					else
						m_visible.add(view);
				} else {
					for (int frameNum = 1; frameNum <= nFrames; frameNum++)// Jpeg
					{
						AttachmentManager.PacsJpegFrame frame = new AttachmentManager.PacsJpegFrame(frameNum, m_id, fName, docuid);
						// Thumbnails are requested at 64 by 64; rowDim and colDim go into the
						// title, so 512 columns by 256 rows shows as (512x256).
						JpegView view= new JpegView(session, AttachmentManager.STORAGE_TYPE.PACS, fName, docType, frame.getUrl(session), frame.getThumbnailUrl(session, 64, 64), rowDim, colDim, frame.m_sopiuid, frame.m_frameNum);
						if (access== AttachmentManager.ACCESS.HIDDEN)
							m_hidden.add(view);
						else
							m_visible.add(view);
					}
				}
			}
		}
		
		return (!m_visible.isEmpty() || !m_hidden.isEmpty());
	}
	public static ViewAttachments createAndCollectVA(IMSession session, String study, AttachmentManager.LOCATION loc)
	throws SQLException, IMException, IOException, ClassNotFoundException, RMIException
	{
		ViewAttachments va= createVA(session, study);
		va.collectAttachments(session, loc);
		return va;
	}
	/**
	 * Looks up the study by UID; with no row, mainst stays -1 and the study is treated as an order
	 * whose id is the study UID itself.
	 */
	public static ViewAttachments createVA(IMSession session, String study)
	throws SQLException, IMException {
		ViewAttachments vsa= null;
		String srcstudy= study;
		String orderID= null;
		int mainst= -1;
		PreparedStatement ps= IMEnv.getDB().prepareStatement(
			"SELECT MAINST, ORDERNUM, SRCSTUDY from "+IMEnvBase.getEnv("STUDYTBL")+
				" where STYIUID=?");
		try {
			ps.setString(1, study);
			ResultSet rs= ps.executeQuery();
			if (rs.next()) {
				srcstudy= rs.getString("SRCSTUDY");
				mainst= rs.getInt("MAINST");
				orderID= rs.getString("ORDERNUM");
			}
			rs.close();
		} finally {
			ps.close();
		}
		// Null only when a row was found without SRCSTUDY; with no row at all, srcstudy is still
		// the given study.
		if (srcstudy== null)
			srcstudy= StudyToolbox.getSourceStudyDB(study);
		// A negative MAINST selects the order side: the id is the order number when one is set,
		// else the study UID with isUid true. Otherwise the source study is used for both study
		// and id.
		if (mainst< 0) {
			String id= study;
			boolean isUid= true;
			if (orderID!= null && !"".equals(orderID)) {
				id= orderID;
				isUid= false;
			}
			vsa= new ViewAttachments(study, id, true, isUid);
		} else {
			vsa= new ViewAttachments(srcstudy, srcstudy, false, true);
		}
		return vsa;
	}
	/**
	 * On a database-only device the same call runs on the study's owner device. Locally the name
	 * is resolved against the data directory with canonical paths, so a name such as ../x that
	 * leaves it is rejected before parsing; any parse failure returns null instead of throwing.
	 */
	public static String rmiGetPdfTitle(RMIContext ctx, String study, String fName)
	throws IMException, SQLException, IOException, ClassNotFoundException, RMIException {
		if (DotcomConfig.selfDevice().isDbOnly())
			return (String)RMISubstitute.invokeThere(ctx, StoreState.getRemoteOwnerDevice(study),
				ViewAttachments.class, "rmiGetPdfTitle", new Object[] {study, fName});
		String dataDir= RepositoryHandler.getLocation(RepositoryHandler.DATA, study);
		File baseDir= new File(dataDir).getCanonicalFile();
		File pdfFile= new File(dataDir+"/"+fName).getCanonicalFile();
		if (!isInsideDir(baseDir, pdfFile))
			throw new IMException("Invalid file name: " + fName);
		try {
			DicomParser p= new DicomParser(pdfFile.getPath());
			p.parse();
			// The title is one element of the parsed dataset, read as a string.
			return p.getDataset().getElementValue(0x0042, 0x0010);
		} catch (Throwable t) {
			// unparsable file: no title available
			return null;
		}
	}
	/**
	 * What /getObject serves of a study's object: with frameNum that frame as a JPEG, drawn into
	 * the study's cache by the renderer, else the PDF that the object encapsulates.
	 */
	public static byte[] rmiGetObjectView(RMIContext ctx, String study, String fName, Integer frameNum)
	throws IMException, SQLException, IOException, ClassNotFoundException, RMIException {
		// Forwarded to the owner device as in rmiGetPdfTitle; locally the file must lie under the
		// data directory and be a regular file.
		if (DotcomConfig.selfDevice().isDbOnly())
			return (byte[])RMISubstitute.invokeThere(ctx, StoreState.getRemoteOwnerDevice(study),
				ViewAttachments.class, "rmiGetObjectView", new Object[] {study, fName, frameNum});
		String dataDir= RepositoryHandler.getLocation(RepositoryHandler.DATA, study);
		File file= new File(dataDir+"/"+fName).getCanonicalFile();
		if (!isInsideDir(new File(dataDir).getCanonicalFile(), file) || !file.isFile())
			throw new IMException("Invalid file name: " + fName);
		if (frameNum!= null) {
			// The cached frame is named after the file, so frame 3 of obj.dcm is read from
			// obj.dcm_3.jpg in the study's cache directory, after Frame has drawn it there if
			// needed.
			String name= file.getName()+"_"+frameNum+".jpg";
			String cache= RepositoryHandler.createLocation(RepositoryHandler.CACHE, study, false);
			if (!new Frame(study+"/"+name).checkAndCreateImage())
				throw new IMException("Frame "+frameNum+" of "+fName+" could not be drawn");
			return Files.readAllBytes(new File(cache, name).toPath());
		}
		// Without a frame number the DICOM file is converted by dcm2pdf into a temporary file,
		// which the finally block deletes whether or not the conversion succeeded; a nonzero exit
		// code raises an IMException with res.getError().
		File pdf= File.createTempFile("object", ".pdf", new File(IMEnvBase.getEnv("TMP")));
		try {
			RunCommandResult res= Helper.runCommandEx(new String[] {IMEnvBase.getEnv("DCMTK_HOME")+"/bin/dcm2pdf", file.getPath(), pdf.getPath()}, null);
			if (res.getExitCode()!= 0)
				throw new IMException("No PDF in "+fName+": "+res.getError());
			return Files.readAllBytes(pdf.toPath());
		} finally {
			pdf.delete();
		}
	}
	/**
	 * Walks the parents of file, starting above it, so the result is true for any file below
	 * baseDir and false for baseDir itself. equals compares paths, so both must be canonical, as
	 * the callers make them. Example: base /d with file /d/a/b passes via /d/a and then /d.
	 */
	private static boolean isInsideDir(File baseDir, File file) {
		for (File f= file.getParentFile(); f!= null; f= f.getParentFile()) {
			if (f.equals(baseDir))
				return true;
		}
		return false;
	}

	/**
	 * One attachment, or one frame of it, as the study's pages show it.
	 */
	public static abstract class AttachmentView {
		AttachmentManager.STORAGE_TYPE m_storageType;
		String m_name;
		String m_docType;
		String m_url;
		String m_sopiuid;
		AttachmentView(IMSession session, AttachmentManager.STORAGE_TYPE storageType, String name, String docType, String url, String sopiuid) {
			m_storageType= storageType;
			m_name= name;
			m_docType= docType;
			m_url= url;
			m_sopiuid= sopiuid;
		}
		/** the SOP instance UID of a PACS attachment, null for a scheduler attachment */
		public String getSOPIUID() {
			return m_sopiuid;
		}
		public String getURL() {
			return m_url;
		}
		/** the image that shows the attachment in the named iframe when clicked */
		public String getThumbnailImage(String iframe) {
			// Every inserted value is HTML-encoded; a click calls showAttachment with the view's
			// URL and the iframe name.
			return "<IMG src=\""+Helper.htmlEncode(getThumbnailURL())+"\" class='thumbimage' title=\""+Helper.htmlEncode(getTitle())+
				"\" onclick=\"showAttachment( '"+Helper.htmlEncode(m_url)+"', '"+Helper.htmlEncode(iframe)+"')\">";
		}
		abstract String getThumbnailURL();
		String getTitle() {
			// With a doc type the title reads like Report: scan.pdf, otherwise it is just the
			// name.
			return m_docType== null? m_name: m_docType+": "+m_name;
		}
	}
	public static class PdfView extends AttachmentView {
		String m_title;
		PdfView(IMSession session, AttachmentManager.STORAGE_TYPE storageType, String name, String docType, String url, String title, String sopiuid) {
			super(session, storageType, name, docType, url, sopiuid);
			m_title= title;
		}
		String getThumbnailURL() {
			// Every PDF view shows the same fixed icon.
			return "/art/img/pdf_icon.png";
		}
		String getTitle() {
			// A null or empty title falls back to the doc-type title.
			return m_title== null || m_title.length()== 0? super.getTitle(): m_title;
		}
	}
	public static class JpegView extends AttachmentView {
		String m_thumbnailUrl;
		int m_rows;
		int m_cols;
		/**
		 * 1 or higher for PACS frames and 0 for scheduler images; StudyElementIterator reads it to
		 * build the PACS image link.
		 */
		public int m_frameNum;
		JpegView(IMSession session, AttachmentManager.STORAGE_TYPE storageType, String name, String docType, String url, String thumbnailUrl,
				int rows, int cols, String sopiuid, int frameNum) {
			super(session, storageType, name, docType, url, sopiuid);
			m_thumbnailUrl= thumbnailUrl;
			m_rows= rows;
			m_cols= cols;
			m_frameNum= frameNum;
		}
		String getThumbnailURL() {
			return m_thumbnailUrl;
		}
		String getTitle() {
			// The size is appended only when both dimensions are positive, so scheduler images,
			// built with 0 and 0, show the plain title.
			return m_rows> 0 && m_cols> 0? super.getTitle()+" ("+m_cols+"x"+m_rows+")": super.getTitle();
		}
	}
}
