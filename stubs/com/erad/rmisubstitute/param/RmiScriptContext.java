package com.erad.rmisubstitute.param;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Replacement of the RMI-substitute framework's remote form of a task job context (the maker's
 * library can't be had): the fields of mellevex.taskd.IMScriptContext, serialized with a remote
 * call and read back there by IMScriptContext(RmiScriptContext).
 */
public class RmiScriptContext implements Serializable
{
    private static final long serialVersionUID = 1L;

    public final String m_jobID;
    public final String m_subJobID;
    public final String m_peerJobInfo;
    public final int m_peerRelativePriority;
    public final String m_user;
    public final String m_displayName;
    /* task type -> child number */
    public final HashMap<String, Integer> m_childMap;

    public RmiScriptContext(String jobID, String subJobID, String peerJobInfo, int peerRelativePriority,
            String user, String displayName, HashMap<String, Integer> childMap)
    {
        m_jobID = jobID;
        m_subJobID = subJobID;
        m_peerJobInfo = peerJobInfo;
        m_peerRelativePriority = peerRelativePriority;
        m_user = user;
        m_displayName = displayName;
        m_childMap = childMap;
    }
}
