/*
 * Tests a one-time conversion of cdburn.conf from an expireddays setting to expiredhours, run
 * through ConvertExpired.main. A successful run rewrites the value in hours, keeps the other keys
 * and creates the ConvertExpired update flag, so a later run leaves the file untouched. A run
 * without a conf creates no flag. A value that is not a number stays as written but is still
 * flagged.
 */
package mellevex.runonce;

import static org.junit.Assert.*;

import java.io.File;

import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;
import mellevex.util.IMProperties;

import org.junit.Before;
import org.junit.Test;

public class ConvertExpiredTest
{
    private final String m_conf = IMEnvBase.getEnv("CONF") + "/cdburn.conf";
    private final File m_flag = new File(IMEnvBase.getEnv("DATA") + "/update_flags/ConvertExpired");

    @Before
    public void clean()
    {
        // Both files are removed before each test, so no flag or conf left by an earlier test can
        // make a run skip or change what it reads.
        new File(m_conf).delete();
        m_flag.delete();
    }

    @Test
    public void daysBecomeHoursOnceAndOtherKeysStay() throws Exception
    {
        Helper.writeTextFile(m_conf, "expireddays=3\ndevice=CDW1\n");
        ConvertExpired.main(new String[0]);
        IMProperties p = new IMProperties();
        p.recRead(m_conf);
        // Three days times 24 hours gives 72.
        assertEquals("72", p.getProperty("expiredhours"));
        assertNull(p.getProperty("expireddays"));
        assertEquals("CDW1", p.getProperty("device"));
        assertTrue(m_flag.exists());

        // The flag left by the first run makes this run skip, so the new days value survives byte
        // for byte.
        Helper.writeTextFile(m_conf, "expireddays=5\n");
        ConvertExpired.main(new String[0]);
        assertEquals("expireddays=5\n", Helper.readTextFile(m_conf));
    }

    @Test
    public void withoutConfNothingHappens()
    {
        ConvertExpired.main(new String[0]);
        assertFalse(m_flag.exists());
    }

    @Test
    public void badValueIsKeptAndFlagged() throws Exception
    {
        Helper.writeTextFile(m_conf, "expireddays=many\n");
        ConvertExpired.main(new String[0]);
        assertEquals("expireddays=many\n", Helper.readTextFile(m_conf));
        assertTrue(m_flag.exists());
    }
}
