package com.erad.rmisubstitute;

/**
 * Replacement (stubs/) of the maker's RMI-substitute library: an exception thrown on the called
 * hub, which comes back to the caller with the remote exception as its cause.
 */
public class RMIException extends Exception {
    private static final long serialVersionUID = 1L;

    public enum RemoteCauseType { UNKNOWNEXCEPTION }

    private final RemoteCauseType m_causeType;

    public RMIException(String message, RemoteCauseType causeType, Throwable cause) {
        super(message, cause);
        m_causeType = causeType;
    }

    public RemoteCauseType getCauseType() {
        return m_causeType;
    }
}
