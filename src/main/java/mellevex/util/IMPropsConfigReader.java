package mellevex.util;

import java.io.File;
import java.io.IOException;

/**
 * Reads a key=value configuration file and reads it again when it changed on disk.
 */
public class IMPropsConfigReader
{
    private final String m_fileName;
    private long m_loadedModified = -1;
    private IMPropsConfiguration m_config;

    public IMPropsConfigReader(String fileName)
    {
        m_fileName = fileName;
    }

    /**
     * Loads the file when it was not loaded yet or changed since.
     */
    public synchronized void checkAndLoad() throws IOException
    {
        long modified = new File(m_fileName).lastModified();
        if (m_config != null && modified == m_loadedModified)
            return;
        IMProperties props = new IMProperties();
        props.recRead(m_fileName);
        m_config = new IMPropsConfiguration(props);
        m_loadedModified = modified;
    }

    public synchronized Object getConfiguration()
    {
        return m_config;
    }
}
