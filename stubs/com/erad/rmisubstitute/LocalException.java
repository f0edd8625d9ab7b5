package com.erad.rmisubstitute;

/**
 * Replacement (stubs/) of the maker's RMI-substitute library: a failure on the calling hub
 * itself, before or without a remote call (no helper registered, no URL for a device).
 */
public class LocalException extends Exception {
    private static final long serialVersionUID = 1L;

    public LocalException(String message) {
        super(message);
    }
}
