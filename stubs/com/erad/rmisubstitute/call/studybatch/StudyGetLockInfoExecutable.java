package com.erad.rmisubstitute.call.studybatch;

import com.erad.rmisubstitute.RMIContext;
import com.erad.rmisubstitute.iface.RmiSubstitutePhoneBook;
import com.erad.rmisubstitute.param.RmiLockDescriptor;

import java.util.HashMap;

/**
 * Replacement (stubs/) of the maker's RMI-substitute library: the lock state of each study on
 * its owner hub, by the study's uid.
 */
public class StudyGetLockInfoExecutable extends AbstractStudyExecutable<HashMap<String, RmiLockDescriptor>> {
    private static final long serialVersionUID = 1L;

    public HashMap<String, RmiLockDescriptor> execute(RMIContext ctx, RmiSubstitutePhoneBook phoneBook)
            throws Exception {
        HashMap<String, RmiLockDescriptor> ret = new HashMap<String, RmiLockDescriptor>();
        for (String study : getStudyUids()) {
            ret.put(study, phoneBook.studyGetLockInfo(ctx, study));
        }
        return ret;
    }
}
