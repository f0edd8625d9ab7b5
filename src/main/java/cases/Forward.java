package cases;

import java.util.Collections;

import mellevex.dcprocessing.StudyForwarder;

/**
 * The FORWARD_STUDY task that StudyForwarder.createForwardTask queues:
 * Forward -H target -u user [-k] [-r report] -s study
 * It queues the FORWARD_OBJECT tasks of the study in a job of its own.
 */
public class Forward
{
    public static void main(String[] args)
    {
        String target = null, user = null, study = null;
        boolean keep = false, partial = false;

        for (int i = 0; i < args.length; ++i)
        {
            if ("-k".equals (args[i]))
                keep = true;
            else if ("-H".equals (args[i]) && i + 1 < args.length)
                target = args[++i];
            else if ("-u".equals (args[i]) && i + 1 < args.length)
                user = args[++i];
            else if ("-s".equals (args[i]) && i + 1 < args.length)
                study = args[++i];
            else if ("-r".equals (args[i]) && i + 1 < args.length)
                partial = "report".equals (args[++i]);
        }

        if (target == null || study == null)
        {
            System.err.println ("usage: Forward -H target -u user [-k] [-r report] -s study");
            System.exit (2);
        }

        System.exit (StudyForwarder.forwardStudies (null, Collections.singletonList (study), target, user, keep, partial) ? 0 : 1);
    }
}
