/*
 * Records a new owner for a study, hub by hub. Each hub writes the owner into the study's stored
 * state. The hubs to visit next come from that same stored state, and the study and owner travel
 * to them as cStudy and cOwner.
 */
package mellevex.dotcom;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;
import mellevex.util.MultipartRequest;
import mellevex.util.StoreState;

import java.io.IOException;
import java.util.Vector;

/**
 * Makes a device the owner of the study on this hub and on every hub below that holds it.
 */
public class SetOwnerTraversal extends DotcomTraversal {

    private String m_study;

    private String m_owner;

    protected SetOwnerTraversal() {
    }

    public SetOwnerTraversal(String study, String owner) {
        m_study = study;
        m_owner = owner;
    }

    /**
     * Only a DB-only hub passes the job further down; a hub holding files, or one whose own device
     * cannot be looked up, counts as a leaf.
     */
    protected boolean amILeaf() {
        DotcomDevice dev;
        try {
            dev = DotcomConfig.selfDevice();
        } catch (IMException e) {
            Helper.ERRORLOG("SetOwnerTraversal.amILeaf", "EXCEPTION: "
                    + Helper.throwable2String(e));
            return true;
        }
        return !dev.isDbOnly();
    }

    // every hub keeps the owner, the DB-only ones too: they route to it; "NULL" is this hub
    protected String doJob(IMSession imSession, boolean amiLeaf, boolean doThisDevice) {
        if (!doThisDevice)
            return "";
        Vector<String> options = new Vector<String>();
        options.add("--owner");
        // With owner X, hub X stores NULL while hub Y stores X.
        options.add(m_owner.equals(DotcomConfig.selfId()) ? "NULL" : m_owner);
        try {
            new StoreState(m_study).modify(options);
        } catch (IMException e) {
            Helper.ERRORLOG("SetOwnerTraversal.doJob", "EXCEPTION: "
                    + Helper.throwable2String(e));
            // The result line names this hub, so the answer gathered from the whole tree shows
            // which hub failed.
            return "#RESULT: ERROR " + DotcomConfig.selfId() + "\n";
        }
        Helper.DEBUG("SetOwnerTraversal.doJob: study: " + m_study + " ,owner: " + m_owner);
        return "#RESULT: OK " + DotcomConfig.selfId() + "\n";
    }

    protected String[] getChildren() {
        // If loading fails, the error is only logged and the device lookup still runs on the
        // unloaded state.
        StoreState ds = new StoreState(m_study);
        try {
            ds.load();
        } catch (IMException e) {
            Helper.ERRORLOG("SetOwnerTraversal.getAllChilds", "EXCEPTION: "
                    + Helper.throwable2String(e));
        }
        return ds.getDotcomDevices(true);
    }

    public void readParams(IMSession imSession) throws IOException {
        MultipartRequest mpRequest = imSession.getMpRequest();
        m_study = mpRequest.getParameter("cStudy");
        m_owner = mpRequest.getParameter("cOwner");
    }

    protected void addParams(IMSession imSession) {
        MultipartRequest mpRequestForIssue = imSession.getMpRequestForIssue();
        // Putting both values on the issued request lets each child's readParams find them under
        // the same names.
        mpRequestForIssue.addOrReplaceParam("cStudy", m_study, 0);
        mpRequestForIssue.addOrReplaceParam("cOwner", m_owner, 0);
    }
}
