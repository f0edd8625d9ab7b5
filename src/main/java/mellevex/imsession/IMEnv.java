package mellevex.imsession;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import mellevex.util.Helper;
import mellevex.util.IMProperties;

/**
 * The hub's database and configuration files.
 */
public class IMEnv extends IMEnvBase
{
    /** the archive configuration file under $CONF */
    public static final String ARCHIVE_CONF = "archive.conf";

    private static final ThreadLocal<Connection> ms_db = new ThreadLocal<Connection>();

    /**
     * The current thread's connection to the hub's database (DB_URL, DB_USER, DB_PASSWORD); it is
     * opened again when it was closed.
     */
    public static Connection getDB() throws SQLException
    {
        Connection c = ms_db.get();
        if (c == null || c.isClosed() || !c.isValid(2))
        {
            c = DriverManager.getConnection(getEnv("DB_URL"), getEnv("DB_USER"), getEnv("DB_PASSWORD"));
            ms_db.set(c);
        }
        return c;
    }

    /**
     * A key of a key=value file under $CONF, or null when the file or the key is missing.
     */
    public static String getConfigProperty(String conf, String key)
    {
        IMProperties props = new IMProperties();
        try
        {
            props.recRead(getEnv("CONF") + "/" + conf);
        }
        catch (Exception e)
        {
            return null;
        }
        return props.getProperty(key);
    }

    public static void debugLog(String message)
    {
        Helper.DEBUG(message);
    }
}
