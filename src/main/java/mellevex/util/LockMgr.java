package mellevex.util;

import java.util.HashSet;
import java.util.Set;

/**
 * Named locks among the threads of this process: lock(name) waits while another thread holds the
 * name, release(name) lets the next one in.
 */
public class LockMgr
{
    private final Set<String> m_held = new HashSet<String>();

    public void lock(String name)
    {
        synchronized (m_held)
        {
            while (m_held.contains(name))
            {
                try
                {
                    m_held.wait();
                }
                catch (InterruptedException e)
                {
                    Thread.currentThread().interrupt();
                    throw new IllegalStateException("interrupted while waiting for lock " + name);
                }
            }
            m_held.add(name);
        }
    }

    public void release(String name)
    {
        synchronized (m_held)
        {
            m_held.remove(name);
            m_held.notifyAll();
        }
    }
}
