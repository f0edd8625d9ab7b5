package mellevex.util;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.File;


import mellevex.imsession.IMEnvBase;

/**
 * A log in the manner of syslog: each line carries the time, the priority and the ident, and goes
 * to $LOG/<facility>.log ("messages" when the facility is not set).
 */
public class Syslog
{
    /** option bit: add this process's id to the ident */
    public static final int LOG_PID = 1;

    private final String m_ident;
    private final int m_options;
    private final String m_facility;

    public Syslog(String ident, int options, String facility)
    {
        m_ident = ident;
        m_options = options;
        m_facility = facility == null || facility.length() == 0 ? "messages" : facility;
    }

    public void syslog(int priority, String message)
    {
        String ident = (m_options & LOG_PID) != 0 ? m_ident + "[" + ProcessHandle.current().pid() + "]" : m_ident;
        File f = new File(IMEnvBase.getEnv("LOG"), m_facility + ".log");
        f.getParentFile().mkdirs();
        synchronized (Syslog.class)
        {
            try (PrintWriter w = new PrintWriter(new FileWriter(f, true)))
            {
                w.println(Helper.longToDateTime(System.currentTimeMillis()) + " <" + priority + "> " + ident + ": " + message);
            }
            catch (IOException e)
            {
                Helper.ERRORLOG("Syslog", f + ": " + e.getMessage());
            }
        }
    }

    public static boolean debugLogEnabled()
    {
        return "yes".equalsIgnoreCase(IMEnvBase.getEnv("DEBUG"));
    }

    public static void debugLog(String where, String message)
    {
        Helper.DEBUG(where, message);
    }
}
