package mellevex.dotcom;

import mellevex.exception.IMException;
import mellevex.http.IMProxy;
import mellevex.imsession.IMSession;
import mellevex.util.MultipartRequest;
import mellevex.util.StoreState;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Hubs talking to hubs over HTTP.
 */
public class Dotcom {

    /**
     * The next device toward the hub that owns the study, null when this hub owns it. A study
     * without a storestate here is taken as this hub's unless mustKnow is set.
     */
    public static String getProxyID(IMSession is, String study, boolean mustKnow) throws IMException {
        StoreState ss = new StoreState(study);
        try {
            ss.load();
        } catch (IMException e) {
            if (mustKnow) {
                throw e;
            }
            return null;
        }
        String owner = ss.getOwnerDevice();
        if ("NULL".equals(owner) || owner.equals(DotcomConfig.selfId())) {
            return null;
        }
        String proxy = DotcomConfig.getConfig().getServerNameTowards(owner);
        if (proxy == null) {
            throw new IMException("No way to the owner " + owner + " of study " + study);
        }
        return proxy;
    }

    /**
     * POSTs the parameters as multipart/form-data to the page of the device and answers the
     * page's text; the response headers and HTTP_RESPONSE_CODE go into rspHeaders.
     */
    public static String getMultipartHttpPage(String device, String page, MultipartRequest mr,
            Properties reqHeaders, Properties rspHeaders) throws IOException, IMException {
        HttpURLConnection con = open(device, page, mr.getContentType(), reqHeaders);
        try (OutputStream out = con.getOutputStream()) {
            mr.writeTo(out);
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        readResponse(con, body, rspHeaders);
        return new String(body.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * POSTs the url-encoded form data to the page of the device and saves the answer in the
     * folder wd, under the file name of its Content-Disposition header or else "response"; the
     * response headers and HTTP_RESPONSE_CODE go into rspHeaders, and IM_INTERRUPTED=true when
     * the answer broke off.
     */
    public static File getHttpPage(File wd, String device, String page, String formData,
            Properties reqHeaders, Properties rspHeaders) throws IOException, IMException {
        HttpURLConnection con = open(device, page, "application/x-www-form-urlencoded", reqHeaders);
        try (OutputStream out = con.getOutputStream()) {
            out.write(formData.getBytes(StandardCharsets.UTF_8));
        }
        String cd = con.getHeaderField("Content-Disposition");
        int fn = cd == null ? -1 : cd.indexOf("filename=");
        File file = new File(wd, fn < 0 ? "response" : new File(cd.substring(fn + 9).replace("\"", "").trim()).getName());
        try (OutputStream out = new FileOutputStream(file)) {
            readResponse(con, out, rspHeaders);
        } catch (IOException e) {
            if (rspHeaders == null || rspHeaders.getProperty("HTTP_RESPONSE_CODE") == null) {
                throw e;
            }
            rspHeaders.setProperty("IM_INTERRUPTED", "true");
        }
        return file;
    }

    private static HttpURLConnection open(String device, String page, String contentType,
            Properties reqHeaders) throws IOException, IMException {
        HttpSettings hs = new HttpSettings(device);
        HttpURLConnection con = (HttpURLConnection) IMProxy.createURL(hs.getScheme(), hs.getHost(),
                hs.getPort(), page).openConnection();
        con.setDoOutput(true);
        con.setRequestMethod("POST");
        con.setRequestProperty("Content-Type", contentType);
        if (reqHeaders != null) {
            for (Enumeration<?> e = reqHeaders.propertyNames(); e.hasMoreElements();) {
                String name = (String) e.nextElement();
                con.setRequestProperty(name, reqHeaders.getProperty(name));
            }
        }
        return con;
    }

    private static void readResponse(HttpURLConnection con, OutputStream body, Properties rspHeaders)
            throws IOException {
        int code = con.getResponseCode();
        if (rspHeaders != null) {
            rspHeaders.setProperty("HTTP_RESPONSE_CODE", "" + code);
            for (Map.Entry<String, List<String>> h : con.getHeaderFields().entrySet()) {
                if (h.getKey() != null && !h.getValue().isEmpty()) {
                    rspHeaders.setProperty(h.getKey(), h.getValue().get(0));
                }
            }
        }
        try (InputStream in = code < 400 ? con.getInputStream() : con.getErrorStream()) {
            if (in != null) {
                in.transferTo(body);
            }
        }
    }
}
