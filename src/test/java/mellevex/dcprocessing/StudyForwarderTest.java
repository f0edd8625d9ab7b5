/*
 * Tests of StudyForwarder against a real database, study repository and task folder. Before each
 * test, two studies of different priority get an image, a PbR object and an SRt object each, and
 * two storage targets are set up. The tests find queued tasks by reading every task file and
 * matching its type and the study named in its command. This way they check what was written to
 * disk, not only the returned job ids. The helpers build DICOM objects with dump2dcm and read one
 * value from the first row of a query.
 */
package mellevex.dcprocessing;

import static org.junit.Assert.*;
import static mellevex.TestDB.sql;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.taskd.IMScriptContext;
import mellevex.util.Helper;
import mellevex.util.IMProperties;
import mellevex.util.RepositoryHandler;
import mellevex.util.StoreState;

public class StudyForwarderTest
{
    /**
     * HIGH is the study whose row gets priority 10 and LOW the one with priority 0; the names
     * stand for priority, not for UID order.
     */
    static final String HIGH = "9.4.1", LOW = "9.4.2";

    /* a small DICOM object made with dump2dcm */
    private static void object(String study, String name, String... more) throws Exception
    {
        String dump = IMEnvBase.getEnv("TMP") + "/" + name + ".dump";
        // The instance UID is the study UID plus the name's hash code, so objects with different
        // names in one study get distinct UIDs; the extra lines let a caller add tags such as a
        // priority.
        Helper.writeTextFile(dump, "(0008,0016) UI [1.2.840.10008.5.1.4.1.1.7]\n(0008,0018) UI [" + study + "." + name.hashCode()
                + "]\n(0020,000d) UI [" + study + "]\n" + String.join("\n", more));
        String dir = RepositoryHandler.createLocation(RepositoryHandler.DATA, study, false);
        // The object goes straight into the study's data location, and dump2dcm must exit with 0
        // or the test fails there.
        assertEquals(0, Helper.runCommandEx(new String[] { "/usr/bin/dump2dcm", dump, dir + "/" + name }, null).getExitCode());
    }

    /* the task files whose command names the study */
    private static List<IMProperties> tasksFor(String study, String type) throws Exception
    {
        List<IMProperties> tasks = new ArrayList<IMProperties>();
        File[] files = new File(IMEnvBase.getEnv("TASKS")).listFiles();
        // listFiles gives null when the task folder is missing; that case counts as no tasks
        // instead of throwing.
        for (File f : files == null ? new File[0] : files)
        {
            IMProperties p = new IMProperties();
            p.recRead(f.getPath());
            // The quotes around the study make the match exact: "-s \"9.4.1\"" is not found in a
            // command carrying -s "9.4.18".
            if (p.getProperty("command", "").contains("-s \"" + study + "\"") && type.equals(p.getProperty("type")))
                tasks.add(p);
        }
        return tasks;
    }

    /**
     * Binds every argument as a string in order and returns the first column of the first row, or
     * null when the query yields no row.
     */
    private static String one(String query, String... args) throws Exception
    {
        PreparedStatement ps = IMEnv.getDB().prepareStatement(query);
        for (int i = 0; i < args.length; i++)
            ps.setString(i + 1, args[i]);
        ResultSet rs = ps.executeQuery();
        String s = rs.next() ? rs.getString(1) : null;
        ps.close();
        return s;
    }

    @Before
    public void hub() throws Exception
    {
        // The third study is cleaned too, although only some tests create it, so leftovers of an
        // earlier run can't change task counts or log rows.
        for (String s : new String[] { HIGH, LOW, "9.4.8" })
        {
            sql("delete from Dcstudy where STYIUID=?", s);
            sql("delete from Dcreference where REFNAME like concat(?, '%')", s);
            sql("delete from Dcoperlog where STUDY=?", s);
            // Task files of one job share the job id followed by a dot as a name prefix, so every
            // file of each matching job is deleted.
            for (String type : new String[] { "FORWARD_STUDY", "FORWARD_OBJECT" })
                for (IMProperties t : tasksFor(s, type))
                    for (File f : new File(IMEnvBase.getEnv("TASKS")).listFiles())
                        if (f.getName().startsWith(t.getProperty("jobid") + "."))
                            f.delete();
            RepositoryHandler.createLocation(RepositoryHandler.DATA, s, true);
        }
        sql("insert into Dcstudy (STYIUID, PNAME, MODALITY, PRIORITY) values (?, 'Doe^Jane', 'CR', 10)", HIGH);
        sql("insert into Dcstudy (STYIUID, PNAME, MODALITY, PRIORITY) values (?, 'Roe^Rick', 'MR', 0)", LOW);
        // Targets whose ids start with T4 are replaced on each run; T4CDW is the target for which
        // the second test expects an SRo.T4CDW object.
        sql("delete from Dctarget where ID like 'T4%'");
        sql("insert into Dctarget (ID, TYPE, DRIVER) values ('T4PACS', 'S', 'DICOM'), ('T4CDW', 'S', 'CDW')");
        for (String s : new String[] { HIGH, LOW })
        {
            object(s, "IMG.1");
            object(s, "PbR.1");
            object(s, "SRt.1");
            new StoreState(s).modify(new Vector<String>());
        }
    }

    @Test
    public void queuesOneTaskPerStudyWithItsPriority() throws Exception
    {
        // The job ids come back in the order of the study list, which the next lines check against
        // each study's own task file.
        List<String> jobs = StudyForwarder.createForwardTask(null, Arrays.asList(HIGH, LOW), "T4PACS", "jdoe", true, false);
        assertEquals(2, jobs.size());
        IMProperties high = tasksFor(HIGH, "FORWARD_STUDY").get(0), low = tasksFor(LOW, "FORWARD_STUDY").get(0);
        assertEquals(jobs.get(0), high.getProperty("jobid"));
        assertEquals(jobs.get(1), low.getProperty("jobid"));
        assertEquals("10", high.getProperty("priority"));
        assertEquals("0", low.getProperty("priority"));
        // The whole command text is pinned: with the fifth argument true it carries -k, and the
        // study comes last.
        assertEquals("cases.Forward -H \"T4PACS\" -u \"jdoe\" -k -s \"" + LOW + "\"", low.getProperty("command"));

        // without a row in the study table, an object of priority HIGH makes the study high
        object("9.4.8", "IMG.1");
        // 9.4.8 has no study row, so its priority can only come from its objects: an object
        // without the (0032,000c) tag is not enough, and one with HIGH is.
        assertFalse(StudyForwarder.isHighPriority("9.4.8"));
        object("9.4.8", "IMG.2", "(0032,000c) CS [HIGH]");
        assertTrue(StudyForwarder.isHighPriority("9.4.8"));

        // For a study without a row, this call with both flags false returns null and queues no
        // FORWARD_STUDY task.
        assertNull(StudyForwarder.createForwardTask(null, Arrays.asList("9.4.8"), "T4PACS", "jdoe", false, false));
        assertTrue(tasksFor("9.4.8", "FORWARD_STUDY").isEmpty());
    }

    @Test
    public void queuedCommandForwardsTheStudy() throws Exception
    {
        StudyForwarder.createForwardTask(null, Arrays.asList(HIGH), "T4CDW", "jdoe", true, false);
        String command = tasksFor(HIGH, "FORWARD_STUDY").get(0).getProperty("command");
        // The queued command runs in a child JVM with this test's class path; exec replaces the
        // shell, so waitFor returns Java's own exit code.
        ProcessBuilder pb = new ProcessBuilder("bash", "-c", "exec \"$JAVA\" -cp \"$CP\" " + command);
        pb.environment().put("JAVA", System.getProperty("java.home") + "/bin/java");
        pb.environment().put("CP", System.getProperty("java.class.path"));
        assertEquals(0, pb.inheritIO().start().waitFor());

        List<String> commands = new ArrayList<String>();
        for (IMProperties t : tasksFor(HIGH, "FORWARD_OBJECT"))
        {
            assertEquals("10", t.getProperty("priority"));
            String c = t.getProperty("command");
            // Each command is cut from -o onwards and joined with param2, for example -o "PbR.1"
            // DELTA_FORWARD_OBJECT_SF_PBR, so the text before -o does not matter.
            commands.add(c.substring(c.indexOf("-o")) + " " + t.getProperty("param2"));
        }
        // The image and the SR object carry -r PbR.1 and the plain type, while the PbR object has
        // no -r and the _PBR type.
        assertTrue(commands.contains("-o \"IMG.1\" -r PbR.1 DELTA_FORWARD_OBJECT_SF"));
        assertTrue(commands.contains("-o \"PbR.1\" DELTA_FORWARD_OBJECT_SF_PBR"));
        // The SR object made for T4CDW has a generated name, so it is found by its prefix in .info
        // and must be the only one.
        String[] sr = new File(RepositoryHandler.getLocation(RepositoryHandler.DATA, HIGH) + "/.info").list((d, n) -> n.startsWith("SRo.T4CDW."));
        assertEquals(1, sr.length);
        assertTrue(commands.contains("-o \"" + sr[0] + "\" -r PbR.1 DELTA_FORWARD_OBJECT_SF"));
        assertTrue(Helper.runCommand(new String[] { "/usr/bin/dcmdump", RepositoryHandler.getLocation(RepositoryHandler.DATA, HIGH) + "/.info/" + sr[0] }, null)
                .contains("[" + HIGH + "]"));

        StoreState state = new StoreState(HIGH);
        state.load();
        assertEquals("T4CDW", state.getAttribute("ForwardDevices"));
        // The stored priority of the log row differs from the study row's 10 and is pinned as the
        // code writes it.
        assertEquals("6", one("select PRIORITY from Dcoperlog where ACTION='fwd' and STUDY=? and HOST='T4CDW'", HIGH));
        // group_concat over the holders must give exactly one holder for the study.
        assertEquals("forward_T4CDW", one("select group_concat(HOLDER) from Dcreference where REFTYPE='STUDYDB' and REFNAME=?", HIGH));
    }

    @Test
    public void partialForwardSendsReportsAndKeepsRules() throws Exception
    {
        IMScriptContext ctx = new IMScriptContext();
        // Forward is called twice with the same arguments; after both calls, two object tasks are
        // expected and the rules file holds a single line.
        assertTrue(StudyForwarder.forwardStudies(ctx, Arrays.asList(LOW), "T4PACS", "jdoe", true, true));
        assertTrue(StudyForwarder.forwardStudies(ctx, Arrays.asList(LOW), "T4PACS", "jdoe", true, true));

        List<IMProperties> tasks = tasksFor(LOW, "FORWARD_OBJECT");
        assertEquals(2, tasks.size());
        // The first matching task file must name the SRt.1 object at the end of its command.
        assertTrue(tasks.get(0).getProperty("command").endsWith("-o \"SRt.1\""));
        String info = RepositoryHandler.getLocation(RepositoryHandler.DATA, LOW) + "/.info/";
        assertEquals("report\n", Helper.readTextFile(info + "fwdrules.T4PACS"));
        assertTrue(new File(info + "afwdlogged_T4PACS").exists());
        // max over PARTIAL is report, so at least one log row of the study marks the forward as
        // partial with that value.
        assertEquals("report", one("select max(PARTIAL) from Dcoperlog where STUDY=?", LOW));
    }

    @Test
    public void missingStudyFolderIsLoggedAsError() throws Exception
    {
        // The study row exists but its folder is removed, so the failure comes from the missing
        // directory and not from a missing row.
        sql("insert into Dcstudy (STYIUID) values (?)", "9.4.8");
        Helper.removeDirectoryRecursively(RepositoryHandler.getLocation(RepositoryHandler.DATA, "9.4.8"));
        // The call returns false, and HIGH, listed after the failing study, must end up with no
        // object tasks.
        assertFalse(StudyForwarder.forwardStudies(null, Arrays.asList("9.4.8", HIGH), "T4PACS", "jdoe", false, false));
        // Priority and message are joined with a space, so a single string checks both columns of
        // the log row.
        assertEquals("3 The study directory does not exist",
                one("select concat(PRIORITY, ' ', MESSAGE) from Dcoperlog where STUDY=?", "9.4.8"));
        assertTrue(tasksFor(HIGH, "FORWARD_OBJECT").isEmpty());
    }
}
