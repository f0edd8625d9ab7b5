package mellevex.taskd;

import java.io.File;
import java.io.UncheckedIOException;

import mellevex.imsession.IMEnvBase;
import mellevex.util.IMProperties;

/**
 * What the task daemon knows of a job, read from the job's task files in $TASKS (see
 * mellevex.util.CreateTaskFile).
 */
public class Taskd
{
    /**
     * The job info of the job's tasks, "" when it has none.
     */
    public static String getJobInfo(String jobID)
    {
        IMProperties task = readTask(jobID);
        return (task == null) ? "" : task.getProperty("jobinfo", "");
    }

    /**
     * The relative priority of the job's tasks, "0" when it has none.
     */
    public static String getRelPriority(String jobID)
    {
        IMProperties task = readTask(jobID);
        return (task == null) ? "0" : task.getProperty("priority", "0");
    }

    /* the first task file of the job, or null */
    private static IMProperties readTask(String jobID)
    {
        String[] names = new File(IMEnvBase.getEnv("TASKS")).list();
        if (names == null)
            return null;
        for (String name : names) {
            if (!name.startsWith(jobID + ".") || !name.endsWith(".task"))
                continue;
            IMProperties task = new IMProperties();
            try {
                task.recRead(IMEnvBase.getEnv("TASKS") + "/" + name);
            } catch (UncheckedIOException e) {
                continue;
            }
            if (jobID.equals(task.getProperty("jobid")))
                return task;
        }
        return null;
    }
}
