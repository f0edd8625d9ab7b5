package com.erad.rmisubstitute.iface;

import com.erad.rmisubstitute.RMIContext;
import com.erad.rmisubstitute.call.studybatch.StudyLockerExecutable;
import com.erad.rmisubstitute.param.CheckedStudies;
import com.erad.rmisubstitute.param.RmiLockDescriptor;
import com.erad.rmisubstitute.param.RmiLockResult;
import com.erad.rmisubstitute.param.RmiScriptContext;
import com.erad.rmisubstitute.param.RmiSessionInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Properties;

/**
 * Replacement (stubs/) of the maker's RMI-substitute library: the services a hub answers to
 * calls and executables from other hubs; the program registers its implementation at start-up
 * through RMISubstituteCore.register.
 */
public abstract class RmiSubstitutePhoneBook {

    public abstract RmiSessionInfo getSessionInfo(RMIContext ctx, String password) throws Exception;

    public abstract HashSet<String> forwardDevCollector(RMIContext aCtx) throws Exception;

    public abstract CheckedStudies forwardableStudiesCollector(RMIContext aCtx, String[] studyUids)
            throws Exception;

    public abstract HashSet<String> studyForwarder(RMIContext aCtx, String[] aStudyUids,
            String[] aDevices, String srcDevice, HashMap<String, Boolean> sources,
            HashMap<String, Boolean> priors) throws Exception;

    public abstract HashMap<String, Long> getUncompressedSizes(String[] studies) throws Exception;

    public abstract void forwardHostChecker(String deviceId) throws Exception;

    public abstract HashSet<String> studyDeletable(RMIContext aCtx, String[] studyUids)
            throws Exception;

    public abstract void studyDeletor(RMIContext aCtx, String[] studyUids, String source,
            boolean deleteOnly, String[] batchTargs, boolean batchRegroup) throws Exception;

    public abstract RmiLockDescriptor studyGetLockInfo(RMIContext aCtx, String studyUid)
            throws Exception;

    public abstract RmiLockResult studyLocker(RMIContext aCtx, String studyUid,
            StudyLockerExecutable.StudyLockMode lockmode, String lockId) throws Exception;

    public abstract RmiLockResult studyUnlocker(RMIContext aCtx, String studyUid, String lockId,
            boolean force) throws Exception;

    public abstract HashMap<String, String> mergeValidateResult(HashMap<String, String> param);

    public abstract String getDBLogs(String[] arg0, Properties arg1, String[] arg2, RMIContext aCtx);

    public abstract HashMap<String, HashMap<String, Properties>> getPartitionMaps(RMIContext aCtx)
            throws Exception;

    public abstract HashMap<String, ArrayList<String>> getStatUsers(RMIContext aCtx, int lines);

    public abstract HashMap<String, String[]> getStatServerStatus(RMIContext aCtx);

    public abstract HashMap<String, Integer> getStatTasksInfo(RMIContext aCtx);

    public abstract String doSyncStudy(RMIContext aCtx, Properties aConfig,
            ArrayList<Properties> aStudies, RmiScriptContext scriptContext) throws Exception;
}
