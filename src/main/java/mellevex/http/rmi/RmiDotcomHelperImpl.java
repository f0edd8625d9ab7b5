/*
 * Answers the remote-call framework's questions about this server's place among devices: its own
 * ID, parent, children, peers and URLs, and whether devices are database-only. Most answers come
 * from DotcomConfig, while the methods ending in FromDB and amIDBOnly read through DotcomToolbox
 * instead. Checked errors become LocalException with the text from Helper.toString. In methods
 * that declare no checked exceptions, they are instead logged with Helper.defaultCatch and
 * rethrown as RuntimeException.
 */
package mellevex.http.rmi;

import com.erad.rmisubstitute.LocalException;
import com.erad.rmisubstitute.iface.RmiDotcomHelper;

import mellevex.dotcom.Dotcom;
import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.HttpSettings;
import mellevex.exception.IMException;
import mellevex.http.IMProxy;
import mellevex.jsputil.DotcomToolbox;
import mellevex.util.Helper;

import java.net.URL;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Implements the interface {@link RmiDotcomHelper} so that Amazon Framework
 * can access dotcom related functions
 * 
 */
public class RmiDotcomHelperImpl implements RmiDotcomHelper {
    public URL getUrl(final String ip, final String target) throws LocalException {
        try {
            // Scheme, host and port come from the settings for ip; any failure, including one in
            // createURL, becomes a LocalException.
            final HttpSettings hs = new HttpSettings(ip);
            return IMProxy.createURL(hs.getScheme(), hs.getHost(), hs.getPort(),
                    target);
        } catch (Exception e) {
            throw new LocalException(Helper.toString(e));
        }
    }

    public String getSelfDeviceID() {
        return DotcomConfig.selfId();        
    }
    
    public String getParentDeviceID() throws LocalException{
        try {
            return DotcomConfig.selfParent();
        } catch (IMException e) {
            throw new LocalException(Helper.toString(e));
        }
    }
    
    public Properties checkPeer(String deviceId, String peerServer) throws Throwable{
        return DotcomToolbox.checkIPAddress(deviceId, peerServer);
    }
    
    
    
    
    public boolean isSelfDbOnly() {
        try {
            return DotcomConfig.selfDevice().isDbOnly();
        } catch (IMException e) {
            Helper.defaultCatch(e);
            // This method declares no checked exceptions, so the IMException is logged and then
            // wrapped as an unchecked exception.
            throw new RuntimeException(e);
        }
    }

    public boolean isParentDbOnly() {
        try {
            return DotcomConfig.isParentDbOnly();
        } catch (IMException e) {
            Helper.defaultCatch(e);
            throw new RuntimeException(e);
        }
    }

    public String getDeviceTowardOwner(String study) {
        try {
            // The null first argument and false are passed as they stand; errors are logged and
            // rethrown unchecked, as in the two methods above.
            return Dotcom.getProxyID(null, study, false);
        } catch (Exception e) {
            Helper.defaultCatch(e);
            throw new RuntimeException(e);
        }
    }

    public String getServerNameTowards(String device) throws IMException {
        return DotcomConfig.getConfig().getServerNameTowards(device);
    }



    @Override
    public String selfBackupTarget() throws IMException {
        // Returns null on every call, as getBackupTargetFromDB does.
        return null;
    }

    @Override
    public String[] selfChildren() throws IMException {
        return DotcomConfig.selfChildren();
    }

    @Override
    public String getParentIDFromDB() throws SQLException {
        return DotcomToolbox.getParentID();
    }

    @Override
    public boolean amIDBOnly() {
        return DotcomToolbox.amIDBOnly();
    }

    @Override
    public String getBackupTargetFromDB() throws SQLException {
        return null;
    }

    @Override
    public String[] getChildrenFromDB() throws SQLException {
        return DotcomToolbox.getChildren();
    }

    @Override
    public String readSelfID() {
        return DotcomConfig.staticReadSelfID();
    }

}
