package mellevex.dcprocessing;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.jsputil.StudyToolbox;
import mellevex.taskd.IMScriptContext;
import mellevex.taskd.TaskToolbox;
import mellevex.util.DeviceConfig;
import mellevex.util.Helper;
import mellevex.util.OperLogEntry;
import mellevex.util.ReferenceCounter;
import mellevex.util.RepositoryHandler;
import mellevex.util.StoreState;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;


/**
 * Helper class to check and initiate study forwarding tasks.
 */
public class StudyForwarder
{
    /**
     * the study being forwarded
     */
    String m_study;
    /**
     * if incremental updates need to be forwarded or not
     */
    boolean m_keepSendingUpdates;
    /**
     * the target AE
     */
    String m_target;
    /**
     * the user
     */
    String m_user;
    /**
     * forward rules (if any)
     */
    Vector<String> m_rules;
    /**
     * the study directory
     */
    String m_studyDir;
    /**
     * the study error message, if any
     */
    String m_error;
    /**
     * pid for this forwarding
     */
    String m_pid;
    /**
     * the objects to forward
     */
    Collection<String> m_objects;
    /**
     * the PbR file, if any
     */
    String m_pbrFile;
    /**
     * the context to be used while initiating child tasks
     */
    IMScriptContext m_taskContext;

    private static final String LOG_IDENT = "StudyForwarder";

    /**
     * Marks, synchronized, that the forwarding of the study to the device has been logged,
     * by creating a marker file in the study's .info directory.
     * @param studyDir the study directory
     * @param device the device
     * @return true if the marker file has been newly created, false if it already existed or the device is null.
     */
    public static boolean needLog (String studyDir,
            String device)
        throws IOException
    {
        // The lock is a string literal, which Java interns, so every caller in this JVM waits on
        // it. Creating .info and checking the marker for one study and device therefore never
        // interleave.
        synchronized (LOG_IDENT) {
            if (device == null) {
                Helper.ERRORLOG ("device is null! for study:" + studyDir);
                return false;
            }

    
            String infoDir = studyDir + "/.info";
    
            File f = new File (infoDir);
            // The mkdir result is not checked. If .info cannot be created, createNewFile below
            // throws IOException to the caller.
            if (!f.exists())
                f.mkdir();
            f = new File (infoDir + "/afwdlogged_" + device);
            // createNewFile returns true only for the call that actually creates the marker. Per
            // study and device, only the first call gets true and later calls get false.
            return f.createNewFile();
        }
    }
    
    
    /**
     * Private constructor. Use doForward() to do the actual forwarding.
     * @param context the context to be used while initiating child tasks
     * @param study the study to forward
     * @param target the target AE
     * @param user the user forwarding
     * @param keepSendingUpdates if study updates need to be forwarded.
     * @param rules the partial rules (if any)
     */
    private StudyForwarder (IMScriptContext context,
            String study,
            String target,
            String user,
            boolean keepSendingUpdates,
            Collection<String> rules)
    {
        m_study = study;
        m_target = target;
        // A null user is recorded and passed to child tasks as "system". The fallback context
        // below is built from the user argument as given, not from m_user.
        m_user = ((user == null)?"system":user);
        m_keepSendingUpdates = keepSendingUpdates;
        m_rules = null;
        m_studyDir = null;
        m_pbrFile = null;
        m_objects = null;
        m_error = null;
        m_taskContext = (context==null)?
                        new IMScriptContext (new IMScriptContext.JobInfo (user, "Forwarding study to peer")):context;
        // The rules are copied. m_rules stays null when no rules are given, and collectFiles()
        // treats null as forwarding every object in the study directory.
        if (rules != null)
            m_rules = new Vector<String> (rules);

        // m_pid stays null until checkAndInit() assigns it. cleanup() reads null as meaning that
        // no study reference was attempted.
        m_pid = null;
    }
    
    /**
     * Private method to  verify if forwarding is possible for this study.
     * Check if the study directory
     * exists and a reference to the study can be added. In case of an error, the m_error member is set and false
     * returned. If the study passes the test, m_studyDir, m_pid members are assigned and true returned.
     * @return true if the forwarding is possible, false otherwise
     */
    private boolean checkAndInit()
    {
        m_studyDir = RepositoryHandler.getLocation (RepositoryHandler.DATA, m_study);
        if (m_studyDir == null || new File(m_studyDir).exists() == false) {
            m_error = "The study directory does not exist";
            return false;
        }

        // m_pid is assigned before the reference is added. So cleanup() calls removeReference with
        // the holder "forward_<pid>" even when addReference below returned false.
        m_pid = "" + Helper.getCounter();

        // let's add the reference now, and remove it later on in cleanup()
        if (!ReferenceCounter.addReference ("STUDYDB", m_study, "forward_" + m_pid, 2))
        {
            m_error = "Reference Counter for the study study does not exist";
            return false;
        }
        return true;
    }
    
    /**
     * Undo the operations done during initialization. Remove the references.
     */
    public void cleanup()
    {
        if (m_pid == null)
            return;

        ReferenceCounter.removeReference ("STUDYDB", m_study, "forward_" + m_pid);
    }

    /**
     * Private method to search (and sort) the objects to be forwarded.
     * The filtered list of objects will be stored in m_objects and name of the PbR file (if any)
     * in m_pbrFile members.
     * @return true if the objects are collected successfully
     */
    public boolean collectFiles()
    {
        // The TreeSet keeps object names unique and in ascending order. Child tasks are created in
        // name order, and a name reported twice is forwarded once.
        m_objects = new TreeSet<String>();

        if (m_rules != null)
        {
            StudyToolbox.collectObjectsByRules (m_study, m_rules, m_objects, null);

            for (String s : m_objects) {
                // With rules, the PbR file is the first "PbR." name in sorted order. Only one PbR
                // file is tracked even if several match.
                if (s.startsWith ("PbR.")) {
                    m_pbrFile = s;
                    break;
                }
            }

            return true;
        }

        // File.list returns null if the directory cannot be read. Then m_objects stays empty and
        // the method still returns true.
        String [] invFiles = new File (m_studyDir).list();
        if (invFiles != null)
        {
            for (int i=0; i<invFiles.length; ++i) {
                // Dot entries such as .info hold marker files, rules files and generated SR
                // objects, and are never forwarded as study objects.
                if (invFiles[i].startsWith ("."))
                    continue;

                // Without rules, the PbR file is the first "PbR." name in directory listing order,
                // which File.list does not guarantee to be sorted.
                if (invFiles[i].startsWith ("PbR.") && m_pbrFile == null)
                    m_pbrFile = invFiles[i];

                m_objects.add (invFiles[i]);

            } // end for
        }

        // Both paths return true, also for an empty object set. doForward() then creates no object
        // tasks.
        return true;
    }

    /**
     *  Check if a study is high priority.
     *  @param studyUid the study instance UID
     *  @return true if the it is high priority.
     */
    static boolean isHighPriority(String studyUid)
    {
        // prefer db query if the data already there
        PreparedStatement st = null;
        try
        {
            st = IMEnv.getDB().prepareStatement("select PRIORITY from " + IMEnvBase.getEnv("STUDYTBL") + " where STYIUID=?");
            st.setString(1, studyUid);
            ResultSet rs = st.executeQuery();
            if (rs.next())
            {
                int priority = rs.getInt("PRIORITY");
                rs.close();

                // Only a stored PRIORITY of 10 counts as high. A study without a row, or a failing
                // query, falls through to scanning the object files.
                return (priority == 10) ? true : false;
            }

            rs.close();
        }
        catch (SQLException ignore) {}
        finally
        {
            try
            {
                if (st != null)
                    st.close();
            }
            catch (SQLException ignore) {}
        }

        
        
        String dir = RepositoryHandler.getLocation(RepositoryHandler.DATA, studyUid);
        if (dir == null || !(new File(dir)).exists())
            return false;

        boolean isHighPriority = false;
        try
        {
            String[] toFwd = (new File (dir)).list (new FilenameFilter()
                    {
                        public boolean accept(File dir,
                                String name)
                        {
                            if (!name.startsWith ("."))
                                return true;
                            return false;
                        }
                    }
            );

            if (toFwd != null)
            {
                // dcmdump with +P prints only the given tag. The array is built once and only the
                // file slot cmd[3] changes per object.
                String cmd[] = new String[] {
                                                IMEnvBase.getEnv("DCMTK_HOME") + "/bin/dcmdump", "+P", "0032,000c", null
                                            };

                for (int i = 0; i < toFwd.length; ++i)
                {
                    cmd[3] = dir + "/" + toFwd[i];
                    String tmp = Helper.runCommand (cmd, null);
                    // The scan stops at the first object whose dump contains "HIGH". Any error
                    // ends the scan and keeps the result found so far, which is false if nothing
                    // matched yet.
                    if ((tmp != null) && (tmp.indexOf ("HIGH") != -1))
                    {
                        isHighPriority = true;
                        break;
                    }
                }
            }
        }
        catch (Throwable ignore) {}

        return isHighPriority;
    }

    /**
     * Real forwarding routine.
     * Runs checkAndInit() and collectFiles() first and returns false if either of them fails.
     * @param jobId the job id being handled
     * @param errorMsg the error message in case of failure
     * @return true if study has been forwarded successfully.
     */
    public boolean doForward (String jobId,
            String errorMsg)
    {
        // Of the two steps, only checkAndInit() sets m_error on failure. forwardStudy() still runs
        // log() and cleanup() afterwards.
        if (checkAndInit() == false)
            return false;

        if (collectFiles() == false)
            return false;

        // This is the default task class for every object and for the SR object. Only the PbR file
        // itself is sent with the _PBR class.
        String taskType = "DELTA_FORWARD_OBJECT_SF";
        // register the target for the study updates
        if (m_keepSendingUpdates)
        {
            IMEnv.debugLog ("Keep Sending Updates to " + m_target + " for " + m_study);
            try
            {
                StoreState state = new StoreState (m_study);
                state.load();

                String filename = m_studyDir + "/.info/fwdrules." + m_target;

                // check if the device is in ForwardDevices list
                boolean needsLegacy = true;
                String fwdDevices = state.getAttribute ("ForwardDevices");
                if (fwdDevices != null) {
                    // split it
                    StringTokenizer strtok = new StringTokenizer (fwdDevices);
                    while (strtok.hasMoreTokens()) {
                        String device = strtok.nextToken();
                        if (m_target.equals (device)) {
                            needsLegacy = false;
                        }
                    }
                }

                // An unregistered target is added to ForwardDevices through --fwddevice and gets
                // its log marker. A registered target instead gets its rules file created empty
                // the first time.
                if (needsLegacy) {
                    IMEnv.debugLog (m_target + " needs to be added to ForwardDevices for " + m_study);

                    // add the device to the list
                    Vector<String> additional = new Vector<String>();
                    additional.add ("--fwddevice");
                    additional.add (m_target);
                    state.modify (additional);

                    // mark the study forward log file
                    needLog (m_studyDir, m_target);
                } else {
                    IMEnv.debugLog ("Check and create legacy rules file for device " + m_target + " for " + m_study);
                    File tempFile = new File (filename);

                    // create first time around
                    if (tempFile.exists() == false)
                        StudyToolbox.addRulesToFile (filename, null);
                }

                // add the rules
                StudyToolbox.addRulesToFile (filename, m_rules);
            } catch (IMException expt) {
                // Returns false before any child task is created; m_error makes log() record
                // the failure.
                m_error = "The study updates could not be registered: " + expt.getMessage();
                return false;
            } catch (IOException expt) {
                m_error = "The study updates could not be registered: " + expt.getMessage();
                return false;
            }
        }

        // check if the device driver is CD writer and in case if yes, then generate the open information object
        DeviceConfig devCfg = new DeviceConfig (m_target);
        File srObjectName = null;
        // CD writer targets get an extra SR object written into .info, for example
        // "SRo.CDW1.<date-time>.<counter>". It is created after collectFiles(), so it is not among
        // m_objects and is forwarded separately below.
        if (devCfg.getCDWriterFlag() == DeviceConfig.DcBool.TRUE)
        {
            srObjectName = new File (m_studyDir + "/.info/" +
                    "SRo." +
                    m_target + "." +
                    Helper.longToDateTime (System.currentTimeMillis()) + "." +
                    Helper.getCounter());
            try
            {
                File pbrFile = (m_pbrFile == null)?null:new File (m_pbrFile);
                StudyToolbox.generateBlueLineSRs (m_study, null, srObjectName, pbrFile, null);
            }
            catch (Exception expt)
            {
                Helper.ERRORLOG ("StudyForwarder", "Study Open Information SR object could not be created for study " + m_study + ": " + Helper.throwable2String (expt));
                // Returning here leaves the ForwardDevices and rules file changes made above in
                // place; no object task has been created yet.
                return false;
            }
        }


        
        // common part for all objects
        String cmdPart = "cases.ObjectForward -H \"" + m_target +
                            "\" -u \"" + m_user +
                            "\" -s \"" + m_study +
                            "\" -i \"" + jobId +
                            "\" -m \"" + errorMsg + "\"";
        for (String filename : m_objects)
        {
            StringBuffer param = new StringBuffer();
            param.append (cmdPart).append (" -o \"").append (filename).append ("\"");

            // These per-object references, held under "forward_<target>", are not released in this
            // class. cleanup() releases only the study reference.
            ReferenceCounter.addReference ("OBJECTFILE", m_study + "/" + filename, "forward_" + m_target);
            String taskClass = taskType;
            
            // The PbR object goes with the _PBR class and no -r. Every other object adds its own
            // reference on the PbR file, named after that object and the target, and passes the
            // PbR name with -r.
            if (filename.equals (m_pbrFile))
            {
                taskClass = "DELTA_FORWARD_OBJECT_SF_PBR";
            }
            else if (m_pbrFile != null)
            {
                ReferenceCounter.addReference ("OBJECTFILE", m_study + "/" + m_pbrFile, "fwd_" + filename + "_" + m_target);
                param.append (" -r ").append(m_pbrFile);
            }

            m_taskContext.createChildTask ("FORWARD_OBJECT", param.toString(), "class", taskClass);
        } // end for


        // forward the open information sr object too, if it has been created
        if (srObjectName != null)
        {
            StringBuffer param = new StringBuffer();
            // The SR object reuses the common part with the task class name swapped. -o gives only
            // its file name, although the file lies in .info.
            param.append (Helper.replace (cmdPart, "cases.ObjectForward", "cases.BlueLineForward"))
                    .append (" -o \"").append (srObjectName.getName()).append ("\"");

            // The SR task keeps the default class even when a PbR file exists.
            String taskClass = taskType;
            if (m_pbrFile != null)
            {
                ReferenceCounter.addReference ("OBJECTFILE", m_study + "/" + m_pbrFile, "blueline_" + srObjectName.getName());
                param.append (" -r ").append(m_pbrFile);
            }

            // The result of createChildTask is not checked here, as for the object tasks above.
            m_taskContext.createChildTask ("FORWARD_OBJECT", param.toString(), "class", taskClass);
        }
        
        // True means the child tasks were enqueued; the forwarding itself runs in those tasks.
        return true;
    }

    /**
     * Logs the forwarding so that it will be shown in the reports.
     */
    void log()
    {
        Helper.DEBUG ("StudyForwarder log runs");

        PreparedStatement st = null;
        String pname = null, modality = null;
        try
        {
            st = IMEnv.getDB().prepareStatement("select PNAME, MODALITY from " + IMEnvBase.getEnv("STUDYTBL") + " where STYIUID=?");
            st.setString(1, m_study);
            ResultSet rs = st.executeQuery();
            if (rs.next())
            {
                pname = rs.getString("PNAME");
                modality = rs.getString("MODALITY");
            }

            rs.close();
        }
        catch (SQLException ignore) {}
        finally
        {
            try
            {
                if (st != null)
                    st.close();
            }
            catch (SQLException ignore) {}
        }

        // log the fact that the study forwarded
        OperLogEntry entry = new OperLogEntry (OperLogEntry.LEVEL.STUDY, "fwd");
        entry.setField (OperLogEntry.FIELD.USER, m_user);
        entry.setField (OperLogEntry.FIELD.STUDY, m_study);
        entry.setField (OperLogEntry.FIELD.PNAME, pname);
        entry.setField (OperLogEntry.FIELD.MODALITY, modality);
        entry.setField (OperLogEntry.FIELD.HOST, m_target);
        // rules2log receives null for a full forward.
        entry.setField (OperLogEntry.FIELD.PARTIAL, StudyToolbox.rules2log (m_rules));
        entry.setField (OperLogEntry.FIELD.MESSAGE, m_error);
        // The level argument is chosen only by whether m_error is set.
        entry.log ("StudyForwarder", 0, (m_error == null)?6:3);
    }

    /**
     * Routine which forwards a study given the parameters. forwardStudies() uses this routine.
     * @param context the context to be used during the tasks. If it is null, a new context will
     * be created with a priority depending on isHighPriority().
     * @param study the study to forward
     * @param target the target AE
     * @param user the user employing the functionality
     * @param keepSendingUpdates if study updates also need to be forwarded.
     * @param rules the partial forward rules.
     * @return true if study has been forwarded successfully.
     */
    public static boolean forwardStudy (IMScriptContext context,
            String study,
            String target,
            String user,
            boolean keepSendingUpdates,
            Collection<String> rules)
    {
        // create a context for the study (one job for jobcenter entry)
        if (context == null)
            context = new IMScriptContext (
                    isHighPriority (study) ? TaskToolbox.getStatStudyRelPriority() : 0);


        // A caller-supplied context is shared by all studies. Otherwise each study gets its own
        // job, raised in priority when isHighPriority() says so.
        StudyForwarder forwarder = new StudyForwarder (context, study, target, user, keepSendingUpdates, rules);

        // Job id example: study "1.2.3" to target "PACS" gives "fwd.1.2.3.PACS".
        boolean ret = forwarder.doForward ("fwd." + study + "." + target,
                				"Error forwarding study to " + target + " (" + study + ")");

        // log() and cleanup() run whatever doForward() returned. cleanup() releases the study
        // reference once checkAndInit() has assigned m_pid.
        forwarder.log();
        forwarder.cleanup();

        return ret;
    }

    /**
     * The function collects all objects from the studies and forwards them.
     * @param context the context to be used during the tasks
     * @param studies the studies to forward
     * @param target the target AE
     * @param user the user employing the functionality
     * @param keepSendingUpdates if study updates also need to be forwarded.
     * @param partial if the report only will be forwarded.
     * @return true if the studies have been forwarded.
     */
    public static boolean forwardStudies (IMScriptContext context,
            Collection<String> studies,
            String target,
            String user,
            boolean keepSendingUpdates,
            boolean partial)
    {
        Vector<String> rules = null;

        if (partial) {
            rules = new Vector<String>();
            // A partial forward uses the single rule "report".
            rules.add ("report");
        }

        // Stops at the first failing study: studies before it already have tasks queued, and later
        // ones are not tried. An empty collection returns true.
        for (String s : studies) {
            if (forwardStudy (context, s, target, user, keepSendingUpdates, rules) == false)
                return false;
        }

        return true;
    }

    /**
     * The function (or the entry point to the task) forwards a study with the given parameters.
     * @param context the context to be used during the task. Note that the function will not actually
     * execute forwarding steps. It will enqueue tasks to handle forwarding of individual studies.
     * So the function will be limited in execution time, as long as the tasks won't fail in creation.
     * @param studies the studies to be forwarded.
     * @param target the target AE
     * @param user the user performing the task
     * @param keepSendingUpdates if updates to the studies need to be forwarded.
     * @param partialReport if the report only will be forwarded.
     * @return the list of job ids of the contexts the tasks are created in. If null is returned,
     * then a task couldn't be created.
     */
    public static List<String> createForwardTask (IMScriptContext context,
            Collection<String> studies,
            String target,
            String user,
            boolean keepSendingUpdates,
            boolean partialReport)
    {
        StringBuilder sb = new StringBuilder (256);
        // Target and user are quoted in the command line. -k and "-r report" are appended only
        // when requested.
        sb.append (Helper.convertPathForJavaTask (IMEnvBase.getEnv ("CASES_HOME"))).append (".Forward");
        sb.append (" -H \"").append (target).append ("\"");
        sb.append (" -u \"").append (user).append ("\"");
        if (keepSendingUpdates)
            sb.append (" -k");
        if (partialReport)
            sb.append (" -r ").append ("report");

        String common = sb.toString();

        List<String> jobIds = new ArrayList<String>();

        for (String study : studies) {
            // define a context for each study
            IMScriptContext ctxt = context;

            // Without a caller context, each study gets its own context and job id. With one,
            // every entry in the returned list is the same job id.
            if (context == null)
                ctxt = new IMScriptContext (
                    isHighPriority (study) ? TaskToolbox.getStatStudyRelPriority() : 0);

            // locking the study and creating a task
            if (!ReferenceCounter.addReference ("STUDYDB", study, "forward_" + target))
                return null;

            String param = common + " -s \"" + study + "\"";

            if (!ctxt.createChildTask ("FORWARD_STUDY", param, "class")) {
                // Only this study's reference is released; references for studies already queued
                // stay.
                ReferenceCounter.removeReference ("STUDYDB", study, "forward_" + target);
                return null;
            }

            // On success, the reference taken above is not released in this method.
            jobIds.add (ctxt.getJobId());
        } // end for

        return jobIds;
    }
}
