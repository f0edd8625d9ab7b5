package mellevex.dotcom;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;
import mellevex.util.IMProperties;

import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * The tree of hubs, read once from $CONF/dotcom.conf: SELF names this hub, DEVICES the ids of
 * all devices, and each device has its id.HOST, id.PORT, id.SCHEME, id.PARENT, id.DBONLY,
 * id.NOOBJECTTABLE and id.SCHEDULER (yes/no). A value may name settings as ${NAME}.
 * MULTIHUB_DELETE_MODE (OBSOLETE, the default, or NUKE) says what the multi-hub correction does
 * with this hub's copy of a study that moved to another hub.
 */
public class DotcomConfig {
    public static final String DOTCOM_CONF = "dotcom.conf";

    private static DotcomConfig ms_config;

    private final String m_selfId;

    private final String m_multihubDeleteMode;

    private final Map<String, DotcomDevice> m_devices = new LinkedHashMap<String, DotcomDevice>();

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
                    "yes".equals(value(props, id + ".SCHEDULER", "no"))));
        }
        for (DotcomDevice dev : m_devices.values()) {
            if (dev.getParent() != null && m_devices.containsKey(dev.getParent())) {
                m_devices.get(dev.getParent()).m_children.add(dev.getId());
            }
        }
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

    public DotcomDevice getDevice(String id) throws IMException {
        DotcomDevice dev = m_devices.get(id);
        if (dev == null) {
            throw new IMException("Unknown device: " + id);
        }
        return dev;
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
        DotcomConfig cfg = getConfig();
        return cfg.getDevice(cfg.m_selfId);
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
