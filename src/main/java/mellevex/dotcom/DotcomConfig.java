package mellevex.dotcom;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;
import mellevex.util.IMProperties;

import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * The tree of hubs, read once from $CONF/dotcom.conf: SELF names this hub, DEVICES the ids of
 * all devices, and each device has its id.HOST, id.PORT, id.SCHEME, id.PARENT, id.DBONLY,
 * id.NOOBJECTTABLE and id.SCHEDULER (yes/no), and id.ARCHIVE.KEY=value its archive settings (as a
 * hub's archive.conf: Archive=yes|no|external, ...); a device with archive settings is an
 * enterprise archive. ARCHIVESERVERS names the archive servers, QRDEVICES the DICOM devices to
 * query and retrieve from, id.AUTORETRIEVE=yes those of them that retrieve by themselves. A value
 * may name settings as ${NAME}.
 * MULTIHUB_DELETE_MODE (OBSOLETE, the default, or NUKE) says what the multi-hub correction does
 * with this hub's copy of a study that moved to another hub.
 */
public class DotcomConfig {
    public static final String DOTCOM_CONF = "dotcom.conf";

    private static DotcomConfig ms_config;

    private final String m_selfId;

    private final String m_multihubDeleteMode;

    private final Map<String, DotcomDevice> m_devices = new LinkedHashMap<String, DotcomDevice>();

    private final List<String> m_archiveServers;

    private final Map<String, Boolean> m_qrDevices = new LinkedHashMap<String, Boolean>();

    private DotcomConfig() {
        IMProperties props = new IMProperties();
        String file = IMEnvBase.getEnv("CONF") + "/" + DOTCOM_CONF;
        try {
            props.recRead(file);
        } catch (UncheckedIOException e) {
            // without it this hub knows no devices, not even itself
            Helper.ERRORLOG("DotcomConfig", file + " could not be read: " + e.getMessage());
        }
        m_selfId = value(props, "SELF", null);
        m_multihubDeleteMode = value(props, "MULTIHUB_DELETE_MODE", MultihubDeleteMode.OBSOLETE.name());
        for (StringTokenizer t = new StringTokenizer(value(props, "DEVICES", "")); t.hasMoreTokens();) {
            String id = t.nextToken();
            m_devices.put(id, new DotcomDevice(id, value(props, id + ".HOST", "127.0.0.1"),
                    Integer.parseInt(value(props, id + ".PORT", "80")),
                    value(props, id + ".SCHEME", "http"), value(props, id + ".PARENT", null),
                    "yes".equals(value(props, id + ".DBONLY", "no")),
                    "yes".equals(value(props, id + ".NOOBJECTTABLE", "no")),
                    "yes".equals(value(props, id + ".SCHEDULER", "no")),
                    archiveSettings(props, id + ".ARCHIVE.")));
        }
        m_archiveServers = list(props, "ARCHIVESERVERS");
        for (String qr : list(props, "QRDEVICES")) {
            m_qrDevices.put(qr, "yes".equals(value(props, qr + ".AUTORETRIEVE", "no")));
        }
        for (DotcomDevice dev : m_devices.values()) {
            if (dev.getParent() != null && m_devices.containsKey(dev.getParent())) {
                m_devices.get(dev.getParent()).m_children.add(dev.getId());
            }
        }
    }

    private static IMProperties archiveSettings(IMProperties props, String prefix) {
        IMProperties settings = null;
        for (String key : props.stringPropertyNames()) {
            if (key.startsWith(prefix)) {
                if (settings == null) {
                    settings = new IMProperties();
                }
                settings.setProperty(key.substring(prefix.length()), value(props, key, ""));
            }
        }
        return settings;
    }

    private static List<String> list(IMProperties props, String key) {
        List<String> l = new ArrayList<String>();
        for (StringTokenizer t = new StringTokenizer(value(props, key, "")); t.hasMoreTokens();) {
            l.add(t.nextToken());
        }
        return l;
    }

    private static String value(IMProperties props, String key, String def) {
        String v = IMEnvBase.expand(props.getProperty(key));
        return v == null || v.trim().length() == 0 ? def : v.trim();
    }

    public static synchronized DotcomConfig getConfig() {
        if (ms_config == null) {
            ms_config = new DotcomConfig();
        }
        return ms_config;
    }

    public MultihubDeleteMode getMultihubDeleteMode() throws IMException {
        try {
            return MultihubDeleteMode.valueOf(m_multihubDeleteMode);
        } catch (IllegalArgumentException e) {
            throw new IMException("Unknown MULTIHUB_DELETE_MODE " + m_multihubDeleteMode + " in " + DOTCOM_CONF);
        }
    }

    /** The device, null for an unknown one. */
    public DotcomDevice getDevice(String id) {
        return m_devices.get(id);
    }

    /**
     * The enterprise archives, each as "@" and its id: all of the tree, or, for a remote issuer
     * (another hub asks), only this hub when it is one, as the issuer knows the others itself.
     */
    public List<String> getEnterpriseArchives(boolean remote) {
        List<String> l = new ArrayList<String>();
        for (DotcomDevice dev : m_devices.values()) {
            if (dev.getArchiveSettings() != null && (!remote || dev.getId().equals(m_selfId))) {
                l.add("@" + dev.getId());
            }
        }
        return l;
    }

    public List<String> getArchiveServers() {
        return new ArrayList<String>(m_archiveServers);
    }

    /** The query/retrieve devices; with autoRetrieve only those that retrieve by themselves. */
    public List<String> getQRDevices(boolean autoRetrieve) {
        List<String> l = new ArrayList<String>();
        for (Map.Entry<String, Boolean> e : m_qrDevices.entrySet()) {
            if (!autoRetrieve || e.getValue()) {
                l.add(e.getKey());
            }
        }
        return l;
    }

    /**
     * The next device on the way from this hub to the device: the child below which it is, else
     * the parent; this hub for itself, null for an unknown device or when there is no way.
     */
    public String getServerNameTowards(String device) {
        if (device == null || !m_devices.containsKey(device) || !m_devices.containsKey(m_selfId)) {
            return null;
        }
        if (device.equals(m_selfId)) {
            return m_selfId;
        }
        for (String d = device; d != null && m_devices.containsKey(d); d = m_devices.get(d).getParent()) {
            if (m_selfId.equals(m_devices.get(d).getParent())) {
                return d;
            }
        }
        return m_devices.get(m_selfId).getParent();
    }

    /** This hub's id, null when the configuration can't be read. */
    public static String selfId() {
        return getConfig().m_selfId;
    }

    /** This hub's id as the configuration file names it now. */
    public static String staticReadSelfID() {
        return IMEnvBase.expand(IMEnv.getConfigProperty(DOTCOM_CONF, "SELF"));
    }

    public static DotcomDevice selfDevice() throws IMException {
        DotcomDevice dev = getConfig().getDevice(getConfig().m_selfId);
        if (dev == null) {
            throw new IMException("Unknown device: " + getConfig().m_selfId);
        }
        return dev;
    }

    public static String selfParent() throws IMException {
        return selfDevice().getParent();
    }

    public static String[] selfChildren() throws IMException {
        return selfDevice().getChildren();
    }

    public static boolean isParentDbOnly() throws IMException {
        String parent = selfParent();
        return parent != null && getConfig().getDevice(parent).isDbOnly();
    }
}
