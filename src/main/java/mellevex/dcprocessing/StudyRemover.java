package mellevex.dcprocessing;

import mellevex.exception.IMException;
import mellevex.jsputil.StudyToolbox;
import mellevex.util.Lock;
import mellevex.util.StoreState;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Removes studies, their objects and files.
 */
public class StudyRemover
{
    /**
     * The studies of this hub that may be removed now: known here, not marked DontEdit and not
     * locked.
     */
    public static List<String> checkRemovable(String[] studies) throws SQLException
    {
        List<String> removable = new ArrayList<String>();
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
            if (!"yes".equals(ss.getAttribute("DontEdit", "no")) && new Lock("r_" + sdb, null, null).getLockIDFromFile() == null)
                removable.add(study);
        }
        return removable;
    }
}
