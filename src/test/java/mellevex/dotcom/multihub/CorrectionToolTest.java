/*
 * Runs the correction steps end to end on one hub that is both source and target. The steps
 * covered are preparing objects and storing them, marking a study obsolete after a check for new
 * objects, the system lock and owner change, nuking a study, and refusing a fetch from a hub that
 * isn't below. setUp first calls tearDown, then copies the shipped dotcom.conf. It creates study S
 * with three files and a shortcut row SC in the teaching folder, a target study T, and a user
 * without rights. The steps then run in that user's session.
 */
package mellevex.dotcom.multihub;

import static org.junit.Assert.*;
import static mellevex.TestDB.sql;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Properties;
import java.util.TreeSet;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import mellevex.dcprocessing.StudyRemover;
import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.ObsoleteStudyTraversal;
import mellevex.dotcom.SetOwnerTraversal;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;
import mellevex.util.IMLock;
import mellevex.util.MultipartRequest;
import mellevex.util.RepositoryHandler;
import mellevex.util.StoreState;

/**
 * The correction's steps on the leaf of the shipped two-hub example (HUB_ID=leaf): the leaf is
 * the source hub that prepares the objects and the target hub that stores them.
 */
public class CorrectionToolTest
{
    /**
     * SC is a shortcut whose SRCSTUDY is S, while S and T each point to themselves.
     */
    static final String S = "9.6.1", SC = "9.6.1.9", T = "9.6.2";

    private static String data(String study)
    {
        return RepositoryHandler.getLocation(RepositoryHandler.DATA, study);
    }

    private static StoreState state(String study) throws Exception
    {
        StoreState ss = new StoreState(study);
        ss.load();
        return ss;
    }

    @Before
    public void setUp() throws Exception
    {
        // Cleaning first lets a test start from nothing even when an earlier run stopped before
        // @After.
        tearDown();
        Files.createDirectories(Paths.get(IMEnvBase.getEnv("CONF")));
        Files.createDirectories(Paths.get(IMEnvBase.getEnv("TMP")));
        Files.copy(Paths.get(System.getProperty("user.dir"), "src/main/conf/dotcom.conf"),
                Paths.get(IMEnvBase.getEnv("CONF"), DotcomConfig.DOTCOM_CONF), StandardCopyOption.REPLACE_EXISTING);
        // The values fill (STYIUID, PNAME, SRCSTUDY, FOLDER) three at a time: S points to itself,
        // SC points to S and lies in teaching, and T points to itself.
        sql("insert into Dcstudy (STYIUID, PNAME, SRCSTUDY, FOLDER) values (?,'Roe^Rick',?,NULL), (?,NULL,?,'teaching'), (?,NULL,?,NULL)",
                S, S, SC, S, T, T);
        for (String s : new String[] { S, T })
            Helper.writeTextFile(RepositoryHandler.createLocation(RepositoryHandler.DATA, s, true) + "/.info/storestate.rec", "OwnerDevice=NULL\n");
        for (String f : new String[] { "CT1", "CT2", "SRt.1" })
            Helper.writeTextFile(data(S) + "/" + f, "object " + f);
        // RIGHTS is empty, which makes the system lock fail for lack of the right A.
        sql("insert into Dcuser (USERID, NAME, RIGHTS) values ('ct_user', 'CT User', '')");
        // The session of ct_user is created before any step that calls IMSession.getSession().
        new IMSession("ct_user");
    }

    @After
    public void tearDown() throws Exception
    {
        sql("delete from Dcstudy where STYIUID like '9.6.%'");
        sql("delete from Dcoperlog where STUDY like '9.6.%'");
        sql("delete from Dcuser where USERID='ct_user'");
        for (String s : new String[] { S, T })
        {
            Helper.removeDirectoryRecursively(data(s));
            // The study lock files under TMP/locks go too, since the lock test writes one for S.
            new File(IMEnvBase.getEnv("TMP") + "/locks/r_" + s + ".lock").delete();
        }
    }

    /* the source prepares the objects but the excepted one, the target stores them and says so */
    @Test
    public void objectsGoFromTheSourceToTheTarget() throws Exception
    {
        // A unique session id keeps the work folder and put status of each run apart.
        String sid = "ct" + System.nanoTime();
        ObjectGetter og = new ObjectGetter(S, sid, "leaf");
        og.setAddImages(true);
        og.setAddReports(true);
        og.setAddShortcuts(true);
        // CT2 is excepted, yet it still appears in objects.all.ls; only the stored result leaves
        // it out.
        og.addExcept("CT2");
        assertTrue(ObjectGetter.rmiPrepareObjects(null, og));
        Boolean ready = null;
        // The preparation is polled every 50 ms for up to 100 tries, about five seconds, until the
        // answer is not null.
        for (int i = 0; i < 100 && ready == null; i++, Thread.sleep(50))
            ready = ObjectGetter.rmiAreObjectsPrepared(null, "leaf", sid);
        assertEquals(Boolean.TRUE, ready);
        File wd = new File(IMEnvBase.getEnv("TMP") + "/getobjects." + sid);
        // The list holds the three files and the data path of the shortcut SC, not its UID.
        assertEquals(new TreeSet<String>(Arrays.asList("CT1", "CT2", "SRt.1", data(SC))),
                new TreeSet<String>(Files.readAllLines(new File(wd, "objects.all.ls").toPath())));

        assertEquals(Status.IN_PROGRESS, CorrectionTool.rmiCheckPutStatus(null, "leaf", sid));
        // The shortcut row is deleted before the store, so the row found afterwards under T, still
        // in teaching, must come from the transferred objects.
        sql("delete from Dcstudy where STYIUID=?", SC);
        MultipartRequest mr = new MultipartRequest();
        mr.addParam("cSession", sid, 0);
        mr.addParam("cStudy", T, 0);
        // The archive made by the preparation travels base64-encoded in the cObjects parameter.
        mr.addParam("cObjects", Base64.getEncoder().encodeToString(Files.readAllBytes(new File(wd, "objects.tar.gz").toPath())), 0);
        assertEquals("DONE", PutObjectsThread.storeObjects(mr));
        assertEquals(Status.COMPLETED, CorrectionTool.rmiCheckPutStatus(null, "leaf", sid));
        assertEquals("object CT1", Helper.readTextFile(data(T) + "/CT1"));
        assertEquals("object SRt.1", Helper.readTextFile(data(T) + "/SRt.1"));
        assertFalse(new File(data(T), "CT2").exists());
        assertEquals("OwnerDevice=NULL\n", Helper.readTextFile(data(T) + "/.info/storestate.rec"));
        ResultSet rs = IMEnv.getDB().createStatement().executeQuery("select FOLDER from Dcstudy where SRCSTUDY='" + T + "' and STYIUID='" + SC + "'");
        assertTrue(rs.next());
        assertEquals("teaching", rs.getString(1));

        // a broken transfer is an ERROR
        mr.addOrReplaceParam("cObjects", "AAAA", 0);
        // A cObjects value that is not the archive makes the store answer ERROR, and the put
        // status of the same session turns to ERROR.
        assertTrue(PutObjectsThread.storeObjects(mr).startsWith("ERROR"));
        assertEquals(Status.ERROR, CorrectionTool.rmiCheckPutStatus(null, "leaf", sid));
    }

    /* obsolete on a kept hub after the check of new objects: storestate, shortcut, log line */
    @Test
    public void obsoleteChecksNewObjectsAndRemovesShortcuts() throws Exception
    {
        String sid = "ct" + System.nanoTime();
        String ls = IMEnvBase.getEnv("TMP") + "/multihub." + sid + ".ls";
        // The list stands for the objects known elsewhere; CT2 is missing from it, so the check
        // finds CT2 as a new file and refuses.
        Helper.writeTextFile(ls, "CT1\nSRt.1\n");
        String res = new ObsoleteStudyTraversal(S, sid, "ct_user", "parent", Collections.singleton("leaf")).doAndCall(IMSession.getSession());
        assertEquals("#RESULT: ERROR: new file in study directory CT2", res);
        assertNull(state(S).getAttribute("Obsolete"));

        // With CT2 listed, the check finds nothing new and the step can go on.
        Helper.writeTextFile(ls, "CT1\nCT2\nSRt.1\n");
        // the correction's step, for the signed-in user
        assertNull(CorrectionTool.obsoleteStudy(IMSession.getSession(), S, sid, Collections.singleton("leaf"), "leaf", "parent"));
        assertEquals("yes", state(S).getAttribute("Obsolete"));
        assertEquals("yes", state(S).getAttribute("DontEdit"));
        // Obsolete marks the study without removing its files; only shortcut rows go, so the one
        // row left pointing to S is S itself.
        assertTrue(new File(data(S), "CT1").exists());
        ResultSet rs = IMEnv.getDB().createStatement().executeQuery("select STYIUID from Dcstudy where SRCSTUDY='" + S + "'");
        assertTrue(rs.next());
        assertEquals(S, rs.getString(1));
        assertFalse(rs.next());
        rs = IMEnv.getDB().createStatement().executeQuery("select ACTION, HOST, MESSAGE from Dcoperlog where STUDY='" + S + "' order by LOGTIME");
        assertTrue(rs.next());
        // The first log line, by time, is the check for new objects, logged under host parent.
        assertEquals("cmhdelete parent Check for new objects", rs.getString(1) + " " + rs.getString(2) + " " + rs.getString(3));
        // Every cmhdelete line carries the signed-in user, so distinct gives exactly that one
        // user.
        rs = IMEnv.getDB().createStatement().executeQuery("select distinct USER from Dcoperlog where ACTION='cmhdelete' and STUDY='" + S + "'");
        assertTrue(rs.next());
        assertEquals("ct_user", rs.getString(1));
        assertFalse(rs.next());

        // the target keeps its copy
        assertEquals("", new ObsoleteStudyTraversal(T, sid, "ct_user", "leaf", null).doAndCall(IMSession.getSession()));
    }

    /* the system lock of every hub holding the study; an uneditable study is refused by its hub */
    @Test
    public void lockAndOwnerOnTheHubs() throws Exception
    {
        Vector<Properties> out = new Vector<Properties>();
        // BREAK needs the right A
        assertTrue(CorrectionTool.systemLock(new StudyComparator(S), IMSession.getSession()).getPrintable().contains("Refused by leaf"));
        // A direct lock with the flag true succeeds, leaves out empty and writes the lock id into
        // the study's lock file.
        assertTrue(new StudyComparator(S).lock(IMLock.StudyLockOper.LOCK, "ct-lock", true, IMSession.getSession(), out));
        assertTrue(out.isEmpty());
        assertTrue(Helper.readTextFile(IMEnvBase.getEnv("TMP") + "/locks/r_" + S + ".lock").contains("id=ct-lock"));

        // DontEdit=yes makes T's hub refuse, and the refusal adds an entry with the device and
        // UNEDITABLE.
        Helper.writeTextFile(data(T) + "/.info/storestate.rec", "DontEdit=yes\n");
        assertFalse(new StudyComparator(T).lock(IMLock.StudyLockOper.LOCK, "ct-lock", true, IMSession.getSession(), out));
        assertEquals("leaf", out.get(0).getProperty("DEVICE"));
        assertEquals("UNEDITABLE", out.get(0).getProperty("IMLock"));

        // The traversal writes parent as the owner device into S's store state.
        new SetOwnerTraversal(S, "parent").doAndCall(IMSession.getSession());
        assertEquals("parent", state(S).getOwnerDevice());
    }

    /* nuke leaves nothing of the study and its shortcuts */
    @Test
    public void nukeStudy() throws Exception
    {
        // A cached image is written first, so the nuke must also remove the cache location.
        Helper.writeTextFile(RepositoryHandler.getLocation(RepositoryHandler.CACHE, S) + "/CT1_1.jpg", "img");
        // After the nuke, no row may point to S, including S's own row, and both folders must be
        // gone.
        assertTrue(StudyRemover.nukeStudy(null, S, null, "ct_user", false));
        assertFalse(new File(data(S)).exists());
        assertFalse(new File(RepositoryHandler.getLocation(RepositoryHandler.CACHE, S)).exists());
        ResultSet rs = IMEnv.getDB().createStatement().executeQuery("select count(*) from Dcstudy where SRCSTUDY='" + S + "'");
        rs.next();
        assertEquals(0, rs.getInt(1));
    }

    /* a source hub that is not below this one fails the step with its message box */
    @Test
    public void getObjectsOnlyDownward() throws Exception
    {
        // parent is above leaf, so fetching from it fails, and the message box names both the
        // failure and the direction.
        String box = CorrectionTool.getObjectsFrom(new File(IMEnvBase.getEnv("TMP")), S, "ct" + System.nanoTime(), "parent",
                true, true, null, "ct_user", "leaf").getPrintable();
        assertTrue(box, box.contains("The objects could not be fetched from parent"));
        assertTrue(box, box.contains("parent is not 'downward'"));
    }
}
