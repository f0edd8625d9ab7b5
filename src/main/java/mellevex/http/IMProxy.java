package mellevex.http;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * URLs of the pages of other hubs.
 */
public class IMProxy {

    public static URL createURL(String scheme, String host, int port, String file)
            throws MalformedURLException {
        return new URL(scheme, host, port, file);
    }
}
