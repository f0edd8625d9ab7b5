package mellevex.jsputil;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;

import java.io.IOException;
import java.io.Reader;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Map;
import java.util.TreeMap;

/**
 * What a study holds: for each kind of object, named by its modality and the prefix of its file
 * name (e.g. "SR/SRt"), the number of objects, whether any of them is lossy compressed, and the
 * date and time the last of them arrived (OBJECTTBL columns MODALITY, FNAME, LOSSY, RCVDATE,
 * RCVTIME).
 */
public class FingerPrint implements Serializable {

    private static final long serialVersionUID = 1L;

    static class Entry implements Serializable {

        private static final long serialVersionUID = 1L;
        String m_value;
        boolean m_lossy;
        String m_date;
        String m_time;

        Entry(String value, boolean lossy, String yyyymmdd, String hhmmss) {
            m_value = value;
            m_lossy = lossy;
            m_date = yyyymmdd;
            m_time = hhmmss;
        }
    }

    // sorted by name, so one content always gives the same text and eTag
    TreeMap<String, Entry> m_entries = new TreeMap<String, Entry>();

    /**
     * The kind of an object: its modality and the part of its file name before the first ".".
     */
    static String kindName(String modality, String fileNamePrefix) {
        return modality + "/" + fileNamePrefix;
    }

    public static FingerPrint getCurrentFingerprint(String studyUid) throws SQLException {
        FingerPrint fp = new FingerPrint();
        PreparedStatement stmt = IMEnv.getDB().prepareStatement("SELECT MODALITY, SUBSTRING_INDEX(FNAME, '.', 1) AS PREFIX, COUNT(*) AS CNT, MAX(LOSSY) AS LOSSY, MAX(CONCAT(RCVDATE, RCVTIME)) AS RCVDT FROM "
                + IMEnvBase.getEnv("OBJECTTBL") + " WHERE STYIUID=? GROUP BY MODALITY, PREFIX");
        try {
            stmt.setString(1, studyUid);
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                String dateTime = rs.getString("RCVDT");
                fp.add(kindName(rs.getString("MODALITY"), rs.getString("PREFIX")), rs.getString("CNT"), rs.getInt("LOSSY") != 0,
                        dateTime.substring(0, 8), dateTime.substring(8));
            }
        } finally {
            stmt.close();
        }
        return fp;
    }

    /**
     * Sets the entry of one kind of object, replacing what it held.
     */
    public void add(String name, String value, boolean lossy, String yyyymmdd, String hhmmss) {
        m_entries.put(name, new Entry(value, lossy, yyyymmdd, hhmmss));
    }

    /**
     * Counts count more objects of their kind, arrived now. dbTablePostfix names the object table
     * that holds them, which does not change what the study holds. Returns whether the
     * fingerprint changed: a new kind, a nonzero count, or the first lossy object of its kind.
     */
    public boolean addObject(String modality, String count, Boolean hasLossyCompression, String dbTablePostfix, String fileNamePrefix) {
        String name = kindName(modality, fileNamePrefix);
        int added = Integer.parseInt(count);
        boolean lossy = hasLossyCompression != null && hasLossyCompression.booleanValue();
        Entry entry = m_entries.get(name);
        if (entry != null && added == 0 && (entry.m_lossy || !lossy)) {
            return false;
        }
        String now = Helper.calcDayTimeStr(Calendar.getInstance());
        if (entry == null) {
            add(name, count, lossy, now.substring(0, 8), now.substring(9));
        } else {
            add(name, String.valueOf(Integer.parseInt(entry.m_value) + added), lossy || entry.m_lossy, now.substring(0, 8), now.substring(9));
        }
        return true;
    }

    /**
     * One line per entry, "<0|1 lossy>,<date>,<time>,<name>,<value>;" with the fields URL-encoded.
     * A line starts with a digit, so it is never a "[uid]" header, an "NA-" placeholder or the
     * UNKNOWN CHANGE line of a vid file, and the ";" ends it when the newlines are dropped.
     */
    public void writeTo(Writer writer) throws IOException {
        for (Map.Entry<String, Entry> e : m_entries.entrySet()) {
            Entry entry = e.getValue();
            writer.write((entry.m_lossy ? "1" : "0") + "," + Helper.URLEncodeUTF8(entry.m_date) + "," + Helper.URLEncodeUTF8(entry.m_time) + ","
                    + Helper.URLEncodeUTF8(e.getKey()) + "," + Helper.URLEncodeUTF8(entry.m_value) + ";\n");
        }
    }

    /**
     * Reads what writeTo wrote, with or without its newlines.
     */
    public static FingerPrint readFrom(Reader reader) throws IOException {
        StringBuilder sb = new StringBuilder();
        char[] buf = new char[4096];
        int n;
        while ((n = reader.read(buf)) > 0) {
            sb.append(buf, 0, n);
        }
        FingerPrint fp = new FingerPrint();
        for (String line : sb.toString().replaceAll("[\r\n]", "").split(";")) {
            if (line.length() == 0) {
                continue;
            }
            String[] fields = line.split(",", -1);
            if (fields.length != 5 || !(fields[0].equals("0") || fields[0].equals("1"))) {
                throw new StreamCorruptedException("Bad fingerprint entry: " + line);
            }
            fp.add(decode(fields[3]), decode(fields[4]), fields[0].equals("1"), decode(fields[1]), decode(fields[2]));
        }
        return fp;
    }

    private static String decode(String s) throws IOException {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException ex) {
            throw new StreamCorruptedException("Bad fingerprint field: " + s);
        }
    }

    /**
     * The hex MD5 digest of the written content.
     */
    public String toETag() throws NoSuchAlgorithmException {
        StringWriter sw = new StringWriter();
        try {
            writeTo(sw);
        } catch (IOException ex) {
            // a StringWriter does not throw
        }
        byte[] digest = MessageDigest.getInstance("MD5").digest(sw.toString().getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        for (byte b : digest) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
