package mellevex.jsputil;

import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.DotcomDevice;
import mellevex.exception.IMException;
import mellevex.util.Helper;

import java.net.InetAddress;
import java.util.Properties;

/**
 * The tree of hubs as the pages and the remote-call framework ask about it.
 */
public class DotcomToolbox {

    /**
     * Checks that the address peerServer is one of the addresses of the device's host; answers
     * the device's id, host and address.
     */
    public static Properties checkIPAddress(String deviceId, String peerServer) throws Exception {
        DotcomDevice dev = DotcomConfig.getConfig().getDevice(deviceId);
        InetAddress peer = InetAddress.getByName(peerServer);
        for (InetAddress a : InetAddress.getAllByName(dev.getHost())) {
            if (a.equals(peer)) {
                Properties p = new Properties();
                p.setProperty("ID", deviceId);
                p.setProperty("HOST", dev.getHost());
                p.setProperty("ADDRESS", peer.getHostAddress());
                return p;
            }
        }
        throw new IMException("Call from " + peerServer + " is not from device " + deviceId);
    }

    public static String getParentID() {
        try {
            return DotcomConfig.selfParent();
        } catch (IMException e) {
            Helper.defaultCatch(e);
            return null;
        }
    }

    public static String[] getChildren() {
        try {
            return DotcomConfig.selfChildren();
        } catch (IMException e) {
            Helper.defaultCatch(e);
            return null;
        }
    }

    public static boolean amIDBOnly() {
        try {
            return DotcomConfig.selfDevice().isDbOnly();
        } catch (IMException e) {
            Helper.defaultCatch(e);
            return false;
        }
    }
}
