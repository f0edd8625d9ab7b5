package mellevex.util;

import java.io.File;
import java.io.UncheckedIOException;

import mellevex.imsession.IMEnvBase;

/**
 * Queues tasks for the task daemon: one file per task in the task folder $TASKS, named
 * <job id>.<process>_<counter>.task, holding its type, command, parameters, job id, sub job id,
 * job info and priority as key=value lines. The daemon runs the files' commands.
 */
public class CreateTaskFile
{
    /**
     * @return 0 when the task file is written, -1 otherwise
     */
    public static int createTaskFileNative(String taskType, String command, String param1, String param2,
            String jobID, String subJobID, String jobInfo, int relPriority)
    {
        IMProperties task = new IMProperties();
        task.setProperty("type", taskType);
        task.setProperty("command", command);
        if (param1 != null)
            task.setProperty("param1", param1);
        if (param2 != null)
            task.setProperty("param2", param2);
        if (jobID != null)
            task.setProperty("jobid", jobID);
        if (subJobID != null)
            task.setProperty("subjobid", subJobID);
        if (jobInfo != null)
            task.setProperty("jobinfo", jobInfo);
        task.setProperty("priority", "" + relPriority);

        File dir = new File(IMEnvBase.getEnv("TASKS"));
        dir.mkdirs();
        String name = jobID + "." + ProcessHandle.current().pid() + "_" + Helper.getCounter() + ".task";
        try
        {
            task.recWrite(new File(dir, name).getPath());
        }
        catch (UncheckedIOException e)
        {
            Helper.ERRORLOG("CreateTaskFile", name + ": " + e.getMessage());
            return -1;
        }
        Helper.DEBUG("CreateTaskFile", taskType + " task " + name + ": " + command);
        return 0;
    }

    /**
     * A job id unique on this machine: the time, the process and a counter.
     */
    public static String generateJobIDNative()
    {
        return Helper.longToDateTime(System.currentTimeMillis()) + "_" + ProcessHandle.current().pid() + "_" + Helper.getCounter();
    }
}
