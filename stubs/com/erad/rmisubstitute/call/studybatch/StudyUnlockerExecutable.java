package com.erad.rmisubstitute.call.studybatch;

import com.erad.rmisubstitute.RMIContext;
import com.erad.rmisubstitute.iface.RmiSubstitutePhoneBook;
import com.erad.rmisubstitute.param.RmiLockResult;

import java.util.HashMap;
import java.util.Map;

/**
 * Replacement (stubs/) of the maker's RMI-substitute library: unlocks each study on its owner
 * hub with the lock id the caller holds for it; the answer of each study by its uid.
 */
public class StudyUnlockerExecutable extends AbstractStudyExecutable<HashMap<String, RmiLockResult>> {
    private static final long serialVersionUID = 1L;

    private final HashMap<String, String> m_lockIds;

    private final boolean m_force;

    public StudyUnlockerExecutable(Map<String, String> lockIds, boolean force) {
        m_lockIds = new HashMap<String, String>(lockIds);
        m_force = force;
    }

    public HashMap<String, RmiLockResult> execute(RMIContext ctx, RmiSubstitutePhoneBook phoneBook)
            throws Exception {
        HashMap<String, RmiLockResult> ret = new HashMap<String, RmiLockResult>();
        for (String study : getStudyUids()) {
            ret.put(study, phoneBook.studyUnlocker(ctx, study, m_lockIds.get(study), m_force));
        }
        return ret;
    }
}
