package mellevex.dcprocessing;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.jsputil.StudyToolbox;
import mellevex.util.Lock;
import mellevex.util.StoreState;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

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
}
