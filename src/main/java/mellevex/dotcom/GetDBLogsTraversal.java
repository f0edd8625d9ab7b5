/*
 * Gathers this hub's operation log for a collection that travels down the hub tree. readParams
 * fills the field list and time filter from the received request, and addParams copies them into
 * the request issued onward, so every hub queries with the same columns and bounds. doJob builds
 * one SQL query from the field definitions and filter bounds, runs it on this hub's database and
 * formats the rows into this hub's block. A hub is a leaf when the configuration lists no children
 * for it.
 */
package mellevex.dotcom;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.CollectedLogsResult;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.util.Helper;
import mellevex.util.MultipartRequest;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Collects the operation log of every hub (CollectedLogsResult). Each hub answers its block:
 * "DEVICE=<id>", "STARTTIME=<its clock, yyyyMMdd_HHmmss>", then its lines of the operation-log
 * table (OPERLOGTBL) in the time filter qf_0LED (see Helper.shiftLogDTFilter), oldest first, a
 * line the values of the fields (cFields) separated by tabs, a datetime as yyyyMMdd_HHmmss. A
 * hub with more lines than CollectedLogsResult.ROWLIMIT answers that many and
 * "INCOMPLETE=<id>".
 */
public class GetDBLogsTraversal extends DotcomTraversal {

    /**
     * Colids in the order their values appear on each output line; doJob needs this set before it
     * runs.
     */
    private String[] m_fields;

    /**
     * The qf_0LED filter text; after preDoJob it is never null.
     */
    private String m_timeFilter;

    public GetDBLogsTraversal() {
    }

    public GetDBLogsTraversal(String[] fields) {
        m_fields = fields;
    }

    /**
     * A failed configuration lookup also makes this hub a leaf, because getChildren then returns
     * null.
     */
    protected boolean amILeaf() {
        String[] children = getChildren();
        return children == null || children.length == 0;
    }

    protected String[] getChildren() {
        try {
            return DotcomConfig.selfChildren();
        } catch (IMException e) {
            Helper.ERRORLOG("GetDBLogsTraversal.getChildren", "EXCEPTION: "
                    + Helper.throwable2String(e));
            return null;
        }
    }

    /**
     * A filter already set by readParams is kept; otherwise the request property is used, and
     * failing that the empty default, so doJob never hands null to Helper.shiftLogDTFilter.
     */
    protected void preDoJob(IMSession imSession, boolean doThisDevice) {
        if (m_timeFilter == null && imSession.imRequest != null)
            m_timeFilter = imSession.imRequest.getProperty("qf_0LED");
        if (m_timeFilter == null)
            m_timeFilter = "()()()";
    }

    public void readParams(IMSession imSession) throws IOException {
        MultipartRequest mpRequest = imSession.getMpRequest();
        // cFields is a comma-separated colid list; the split keeps its order.
        m_fields = mpRequest.getParameter("cFields").split(",");
        m_timeFilter = mpRequest.getParameter("qf_0LED");
    }

    protected void addParams(IMSession imSession) {
        MultipartRequest mpRequestForIssue = imSession.getMpRequestForIssue();
        // Joining with commas reverses the split in readParams, so children receive the same list.
        mpRequestForIssue.addOrReplaceParam("cFields", String.join(",", m_fields), 0);
        mpRequestForIssue.addOrReplaceParam("qf_0LED", m_timeFilter, 0);
    }

    protected String doJob(IMSession imSession, boolean amiLeaf, boolean doThisDevice) {
        if (!doThisDevice)
            return "";
        String table = IMEnvBase.getEnv("OPERLOGTBL");
        // The leading "(" is dropped, then the text is split at ")(" or ")", keeping empty parts:
        // "(A)(B)()" gives "A)(B)()" and then ["A","B","",""], so bounds[0] is the lower limit and
        // bounds[1] the upper.
        String[] bounds = Helper.shiftLogDTFilter(m_timeFilter, 0).substring(1).split("\\)\\(|\\)", -1);
        List<String> columns = new ArrayList<String>();
        for (String colid : m_fields) {
            String db = IMBaseFieldManager.staticGetDbName(colid);
            // A field that is not in the log table still gets a column, an empty string, so every
            // line has one value per requested field in the same position.
            if (!IMBaseFieldManager.staticGetTableNames(colid).contains(table))
                columns.add("''");
            else if ("DATETIME".equals(IMBaseFieldManager.staticGetDbType(colid)))
                columns.add("date_format(" + db + ",'%Y%m%d_%H%i%s')");
            else
                columns.add(db);
        }
        // Ordering by LOGTIME and then LOGID keeps rows with equal times in a fixed order; the
        // limit parameter is bound one above ROWLIMIT so that one extra row reveals there were
        // more.
        String sql = "select " + String.join(",", columns) + " from " + table + " where 1=1"
                + (bounds[0].length() > 0 ? " and LOGTIME>=?" : "") + (bounds[1].length() > 0 ? " and LOGTIME<=?" : "")
                + " order by LOGTIME, LOGID limit ?";
        String selfID = DotcomConfig.selfId();
        StringBuilder sb = new StringBuilder("DEVICE=" + selfID + "\nSTARTTIME="
                + Helper.longToDateTime(System.currentTimeMillis()) + "\n");
        try {
            PreparedStatement ps = IMEnv.getDB().prepareStatement(sql);
            try {
                int n = 1;
                // n is the next placeholder index; with only an upper bound set, that bound takes
                // index 1 and the limit takes 2.
                for (int i = 0; i < 2; i++) {
                    GregorianCalendar cal = Helper.getCalendarFromDate(bounds[i]);
                    if (cal != null)
                        ps.setTimestamp(n++, new Timestamp(cal.getTimeInMillis()));
                }
                ps.setInt(n, CollectedLogsResult.ROWLIMIT + 1);
                ResultSet rs = ps.executeQuery();
                int count = 0;
                while (rs.next()) {
                    // The row that goes past ROWLIMIT is never printed; only the INCOMPLETE marker
                    // takes its place.
                    if (++count > CollectedLogsResult.ROWLIMIT) {
                        sb.append("INCOMPLETE=" + selfID + "\n");
                        break;
                    }
                    for (int i = 1; i <= m_fields.length; i++) {
                        String v = rs.getString(i);
                        // Tabs and line breaks inside a value become spaces so they cannot split a
                        // field or a line; a null value prints as empty.
                        sb.append(i > 1 ? "\t" : "").append(v == null ? "" : v.replaceAll("[\t\r\n]", " "));
                    }
                    sb.append("\n");
                }
            } finally {
                // The statement is closed even when the query or reading the rows throws.
                ps.close();
            }
        } catch (SQLException e) {
            Helper.ERRORLOG("GetDBLogsTraversal.doJob", sql + ": " + e.getMessage());
            // The block still starts with DEVICE and STARTTIME, and any rows already appended stay
            // ahead of this PROBLEM line.
            sb.append("PROBLEM: the operation log of " + selfID + " could not be read\n");
        }
        return sb.toString();
    }
}
