/*
 * Tests that remote calls on this hub go toward the hub that owns a study, using the shipped
 * dotcom.conf. The class setup puts that config in the CONF directory and registers the RMI helper
 * implementations before any test runs. One test checks next-hop server names, and proxy IDs taken
 * from the OwnerDevice line of each study's storestate.rec. The other checks that a call to a
 * device with no route raises an IMException.
 */
package mellevex.http;

import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.junit.BeforeClass;
import org.junit.Test;

import com.erad.rmisubstitute.RMIContext;
import com.erad.rmisubstitute.RMISubstituteCore;

import mellevex.dotcom.Dotcom;
import mellevex.dotcom.DotcomConfig;
import mellevex.exception.IMException;
import mellevex.http.rmi.RmiDotcomHelperImpl;
import mellevex.http.rmi.RmiHelperImpl;
import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;
import mellevex.util.RepositoryHandler;

/**
 * Routing of remote calls on the leaf of the shipped two-hub example (HUB_ID=leaf).
 */
public class RMISubstituteTest
{
    @BeforeClass
    public static void hub() throws Exception
    {
        // The config must be in place before any test reads DotcomConfig, and REPLACE_EXISTING
        // makes every run start from the shipped file.
        Files.createDirectories(Paths.get(IMEnvBase.getEnv("CONF")));
        Files.copy(Paths.get(System.getProperty("user.dir"), "src/main/conf/dotcom.conf"),
                Paths.get(IMEnvBase.getEnv("CONF"), DotcomConfig.DOTCOM_CONF), StandardCopyOption.REPLACE_EXISTING);
        RMISubstituteCore.register(new RmiHelperImpl(), new RmiDotcomHelperImpl(), null);
    }

    /**
     * Writes a storestate.rec that names the given device as owner into the study's folder in the
     * data repository.
     */
    private static void owner(String study, String device) throws Exception
    {
        String dir = RepositoryHandler.createLocation(RepositoryHandler.DATA, study, true);
        Helper.writeTextFile(dir + "/.info/storestate.rec", "OwnerDevice=" + device + "\n");
    }

    @Test
    public void callsGoTowardTheOwner() throws Exception
    {
        DotcomConfig cfg = DotcomConfig.getConfig();
        assertEquals("leaf", DotcomConfig.selfId());
        assertEquals("parent", cfg.getServerNameTowards("parent"));
        assertEquals("leaf", cfg.getServerNameTowards("leaf"));
        assertNull(cfg.getServerNameTowards("nowhere"));

        // A foreign owner yields that hub as proxy, while "NULL" and this hub's own ID both give
        // null, so the call stays local.
        owner("5.1.1", "parent");
        owner("5.1.2", "NULL");
        owner("5.1.3", "leaf");
        assertEquals("parent", Dotcom.getProxyID(null, "5.1.1", false));
        assertNull(Dotcom.getProxyID(null, "5.1.2", false));
        assertNull(Dotcom.getProxyID(null, "5.1.3", false));
        // a study unknown here is this hub's, unless it must be known
        assertNull(Dotcom.getProxyID(null, "5.1.9", false));
        // With the last flag true, an unknown study raises an IMException instead of returning
        // null.
        try
        {
            Dotcom.getProxyID(null, "5.1.9", true);
            fail("unknown study");
        }
        catch (IMException e)
        {
        }
    }

    @Test
    public void noWayToADeviceIsAnIMException() throws Exception
    {
        try
        {
            RMISubstitute.invokeThere(new RMIContext(null), "nowhere", DotcomConfig.class, "selfId", new Object[0]);
            fail("no way to nowhere");
        }
        catch (IMException e)
        {
            // The message must name the device that has no route.
            assertTrue(e.getMessage(), e.getMessage().contains("nowhere"));
        }
    }
}
