package mellevex.jsputil;

import mellevex.exception.IMCommonGUIException;
import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.util.LocalizedMessage;
import mellevex.util.StoreState;

import java.sql.SQLException;

/**
 * Checks of the editing pages.
 */
public class EditToolbox
{
    /**
     * A study may be edited unless its data (the source study of a shortcut) is marked DontEdit=yes
     * in its store state; a read-only study throws the error the page shows.
     * @param tab the tab of the page that checks
     * @param back the link back of the error, or ""
     */
    public static void isStudyEditable(IMSession is, String study, String tab, String back)
        throws IMException, SQLException
    {
        StoreState ss = new StoreState(StudyToolbox.getSourceStudyDB(study));
        try { ss.load(); } catch (IMException e) {} // unreadable (e.g. kept on another hub): editable
        if ("yes".equals(ss.getAttribute("DontEdit", "no")))
            throw new IMCommonGUIException(is, LocalizedMessage.getSimpleMessage("MERGE_PROBLEM_READONLY"), tab,
                    LocalizedMessage.getSimpleMessage("STUDY_READONLY_TITLE"), back.length() > 0 ? back : null, 0);
    }
}
