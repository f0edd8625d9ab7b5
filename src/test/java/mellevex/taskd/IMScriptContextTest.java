/*
 * Tests how IMScriptContext carries a job through request headers into task files and outgoing
 * parameters, how it numbers sub-jobs for child tasks, and how it survives serialization as an
 * RmiScriptContext. Child tasks are found again by reading every file in the TASKS directory and
 * keeping those whose jobid matches. The TASKD_VM system property controls how much job context is
 * passed on, and it is cleared after each test.
 */
package mellevex.taskd;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.junit.After;
import org.junit.Test;

import com.erad.rmisubstitute.param.RmiScriptContext;

import mellevex.imsession.IMEnvBase;
import mellevex.util.IMProperties;

public class IMScriptContextTest
{
    /* the task files of a job, in no order */
    static List<IMProperties> tasksOf(String jobID) throws Exception
    {
        List<IMProperties> tasks = new ArrayList<IMProperties>();
        // A missing or unreadable directory gives null from listFiles, which is treated as an
        // empty directory.
        File[] files = new File(IMEnvBase.getEnv("TASKS")).listFiles();
        for (File f : files == null ? new File[0] : files)
        {
            IMProperties p = new IMProperties();
            p.recRead(f.getPath());
            if (jobID.equals(p.getProperty("jobid")))
                tasks.add(p);
        }
        return tasks;
    }

    private static HttpServletRequest request(Map<String, String> headers)
    {
        // The dynamic proxy answers getHeader from the map and returns null for every other
        // method, so only header lookups give real values.
        return (HttpServletRequest) Proxy.newProxyInstance(IMScriptContextTest.class.getClassLoader(),
                new Class<?>[] { HttpServletRequest.class },
                (proxy, method, args) -> "getHeader".equals(method.getName()) ? headers.get(args[0]) : null);
    }

    @After
    public void leaveTaskdVM()
    {
        // Without this, the TASKD_VM set inside one test would change what addJobContextTo writes
        // in later tests.
        System.clearProperty("TASKD_VM");
    }

    @Test
    public void jobCarriedThroughHeadersIntoTasksAndOutgoingParams() throws Exception
    {
        // The nanoTime suffix keeps the job id unique, so tasksOf sees only this test's tasks
        // among files left by earlier runs.
        String jobID = "hdr" + System.nanoTime();
        IMScriptContext ctx = IMScriptContext.readJobContextFrom(request(Map.of(
                "IMJobID", jobID, "IMJobInfo", "jdoe:Forwarding study to peer", "IMJobRelativePriority", "7")));
        assertEquals(jobID, ctx.getJobId());
        assertTrue(ctx.createChildTask("FORWARD_STUDY", "cases.Forward -s x"));

        IMProperties task = tasksOf(jobID).get(0);
        assertEquals("jdoe:Forwarding study to peer", task.getProperty("jobinfo"));
        assertEquals("7", task.getProperty("priority"));
        // A job read from headers without a sub-job gives its child task no subjobid.
        assertNull(task.getProperty("subjobid"));

        Properties params = new Properties();
        ctx.addJobContextTo(params);
        // Outside a TASKD_VM only the job id is passed on.
        assertEquals(Collections.singletonMap("IMJobID", jobID), params);

        // With TASKD_VM set, the job info and relative priority are added to the job id.
        System.setProperty("TASKD_VM", "yes");
        params.clear();
        ctx.addJobContextTo(params);
        assertEquals("jdoe:Forwarding study to peer", params.getProperty("IMJobInfo"));
        assertEquals("7", params.getProperty("IMJobRelativePriority"));

        // Without an IMJobID header a new job id is made.
        IMScriptContext fresh = IMScriptContext.readJobContextFrom(request(Map.of()));
        assertNotNull(fresh.getJobId());
        assertNotEquals(jobID, fresh.getJobId());
    }

    @Test
    public void childrenGetSubJobIDsByTaskType() throws Exception
    {
        String jobID = "sub" + System.nanoTime();
        IMScriptContext ctx = new IMScriptContext(jobID, "2_1");
        ctx.createChildTask("A", "a1");
        ctx.createChildTask("B", "b1");
        ctx.createChildTask("A", "a2", "class", "X", null, "9");
        assertFalse(ctx.createChildTask("A", null));

        Properties byCommand = new Properties();
        for (IMProperties t : tasksOf(jobID))
            byCommand.setProperty(t.getProperty("command"), t.getProperty("subjobid"));
        // With sub-job "2_1", children get the prefix 3_1 followed by the number of their task
        // type in order of first use: A becomes 1 and B becomes 2. The sixth argument of the later
        // A task gives 9 instead.
        assertEquals("3_1_1", byCommand.getProperty("a1"));
        assertEquals("3_1_2", byCommand.getProperty("b1"));
        assertEquals("3_1_9", byCommand.getProperty("a2"));
        // The call with a null command returned false and wrote no task, so three tasks remain.
        assertEquals(3, byCommand.size());
    }

    @Test
    public void remoteFormRoundTrips() throws Exception
    {
        IMScriptContext ctx = new IMScriptContext(new IMScriptContext.JobInfo("jdoe", "Forward"));
        ctx.createChildTask("A", "a1");
        ctx.createChildTask("B", "b1");

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(ctx.toRmiSC());
        RmiScriptContext rmi = (RmiScriptContext) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();

        RmiScriptContext back = new IMScriptContext(rmi).toRmiSC();
        assertEquals(ctx.getJobId(), back.m_jobID);
        assertEquals("jdoe", back.m_user);
        assertEquals("Forward", back.m_displayName);
        // The child map records each task type's number (A is 1, B is 2) and crosses serialization
        // intact.
        assertEquals(Map.of("A", 1, "B", 2), back.m_childMap);

        IMScriptContext there = new IMScriptContext(rmi);
        there.createChildTask("C", "c1");
        for (IMProperties t : tasksOf(ctx.getJobId()))
            assertEquals("jdoe:Forward", t.getProperty("jobinfo"));
        // A context rebuilt from the remote form keeps the earlier types, so C becomes the third
        // entry.
        assertEquals(3, there.toRmiSC().m_childMap.size());
    }
}
