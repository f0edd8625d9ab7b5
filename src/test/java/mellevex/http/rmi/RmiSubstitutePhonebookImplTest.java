/*
 * Exercises the phonebook RMI implementation against the database and the data repository:
 * forwarding, sizes, forwardability, deletion, validation results, study sync, host check and disk
 * partitions. setUp builds one fixture for every test. It has three Dcstudy rows, two DICOM files
 * made by dump2dcm in ST's folder with their Dcobject rows, and a storestate.rec that names no
 * owner. tearDown removes all 9.6.* rows and ST's folder. setUp calls tearDown first, so rows left
 * by a failed run do not clash with the inserts.
 */
package mellevex.http.rmi;

import static org.junit.Assert.*;
import static mellevex.TestDB.sql;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.erad.rmisubstitute.RMIContext;
import com.erad.rmisubstitute.param.CheckedStudies;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;
import mellevex.util.IMProperties;
import mellevex.util.RepositoryHandler;

public class RmiSubstitutePhonebookImplTest
{
    /**
     * ST is the study with objects, SC has ST as its SRCSTUDY, and ORDER has MAINST -1 and no
     * objects.
     */
    static final String ST = "9.6.1", SC = "9.6.2", ORDER = "9.6.3";

    final RmiSubstitutePhonebookImpl m_pb = new RmiSubstitutePhonebookImpl();
    final RMIContext m_ctx = new RMIContext(null);
    String m_dir;

    /**
     * Runs a count query with one string parameter and returns the first column of its first row,
     * which a count(*) query always has.
     */
    private static int count(String sql, String arg) throws Exception
    {
        PreparedStatement ps = IMEnv.getDB().prepareStatement(sql);
        ps.setString(1, arg);
        ResultSet rs = ps.executeQuery();
        rs.next();
        int n = rs.getInt(1);
        ps.close();
        return n;
    }

    /* a DICOM object made with dump2dcm, with its row */
    private void object(String name, String dump) throws Exception
    {
        // The study instance UID is appended to the dump so the DICOM file belongs to ST. The
        // conversion must exit with 0 before the row is inserted.
        String df = IMEnvBase.getEnv("TMP") + "/" + name + ".dump";
        Helper.writeTextFile(df, dump + "(0020,000d) UI [" + ST + "]\n");
        assertEquals(0, Helper.runCommandEx(new String[] { "/usr/bin/dump2dcm", df, m_dir + "/" + name }, null).getExitCode());
        sql("insert into Dcobject (STYIUID, FNAME) values (?,?)", ST, name);
    }

    @Before
    public void setUp() throws Exception
    {
        tearDown();
        m_dir = RepositoryHandler.createLocation(RepositoryHandler.DATA, ST, true);
        sql("insert into Dcstudy (STYIUID, SRCSTUDY, MAINST) values (?,?,0), (?,?,0), (?,?,-1)", ST, ST, SC, ST, ORDER, ORDER);
        // CT.1 has 1 sample per pixel, 3 frames, 4 rows, 5 columns and 16 bits allocated, which
        // gives 4*5*2*3 = 120 bytes of uncompressed pixel data.
        object("CT.1", "(0028,0002) US 1\n(0028,0008) IS [3]\n(0028,0010) US 4\n(0028,0011) US 5\n(0028,0100) US 16\n");
        // SRt.1 carries only an SOP class UID and no pixel data, so its size is checked as the
        // file's length.
        object("SRt.1", "(0008,0016) UI [1.2.840.10008.5.1.4.1.1.88.11]\n");
        // OwnerDevice=NULL keeps the study owned by this hub, so calls on it are not routed
        // elsewhere.
        Helper.writeTextFile(m_dir + "/.info/storestate.rec", "OwnerDevice=NULL\n");
    }

    @After
    public void tearDown() throws Exception
    {
        sql("delete from Dcstudy where STYIUID like '9.6.%'");
        sql("delete from Dcobject where STYIUID like '9.6.%'");
        sql("delete from Dcreference where REFNAME like '9.6.%'");
        Helper.removeDirectoryRecursively(RepositoryHandler.getLocation(RepositoryHandler.DATA, ST));
    }

    /* the slip: each device is a target of the study, one FORWARD_STUDY task each */
    @Test
    public void studyForwarderQueuesATaskPerDevice() throws Exception
    {
        HashMap<String, Boolean> no = new HashMap<String, Boolean>();
        no.put(ST, false);
        // Two devices for one study give two entries in the result. The same map, with false for
        // ST, is passed as both boolean maps.
        assertEquals(2, m_pb.studyForwarder(m_ctx, new String[] { ST }, new String[] { "PB_A", "PB_B" }, "ann", no, no).size());
        int found = 0;
        // Scans the task directory for files whose command holds -s with ST and -H with one of the
        // devices. Each match must be of type FORWARD_STUDY and is deleted, so later tests do not
        // find it.
        for (File f : new File(IMEnvBase.getEnv("TASKS")).listFiles())
        {
            IMProperties t = new IMProperties();
            t.recRead(f.getPath());
            String cmd = t.getProperty("command", "");
            if (cmd.contains("-s \"" + ST + "\"") && (cmd.contains("-H \"PB_A\"") || cmd.contains("-H \"PB_B\"")))
            {
                assertEquals("FORWARD_STUDY", t.getProperty("type"));
                ++found;
                f.delete();
            }
        }
        assertEquals(2, found);
        // the queued forwards hold the study
        assertTrue(m_pb.studyDeletable(m_ctx, new String[] { ST }).isEmpty());
    }

    @Test
    public void sizesAndForwardable() throws Exception
    {
        long sr = new File(m_dir, "SRt.1").length();
        // The expected size is 120 bytes for CT.1 (4 rows × 5 columns × 2 bytes × 3 frames) plus
        // the length of SRt.1 on disk.
        assertEquals(Long.valueOf(4 * 5 * 2 * 3 + sr), m_pb.getUncompressedSizes(new String[] { ST }).get(ST));
        // 9.6.404 has no Dcstudy row, so it fails as unknown. ORDER fails because it has no
        // objects, and only ST passes.
        CheckedStudies cs = m_pb.forwardableStudiesCollector(m_ctx, new String[] { ST, ORDER, "9.6.404" });
        assertEquals(1, cs.m_passed.size());
        assertEquals("order without objects", cs.m_failed.get(ORDER));
        assertEquals("unknown study", cs.m_failed.get("9.6.404"));
    }

    /* "!report" keeps the report and the study; a whole delete takes the shortcut too */
    @Test
    public void studyDeletor() throws Exception
    {
        // Deleting with "!report" as the only kept kind removes CT.1 and its row. SRt.1, its row
        // and the folder with storestate.rec stay.
        m_pb.studyDeletor(m_ctx, new String[] { ST }, "ann", false, new String[] { "!report" }, false);
        assertFalse(new File(m_dir, "CT.1").exists());
        assertTrue(new File(m_dir, "SRt.1").exists());
        assertTrue(new File(m_dir, ".info/storestate.rec").exists());
        assertEquals(1, count("select count(*) from Dcobject where STYIUID=?", ST));

        // Only ST appears in the result; the unknown study adds no entry.
        assertEquals(1, m_pb.studyDeletable(m_ctx, new String[] { ST, "9.6.404" }).size());
        // An empty keep list deletes the whole study: the folder, its object rows and every
        // Dcstudy row with ST as SRCSTUDY, which are ST itself and SC.
        m_pb.studyDeletor(m_ctx, new String[] { ST }, "ann", false, new String[0], false);
        assertFalse(new File(m_dir).exists());
        assertEquals(0, count("select count(*) from Dcobject where STYIUID=?", ST));
        assertEquals(0, count("select count(*) from Dcstudy where SRCSTUDY=?", ST));
    }

    @Test
    public void deletableNeedsEditableUnlocked() throws Exception
    {
        // Rewriting storestate.rec with DontEdit=yes makes SC, whose source is ST, not deletable.
        Helper.writeTextFile(m_dir + "/.info/storestate.rec", "DontEdit=yes\n");
        assertTrue(m_pb.studyDeletable(m_ctx, new String[] { SC }).isEmpty());
        HashMap<String, String> v = new HashMap<String, String>();
        v.put(ST, "x");
        v.put("9.6.404", "x");
        // mergeValidateResult replaces each value with the study's state: ST is marked UNEDITABLE
        // and the study without a row NOTFOUND.
        v = m_pb.mergeValidateResult(v);
        assertEquals("UNEDITABLE", v.get(ST));
        assertEquals("NOTFOUND", v.get("9.6.404"));
    }

    @Test
    public void syncStudyWritesTheRow() throws Exception
    {
        Properties p = new Properties();
        p.setProperty("STYIUID", "9.6.9");
        p.setProperty("MODALITY", "MR");
        p.setProperty("NOCOLUMN", "x");
        // Only properties that match Dcstudy columns are written and reported, so NOCOLUMN is left
        // out. 9.6.9 falls under tearDown's 9.6.% cleanup.
        assertTrue(m_pb.doSyncStudy(m_ctx, p, null, null).startsWith("SYNCED 9.6.9 [STYIUID, MODALITY]"));
        assertEquals(1, count("select count(*) from Dcstudy where MODALITY='MR' and STYIUID=?", "9.6.9"));
        try
        {
            // Properties without STYIUID are refused with an IMException.
            m_pb.doSyncStudy(m_ctx, new Properties(), null, null);
            fail();
        }
        catch (IMException e) {}
    }

    @Test
    public void hostCheckAndDisks() throws Exception
    {
        try
        {
            // A device name that is not configured for forwarding is refused with an IMException
            // whose message names the problem.
            m_pb.forwardHostChecker("PB_UNKNOWN");
            fail();
        }
        catch (IMException e)
        {
            assertTrue(e.getMessage().contains("Unknown forward device"));
        }
        // The first partition listed under DATA must report a positive SIZE.
        Properties data = m_pb.getPartitionMaps(m_ctx).get("DATA").values().iterator().next();
        assertTrue(Long.parseLong(data.getProperty("SIZE")) > 0);
    }
}
