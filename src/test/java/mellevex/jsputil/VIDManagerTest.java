/*
 * Tests VIDManager's VID files: <vid>.vid text files in the login temp folder with one section per
 * study. Each section is a bracketed study UID line, followed either by that study's fingerprint
 * lines or by an NA-<etag> placeholder still waiting for content. Study objects come from
 * FingerPrintTest helpers, and fingerprints are compared by the text writeTo produces. The hub
 * configuration is copied in once for the class. Every test starts and ends with no objects for
 * the two studies and no t10.vid.
 */
package mellevex.jsputil;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Properties;
import java.util.Vector;

import com.erad.rmisubstitute.RMIContext;

import mellevex.dotcom.DotcomConfig;
import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * VID files on the leaf of the shipped two-hub example (HUB_ID=leaf, with an object table).
 */
public class VIDManagerTest
{
    /**
     * The two study UIDs that every VID in these tests holds a section for.
     */
    static final String S1 = "1.2.826.0.1.10.2";
    static final String S2 = "1.2.826.0.1.10.3";

    @BeforeClass
    public static void hub() throws Exception
    {
        // createDirectories does nothing if the folder exists. The copy then replaces any earlier
        // dotcom.conf, so each run starts from the one under src/main/conf.
        Files.createDirectories(Paths.get(IMEnvBase.getEnv("CONF")));
        Files.copy(Paths.get(System.getProperty("user.dir"), "src/main/conf/dotcom.conf"),
                Paths.get(IMEnvBase.getEnv("CONF"), DotcomConfig.DOTCOM_CONF), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Runs both before and after each test, so rows or a VID file from a failed test do not leak
     * into the next.
     */
    @Before
    @After
    public void clean() throws Exception
    {
        FingerPrintTest.deleteObjects(S1);
        FingerPrintTest.deleteObjects(S2);
        new File(IMEnvBase.getEnv("LOGIN_TMP"), "t10.vid").delete();
    }

    /**
     * Maps each study to its ETag, e1 and e2; the key set also serves as the study list passed to
     * rmiGetFingerPrints.
     */
    static HashMap<String, String> studies()
    {
        HashMap<String, String> etags = new HashMap<String, String>();
        etags.put(S1, "e1");
        etags.put(S2, "e2");
        return etags;
    }

    /**
     * Turns a fingerprint into its written text, so two fingerprints can be compared as strings.
     */
    static String text(FingerPrint fp) throws Exception
    {
        StringWriter sw = new StringWriter();
        fp.writeTo(sw);
        return sw.toString();
    }

    /* a call that came from the parent: it is not passed back there */
    static RMIContext fromParent() throws Exception
    {
        // setCallerDevice is not accessible, so it is called through reflection after
        // setAccessible; if the method is missing, NoSuchMethodException fails the test.
        RMIContext ctx = new RMIContext(null);
        Method caller = RMIContext.class.getDeclaredMethod("setCallerDevice", String.class);
        caller.setAccessible(true);
        caller.invoke(ctx, "parent");
        return ctx;
    }

    @Test
    public void vidOfTwoStudiesReadsBackAsTheirCurrentFingerprints() throws Exception
    {
        FingerPrintTest.insertObject(S1, "IM.1", "CT", 0, "20240101", "100000");
        FingerPrintTest.insertObject(S2, "IM.1", "MR", 1, "20240101", "100000");
        VIDManager.createVIDFile("t10", studies(), false);

        HashMap<String, FingerPrint> read = VIDManager.readStudyFingerprintsFromVID("t10");
        // Each study in the map gets a section that reads back.
        assertEquals(2, read.size());
        // The current fingerprints are built from the database rows; the VID copies must match
        // them exactly, text for text.
        HashMap<String, FingerPrint> current = VIDManager.rmiGetFingerPrints(null, new Vector<String>(studies().keySet()));
        for (String s : new String[] {S1, S2})
        {
            assertEquals(text(current.get(s)), text(read.get(s)));
            assertEquals(text(current.get(s)), text(VIDManager.getStudyFingerPrintFromVID("t10", s, false)));
        }
        // With only fingerprint lines in the section, the true flag changes nothing here; contrast
        // the UNKNOWN CHANGE case further down.
        assertEquals(text(current.get(S1)), VIDManager.getStudyFingerPrintStringFromVID("t10", S1, true));
    }

    @Test
    public void addingANewModalityRewritesTheSectionButNotBackToTheCaller() throws Exception
    {
        FingerPrintTest.insertObject(S1, "IM.1", "CT", 0, "20240101", "100000");
        FingerPrintTest.insertObject(S2, "IM.1", "MR", 0, "20240101", "100000");
        VIDManager.createVIDFile("t10", studies(), false);
        // A snapshot of the whole file, used to prove the add below rewrites it.
        String before = Helper.readTextFile(IMEnvBase.getEnv("LOGIN_TMP") + "/t10.vid");
        String s2 = text(VIDManager.getStudyFingerPrintFromVID("t10", S2, false));

        RMIContext ctx = fromParent();
        // Adds a US object with a count of 1 to S1 through a context that came from the parent;
        // only the local file is checked.
        VIDManager.rmiAddToVidFile(ctx, "t10", S1, "US", "1", Boolean.FALSE, "", "IM");

        assertNotEquals(before, Helper.readTextFile(IMEnvBase.getEnv("LOGIN_TMP") + "/t10.vid"));
        // The new kind line joins the modality and the last argument as US%2FIM, with the slash
        // URL-encoded, and ends with the count 1.
        assertTrue(VIDManager.getStudyFingerPrintStringFromVID("t10", S1, true).contains(",US%2FIM,1;\n"));
        // S2's section must come through the rewrite unchanged.
        assertEquals(s2, text(VIDManager.getStudyFingerPrintFromVID("t10", S2, false)));

        // an object of a kind already counted, with no count, leaves the file as it is
        String after = Helper.readTextFile(IMEnvBase.getEnv("LOGIN_TMP") + "/t10.vid");
        VIDManager.rmiAddToVidFile(ctx, "t10", S1, "US", "0", Boolean.FALSE, "", "IM");
        assertEquals(after, Helper.readTextFile(IMEnvBase.getEnv("LOGIN_TMP") + "/t10.vid"));
    }

    /* adds to two studies of one vid at once: each keeps all of its kinds */
    @Test
    public void concurrentAddsLoseNoKind() throws Exception
    {
        FingerPrintTest.insertObject(S1, "IM.1", "CT", 0, "20240101", "100000");
        FingerPrintTest.insertObject(S2, "IM.1", "MR", 0, "20240101", "100000");
        VIDManager.createVIDFile("t10", studies(), false);
        // Holds an exception from either thread; an exception thrown inside a thread would
        // otherwise only end that thread.
        Exception[] failed = new Exception[1];
        Thread[] adders = new Thread[2];
        for (int t = 0; t < 2; t++)
        {
            // A per-iteration local, because a lambda can capture only an effectively final
            // variable.
            String study = t == 0 ? S1 : S2;
            adders[t] = new Thread(() -> {
                try
                {
                    // Each thread adds kinds US0 to US19, one count each, to its own study in the
                    // same VID file.
                    for (int i = 0; i < 20; i++)
                        VIDManager.rmiAddToVidFile(fromParent(), "t10", study, "US" + i, "1", Boolean.FALSE, "", "IM");
                }
                catch (Exception e)
                {
                    failed[0] = e;
                }
            });
            adders[t].start();
        }
        for (Thread t : adders)
            t.join();
        // join also makes each thread's write to failed[0] visible here.
        assertNull(failed[0]);
        // 21 lines: the starting kind line plus the 20 added ones, one line per kind. An add that
        // one thread wrote over another's rewrite would leave fewer lines.
        assertEquals(21, VIDManager.getStudyFingerPrintStringFromVID("t10", S1, true).split("\n").length);
        assertEquals(21, VIDManager.getStudyFingerPrintStringFromVID("t10", S2, true).split("\n").length);
    }

    @Test
    public void collectedSectionsReplacePlaceholdersAndAChangedETagIsMarked() throws Exception
    {
        // A one-line fingerprint, as a collected section carries it.
        String fp = "0,20240101,100000,CT%2FIM,2;\n";
        // Both sections start as NA-<etag> placeholders.
        Helper.writeTextFile(IMEnvBase.getEnv("LOGIN_TMP") + "/t10.vid", "[" + S1 + "]\nNA-e1\n[" + S2 + "]\nNA-e2\n");
        Properties collected = new Properties();
        // Collected content takes the form etag|fingerprint; the ETag e1x differs from the
        // placeholder's e1.
        collected.setProperty(S1, "e1x|" + fp);
        assertTrue(VIDManager.mergeVidContent("t10", collected));

        // S1's placeholder is replaced by the fingerprint plus an UNKNOWN CHANGE line for the
        // changed ETag. S2, absent from the collected set, keeps its placeholder.
        assertEquals("[" + S1 + "]\n" + fp + "UNKNOWN CHANGE\n[" + S2 + "]\nNA-e2\n",
                Helper.readTextFile(IMEnvBase.getEnv("LOGIN_TMP") + "/t10.vid"));
        // With false the marker line is left out; with true it is included, encoded with a plus
        // for the space.
        assertEquals(fp, text(VIDManager.getStudyFingerPrintFromVID("t10", S1, false)));
        assertTrue(text(VIDManager.getStudyFingerPrintFromVID("t10", S1, true)).contains("UNKNOWN+CHANGE"));
        assertTrue(text(VIDManager.readStudyFingerprintsFromVID("t10").get(S1)).contains("UNKNOWN+CHANGE"));
        // A section that still holds only its placeholder yields null.
        assertNull(VIDManager.getStudyFingerPrintStringFromVID("t10", S2, false));

        // an object added to the collected study keeps the section still waiting for its content
        VIDManager.rmiAddToVidFile(fromParent(), "t10", S1, "US", "1", Boolean.FALSE, "", "IM");
        // The add rewrites the whole file, so this checks that the rewrite copies S2's placeholder
        // as it was.
        assertTrue(Helper.readTextFile(IMEnvBase.getEnv("LOGIN_TMP") + "/t10.vid").contains("[" + S2 + "]\nNA-e2\n"));
    }

    @Test
    public void vidWithAPathSeparatorIsRefused() throws Exception
    {
        // Both a parent-relative path and a backslash path must be refused with an IOException
        // whose message starts with "Invalid vid".
        for (String vid : new String[] {"../t10", "a\\b"})
        {
            try
            {
                VIDManager.createVIDFile(vid, studies(), false);
                fail("vid " + vid);
            }
            catch (IOException e)
            {
                assertTrue(e.getMessage().startsWith("Invalid vid"));
            }
        }
    }
}
