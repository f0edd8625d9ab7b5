package mellevex.util;

import java.io.File;

/**
 * Reads a configuration of two key=value files: the shipped defaults, with the keys of the hub's
 * own file in their place. A file that is missing adds nothing.
 */
public class DualPropsConfigReader
{
    private final IMProperties m_props = new IMProperties();

    /**
     * @param ownFile the hub's file, e.g. $CONF/log.conf
     * @param defaultFile the shipped defaults, e.g. $CASES_HOME/cfg/log.conf
     */
    public DualPropsConfigReader(String ownFile, String defaultFile)
    {
        if (new File(defaultFile).exists())
            m_props.recRead(defaultFile);
        if (new File(ownFile).exists())
            m_props.recRead(ownFile);
    }

    public IMProperties getProperties()
    {
        return m_props;
    }
}
