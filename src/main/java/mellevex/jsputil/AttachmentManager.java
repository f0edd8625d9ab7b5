package mellevex.jsputil;

import com.erad.rmisubstitute.RMIContext;
import com.erad.rmisubstitute.RMIException;

import mellevex.dotcom.DotcomConfig;
import mellevex.exception.IMException;
import mellevex.http.RMISubstitute;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;
import mellevex.util.StoreState;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Vector;

/**
 * Attachments of orders and studies. Scheduler attachments are the files
 * $ATTACHMENTS/order/<order id>/<document type>/<name> and $ATTACHMENTS/study/<study>/<document type>/<name>
 * (a .pdf is a PDF, any other file a JPEG), one frame each. PACS attachments are the study's
 * objects besides its reports. $CONF/attachments.conf sets the access of a document type in a
 * location: PATIENTFOLDER.<document type>=HIDDEN or NO; any other type is visible.
 */
public class AttachmentManager {
	public static final String CONF= "attachments.conf";
	public enum LOCATION { PATIENTFOLDER }
	public enum ACCESS { VISIBLE, HIDDEN, NO }
	public enum TYPE { PDF, JPEG }
	public enum STORAGE_TYPE { SCHEDULER, PACS }

	public static class Frame {
		String m_path;
		public Frame(String path) {
			m_path= path;
		}
		public String getUrl(IMSession session) {
			return session.httpx_host+"/getAttachment?cPath="+Helper.URLEncode(m_path);
		}
	}
	public static class PacsPdfFrame extends Frame {
		public String m_study;
		public String m_sopiuid;
		public PacsPdfFrame(String study, String fName, String sopiuid) {
			super(fName);
			m_study= study;
			m_sopiuid= sopiuid;
		}
		public String getUrl(IMSession session) {
			return session.httpx_host+"/getObject?cStudy="+Helper.URLEncode(m_study)+"&cFile="+Helper.URLEncode(m_path);
		}
	}
	public static class PacsJpegFrame extends PacsPdfFrame {
		public int m_frameNum;
		public PacsJpegFrame(int frameNum, String study, String fName, String sopiuid) {
			super(study, fName, sopiuid);
			m_frameNum= frameNum;
		}
		public String getUrl(IMSession session) {
			return super.getUrl(session)+"&cFrameNum="+m_frameNum;
		}
		public String getThumbnailUrl(IMSession session, int width, int height) {
			return getUrl(session)+"&cWidth="+width+"&cHeight="+height;
		}
	}
	public static class SchedulerAttachment {
		String m_name;
		String m_docType;
		TYPE m_type;
		Vector<Frame> m_frames= new Vector<Frame>();
		SchedulerAttachment(String kind, String id, String docType, String name) {
			m_name= name;
			m_docType= docType;
			m_type= name.toLowerCase().endsWith(".pdf")? TYPE.PDF: TYPE.JPEG;
			m_frames.add(new Frame(kind+"/"+id+"/"+docType+"/"+name));
		}
		public String getName() {
			return m_name;
		}
		public String getDocType() {
			return m_docType;
		}
		public TYPE getType() {
			return m_type;
		}
		public Vector<Frame> getFrames() {
			return m_frames;
		}
	}
	public static class ObjectTableResult implements Serializable {
		private static final long serialVersionUID= 1L;
		public String m_fname;
		public String m_sopiuid;
		public String m_sopcluid;
		public String m_docType;
		public int m_frames;
		public int m_rows;
		public int m_cols;
	}

	/** the scheduler attachments of an order (its order number, or its study when it has none) */
	public static Vector<SchedulerAttachment> listAttachments(String orderID) {
		return list("order", orderID);
	}
	/** the scheduler attachments of a study */
	public static Vector<SchedulerAttachment> listAttachmentsForStudy(String study) {
		return list("study", study);
	}
	private static Vector<SchedulerAttachment> list(String kind, String id) {
		Vector<SchedulerAttachment> ret= new Vector<SchedulerAttachment>();
		if (id== null || id.length()== 0 || id.contains("/") || id.startsWith("."))
			return ret;
		File[] types= new File(IMEnvBase.getEnv("ATTACHMENTS")+"/"+kind+"/"+id).listFiles(File::isDirectory);
		if (types== null)
			return ret;
		Arrays.sort(types);
		for (File type : types) {
			String[] names= type.list();
			Arrays.sort(names);
			for (String name : names)
				ret.add(new SchedulerAttachment(kind, id, type.getName(), name));
		}
		return ret;
	}
	public static ACCESS getAccess(String docType, String regID, LOCATION loc) {
		String access= IMEnv.getConfigProperty(CONF, loc.name()+"."+docType);
		if ("HIDDEN".equals(access))
			return ACCESS.HIDDEN;
		if ("NO".equals(access))
			return ACCESS.NO;
		return ACCESS.VISIBLE;
	}
	/**
	 * Counts the views of an order's or a study's attachments that the user may see: with
	 * doOrders its scheduler attachments, with doLocals the PACS attachments of a study.
	 */
	public static Integer rmiGetSchedulerAttachmentCount(RMIContext ctx, String study, String id, Boolean isOrder,
			String regID, LOCATION loc, Boolean doOrders, Boolean doLocals)
	throws SQLException, IMException, IOException, ClassNotFoundException, RMIException {
		int count= 0;
		if (doOrders.booleanValue())
			count+= countVisible(isOrder.booleanValue()? listAttachments(id): listAttachmentsForStudy(id), regID, loc);
		if (doLocals.booleanValue() && !isOrder.booleanValue()) {
			for (ObjectTableResult r : rmiGetObjectTableResult(ctx, study, "")) {
				if (getAccess(r.m_docType, regID, loc)!= ACCESS.NO)
					count+= r.m_frames== 0? 1: r.m_frames;
			}
		}
		return Integer.valueOf(count);
	}
	public static Integer rmiGetStudyAttachmentCount(RMIContext ctx, String study, String regID, LOCATION loc) {
		return Integer.valueOf(countVisible(listAttachmentsForStudy(study), regID, loc));
	}
	private static int countVisible(Vector<SchedulerAttachment> atts, String regID, LOCATION loc) {
		int count= 0;
		for (SchedulerAttachment att : atts) {
			if (getAccess(att.getDocType(), regID, loc)!= ACCESS.NO)
				count+= att.getFrames().size();
		}
		return count;
	}
	/**
	 * The study's objects in the object table (name + postfix) besides its reports and
	 * dictations; the series description is the document type. A hub without an object table
	 * asks the study's owner.
	 */
	public static Vector<ObjectTableResult> rmiGetObjectTableResult(RMIContext ctx, String study, String postfix)
	throws SQLException, IMException, IOException, ClassNotFoundException, RMIException {
		if (DotcomConfig.selfDevice().isNoObjectTable())
			return (Vector<ObjectTableResult>)RMISubstitute.invokeThere(ctx, StoreState.getRemoteOwnerDevice(study),
				AttachmentManager.class, "rmiGetObjectTableResult", new Object[] {study, postfix});
		Vector<ObjectTableResult> ret= new Vector<ObjectTableResult>();
		PreparedStatement ps= IMEnv.getDB().prepareStatement(
			"SELECT FNAME, SOPIUID, SOPCLUID, SERDESCR, NOOFFRAMES, IROWS, ICOLUMNS from "+IMEnvBase.getEnv("OBJECTTBL")+postfix+
				" where STYIUID=? and SOPCLUID NOT IN (?, ?, '1.2.840.10008.5.1.4.1.1.88.11') order by SERIUID, IMNUMBER, FNAME");
		ps.setString(1, study);
		ps.setString(2, IMEnvBase.getEnv("PBREPORT_SOPCLASS"));
		ps.setString(3, IMEnvBase.getEnv("PBDICTATION_SOPCLASS"));
		ResultSet rs= ps.executeQuery();
		while (rs.next()) {
			ObjectTableResult r= new ObjectTableResult();
			r.m_fname= rs.getString("FNAME");
			r.m_sopiuid= rs.getString("SOPIUID");
			r.m_sopcluid= rs.getString("SOPCLUID");
			r.m_docType= rs.getString("SERDESCR");
			r.m_frames= rs.getInt("NOOFFRAMES");
			r.m_rows= rs.getInt("IROWS");
			r.m_cols= rs.getInt("ICOLUMNS");
			ret.add(r);
		}
		rs.close();
		ps.close();
		return ret;
	}
}
