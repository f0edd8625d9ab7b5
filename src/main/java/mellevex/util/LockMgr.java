package mellevex.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Named locks among the threads of this process: lock(name) waits while another thread holds the
 * name, release(name) lets the next one in. The thread that holds a name may lock it again; it
 * lets it go with as many releases.
 */
public class LockMgr
{
    private final Map<String, Thread> m_held = new HashMap<String, Thread>();

    private final Map<String, Integer> m_holds = new HashMap<String, Integer>();

    public void lock(String name)
    {
        synchronized (m_held)
        {
            while (m_held.containsKey(name) && m_held.get(name) != Thread.currentThread())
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
            m_held.put(name, Thread.currentThread());
            m_holds.merge(name, 1, Integer::sum);
        }
    }

    public void release(String name)
    {
        synchronized (m_held)
        {
            Integer holds = m_holds.get(name);
            if (holds != null && holds > 1)
            {
                m_holds.put(name, holds - 1);
                return;
            }
            m_holds.remove(name);
            m_held.remove(name);
            m_held.notifyAll();
        }
    }
}
