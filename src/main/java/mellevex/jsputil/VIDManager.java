/*
 * Builds and reads per-vid text files under LOGIN_TMP. Each file lists, for every study, a
 * "[studyUid]" header followed by either a fingerprint dump or an "NA-<eTag>" placeholder.
 * rmiCreateVIDFile writes the local part of the file. A collector then groups studies by owner
 * device from StoreState and calls rmiCreateVIDFile on each owner in parallel threads, and
 * mergeVidContent swaps the returned content into the placeholders. rmiAddToVidFile updates one
 * study's section and forwards the change to owner and parent, while the read methods parse
 * sections back into FingerPrint objects. Every write or rewrite of a vid file holds the named
 * lock "vidfile_" plus the vid from the shared LOCK_MGR.
 */
package mellevex.jsputil;

import com.erad.rmisubstitute.RMIContext;
import com.erad.rmisubstitute.RMIException;

import mellevex.dotcom.DotcomConfig;
import mellevex.exception.IMException;
import mellevex.http.RMISubstitute;
import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;
import mellevex.util.LockMgr;
import mellevex.util.StoreState;
import mellevex.util.Syslog;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.io.StringReader;
import java.io.StringWriter;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every member is static or a nested class, so instances carry no state.
 */
public class VIDManager implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Marker line written after a section's content when the eTag its placeholder recorded differs
     * from the eTag returned with the collected content; readers turn it into an extra fingerprint
     * entry.
     */
    static final String UNKNOWN_CHANGE_LINE = "UNKNOWN CHANGE";
    /**
     * One lock manager shared by every call in this class; all of them lock the name "vidfile_"
     * plus the vid around file writes.
     */
    static LockMgr LOCK_MGR = new LockMgr();
    
    /**
     * Wraps collectVIDInfo so rmiCreateVIDFile can run it in the background through start or on
     * the calling thread through run; the result is read from getVidFingerprints after run
     * returns.
     */
    static class VIDCollectorThread extends Thread {

        /**
         * Study UID to eTag of the studies whose content is to be collected, filled through add or
         * addAll before the thread runs.
         */
        HashMap<String, String> m_studyETags;
        String m_vid;
        boolean m_isAppend;
        RMIContext m_rmiContext;
        /**
         * Result of collectVIDInfo; it stays null until run completes and remains null if
         * collection threw.
         */
        Properties m_vidFingerPrints;

        VIDCollectorThread(RMIContext rmiContext, String vid, boolean isAppend) {
            m_rmiContext = rmiContext;
            m_vid = vid;
            m_isAppend = isAppend;
            m_studyETags = new HashMap<String, String>();
        }

        void add(String studyUid, String studyETag) {
            m_studyETags.put(studyUid, studyETag);
        }

        void addAll(HashMap<String, String> studyETags) {
            m_studyETags.putAll(studyETags);
        }

        Properties getVidFingerprints() {
            return m_vidFingerPrints;
        }

        /**
         * Any Throwable is logged and swallowed so a background collector ends quietly; callers
         * must treat a null getVidFingerprints as failure.
         */
        @Override
        public synchronized void run() {
            try {
                m_vidFingerPrints = collectVIDInfo(m_rmiContext, m_vid, m_studyETags, m_isAppend);
            } catch (Throwable ex) {
                Helper.ERRORLOG("VIDCollectorThread for " + m_vid + " caught EXCEPTION: " + Helper.throwable2String(ex));
            }
        }
    }

    /**
     * Groups the studies by the owner device named in each study's store state and starts one
     * CreateVIDThread per owner, so all owners are queried in parallel. It then joins the threads
     * in turn and merges every returned entry into one Properties of study UID to "<eTag>|<dump>".
     * Studies whose owner is the literal "NULL" are skipped. The collected map is also merged into
     * the local vid file before it is returned. Example: studies A and B on device D1 and C on D2
     * give two threads, D1 with {A,B} and D2 with {C}.
     */
    static Properties collectVIDInfo(RMIContext rmiContext, String vid, HashMap<String, String> studyETags, boolean isAppend) {
        HashMap<String, CreateVIDThread> vidThreads = new HashMap<String, CreateVIDThread>();
        for (String studyUid : studyETags.keySet()) {
            StoreState storeState = new StoreState(studyUid);
            try {
                // A failed load is only logged; the loop still asks the state for its owner.
                storeState.load();
            } catch (IMException ex) {
                Helper.ERRORLOG("getVidContent", "storestate.rec file could not be loaded for study: " + studyUid);
            }
            String ownerDevice = storeState.getOwnerDevice();
            if ("NULL".equals(ownerDevice)) {
                continue;
            }
            CreateVIDThread createVIDThread = vidThreads.get(ownerDevice);
            if (createVIDThread == null) {
                createVIDThread = new CreateVIDThread(rmiContext, vid, ownerDevice, isAppend);
                vidThreads.put(ownerDevice, createVIDThread);
            }
            createVIDThread.put(studyUid, studyETags.get(studyUid));
        }
        // All threads are started before any join, so the remote calls overlap.
        for (CreateVIDThread createVIDThread : vidThreads.values()) {
            createVIDThread.start();
        }

        Properties result = new Properties();
        for (CreateVIDThread createVIDThread : vidThreads.values()) {
            try {
                // An interrupted join drops that device's entries, so their placeholders are
                // copied unchanged by the merge.
                createVIDThread.join();
                result.putAll(createVIDThread.getVidContent());
            } catch (InterruptedException ex) {
                Helper.ERRORLOG("getVidContent", "Thread was interrupted while collecting vid file content for " + vid);
            }
        }
        mergeVidContent(vid, result);
        return result;
    }

    /**
     * Rewrites the vid file into a temporary file named with the time and a counter, then renames
     * it over the original, all under the vid lock. Each "NA-<eTag>" placeholder whose study has
     * an entry in properties is replaced by the text after the first "|" of that entry.
     * Placeholders without an entry are copied unchanged, as are headers and every other line.
     * Returns false after logging on any IOException, which includes an invalid vid, a missing
     * file, a placeholder before any header, or an entry without "|".
     */
    static boolean mergeVidContent(String vid, Properties properties) {
        String vidFileName = IMEnvBase.getEnv("LOGIN_TMP") + "/" + vid + ".vid";
        File vidFile = new File(vidFileName);
        File tmpFile = new File(vidFileName + "." + System.currentTimeMillis() + "." + Helper.getCounter());
        String lockName = "vidfile_" + vid;
        LOCK_MGR.lock(lockName);
        try {
            checkVid(vid);
            BufferedReader reader = new BufferedReader(new FileReader(vidFile));
            BufferedWriter writer = new BufferedWriter(new FileWriter(tmpFile));
            try {
                String currentStudyUid = null;
                String line;
                while (null != (line = reader.readLine())) {
                    // A placeholder belongs to the most recent "[...]" header, so one before any
                    // header cannot be matched and aborts the merge.
                    if (line.startsWith("NA-")) {
                        if (currentStudyUid == null) {
                            throw new StreamCorruptedException();
                        }
                        String vidETag = line.substring(3);
                        String vidFp = properties.getProperty(currentStudyUid);
                        if (vidFp == null) {
                            writer.write(line);
                            writer.write("\n");
                            continue;
                        }
                        // collected value has the form "<eTag>|<fingerprint content>"
                        int idx = vidFp.indexOf("|");
                        if (idx == -1) {
                            throw new StreamCorruptedException();
                        }
                        writer.write(vidFp.substring(idx + 1));
                        // Example: placeholder "NA-e1" with collected "e2|dump" writes the dump
                        // followed by UNKNOWN CHANGE, because the content does not match the eTag
                        // recorded; with "e1|dump" only the dump is written.
                        if (!vidETag.equals(vidFp.substring(0, idx))) {
                            writer.write(UNKNOWN_CHANGE_LINE);
                            writer.write("\n");
                        }
                    } else {
                        if (line.startsWith("[")) {
                            // Strips every "[" and "]", so "[1.2.3]" yields study UID "1.2.3".
                            currentStudyUid = line.replaceAll("[\\]\\[]", "");
                        }
                        writer.write(line);
                        writer.write("\n");
                    }
                }
            } finally {
                // Both streams are closed before the rename, so the temporary file is fully
                // flushed when it replaces the vid file.
                writer.close();
                reader.close();
            }
            tmpFile.renameTo(vidFile);
        } catch (IOException ex) {
            Helper.ERRORLOG("mergeVidContent", "Exception caught when merging vid file " + vid + ": " + Helper.throwable2String(ex));
            return false;
        } finally {
            LOCK_MGR.release(lockName);
        }
        return true;
    }

    /**
     * Rejects a vid containing '/', '\\', the platform separator or a NUL, because the vid becomes
     * a file name under LOGIN_TMP and must stay in that directory; a null vid passes the check.
     */
    private static void checkVid(String vid) throws IOException {
        if (vid != null && (vid.indexOf('/') >= 0 || vid.indexOf('\\') >= 0 || vid.indexOf(File.separatorChar) >= 0 || vid.indexOf('\0') >= 0)) {
            throw new IOException("Invalid vid: " + vid);
        }
    }

    /**
     * Uses no cache, so each study's fingerprint is read fresh through
     * FingerPrint.getCurrentFingerprint.
     */
    static void createLocalVIDFile(String vid, Collection<String> studyUids, boolean isAppend, Properties vidFingerPrints) throws IOException, SQLException, IMException {
        createLocalVIDFile(vid, studyUids, isAppend, vidFingerPrints, null);
    }

    /**
     * Writes one section per study, a "[studyUid]" header then the fingerprint dump, and either
     * truncates the file or appends to it according to isAppend. Fingerprints come from
     * cachedFingerPrints when it is given and from FingerPrint.getCurrentFingerprint otherwise.
     * When vidFingerPrints is non-null, each study is also recorded there as "<eTag>|<dump>", the
     * form mergeVidContent splits on the first "|".
     */
    private static void createLocalVIDFile(String vid, Collection<String> studyUids, boolean isAppend, Properties vidFingerPrints, Map<String, FingerPrint> cachedFingerPrints) throws IOException, SQLException, IMException {
        checkVid(vid);
        File dir = new File(IMEnvBase.getEnv("LOGIN_TMP"));
        // Creating the directory lets the first vid file be written even when LOGIN_TMP does not
        // exist yet.
        dir.mkdirs();
        File file = new File(dir, vid + ".vid");
        String lockName = "vidfile_" + vid;
        LOCK_MGR.lock(lockName);
        try {
            BufferedWriter writer = new BufferedWriter(new FileWriter(file, isAppend));
            try {
                for (String studyUid : studyUids) {
                    writer.write("[" + studyUid + "]\n");
                    StringWriter stringWriter = new StringWriter(8192);
                    FingerPrint fp;
                    if (cachedFingerPrints != null) {
                        fp = cachedFingerPrints.get(studyUid);
                    } else {
                        fp = FingerPrint.getCurrentFingerprint(studyUid);
                    }
                    String eTag = null;
                    // If the digest algorithm is unavailable, eTag stays null and the recorded
                    // entry starts with the text "null|" through string concatenation.
                    try {
                        eTag = fp.toETag();
                    } catch (NoSuchAlgorithmException ex) {
                    }
                    // The dump is built in memory first so the same text goes both into the map
                    // and into the file.
                    fp.writeTo(stringWriter);
                    String vidContent = stringWriter.toString();
                    if (vidFingerPrints != null) {
                        vidFingerPrints.setProperty(studyUid, eTag + "|" + vidContent);
                    }
                    writer.write(vidContent);
                }
            } finally {
                writer.close();
            }
        }  finally{
            LOCK_MGR.release(lockName);
        }
    }

    /**
     * When the vid file already lists the study and addObject reports a change, the whole file is
     * rewritten under the vid's lock: its placeholder sections, then the parsed fingerprints. The
     * call is then forwarded to the study's owner device and to this device's parent.
     */
    public static void rmiAddToVidFile(RMIContext rmiContext, String vid, String studyUid, String dicomModality, String count, Boolean hasLossyCompression, String dbTablePostfix, String fileNamePrefix)
            throws IOException, SQLException, IMException, ClassNotFoundException, RMIException {
        checkVid(vid);
        String vidFileName = IMEnvBase.getEnv("LOGIN_TMP") + "/" + vid + ".vid";
        File vidFile = new File(vidFileName);
        // Without a local vid file nothing is rewritten, but the call is still forwarded below.
        if (vidFile.exists()) {
            // The read and the rewrite hold the vid's lock, so no other writer's change is lost.
            String lockName = "vidfile_" + vid;
            LOCK_MGR.lock(lockName);
            try {
                Map<String, FingerPrint> studyFingerPrints = readStudyFingerprintsFromVID(vid);
                if (studyFingerPrints.containsKey(studyUid)) {
                    FingerPrint fp = studyFingerPrints.get(studyUid);
                    if (fp.addObject(dicomModality, count, hasLossyCompression, dbTablePostfix, fileNamePrefix)) {
                        // Sections that still wait for their owner's content keep their placeholder.
                        StringBuilder placeholders = new StringBuilder();
                        // Only a header directly followed by an NA- line matches. Sections with
                        // real content are dropped here and written again from the updated map,
                        // which avoids duplicate sections.
                        Matcher matcher = Pattern.compile("\\[[^\n]*\\]\nNA-[^\n]*\n").matcher(Helper.readTextFile(vidFileName));
                        while (matcher.find()) {
                            placeholders.append(matcher.group());
                        }
                        Helper.writeTextFile(vidFileName, placeholders.toString());
                        // Append mode keeps the placeholders just written, and passing the map as
                        // the cache writes the in-memory fingerprints, including the object just
                        // added, rather than calling getCurrentFingerprint.
                        createLocalVIDFile(vid, studyFingerPrints.keySet(), true, null, studyFingerPrints);
                    }
                }
            } finally {
                LOCK_MGR.release(lockName);
            }
        }      
        StoreState storeState = new StoreState(studyUid);
        try {
            storeState.load();
        } catch (IMException ex) {
            Helper.ERRORLOG("getVidContent", "storestate.rec file could not be loaded for study: " + studyUid);
        }
        // Targets are the study's owner and this device's parent. The parent is dropped when it is
        // also the owner so one device is not called twice, and either target is dropped when it
        // is the caller so the change is not sent back. Example: called from the owner, only the
        // parent receives the call; called from the parent, only the owner does.
        String selfParent = DotcomConfig.selfParent();
        String ownerDevice = storeState.getOwnerDevice();
        if ("NULL".equals(ownerDevice)) {
            ownerDevice = null;
        }
        if (selfParent != null && selfParent.equals(ownerDevice)) {
            selfParent = null;
        }
        // A null context means a local call, so no caller is excluded.
        if (rmiContext != null) {
            String callerDevice = rmiContext.getCallerDevice();
            if (callerDevice.equals(ownerDevice)) {
                ownerDevice = null;
            }
            if (callerDevice.equals(selfParent)) {
                selfParent = null;
            }
        }
        if (ownerDevice != null) {
            Object[] args = {vid, studyUid, dicomModality, count, hasLossyCompression, dbTablePostfix, fileNamePrefix};
            RMISubstitute.redirectCall(rmiContext, ownerDevice, args);
        }
        if (selfParent != null) {
            Object[] args = {vid, studyUid, dicomModality, count, hasLossyCompression, dbTablePostfix, fileNamePrefix};
            RMISubstitute.redirectCall(rmiContext, selfParent, args);
        }
    }


    /**
     * Creates this device's vid file in one of three ways chosen from the device configuration. A
     * device that is not db-only writes its own fingerprints. A db-only device with an object
     * table writes its own fingerprints and then collects from the owner devices. A db-only device
     * without one writes "NA-<eTag>" placeholders and collects all content from the owners. With
     * syncWithChildren true, collection runs on a new thread and null is returned at once; with
     * false, everything runs on the calling thread and the returned map holds "<eTag>|<dump>"
     * entries per study.
     */
    public static Properties rmiCreateVIDFile(RMIContext rmiContext, String vid, HashMap<String, String> studyETags, Boolean isAppend, Boolean syncWithChildren) throws IOException, SQLException, IMException {
        checkVid(vid);
        // A null map tells createLocalVIDFile not to record entries, and it is also what the
        // asynchronous path returns.
        Properties vidFileInfoMap = syncWithChildren ? null : new Properties();
        if (!DotcomConfig.selfDevice().isDbOnly()) {
            createLocalVIDFile(vid, studyETags.keySet(), isAppend, vidFileInfoMap);
        } else if (!DotcomConfig.selfDevice().isNoObjectTable()) {
            createLocalVIDFile(vid, studyETags.keySet(), isAppend, null);
            VIDCollectorThread collector = new VIDCollectorThread(rmiContext, vid, isAppend);
            collector.addAll(studyETags);
            if (syncWithChildren) {
                collector.start();
                Syslog.debugLog("rmiCreateVIDFile", "rmiCreateVIDFile returns after VIDCollectorThread is started");
            } else {
                // Calling run instead of start executes the collection on this thread, so its
                // result is ready on the next line.
                collector.run();
                Properties vidFingerprints = collector.getVidFingerprints();
                if (vidFingerprints != null) {
                    vidFileInfoMap.putAll(vidFingerprints);
                }
            }
        } else {
            File dir = new File(IMEnvBase.getEnv("LOGIN_TMP"));
            dir.mkdirs();
            VIDCollectorThread collector = new VIDCollectorThread(rmiContext, vid, isAppend);
            String lockName = "vidfile_" + vid;
            LOCK_MGR.lock(lockName);
            try {
                File file = new File(dir, vid + ".vid");
                BufferedWriter writer = new BufferedWriter(new FileWriter(file, isAppend));
                try {
                    for (String studyUid : studyETags.keySet()) {
                        String eTag = studyETags.get(studyUid);
                        writer.write("[" + studyUid + "]\n");
                        // placeholder line, replaced later by mergeVidContent
                        writer.write("NA-" + eTag + "\n");
                        // The collector asks owners for exactly the studies given placeholders
                        // here, with the eTags that mergeVidContent later compares.
                        collector.add(studyUid, eTag);
                    }
                } finally {
                    writer.close();
                }
            } finally {
                LOCK_MGR.release(lockName);
            }
            if (syncWithChildren) {
                collector.start();
                Syslog.debugLog("rmiCreateVIDFile", "rmiCreateVIDFile returns after VIDCollectorThread is started");
            } else {
                collector.run();
                Properties vidFingerprints = collector.getVidFingerprints();
                if (vidFingerprints != null) {
                    vidFileInfoMap.putAll(vidFingerprints);
                }
            }
        }
        return vidFileInfoMap;
    }

    /**
     * Entry point for a local request: no caller context and asynchronous collection, so it
     * returns once the local file is written and any collector thread is started.
     */
    public static void createVIDFile(String vid, HashMap<String, String> studyETags, boolean isAppend) throws IOException, SQLException, IMException {
        rmiCreateVIDFile(null, vid, studyETags, isAppend, Boolean.TRUE);
    }

    /**
     * Parses the whole vid file into a map of study UID to FingerPrint. The content lines of a
     * section are joined without line breaks and parsed when the next header or the end of the
     * file is reached. Placeholder lines are skipped, so a section holding only a placeholder is
     * left out of the map. A section that contained UNKNOWN CHANGE gets an extra marker entry
     * added to its fingerprint.
     */
    public static HashMap<String, FingerPrint> readStudyFingerprintsFromVID(String vid) throws IOException {
        checkVid(vid);
        String vidFileName = IMEnvBase.getEnv("LOGIN_TMP") + "/" + vid + ".vid";
        File vidFile = new File(vidFileName);
        BufferedReader reader = new BufferedReader(new FileReader(vidFile));
        HashMap<String, FingerPrint> result = new HashMap<String, FingerPrint>();
        try {
            FingerPrint fingerPrint;
            String currentStudyUid = null;
            String line;
            StringBuilder sb = new StringBuilder(1024);
            boolean hasUnknownChange = false;
            while (null != (line = reader.readLine())) {
                if (line.startsWith("[")) {
                    if (currentStudyUid != null && sb.length() > 0) {
                        fingerPrint = FingerPrint.readFrom(new StringReader(sb.toString()));
                        if (hasUnknownChange) {
                            // The marker entry uses UNKNOWN CHANGE for both names, the flag true
                            // and fixed date and time strings.
                            fingerPrint.add(VIDManager.UNKNOWN_CHANGE_LINE, VIDManager.UNKNOWN_CHANGE_LINE,
                                    true, "19700101", "000000");
                        }
                        result.put(currentStudyUid, fingerPrint);
                    }
                    currentStudyUid = line.replaceAll("[\\]\\[]", "");
                    sb.setLength(0);
                    hasUnknownChange = false;
                    continue;
                }
                if (line.startsWith("NA-")) {
                    continue;
                }
                if (UNKNOWN_CHANGE_LINE.equals(line)) {
                    hasUnknownChange = true;
                } else {
                    sb.append(line);
                }
            }
            // The last section has no following header, so it is flushed here.
            if (currentStudyUid != null && sb.length() > 0) {
                fingerPrint = FingerPrint.readFrom(new StringReader(sb.toString()));
                if (hasUnknownChange) {
                    fingerPrint.add(VIDManager.UNKNOWN_CHANGE_LINE, VIDManager.UNKNOWN_CHANGE_LINE,
                            true, "19700101", "000000");
                }
                result.put(currentStudyUid, fingerPrint);
            }
        } finally {
            reader.close();
        }
        return result;
    }

    /**
     * Scans for the section of studyUid and appends its content lines to result, adding a newline
     * after each only when ignoreUnknownChange is true; the scan stops at the next header. Returns
     * whether that section contained UNKNOWN CHANGE, a line that is never copied into result. When
     * the study is absent, result is emptied; when its section holds a placeholder, the method
     * returns false at once.
     */
    static boolean readStudyFingerPrintFromVID(String vid, String studyUid, StringBuilder result, boolean ignoreUnknownChange) throws IOException {
        checkVid(vid);
        String vidFileName = IMEnvBase.getEnv("LOGIN_TMP") + "/" + vid + ".vid";
        File vidFile = new File(vidFileName);
        BufferedReader reader = new BufferedReader(new FileReader(vidFile));
        try {
            String line;
            boolean found = false;
            boolean hasUnknownChange = false;
            while (null != (line = reader.readLine())) {
                if (line.startsWith("[")) {
                    if (found) {
                        break;
                    }
                    // found is true only under the matching header, so lines of other sections are
                    // ignored.
                    found = studyUid.equals(line.replaceAll("[\\]\\[]", ""));
                } else {
                    if (found) {
                        if (line.startsWith("NA-")) {
                            return false;
                        } else if (UNKNOWN_CHANGE_LINE.equals(line)) {
                            hasUnknownChange = true;
                            continue;
                        } else {
                            result.append(line);
                            if (ignoreUnknownChange) {
                                result.append("\n");
                            }
                        }
                    }
                }
            }
            if (!found) {
                result.setLength(0);
            }
            return hasUnknownChange;
        } finally {
            reader.close();
        }
    }

    /**
     * Returns the matched section's text, or null when the study is absent or has no content yet;
     * the unknown-change flag from the scan is discarded.
     */
    public static String getStudyFingerPrintStringFromVID(String vid, String studyUid, boolean ignoreUnknownChange) throws IOException {
        StringBuilder result = new StringBuilder();
        readStudyFingerPrintFromVID(vid, studyUid, result, ignoreUnknownChange);
        if (result.length() == 0) {
            return null;
        } else {
            return result.toString();
        }
    }

    /**
     * Reads the section as one joined string, since the scan is called with false and adds no
     * newlines, then parses it. The marker entry is added only when the section had UNKNOWN CHANGE
     * and ignoreUnknownChange is true. Returns null for an absent study or a placeholder-only
     * section.
     */
    public static FingerPrint getStudyFingerPrintFromVID(String vid, String studyUid, boolean ignoreUnknownChange) throws IOException {
        StringBuilder result = new StringBuilder();
        boolean hasUnknownChange = readStudyFingerPrintFromVID(vid, studyUid, result, false);
        if (result.length() == 0) {
            return null;
        } else {
            FingerPrint fp = FingerPrint.readFrom(new StringReader(result.toString()));
            if (hasUnknownChange && ignoreUnknownChange) {
                fp.add(VIDManager.UNKNOWN_CHANGE_LINE, VIDManager.UNKNOWN_CHANGE_LINE,
                        true, "19700101", "000000");
            }
            return fp;
        }
    }

    /**
     * Reads each study's current fingerprint on this device; a UID given twice yields one entry.
     */
    static HashMap<String, FingerPrint> getLocalFingerPrints(Collection<String> studyUids) throws SQLException, IMException {
        HashMap<String, FingerPrint> result = new HashMap<String, FingerPrint>();
        for (String studyUid : studyUids) {
            FingerPrint fingerPrint = FingerPrint.getCurrentFingerprint(studyUid);
            result.put(studyUid, fingerPrint);
        }
        return result;
    }

    /**
     * A device with an object table answers from its own data. Otherwise studies are grouped by
     * owner device and one GetFingerPrintsThread per owner runs in parallel, after which the
     * per-owner maps are merged. An owner of "NULL" becomes the empty string, which that thread
     * treats as a local lookup. A thread that fails or is interrupted contributes nothing, so the
     * result may lack some studies.
     */
    public static HashMap<String, FingerPrint> rmiGetFingerPrints(RMIContext rmiContext, Vector<String> studyUids) throws IMException, SQLException {
        if (!DotcomConfig.selfDevice().isNoObjectTable()) {
            return getLocalFingerPrints(studyUids);
        }
        HashMap<String, GetFingerPrintsThread> fpThreads = new HashMap<String, GetFingerPrintsThread>();
        for (String studyUid : studyUids) {
            StoreState storeState = new StoreState(studyUid);
            try {
                storeState.load();
            } catch (IMException ex) {
                Helper.ERRORLOG("getVidContent", "storestate.rec file could not be loaded for study: " + studyUid);
            }
            String ownerDevice = storeState.getOwnerDevice();
            if ("NULL".equals(ownerDevice)) {
                ownerDevice = "";
            }
            GetFingerPrintsThread getFingerPrintsThread = fpThreads.get(ownerDevice);
            if (getFingerPrintsThread == null) {
                getFingerPrintsThread = new GetFingerPrintsThread(ownerDevice, rmiContext);
                fpThreads.put(ownerDevice, getFingerPrintsThread);
            }
            getFingerPrintsThread.add(studyUid);
        }

        HashMap<String, FingerPrint> result = new HashMap<String, FingerPrint>();
        for (GetFingerPrintsThread thread : fpThreads.values()) {
            thread.start();
        }
        for (GetFingerPrintsThread thread : fpThreads.values()) {
            try {
                thread.join();
                HashMap<String, FingerPrint> fingerprints = thread.getFingerprints();
                if (fingerprints != null) {
                    result.putAll(fingerprints);
                }
            } catch (InterruptedException ex) {
                Helper.ERRORLOG("collectFingerPrintsForChecking", "Thread was interrupted while collecting study fingerprints");
            }
        }
        return result;
    }

    /**
     * Asks one device for its vid content for a set of studies by invoking rmiCreateVIDFile there
     * with syncWithChildren false, so the remote call finishes its own collection before returning
     * the content map.
     */
    static class CreateVIDThread extends Thread {

        String m_device;
        HashMap<String, String> m_studyETags;
        String m_vid;
        boolean m_isAppend;
        RMIContext m_rmiContext;
        /**
         * Remote result; it stays null until run succeeds.
         */
        Properties m_vidContent;

        CreateVIDThread(RMIContext rmiContext, String vid, String device, boolean isAppend) {
            m_rmiContext = rmiContext;
            m_vid = vid;
            m_device = device;
            m_isAppend = isAppend;
            m_studyETags = new HashMap<String, String>();
            m_vidContent = null;
        }

        void put(String studyUid, String studyETag) {
            m_studyETags.put(studyUid, studyETag);
        }

        /**
         * Returns an empty map when the remote call failed, so callers can putAll without a null
         * check.
         */
        Properties getVidContent() {
            return m_vidContent == null ? new Properties() : m_vidContent;
        }

        @Override
        public void run() {
            try {
                // The arguments follow rmiCreateVIDFile's parameters after the context, with
                // isAppend boxed into a Boolean.
                Object[] aargs = {m_vid, m_studyETags, new Boolean(m_isAppend), Boolean.FALSE};
                m_vidContent = (Properties) RMISubstitute.invokeThere(m_rmiContext, m_device, VIDManager.class, "rmiCreateVIDFile", aargs);
            } catch (Exception ex) {
                Helper.ERRORLOG("getVidContent", "IMException was caught while getting vid (" + m_vid + ") file content from " + m_device + ": " + Helper.throwable2String(ex));
            }
        }
    }

    /**
     * Fetches fingerprints for the studies of one owner device, locally when the device name is
     * empty and otherwise by invoking rmiGetFingerPrints on that device.
     */
    static class GetFingerPrintsThread extends Thread {

        String m_device;
        Vector<String> m_studies;
        RMIContext m_rmiContext;
        /**
         * Stays null until run succeeds; failures are logged and leave it null, which
         * rmiGetFingerPrints skips.
         */
        HashMap<String, FingerPrint> m_fingerprints;

        GetFingerPrintsThread(String device, RMIContext rmiContext) {
            m_device = device;
            m_rmiContext = rmiContext;
            m_studies = new Vector<String>();
            m_fingerprints = null;
        }

        void add(String studyUid) {
            m_studies.add(studyUid);
        }

        HashMap<String, FingerPrint> getFingerprints() {
            return m_fingerprints;
        }

        @Override
        public void run() {
            try {
                if ("".equals(m_device)) {
                    m_fingerprints = getLocalFingerPrints(m_studies);
                } else {
                    m_fingerprints = (HashMap<String, FingerPrint>) RMISubstitute.invokeThere(m_rmiContext, m_device, VIDManager.class, "rmiGetFingerPrints", new Object[]{m_studies});
                }
            } catch (Exception ex) {
                Helper.ERRORLOG("CollectFingerPrintsThread", "An xxception was caught : " + Helper.throwable2String(ex));
            }
        }
    }
}
