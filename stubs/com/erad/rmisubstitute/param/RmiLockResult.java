package com.erad.rmisubstitute.param;

import java.io.Serializable;

/**
 * Replacement (stubs/) of the maker's RMI-substitute library: the answer of a lock operation.
 */
public class RmiLockResult implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum ResultStatus { OK, FAILED, UNEDITABLE }

    public final ResultStatus m_rs;

    public final String m_lockID;

    public final RmiLockDescriptor m_descriptor;

    public RmiLockResult(ResultStatus rs, String lockID, RmiLockDescriptor descriptor) {
        m_rs = rs;
        m_lockID = lockID;
        m_descriptor = descriptor;
    }

    public RmiLockResult(ResultStatus rs, RmiLockDescriptor descriptor) {
        this(rs, null, descriptor);
    }

    public RmiLockResult(ResultStatus rs) {
        this(rs, null, null);
    }

    public boolean isOK() {
        return m_rs == ResultStatus.OK;
    }
}
