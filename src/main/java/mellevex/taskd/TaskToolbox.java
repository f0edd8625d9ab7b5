package mellevex.taskd;

import mellevex.imsession.IMEnvBase;

/**
 * Settings of the task daemon as the program sees them.
 */
public class TaskToolbox
{
    /**
     * True in the task daemon's VM, which runs its tasks with TASKD_VM=yes (in the environment or
     * as a system property).
     */
    public static boolean isInTaskdVM()
    {
        return "yes".equals(IMEnvBase.getEnv("TASKD_VM"));
    }

    /**
     * The relative priority of the tasks of a STAT (high priority) study: the setting
     * STAT_REL_PRIORITY.
     */
    public static int getStatStudyRelPriority()
    {
        return Integer.parseInt(IMEnvBase.getEnv("STAT_REL_PRIORITY"));
    }
}
