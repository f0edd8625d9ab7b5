/*
 * Exercises the Purge action (DcDelete) against the hub's database and its $DATA folder. Each test
 * starts from the four-object study that study() rebuilds. The action is set up through setUp(),
 * which saves a form and then loads it again. The tests then check what remains in Dcobject,
 * Dcstudy, Dcreference and Dcoperlog and on disk. The tests share these tables and folders, so the
 * fixture first clears every row and file keyed to ST.
 */
package mellevex.actions;

import static org.junit.Assert.*;
import static mellevex.TestDB.sql;

import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import mellevex.dotcom.DotcomConfig;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.util.Helper;
import mellevex.util.RepositoryHandler;

/**
 * The Purge action of a list, set up through its form and run on a study of this hub (the leaf
 * of the two-hub example): CT.1, CT.2 (CT images), PR.1 (a non-image object), SRt.1 (a report).
 */
public class DcDeleteTest
{
    /**
     * All rows, files and references in the fixtures hang off ST. That is why the cleanup in
     * study() can find them by this one id.
     */
    static final String ST = "7.7.1", USER = "u7", LIST = "t7";

    /**
     * The query must have exactly one placeholder, which is bound to ST. The first column comes
     * back in the order the query returns its rows, with SQL NULLs kept as null.
     */
    private static List<String> column(String sql) throws Exception
    {
        List<String> l = new ArrayList<String>();
        PreparedStatement ps = IMEnv.getDB().prepareStatement(sql);
        ps.setString(1, ST);
        ResultSet rs = ps.executeQuery();
        while (rs.next())
            l.add(rs.getString(1));
        ps.close();
        return l;
    }

    /**
     * SOPIUID becomes ST.fname and SERIUID becomes ST.modality, so objects of one modality share a
     * series. The file is named fname and holds its own name as text.
     */
    private static void object(String fname, String modality, String sopClass, int frames) throws Exception
    {
        sql("insert into Dcobject (STYIUID, FNAME, SOPIUID, SERIUID, SOPCLUID, IMNUMBER, NOOFFRAMES, MODALITY) values (?,?,?,?,?,1,?,?)",
                ST, fname, ST + "." + fname, ST + "." + modality, sopClass, frames, modality);
        Helper.writeTextFile(RepositoryHandler.getLocation(RepositoryHandler.DATA, ST) + "/" + fname, fname);
    }

    @Before
    public void study() throws Exception
    {
        // The hub configuration is copied in before any action is loaded, so DotcomConfig can
        // resolve this hub.
        Files.createDirectories(Paths.get(IMEnvBase.getEnv("CONF")));
        Files.copy(Paths.get(System.getProperty("user.dir"), "src/main/conf/dotcom.conf"),
                Paths.get(IMEnvBase.getEnv("CONF"), DotcomConfig.DOTCOM_CONF), StandardCopyOption.REPLACE_EXISTING);
        sql("replace into Dcuser (USERID, NAME, RIGHTS) values (?, 'Purger', 'D')", USER);
        // Dcoperlog keys its rows by the STUDY column rather than STYIUID, hence the chosen where
        // clause.
        for (String tbl : new String[] { "Dcstudy", "Dcobject", "Dcoperlog" })
            sql("delete from " + tbl + (tbl.equals("Dcoperlog") ? " where STUDY=?" : " where STYIUID=?"), ST);
        // The LIKE prefix catches both a STUDYDB reference named ST and OBJECTFILE references
        // named ST/file.
        sql("delete from Dcreference where REFNAME like ?", ST + "%");
        sql("insert into Dcstudy (STYIUID, PNAME, MODALITY, MAINST) values (?, 'Doe^John', 'CT', 1)", ST);
        // With clean set, files left by an earlier run are removed before the objects are written
        // again.
        String dir = RepositoryHandler.createLocation(RepositoryHandler.DATA, ST, true);
        new File(dir, ".info").mkdirs();
        // "NULL" as OwnerDevice makes this hub the owner of the study.
        Helper.writeTextFile(dir + "/.info/storestate.rec", "OwnerDevice=NULL\n");
        object("CT.1", "CT", "1.2.840.10008.5.1.4.1.1.2", 1);
        object("CT.2", "CT", "1.2.840.10008.5.1.4.1.1.2", 1);
        object("PR.1", "PR", "1.2.840.10008.5.1.4.1.1.11.1", 0);
        object("SRt.1", "SR", IMEnvBase.getEnv("PBREPORT_SOPCLASS"), 0);
    }

    @After
    public void noArchive()
    {
        // Removes the archive configuration that markOnlyDropsOnlyTheExternalStoresReferences
        // writes, so later tests run without an external store.
        new File(IMEnvBase.getEnv("CONF"), IMEnv.ARCHIVE_CONF).delete();
    }

    private static Map<String, String[]> form(String... kv)
    {
        // Each key and value pair becomes a single-value parameter, as a servlet request carries
        // it. An odd number of arguments throws an ArrayIndexOutOfBoundsException.
        Map<String, String[]> params = new HashMap<String, String[]>();
        for (int i = 0; i < kv.length; i += 2)
            params.put(kv[i], new String[] { kv[i + 1] });
        return params;
    }

    /* saves the form as the setup page does, then loads the action as the server does */
    private static DcDelete setUp(String... kv)
    {
        IMSession sess = new IMSession(USER);
        DcDelete a = new DcDelete();
        a.load(USER, LIST);
        a.saveParamInput(form(kv), sess);
        // The action is loaded afresh so the test runs on what saveParamInput stored, not on the
        // saving instance's memory.
        a = new DcDelete();
        a.load(USER, LIST);
        return a;
    }

    private static List<String> files()
    {
        // Dot names such as .info are skipped, and sorting makes the list comparable. When the
        // folder is gone, list returns null.
        String[] l = new File(RepositoryHandler.getLocation(RepositoryHandler.DATA, ST)).list((d, n) -> !n.startsWith("."));
        Arrays.sort(l);
        return Arrays.asList(l);
    }

    @Test
    public void purgeObjectsRemovesWhatThePreviewShows() throws Exception
    {
        // The raw form is kept for getObjectFilters. The saved form is checked below: " CT " is
        // stored trimmed, and KeepReport is not stored with PurgeObjects.
        Map<String, String[]> params = form("cPurgeObjects", "true", "cFilter_MODA", " CT ", "cKeepReport", "true");
        DcDelete a = setUp("cPurgeObjects", "true", "cFilter_MODA", " CT ", "cKeepReport", "true");
        assertEquals("CT", a.m_prop.getProperty("Filter_MODA"));
        assertNull(a.m_prop.getProperty("KeepReport"));

        StringWriter preview = new StringWriter();
        DcDelete.getPreviewImages(DcDelete.getObjectFilters(params), ST, USER).print(preview);
        assertTrue(preview.toString().contains("CT.1") && preview.toString().contains("CT.2"));
        assertFalse(preview.toString().contains("PR.1") || preview.toString().contains("SRt.1"));

        assertTrue(a.runAction(new IMSession(USER), ST));
        assertEquals(Arrays.asList("PR.1", "SRt.1"), column("select FNAME from Dcobject where STYIUID=? order by FNAME"));
        assertEquals(Arrays.asList("PR.1", "SRt.1"), files());
        // Ordered by LOGID there is one log row per purged CT file, followed by a third row that
        // has no FNAME.
        assertEquals(Arrays.asList("CT.1", "CT.2", null), column("select FNAME from Dcoperlog where STUDY=? order by LOGID"));
        assertTrue(column("select ACTIONS_SPECIFICINFO from Dcoperlog where STUDY=? and ACTION='ADEL'").get(0).contains("Filter_MODA: CT"));
    }

    @Test
    public void anEmptyFilterSetPurgesNothing() throws Exception
    {
        // A whitespace-only filter counts as no filter. The run still succeeds, and an empty
        // filter set makes purgeMatchingObjects return FALSE.
        DcDelete a = setUp("cPurgeObjects", "true", "cFilter_MODA", "  ");
        assertTrue(a.runAction1(new IMSession(USER), ST));
        assertEquals(Boolean.FALSE, DcDelete.purgeMatchingObjects(new Properties(), USER, LIST, ST));
        assertEquals(Arrays.asList("CT.1", "CT.2", "PR.1", "SRt.1"), files());
        assertEquals(4, column("select FNAME from Dcobject where STYIUID=?").size());
    }

    @Test
    public void markOnlyDropsOnlyTheExternalStoresReferences() throws Exception
    {
        Helper.writeTextFile(IMEnvBase.getEnv("CONF") + "/" + IMEnv.ARCHIVE_CONF, "Archive=external\nExternalStore=ext7\n");
        // CT.1 is held twice by the external store's holder and once by fwd_X, and the study row
        // is held by the external store.
        sql("insert into Dcreference values ('OBJECTFILE', ?, 'commit_dev_ext7', 2), ('OBJECTFILE', ?, 'fwd_X', 1), ('STUDYDB', ?, 'commit_dev_ext7', 1)",
                ST + "/CT.1", ST + "/CT.1", ST);
        assertTrue(setUp("cMarkOnly", "true").runAction1(new IMSession(USER), ST));
        // Ordered by REFTYPE, OBJECTFILE comes before STUDYDB. So the expected list means CT.1
        // keeps only fwd_X and the study keeps the external store's reference.
        assertEquals(Arrays.asList("fwd_X", "commit_dev_ext7"), column("select HOLDER from Dcreference where REFNAME like concat(?, '%') order by REFTYPE"));
        assertEquals(4, files().size());
    }

    @Test
    public void deleteKeepsTheReportsOnlyWithKeepReport() throws Exception
    {
        assertTrue(setUp("cKeepReport", "true").runAction1(new IMSession(USER), ST));
        assertEquals(Arrays.asList("SRt.1"), column("select FNAME from Dcobject where STYIUID=?"));
        assertEquals(Arrays.asList("SRt.1"), files());

        // setUp() with no pairs saves an empty form, which deletes the whole study: its rows and
        // its folder.
        assertTrue(setUp().runAction1(new IMSession(USER), ST));
        assertTrue(column("select STYIUID from Dcstudy where STYIUID=?").isEmpty());
        assertTrue(column("select FNAME from Dcobject where STYIUID=?").isEmpty());
        assertFalse(new File(RepositoryHandler.getLocation(RepositoryHandler.DATA, ST)).exists());
    }

    @Test
    public void deleteOfAnEmptyStudyRemovesNoFolder() throws Exception
    {
        // With an empty id the study location would be $DATA/ itself. The assertion checks that
        // ST's files survive the run.
        assertTrue(setUp().runAction1(new IMSession(USER), ""));
        assertEquals(4, files().size());
    }

    @Test
    public void theFilterInputsAreThoseOfTheObjectTable() throws Exception
    {
        // Sorting by UI name gives the five object-table filter fields in this order.
        assertEquals(Arrays.asList("CVTP", "DOCT", "MODA", "SPID", "SRDS"), Arrays.asList(IMBaseFieldManager.sortFieldsByUiName(DcDelete.OBJECT_FIELDS)));
        PurgeSelectorFieldManager fm = new PurgeSelectorFieldManager(new DcDelete());
        // The quote in the value comes back escaped as &quot; inside the input's value attribute.
        assertTrue(fm.inputFilter(null, "MODA", "C\"T", new Properties()).contains("name=\"cFilter_MODA\" value=\"C&quot;T\""));
        try
        {
            fm.inputFilter(null, "PNAM", "", new Properties());
            fail("a study field selects no objects");
        }
        catch (IMException e)
        {
        }
    }
}
