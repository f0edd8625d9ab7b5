package mellevex.dotcom;

import mellevex.exception.IMException;

/**
 * How this hub reaches a device over HTTP.
 */
public class HttpSettings {
    private final String m_scheme;

    private final String m_host;

    private final int m_port;

    public HttpSettings(String device) throws IMException {
        DotcomDevice dev = DotcomConfig.getConfig().getDevice(device);
        m_scheme = dev.getScheme();
        m_host = dev.getHost();
        m_port = dev.getPort();
    }

    public String getScheme() {
        return m_scheme;
    }

    public String getHost() {
        return m_host;
    }

    public int getPort() {
        return m_port;
    }
}
