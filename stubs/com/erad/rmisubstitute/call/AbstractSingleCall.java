package com.erad.rmisubstitute.call;

import java.io.Serializable;

/**
 * Replacement (stubs/) of the maker's RMI-substitute library: the base of a single call of the
 * called hub's phone book; a subclass writes execute.
 */
public abstract class AbstractSingleCall<Ret extends Serializable> extends RmiSubstituteCall<Ret> {
    private static final long serialVersionUID = 1L;
}
