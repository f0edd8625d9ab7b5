package com.erad.rmisubstitute.call;

import com.erad.rmisubstitute.RMIContext;
import com.erad.rmisubstitute.iface.RmiSubstitutePhoneBook;

import java.io.Serializable;

/**
 * Replacement (stubs/) of the maker's RMI-substitute library: one remote call as it travels to
 * the called hub, where it runs.
 */
public abstract class RmiSubstituteCall<Ret extends Serializable> implements Serializable {
    private static final long serialVersionUID = 1L;

    /** A sessionless call runs on the called hub without the caller's session info. */
    public boolean sessionless() {
        return false;
    }

    public abstract Ret execute(RMIContext ctx, RmiSubstitutePhoneBook phoneBook) throws Exception;
}
