package com.erad.rmisubstitute.param;

import java.io.Serializable;

/**
 * Replacement (stubs/) of the maker's RMI-substitute library: the state of a study lock on the
 * hub that holds the study.
 */
public class RmiLockDescriptor implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Long m_lockAge;

    private final String m_lockOwner;

    private final String m_lockOwnerName;

    private final String m_lockId;

    private final boolean m_locked;

    private final boolean m_lockedEvenMe;

    public RmiLockDescriptor(Long lockAge, String lockOwner, String lockOwnerName, String lockId,
            boolean locked, boolean lockedEvenMe) {
        m_lockAge = lockAge;
        m_lockOwner = lockOwner;
        m_lockOwnerName = lockOwnerName;
        m_lockId = lockId;
        m_locked = locked;
        m_lockedEvenMe = lockedEvenMe;
    }

    public Long getLockAge() {
        return m_lockAge;
    }

    public String getLockOwner() {
        return m_lockOwner;
    }

    public String getLockOwnerName() {
        return m_lockOwnerName;
    }

    public String getLockId() {
        return m_lockId;
    }

    /** Locked for anyone else than the asking session. */
    public boolean isLocked() {
        return m_locked;
    }

    /** Locked, whoever holds the lock. */
    public boolean isLockedEvenMe() {
        return m_lockedEvenMe;
    }
}
