/*
 * Locks or unlocks one study on the devices that hold it. A db-only device acts as a forwarding
 * node and adds no text of its own, and the study's devices are taken from its StoreState. Any
 * other device locks locally and reports its role plus the IMLock result values as key=value
 * lines. The study, operation, lock session, system flag and user id cross between nodes as
 * request parameters; addParams writes them and readParams reads them.
 */
package mellevex.dotcom;

import com.erad.rmisubstitute.param.RmiLockResult;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;
import mellevex.util.IMLock;
import mellevex.util.MultipartRequest;
import mellevex.util.StoreState;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

public class LockStudyTraversal extends DotcomTraversal {

    private String m_study;

    private String m_session;

    private IMLock.StudyLockOper m_oper;

    private boolean m_isSystem;

    private String m_userid;

    /**
     * Used by createTraversal; the fields stay null until readParams fills them.
     */
    protected LockStudyTraversal() {
    }

    public LockStudyTraversal(String study, IMLock.StudyLockOper oper, String session, boolean isSystem,
            String userid) {
        m_study = study;
        m_oper = oper;
        m_session = session;
        m_isSystem = isSystem;
        m_userid = userid;
    }

    /**
     * If the configuration can't be read, the device counts as a leaf and locks locally instead of
     * forwarding.
     */
    protected boolean amILeaf() {
        DotcomDevice dev;
        try {
            dev = DotcomConfig.selfDevice();
        } catch (IMException e) {
            Helper.ERRORLOG("LockStudyTraversal.amILeaf", "EXCEPTION: "
                    + Helper.throwable2String(e));
            return true;
        }
        return !dev.isDbOnly();
    }

    /**
     * A non-leaf returns an empty string, so only its children add text. A leaf returns
     * "OWNERD=<id>" when it owns the study, otherwise "DEVICE=<id>", then one line per IMLock
     * header. Any exception gives null, which doAndCall leaves out.
     */
    protected String doJob(IMSession imSession, boolean amiLeaf, boolean doThisDevice) {
        if (!amiLeaf)
			return "";
        try {
            String result = "";
            StoreState ds = new StoreState(m_study);
            ds.load();
            String selfID = DotcomConfig.selfId();
            if (ds.getOwnerDevice().equals(selfID))
				result += "OWNERD";
            else
				result += "DEVICE";
            result += "=" + selfID + "\n";
            // A system lock takes precedence over the user id; with neither, the session's
            // registration id is left as it is.
            if (m_isSystem)
            	imSession.setRegID("#SYSTEM#");
            else if (m_userid != null)
        		imSession.setRegID(m_userid);
            // The lock session is stored as a session variable before lockStudy is called.
            imSession.sessionVariables.setProperty("IMLockID", m_session);
            RmiLockResult lr = IMLock.lockStudy(imSession, m_study, m_oper);
            Properties lrHeaders = new Properties();
            IMLock.lockResToHeaders(lr, lrHeaders);
            Enumeration lrProps = lrHeaders.propertyNames();
            while (lrProps.hasMoreElements()) {
                String key = (String) lrProps.nextElement();
                // Only headers whose names start with IMLock are copied into the text result.
                if (key.startsWith("IMLock"))
					result += key + "=" + lrHeaders.getProperty(key) + "\n";
            }
            Helper.DEBUG("LockStudyTraversal.doJob: study: " + m_study
                    + " ,oper: " + m_oper + " ,user: " + m_userid
                    + (m_isSystem ? " system " : "")
                    + " ,result: " + result);
            return result;
        } catch (Exception e) {
            Helper.ERRORLOG("LockStudyTraversal.doJob", "EXCEPTION: "
                    + Helper.throwable2String(e));
            return null;
        }
    }

    /**
     * A failed load is only logged; the device list is still read from the unloaded state.
     */
    protected String[] getChildren() {
        StoreState ds = new StoreState(m_study);
        try {
            ds.load();
        } catch (IMException e) {
            Helper.ERRORLOG("LockStudyTraversal.getAllChilds", "EXCEPTION: "
                    + Helper.throwable2String(e));
        }
        return ds.getDotcomDevices(true);
    }

    public void readParams(IMSession imSession) throws IOException {
        MultipartRequest mpRequest = imSession.getMpRequest();
        m_study = mpRequest.getParameter("cStudy");
        m_oper = IMLock.StudyLockOper.fromStr(mpRequest.getParameter("cOper"));
        m_session = mpRequest.getParameter("cSession");
        // Only the exact string "true" counts, matching what addParams sends.
        m_isSystem = "true".equals(mpRequest.getParameter("cSystemLock"));
        m_userid = mpRequest.getParameter("cUserID");
    }

    /**
     * Writes the same parameter names readParams reads, so a child rebuilds the same field values.
     */
    protected void addParams(IMSession imSession) {
        MultipartRequest mpRequestForIssue = imSession.getMpRequestForIssue();
        mpRequestForIssue.addOrReplaceParam("cStudy", m_study,
                0);
        mpRequestForIssue.addOrReplaceParam("cOper", m_oper.m_label,
                0);
        mpRequestForIssue.addOrReplaceParam("cSession", m_session,
                0);
        mpRequestForIssue.addOrReplaceParam("cSystemLock",
                (m_isSystem ? "true" : ""), 0);
        mpRequestForIssue.addOrReplaceParam("cUserID", m_userid,
        		0);
    }
}
