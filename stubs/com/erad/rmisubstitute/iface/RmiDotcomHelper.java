package com.erad.rmisubstitute.iface;

import com.erad.rmisubstitute.LocalException;

import java.net.URL;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Replacement (stubs/) of the maker's RMI-substitute library: what the library needs to know of
 * the tree of hubs; the program registers its implementation at start-up through
 * RMISubstituteCore.register.
 */
public interface RmiDotcomHelper {

    /** The URL of the page target on the device. */
    URL getUrl(String device, String target) throws LocalException;

    String getSelfDeviceID();

    /** Checks that a call said to come from the device comes from the peer's address. */
    Properties checkPeer(String deviceId, String peerServer) throws Throwable;

    /** The next device toward the hub that owns the study, null when it is this hub. */
    String getDeviceTowardOwner(String study);

    /** The next device on the way to the device. */
    String getServerNameTowards(String device) throws Exception;

    String selfBackupTarget() throws Exception;

    String[] selfChildren() throws Exception;

    String getParentIDFromDB() throws SQLException;

    boolean amIDBOnly();

    String getBackupTargetFromDB() throws SQLException;

    String[] getChildrenFromDB() throws SQLException;

    String readSelfID();
}
