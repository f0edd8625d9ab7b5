package mellevex.imsession;

import static org.junit.Assert.*;

import java.sql.PreparedStatement;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.erad.rmisubstitute.RMIContext;
import com.erad.rmisubstitute.param.RmiSessionInfo;

import mellevex.exception.IMException;

/**
 * The sign-in stand-in: a user of the users table, with the user's name and rights.
 */
public class IMSessionTest
{
    private static void sql(String sql) throws Exception
    {
        PreparedStatement ps = IMEnv.getDB().prepareStatement(sql);
        ps.executeUpdate();
        ps.close();
    }

    @Before
    public void user() throws Exception
    {
        sql("insert into " + IMEnvBase.getEnv("USERTBL") + " values ('t5a', 'Test^User', '1')");
    }

    @After
    public void clean() throws Exception
    {
        sql("delete from " + IMEnvBase.getEnv("USERTBL") + " where USERID='t5a'");
    }

    @Test
    public void aRemoteCallRunsForAKnownUser() throws Exception
    {
        IMSession sess = new IMSession("t5a");
        assertSame(sess, IMSession.getSession());
        assertTrue(sess.hasRight("1") && !sess.hasRight("A"));
        RmiSessionInfo si = IMSession.getSessionInfo(new RMIContext(sess.getRmiSessionInfo()), null);
        assertEquals("Test^User", si.m_userName);
        assertEquals("1", si.m_rights);

        IMSession nobody = new IMSession("t5a-unknown");
        assertNull(nobody.regID);
        try
        {
            IMSession.getSessionInfo(new RMIContext(nobody.getRmiSessionInfo()), null);
            fail("unknown user");
        }
        catch (IMException e)
        {
        }
    }
}
