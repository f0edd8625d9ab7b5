package mellevex.dotcom;

import com.erad.rmisubstitute.RMIContext;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.taskd.IMScriptContext;
import mellevex.util.Helper;

import java.sql.PreparedStatement;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Brings this hub's row of a study in line with what another hub sends.
 */
public class SyncStudy
{
    /**
     * config holds STYIUID and columns of the study table with their values; keys that are no
     * column are left out. The row is written, or made when it is missing. The answer names the
     * study, the columns written and the job it ran in.
     */
    public static String callMe(RMIContext ctx, Properties config, IMScriptContext sc) throws SQLException, IMException
    {
        String study = config.getProperty("STYIUID");
        if (study == null)
            throw new IMException("SyncStudy: no STYIUID given");
        String tbl = IMEnvBase.getEnv("STUDYTBL");
        ResultSetMetaData md = IMEnv.getDB().createStatement().executeQuery("select * from " + tbl + " where 1=0").getMetaData();
        List<String> cols = new ArrayList<String>();
        StringBuilder names = new StringBuilder(), marks = new StringBuilder(), updates = new StringBuilder();
        for (int i = 1; i <= md.getColumnCount(); ++i)
        {
            String col = md.getColumnName(i);
            if (config.getProperty(col) == null)
                continue;
            cols.add(col);
            names.append(names.length() > 0 ? "," : "").append(col);
            marks.append(marks.length() > 0 ? "," : "").append("?");
            updates.append(updates.length() > 0 ? "," : "").append(col).append("=VALUES(").append(col).append(")");
        }
        PreparedStatement ps = IMEnv.getDB().prepareStatement("insert into " + tbl + " (" + names + ") values (" + marks
                + ") on duplicate key update " + updates);
        for (int i = 0; i < cols.size(); ++i)
            ps.setString(i + 1, config.getProperty(cols.get(i)));
        ps.executeUpdate();
        ps.close();
        String result = "SYNCED " + study + " " + cols + " job " + sc.getJobId();
        Helper.INFOLOG("SyncStudy: " + result);
        return result;
    }
}
