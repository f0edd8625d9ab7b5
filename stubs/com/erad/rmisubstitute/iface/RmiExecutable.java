package com.erad.rmisubstitute.iface;

import com.erad.rmisubstitute.RMIContext;

import java.io.Serializable;

/**
 * Replacement (stubs/) of the maker's RMI-substitute library: work that is sent to another hub
 * and run there against that hub's phone book.
 */
public interface RmiExecutable extends Serializable {

    Serializable execute(RMIContext ctx, RmiSubstitutePhoneBook phoneBook) throws Exception;
}
