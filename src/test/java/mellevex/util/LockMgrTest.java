package mellevex.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class LockMgrTest
{
    /* a second thread waits for the name until the first releases it; other names don't wait */
    @Test
    public void lockWaitsForRelease() throws Exception
    {
        LockMgr mgr = new LockMgr();
        mgr.lock("vidfile_a");
        mgr.lock("vidfile_b");
        boolean[] got = new boolean[1];
        Thread t = new Thread(() -> { mgr.lock("vidfile_a"); got[0] = true; mgr.release("vidfile_a"); });
        t.start();
        t.join(300);
        assertFalse(got[0]);
        mgr.release("vidfile_a");
        t.join(2000);
        assertTrue(got[0]);
    }
}
