package com.erad.rmisubstitute.iface;

import com.erad.rmisubstitute.RMIContext;
import com.erad.rmisubstitute.RMIException;
import com.erad.rmisubstitute.call.RmiSubstituteCall;

import java.io.Serializable;

/**
 * Replacement (stubs/) of the maker's RMI-substitute library: what the library needs of the
 * program in general (sessions, logging); the program registers its implementation at start-up
 * through RMISubstituteCore.register.
 */
public interface RmiHelper {

    /** Builds the session of a received call into ctx; an error text, or null when it may run. */
    <Ret extends Serializable> String createSession(RmiSubstituteCall<Ret> call, RMIContext ctx);

    RMIException.RemoteCauseType getCauseType(Exception e);

    void ERRORLOG(String where, String message);

    void defaultCatch(Throwable t);
}
