package com.erad.rmisubstitute.call.studybatch;

import com.erad.rmisubstitute.RMIContext;
import com.erad.rmisubstitute.iface.RmiSubstitutePhoneBook;
import com.erad.rmisubstitute.param.RmiLockResult;

import java.util.HashMap;

/**
 * Replacement (stubs/) of the maker's RMI-substitute library: locks (or breaks the lock of) each
 * study on its owner hub; the answer of each study by its uid.
 */
public class StudyLockerExecutable extends AbstractStudyExecutable<HashMap<String, RmiLockResult>> {
    private static final long serialVersionUID = 1L;

    public enum StudyLockMode { LOCK, BREAKANDLOCK, BREAKONLY }

    private final StudyLockMode m_mode;

    public StudyLockerExecutable(StudyLockMode mode) {
        m_mode = mode;
    }

    public HashMap<String, RmiLockResult> execute(RMIContext ctx, RmiSubstitutePhoneBook phoneBook)
            throws Exception {
        HashMap<String, RmiLockResult> ret = new HashMap<String, RmiLockResult>();
        for (String study : getStudyUids()) {
            // the owner hub makes the lock id
            ret.put(study, phoneBook.studyLocker(ctx, study, m_mode, null));
        }
        return ret;
    }
}
