package com.erad.rmisubstitute.param;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Replacement (stubs/) of the maker's RMI-substitute library: studies sorted by a check into
 * those that passed and those that did not, each of these with its reason.
 */
public class CheckedStudies implements Serializable {
    private static final long serialVersionUID = 1L;

    public final HashSet<String> m_passed = new HashSet<String>();

    public final HashMap<String, String> m_failed = new HashMap<String, String>();
}
