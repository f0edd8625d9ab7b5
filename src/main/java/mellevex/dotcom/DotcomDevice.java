package mellevex.dotcom;

import java.util.ArrayList;
import java.util.List;

/**
 * One device (hub) of the tree as $CONF/dotcom.conf describes it.
 */
public class DotcomDevice {
    private final String m_id;

    private final String m_host;

    private final int m_port;

    private final String m_scheme;

    private final String m_parent;

    private final boolean m_dbOnly;

    private final boolean m_noObjectTable;

    private final boolean m_scheduler;

    final List<String> m_children = new ArrayList<String>();

    DotcomDevice(String id, String host, int port, String scheme, String parent, boolean dbOnly,
            boolean noObjectTable, boolean scheduler) {
        m_id = id;
        m_host = host;
        m_port = port;
        m_scheme = scheme;
        m_parent = parent;
        m_dbOnly = dbOnly;
        m_noObjectTable = noObjectTable;
        m_scheduler = scheduler;
    }

    public String getId() {
        return m_id;
    }

    public String getHost() {
        return m_host;
    }

    public int getPort() {
        return m_port;
    }

    public String getScheme() {
        return m_scheme;
    }

    /** The parent's id, null for the root of the tree. */
    public String getParent() {
        return m_parent;
    }

    /** A DB-only hub keeps the database of its children's studies, not their files. */
    public boolean isDbOnly() {
        return m_dbOnly;
    }

    public boolean isNoObjectTable() {
        return m_noObjectTable;
    }

    public boolean hasScheduler() {
        return m_scheduler;
    }

    public boolean isChild(String id) {
        return m_children.contains(id);
    }

    public String[] getChildren() {
        return m_children.toArray(new String[m_children.size()]);
    }
}
