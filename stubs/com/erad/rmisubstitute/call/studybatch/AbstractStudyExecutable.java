package com.erad.rmisubstitute.call.studybatch;

import com.erad.rmisubstitute.RMIContext;
import com.erad.rmisubstitute.iface.RmiExecutable;
import com.erad.rmisubstitute.iface.RmiSubstitutePhoneBook;

import java.io.Serializable;

/**
 * Replacement (stubs/) of the maker's RMI-substitute library: work on studies that
 * BatchStudyCaller runs on each study's owner hub, there for the studies that hub owns.
 */
public abstract class AbstractStudyExecutable<Ret extends Serializable> implements RmiExecutable {
    private static final long serialVersionUID = 1L;

    private String[] m_studyUids;

    /** The studies this run is for. */
    public String[] getStudyUids() {
        return m_studyUids;
    }

    void setStudyUids(String[] studyUids) {
        m_studyUids = studyUids;
    }

    public abstract Ret execute(RMIContext ctx, RmiSubstitutePhoneBook phoneBook) throws Exception;
}
