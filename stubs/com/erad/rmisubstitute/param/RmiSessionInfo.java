package com.erad.rmisubstitute.param;

import java.io.Serializable;

/**
 * Replacement (stubs/) of the maker's RMI-substitute library: the user a remote call runs for.
 */
public class RmiSessionInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    public final String m_userId;

    public final String m_userName;

    public final String m_rights;

    public RmiSessionInfo(String userId, String userName, String rights) {
        m_userId = userId;
        m_userName = userName;
        m_rights = rights;
    }
}
