package mellevex.jsputil;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;
import mellevex.util.RepositoryHandler;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Study helpers of the pages.
 */
public class StudyToolbox
{
    /**
     * The study whose data a study uses: the source of a shortcut, else the study itself.
     */
    public static String getSourceStudyDB(String study) throws IMException, SQLException
    {
        PreparedStatement ps = IMEnv.getDB().prepareStatement("select SRCSTUDY from " + IMEnvBase.getEnv("STUDYTBL") + " where STYIUID=?");
        try
        {
            ps.setString(1, study);
            ResultSet rs = ps.executeQuery();
            if (!rs.next())
                throw new IMException("Unknown study: " + study);
            String src = rs.getString(1);
            return src == null || src.length() == 0 ? study : src;
        }
        finally
        {
            ps.close();
        }
    }

    /**
     * An order is a study row without objects yet: its MAINST is below zero.
     */
    public static boolean isOrder(String study) throws SQLException
    {
        PreparedStatement ps = IMEnv.getDB().prepareStatement("select MAINST from " + IMEnvBase.getEnv("STUDYTBL") + " where STYIUID=?");
        try
        {
            ps.setString(1, study);
            ResultSet rs = ps.executeQuery();
            return rs.next() && rs.getInt(1) < 0;
        }
        finally
        {
            ps.close();
        }
    }

    /**
     * Deletes the studies of this hub: their object rows and files, then their study rows and
     * folders. The flag "!report" keeps the report objects (and so the study). Unless deleteOnly,
     * the shortcuts of each study go with it. regroup has no use on this hub.
     */
    public static void deleteStudies(String[] studies, String user, boolean deleteOnly, List<String> flags, boolean regroup)
            throws SQLException
    {
        boolean keepReports = flags != null && flags.contains("!report");
        String objs = IMEnvBase.getEnv("OBJECTTBL");
        String reports = " and SOPCLUID NOT IN (?,?,'1.2.840.10008.5.1.4.1.1.88.11')";
        for (String study : studies)
        {
            String dir = RepositoryHandler.getLocation(RepositoryHandler.DATA, study);
            PreparedStatement ps = IMEnv.getDB().prepareStatement("select FNAME from " + objs + " where STYIUID=?" + (keepReports ? reports : ""));
            PreparedStatement del = IMEnv.getDB().prepareStatement("delete from " + objs + " where STYIUID=?" + (keepReports ? reports : ""));
            for (PreparedStatement p : new PreparedStatement[] { ps, del })
            {
                p.setString(1, study);
                if (keepReports)
                {
                    p.setString(2, IMEnvBase.getEnv("PBREPORT_SOPCLASS"));
                    p.setString(3, IMEnvBase.getEnv("PBDICTATION_SOPCLASS"));
                }
            }
            ResultSet rs = ps.executeQuery();
            while (rs.next())
                new File(dir, rs.getString(1)).delete();
            ps.close();
            int n = del.executeUpdate();
            del.close();
            Helper.INFOLOG("deleteStudies: " + n + " objects of " + study + " deleted by " + user);
            if (keepReports)
                continue;

            List<String> gone = new ArrayList<String>();
            gone.add(study);
            if (!deleteOnly)
            {
                ps = IMEnv.getDB().prepareStatement("select STYIUID from " + IMEnvBase.getEnv("STUDYTBL") + " where SRCSTUDY=? and STYIUID!=SRCSTUDY");
                ps.setString(1, study);
                rs = ps.executeQuery();
                while (rs.next())
                    gone.add(rs.getString(1));
                ps.close();
            }
            for (String s : gone)
            {
                ps = IMEnv.getDB().prepareStatement("delete from " + IMEnvBase.getEnv("STUDYTBL") + " where STYIUID=?");
                ps.setString(1, s);
                ps.executeUpdate();
                ps.close();
                Helper.removeDirectoryRecursively(RepositoryHandler.getLocation(RepositoryHandler.DATA, s));
            }
        }
    }
}
