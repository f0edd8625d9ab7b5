/*
 * Serves incoming remote requests by turning each framework call into local work on this server.
 * Device and study queries read the database through IMEnv.getDB(), with table names taken from
 * IMEnvBase settings. Forwarding, deletion, disk and sync requests go to StudyForwarder,
 * StudyToolbox, MakeSpaceTask and SyncStudy. The lock methods build a local IMLock from the
 * context's session, cast to IMSession, so the context must carry one. Several statistics and log
 * calls return null, and getUnimplmentedCalls names the log call as not implemented.
 */
package mellevex.http.rmi;

import com.erad.rmisubstitute.RMIContext;
import com.erad.rmisubstitute.call.studybatch.StudyLockerExecutable;
import com.erad.rmisubstitute.iface.RmiSubstitutePhoneBook;
import com.erad.rmisubstitute.param.CheckedStudies;
import com.erad.rmisubstitute.param.RmiLockDescriptor;
import com.erad.rmisubstitute.param.RmiLockResult;
import com.erad.rmisubstitute.param.RmiScriptContext;
import com.erad.rmisubstitute.param.RmiSessionInfo;

import mellevex.dcprocessing.StudyForwarder;
import mellevex.dcprocessing.StudyRemover;
import mellevex.dotcom.SyncStudy;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.jsputil.OperToolbox;
import mellevex.jsputil.StudyToolbox;
import mellevex.taskd.IMScriptContext;
import mellevex.util.Helper;
import mellevex.util.IMLock;
import mellevex.util.MakeSpaceTask;
import mellevex.util.RepositoryHandler;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * Implements the interface {@link RmiSubstitutePhoneBook} so that Amazon Framework on the 
 * server can handle external requests.
 */
public class RmiSubstitutePhonebookImpl extends RmiSubstitutePhoneBook {

    @Override
    public RmiSessionInfo getSessionInfo(final RMIContext ctx, String password)
            throws Exception{
        return IMSession.getSessionInfo(ctx, password);
    }

    @Override
    public HashSet<String> forwardDevCollector(RMIContext aCtx) throws Exception {
        HashSet<String> set = new HashSet<String>();
        final String TARGETTBL = IMEnvBase.getEnv("TARGETTBL");
        final String DEVSERVTBL = IMEnvBase.getEnv("DEVSERVTBL");
        // Table names are joined in from settings, so only the SERVICE filter is a literal; rows
        // come ordered by ID, but the HashSet drops that order.
        String sqlstring = "select * from " + TARGETTBL + "," + DEVSERVTBL
                + " WHERE ID=DEVICE AND SERVICE='StrP' order by ID";
        Statement stmt = null;
        ResultSet rs = null;
        try {
            stmt = IMEnv.getDB().createStatement();
            rs = stmt.executeQuery(sqlstring);
            while (rs.next()) {
                // Rows whose TYPE is "P" are skipped; every other matching device ID is collected
                // once.
                if ("P".equals(rs.getString("TYPE"))) continue;
                set.add(rs.getString("ID"));
            }
        } finally {
            // Catching Throwable also covers a null result set or statement left by a failed query
            // or statement creation, so a NullPointerException here does not replace the original
            // exception.
            try {
                rs.close();
            } catch (Throwable t) {
                // ignore
            }
            try {
                stmt.close();
            } catch (Throwable t) {
                // ignore
            }
        }
        return set;
    }

    @Override
    public CheckedStudies forwardableStudiesCollector(RMIContext aCtx,
            String[] studyUids) throws Exception {
        return OperToolbox.getForwardableStudies(studyUids);
    }

    @Override
    public HashSet<String> studyForwarder(RMIContext aCtx, String[] aStudyUids,
            String[] aDevices, final String srcDevice, final HashMap<String,Boolean> sources,
            final HashMap<String,Boolean> priors) throws Exception {
        HashSet<String> retval = new HashSet<>();
        for (String styi : aStudyUids) {
            for (String device : aDevices) {
                List<String> result = StudyForwarder.createForwardTask(null,
                        Arrays.asList(styi), device, srcDevice, sources.get(styi), priors.get(styi));
                if (result != null) {
                    retval.addAll(result);
                }
            }
        }
        return retval;
    }

    @Override
    public HashMap<String, Long> getUncompressedSizes(String[] studies)
            throws Exception {
        HashMap<String, Long> map = new HashMap<>();
        String sqlstring = "SELECT FNAME FROM " + IMEnvBase.getEnv("OBJECTTBL") + " WHERE STYIUID=?";

        // One prepared statement is reused for every study, with only the UID bound again each
        // time.
        PreparedStatement pstmt = IMEnv.getDB().prepareStatement(sqlstring);
        try {
            for (String studyUid : studies) {
                pstmt.setString(1, studyUid);
                ResultSet rs = pstmt.executeQuery();
                long currsize = 0L;
                // Each size is the sum of the uncompressed sizes of the study's object files under
                // its data location. A study with no rows maps to 0, and a repeated UID simply
                // overwrites its entry.
                String rootDir = RepositoryHandler.getLocation(RepositoryHandler.DATA, studyUid);
                while (rs.next()) {
                    String filename = rootDir + "/" + rs.getString("FNAME");
                    currsize += OperToolbox.getUncompressedSize(filename);
                }
                rs.close();
                map.put(studyUid, currsize);
            }
        } finally {
            // closing the statement also closes a result set left open by an exception
            pstmt.close();
        }
        return map;
    }

    @Override
    public void forwardHostChecker(String deviceId) throws Exception {
        OperToolbox.checkforwardHost(deviceId);
    }

    @Override
    public HashSet<String> studyDeletable(RMIContext aCtx, String[] studyUids)
            throws Exception {
        HashSet<String> retval = new HashSet<>();
        retval.addAll(StudyRemover.checkRemovable(studyUids));
        return retval;
    }

    @Override
    public void studyDeletor(RMIContext aCtx, String[] studyUids,
            String source, boolean deleteOnly, String[] batchTargs, boolean batchRegroup)
            throws Exception {
        // batchTargs must not be null, since Arrays.asList is given the array itself.
        StudyToolbox.deleteStudies(studyUids, source, deleteOnly, Arrays.asList(batchTargs), batchRegroup);
    }

    @Override
    public RmiLockDescriptor studyGetLockInfo(RMIContext aCtx, String studyUid)
            throws Exception {
        // Builds a lock object without acquiring it and returns only its descriptor, which the
        // locker and unlocker also send back.
        return IMLock.createLocalStudyLock(studyUid,
                (IMSession) aCtx.getSession()).getRmiLockDescriptor();
    }

    @Override
    public RmiLockResult studyLocker(RMIContext aCtx, String studyUid,
            StudyLockerExecutable.StudyLockMode lockmode, String lockId) throws Exception {
        IMLock lock = IMLock.createLocalStudyLock(studyUid,
                (IMSession) aCtx.getSession(), lockId);
        // LOCK mode tries to take the lock, while BREAKONLY and any other mode break the existing
        // lock; a null aid is reported as FAILED below.
        String aid = lockmode == StudyLockerExecutable.StudyLockMode.LOCK ? lock.lock()
                : lock.breakLock();
        if (StudyLockerExecutable.StudyLockMode.BREAKONLY == lockmode) {
            // After breaking, BREAKONLY also force-unlocks, and its status comes from that unlock
            // instead of from aid. Both branches attach lock info read after the change.
            return new RmiLockResult(lock.unlock(true) ? RmiLockResult.ResultStatus.OK
                    : RmiLockResult.ResultStatus.FAILED, aid, studyGetLockInfo(aCtx, studyUid));
        } else {
            return new RmiLockResult(aid == null ? RmiLockResult.ResultStatus.FAILED
                    : RmiLockResult.ResultStatus.OK, aid, studyGetLockInfo(aCtx, studyUid));
        }
    }

    @Override
    public RmiLockResult studyUnlocker(RMIContext aCtx, String studyUid,
            String lockId, boolean force) throws Exception {
        IMLock lock = IMLock.createLocalStudyLock(studyUid,
                (IMSession) aCtx.getSession(), lockId);
        return new RmiLockResult(lock.unlock(force) ? RmiLockResult.ResultStatus.OK
                : RmiLockResult.ResultStatus.FAILED);
    }

    public Collection<String> getUnimplmentedCalls(){
        Set<String> ret = new HashSet<String>();
        // Matches getDBLogs below, which returns null.
        ret.add("DataCollector.GetDBLogs");
        return ret;
    }
    
    @Override
    public HashMap<String, String> mergeValidateResult(
            HashMap<String, String> param) {
        return Helper.mergeValidateResult(param);
    }

    @Override
    public String getDBLogs(String[] arg0, Properties arg1, String[] arg2,
            RMIContext aCtx) {
        return null;
    }

    @Override
    public HashMap<String, HashMap<String, Properties>> getPartitionMaps(
            RMIContext aCtx) throws Exception {
        return MakeSpaceTask.parseDiskInfo();
    }

    @Override
    public HashMap<String, ArrayList<String>> getStatUsers(RMIContext aCtx,
            int lines) {
        return null;
    }

    @Override
    public HashMap<String, String[]> getStatServerStatus(RMIContext aCtx) {
        return null;
    }

    @Override
    public HashMap<String, Integer> getStatTasksInfo(RMIContext aCtx) {
        return null;
    }

    @Override
    public String doSyncStudy(RMIContext aCtx, Properties aConfig,
            ArrayList<Properties> aStudies, RmiScriptContext scriptContext) throws Exception {
       
        // A missing script context is replaced by a fresh IMScriptContext, so SyncStudy always
        // receives one.
        return SyncStudy.callMe(aCtx, aConfig, scriptContext == null? new IMScriptContext() : new IMScriptContext(scriptContext));
    }

}
