package com.erad.rmisubstitute;

import com.erad.rmisubstitute.param.RmiSessionInfo;

import java.io.Serializable;

/**
 * Replacement (stubs/) of the maker's RMI-substitute library: what travels with every remote
 * call: the caller's session info. On the called hub it also holds the session that
 * RmiHelper.createSession built and the device that sent the call.
 */
public class RMIContext implements Serializable {
    private static final long serialVersionUID = 1L;

    private final RmiSessionInfo m_sessionInfo;

    private transient Object m_session;

    private transient String m_callerDevice;

    public RMIContext(RmiSessionInfo sessionInfo) {
        m_sessionInfo = sessionInfo;
    }

    public RmiSessionInfo getSessionInfo() {
        return m_sessionInfo;
    }

    public Object getSession() {
        return m_session;
    }

    public void setSession(Object session) {
        m_session = session;
    }

    /** The device that sent this call to this hub, null for a call made on this hub. */
    public String getCallerDevice() {
        return m_callerDevice;
    }

    void setCallerDevice(String device) {
        m_callerDevice = device;
    }
}
