package mellevex.actions;

import com.erad.rmisubstitute.RMIException;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;
import mellevex.util.IMProperties;
import mellevex.util.OperLogEntry;
import mellevex.util.Syslog;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Map;
import java.util.Properties;

/**
 * The base of the Datacall actions. The data-call server (DcServer) runs an action on each new
 * study of a user's list (runAction1). The user sets the action up on the list's setup page,
 * which prints the scripts, the parameter input, the extra buttons and the misc HTML in a form
 * with the id listopForm; processParamInput reads the posted form into the action's properties,
 * kept per user and list in $CONF/datacall/<user>/<list>.<extension>.
 */
public abstract class DcAction
{
    protected Properties m_prop= new IMProperties();
    protected String m_user;
    protected String m_list;
    protected Syslog m_infolog= new Syslog("DcServer", Syslog.LOG_PID, "datacall");

    public DcAction()
    {
    }

    /*************************************************
    * Method public void load:
    *     Reads the properties of this action for the
    *     user's list; a list never set up has none
    * Parameters:
    *     String user
    *     String list
    * Returns:
    *     none
    *************************************************/
    public void load(String user, String list)
    {
        m_user= user;
        m_list= list;
        m_prop= new IMProperties();
        if (getPropFile().exists()) {
            ((IMProperties) m_prop).recRead(getPropFile().getPath());
        }
    }

    /*************************************************
    * Method public void saveParamInput:
    *     Replaces the properties by those that
    *     processParamInput reads from the posted form
    *     and writes them into the list's file
    * Parameters:
    *     Map<String, String[]> params
    *     IMSession session
    * Returns:
    *     none
    *************************************************/
    public void saveParamInput(Map<String, String []> params, IMSession session)
    {
        m_prop= new IMProperties();
        processParamInput(params, session);
        getPropFile().getParentFile().mkdirs();
        ((IMProperties) m_prop).recWrite(getPropFile().getPath());
        m_infolog.syslog(6, m_user + " set up " + getName() + " for the \"" + m_list + "\" list");
    }

    private File getPropFile()
    {
        return new File(IMEnvBase.getEnv("CONF") + "/datacall/" + m_user, Helper.URLEncode(m_list) + "." + getExtension());
    }

    /*************************************************
    * Method public boolean runAction:
    *     Runs the action for a new study of the list,
    *     as DcServer does, and logs the run in the
    *     operation log with the action's own info
    * Parameters:
    *     IMSession session
    *     String study
    * Returns:
    *     result of runAction1
    *************************************************/
    public boolean runAction(IMSession session, String newStudy) throws IOException, SQLException, IMException, RMIException
    {
        OperLogEntry logEntry= new OperLogEntry(OperLogEntry.LEVEL.STUDY, getFID());
        // the study's fields are read before the action may remove its row
        logEntry.setBasicStudyFields(session, newStudy);
        boolean res= runAction1(session, newStudy);
        logEntry.setField(OperLogEntry.FIELD.MESSAGE, getName() + " of " + m_user + "/" + m_list + (res ? " done" : " failed"));
        getLogInfo(logEntry).log("DcServer", Syslog.LOG_PID, res ? 6 : 3);
        return res;
    }

    /*************************************************
    * Method public void printScripts:
    *     Prints scripts used by every action: the
    *     element lookup of the actions' scripts
    * Parameters:
    *     IMSession session
    * Returns:
    *     none
    *************************************************/
    public void printScripts(IMSession session) throws IOException
    {
        session.out.println("<SCRIPT language=\"JavaScript\">");
        session.out.println("function getelementbyid( id ) {");
        session.out.println(" return document.getElementById ? document.getElementById( id ) : document.all[id];");
        session.out.println("}");
        session.out.println("</SCRIPT>");
    }

    public abstract void printParamInput(IMSession session) throws IOException;

    public abstract void processParamInput(Map<String, String []> params, IMSession session);

    public abstract void printMisc(IMSession session) throws IOException;

    public abstract void printExtraButtons(IMSession session) throws IOException;

    public abstract String getExtension();

    public abstract String getName();

    public abstract String getReqRights();

    public abstract OperLogEntry getLogInfo(OperLogEntry logEntry);

    public abstract String getEnableWarning();

    public abstract boolean runAction1(IMSession session, String newStudy) throws IOException, SQLException, IMException, RMIException;

    public abstract String getFID();
}
