/*
 * Each task posts the session's issue request to one child and keeps the answer text and the
 * response headers. m_result stays null until run has finished, so a caller reads getResult and
 * getRspHeaders only after the thread ends.
 */
package mellevex.dotcom;

import mellevex.imsession.IMSession;
import mellevex.util.Helper;

import java.util.Properties;

/**
 * Sends a traversal to one child's /dotcom/traverse.jsp in its own thread, so that a
 * DotcomTraversal can reach its children in parallel.
 */
public class RemoteTask extends Thread
{
    private final IMSession m_imSession;
    private final String m_child;
    private final Properties m_reqHeaders;
    private final Properties m_rspHeaders = new Properties();
    private String m_result;

    public RemoteTask(IMSession imSession, String child, Properties reqHeaders)
    {
        m_imSession = imSession;
        m_child = child;
        m_reqHeaders = reqHeaders;
    }

    public void run()
    {
        try
        {
            m_result = Dotcom.getMultipartHttpPage(m_child, "/dotcom/traverse.jsp",
                    m_imSession.getMpRequestForIssue(), m_reqHeaders, m_rspHeaders);
        }
        catch (Exception e)
        {
            // A failure still leaves text, starting with PROBLEM:, so the caller always gets a
            // result to merge.
            m_result = "PROBLEM: Couldn't reach " + m_child + " via http, exception is:"
                    + Helper.throwable2String(e);
            Helper.ERRORLOG(m_result);
        }
    }

    public String getResult()
    {
        return m_result;
    }

    public Properties getRspHeaders()
    {
        return m_rspHeaders;
    }
}
