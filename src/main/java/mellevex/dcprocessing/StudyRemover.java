package mellevex.dcprocessing;

import com.erad.rmisubstitute.RMIContext;
import com.erad.rmisubstitute.RMIException;

import mellevex.exception.IMException;
import mellevex.http.RMISubstitute;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.jsputil.StudyToolbox;
import mellevex.util.Helper;
import mellevex.util.Lock;
import mellevex.util.OperLogEntry;
import mellevex.util.RepositoryHandler;
import mellevex.util.StoreState;
import mellevex.util.Syslog;

import java.io.File;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Removes studies, their objects and files.
 */
public class StudyRemover
{
    /**
     * The studies of this hub that may be removed now: known here, not marked DontEdit, not
     * locked and without STUDYDB references (held e.g. by a queued forward).
     */
    public static List<String> checkRemovable(String[] studies) throws SQLException
    {
        List<String> removable = new ArrayList<String>();
        PreparedStatement ps = IMEnv.getDB().prepareStatement("select count(*) from " + IMEnvBase.getEnv("REFERENCETBL")
            + " where REFTYPE='STUDYDB' and REFNAME=?");
        for (String study : studies)
        {
            String sdb;
            try
            {
                sdb = StudyToolbox.getSourceStudyDB(study);
            }
            catch (IMException e)
            {
                continue;
            }
            StoreState ss = new StoreState(sdb);
            try
            {
                ss.load();
            }
            catch (IMException e) {}
            ps.setString(1, study);
            ResultSet rs = ps.executeQuery();
            rs.next();
            if (rs.getInt(1) == 0 && !"yes".equals(ss.getAttribute("DontEdit", "no")) && new Lock("r_" + sdb, null, null).getLockIDFromFile() == null)
                removable.add(study);
            rs.close();
        }
        ps.close();
        return removable;
    }

    /**
     * Removes the study of the folder from this hub: its rows, its objects and its folder under
     * $DATA, and unless deleteOnly its shortcuts with it. False when the database refused.
     */
    public static boolean removeStudy(RMIContext ctx, String study, String folder, String user, boolean deleteOnly)
    {
        try
        {
            StudyToolbox.deleteStudies(new String[] { study }, user, deleteOnly, null, false);
        }
        catch (SQLException e)
        {
            Helper.ERRORLOG("StudyRemover.removeStudy", study + " (" + folder + "): " + Helper.throwable2String(e));
            return false;
        }
        Helper.INFOLOG("StudyRemover: study " + study + " of folder " + folder + " removed by " + user);
        return true;
    }

    /**
     * Removes the study as removeStudy does, and with it all that is left of it here: its cached
     * images and its lock.
     */
    public static boolean nukeStudy(RMIContext ctx, String study, String folder, String user, boolean deleteOnly)
    {
        if (!removeStudy(ctx, study, folder, user, deleteOnly))
            return false;
        Helper.removeDirectoryRecursively(RepositoryHandler.getLocation(RepositoryHandler.CACHE, study));
        new Lock("r_" + study, user, null).unlock(true);
        return true;
    }

    /**
     * Keeps the study here but marks it obsolete: Obsolete and DontEdit in its storestate, so it
     * is no longer edited, locked or removed here. False when the storestate can't be changed.
     */
    public static boolean obsoleteStudy(RMIContext ctx, String study, String folder, String user)
    {
        Vector<String> options = new Vector<String>();
        options.add("--obsolete");
        options.add("yes");
        try
        {
            new StoreState(study).modify(options);
        }
        catch (IMException e)
        {
            Helper.ERRORLOG("StudyRemover.obsoleteStudy", study + ": " + e.getMessage());
            return false;
        }
        Helper.INFOLOG("StudyRemover: study " + study + " made obsolete by " + user);
        return true;
    }

    /**
     * Removes object files of a study and their rows of the object table, on the hub that owns
     * the study, and logs each in the operation log with the reason.
     * @return the number of files removed
     */
    public static Integer rmiRemoveFiles(RMIContext rmiContext, String study, String user, Vector<String> files, String reason)
        throws IMException, SQLException, IOException, ClassNotFoundException, RMIException
    {
        StoreState ss = new StoreState(study);
        ss.load();
        String owner = ss.getOwnerDevice();
        if (!"NULL".equals(owner))
        {
            return (Integer) RMISubstitute.invokeThere(rmiContext, owner, StudyRemover.class, "rmiRemoveFiles", new Object[] {study, user, files, reason});
        }
        int removed = 0;
        String dir = RepositoryHandler.getLocation(RepositoryHandler.DATA, study);
        PreparedStatement ps = IMEnv.getDB().prepareStatement("delete from " + IMEnvBase.getEnv("OBJECTTBL") + " where STYIUID=? and FNAME=?");
        try
        {
            for (String fname : files)
            {
                if (new File(dir, fname).delete())
                    removed++;
                ps.setString(1, study);
                ps.setString(2, fname);
                ps.executeUpdate();
                OperLogEntry entry = new OperLogEntry(OperLogEntry.LEVEL.OBJECT, "del");
                entry.setField(OperLogEntry.FIELD.USER, user);
                entry.setField(OperLogEntry.FIELD.STUDY, study);
                entry.setField(OperLogEntry.FIELD.FNAME, fname);
                entry.setField(OperLogEntry.FIELD.MESSAGE, reason);
                entry.log("StudyRemover", Syslog.LOG_PID, 6);
            }
        }
        finally
        {
            ps.close();
        }
        return removed;
    }
}
