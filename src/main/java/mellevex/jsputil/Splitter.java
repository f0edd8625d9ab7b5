/*
 * Drives a web page that splits one study's objects into several new studies, each identified by
 * an accession number. The constructor reads the operation and options from the request. save()
 * writes the form's rows to numbered property files in TMP, or deletes them, and load() reads them
 * back into m_vSplit and m_vAccno. checkSplit() and display() then walk series, image objects,
 * non-image objects and reports, assigning each to a row through getStudyFor and raising the error
 * and unknown flags; printHeaderTable() and getErrorMsg() read those flags. doSplit() locks the
 * study, builds one file list per accession number and passes them to rmiSplitStudy, which writes
 * them to TMP and starts splitstudy.sh; load() must run before the printing and splitting methods,
 * which read m_vSplit directly.
 */
package mellevex.jsputil;

import com.erad.rmisubstitute.RMIContext;
import com.erad.rmisubstitute.RMIException;
import com.erad.rmisubstitute.param.RmiLockResult;

import mellevex.exception.IMCommonGUIException;
import mellevex.exception.IMException;
import mellevex.http.RMISubstitute;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMFieldManager;
import mellevex.util.Button;
import mellevex.util.Helper;
import mellevex.util.IMLock;
import mellevex.util.IMProperties;
import mellevex.util.JSHelper;
import mellevex.util.LocalizedMessage;
import mellevex.util.MessageBox;
import mellevex.util.StoreState;
import mellevex.util.Syslog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.Format;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspWriter;

public class Splitter {
  /**
   * Request whose parameters are read again later by saveRequest, saveSplit and fillSet, so it
   * must stay the one that posted the form.
   */
  private final HttpServletRequest m_request;

  /**
   * One map per saved row, with keys accno, reports, from, to, mode (Integer) and uids (HashSet of
   * strings); null until load() runs.
   */
  private Vector<Map<String, Object>> m_vSplit;

  /**
   * Distinct accession numbers in the order load() first meets them; the position in this vector
   * is the study index that getStudyFor returns, that picks a colour and that orders the lists in
   * doSplit.
   */
  private final Vector<String> m_vAccno;

  /**
   * After the constructor this is "true", "tabs" or null.
   */
  String m_ifaceMode;

  private final String m_study;

  /**
   * Running 1-based counters, reset by clear(), that number series, image objects and frames in
   * listing order; the numbers match the hidden S<n> and O<n> fields that fillSet reads back for a
   * from/to range.
   */
  private int m_sernumber;

  private int m_objnumber;

  private int m_frmnumber;

  /**
   * Set when an item matches more than one row or when an image is assigned to a different study
   * than its series.
   */
  private boolean m_bError;

  /**
   * Set when any listed item matches no saved row.
   */
  private boolean m_bUnknown;

  private final boolean m_isConfirm;

  private final boolean m_isSplit;

  private final boolean m_isSave;

  private final boolean m_isClear;

  /**
   * Set by printSplitRow when a printed row has reports checked; printHeaderTable resets it before
   * printing rows, so getErrorMsg only sees it after the rows are printed.
   */
  private boolean m_reportAssigned = false;

  private final boolean m_noReportAssignment;

  /**
   * Back URL from cBack or the Referer header, kept only when MergeStudies.isWebUrl accepts it.
   */
  private String m_back;

  private String m_tab;

  private final Syslog m_log;

  /**
   * Series UIDs whose images were assigned differently from the series; clear() does not empty
   * this, so results from an earlier checkSplit on the same instance stay available to display.
   */
  private Vector<String> m_error_seriesUIDs; // in case of split error

  /**
   * Set once printLinks has run; getButtonsIfNecessary then returns no buttons.
   */
  private boolean m_bLinksPrinted;

  /**
   * Mode codes; saveSplit stores them as numbers in the split files and load accepts only these
   * three values.
   */
  final int SERIES = 0;

  final int OBJECT = 1;

  final int EXTRAS = 2;

  /**
   * Colour slots: five pastel classes for study indices, then one slot for unknown and one for
   * error.
   */
  final int CSTUDY1 = 0;

  final int CSTUDY2 = 1;

  final int CSTUDY3 = 2;

  final int CSTUDY4 = 3;

  final int CSTUDY5 = 4;

  final int CSTUDYMAX = 5;

  final int CUNKNOWN = CSTUDYMAX;

  final int CERROR = CSTUDYMAX + 1;

  /**
   * Negative markers returned by getStudyFor alongside non-negative indices into m_vAccno.
   */
  final int ERROR_STUDY = -2;

  final int UNKNOWN_STUDY = -1;

  /**
   * CSS classes indexed by colour slot; the constructor fills all seven entries (CSTUDYMAX + 2).
   */
  String[] BGCLASSES = null;

  public Splitter(HttpServletRequest request, String tab) {
    // The delete-unassigned-reports box posts "true" when checked; any other value counts as
    // unchecked.
    m_noReportAssignment = "true".equals(request.getParameter("cDelReports"));
    m_request = request;
    m_ifaceMode = request.getParameter("cIface");
    m_tab = tab;
    // Mode "true" drops the tab; any value other than "true" or "tabs" is turned into null, so
    // isIface() is true for both kept values.
    if ("true".equals(m_ifaceMode)) {
      m_tab = null;
    } else if (!"tabs".equals(m_ifaceMode)) {
      m_ifaceMode = null;
    }
    m_study = request.getParameter("cStudy");
    String op = request.getParameter("cOp");
    m_back = request.getParameter("cBack");
    // Outside interface mode a missing cBack falls back to the Referer header.
    if (m_back == null && m_ifaceMode == null) {
      m_back = request.getHeader("REFERER");
    }
    if (m_back != null && !MergeStudies.isWebUrl(m_back)) {
      m_back = null;
    }

    // Exactly one of these four flags can be true, chosen by the cOp value; any other value leaves
    // all false.
    m_isConfirm = "Confirm".equals(op);

    m_isSplit = "Split".equals(op);

    m_isSave = "Save".equals(op);

    m_isClear = "Clear".equals(op);

    m_vSplit = null;
    m_log = new Syslog("Splitter", 7, IMEnvBase.getEnv("LOG_FACILITY"));
    BGCLASSES = new String[CSTUDYMAX + 2];
    BGCLASSES[CSTUDY1] = "BgPastel1";
    BGCLASSES[CSTUDY2] = "BgPastel2";
    BGCLASSES[CSTUDY3] = "BgPastel3";
    BGCLASSES[CSTUDY4] = "BgPastel4";
    BGCLASSES[CSTUDY5] = "BgPastel5";
    BGCLASSES[CSTUDYMAX] = "BgLight";
    BGCLASSES[CERROR] = "BgErrorRow";

    m_vAccno = new Vector<>();
    m_error_seriesUIDs = new Vector<>();
    m_bLinksPrinted = false;
    // Counters and flags start from the same state as before each listing pass.
    clear();
  }

  /**
   * Resets only counters and flags; m_vSplit, m_vAccno and m_error_seriesUIDs are left as they
   * are.
   */
  public void clear() {
    m_sernumber = 1;
    m_objnumber = 1;
    m_frmnumber = 1;
    m_bError = false;
    m_bUnknown = false;
  }

  public String getStudy() {
    return m_study;
  }

  public String getBack() {
    return m_back;
  }

  // the way back as it stands in an HTML attribute, null when there is none
  private String getHtmlBack() {
    return m_back == null ? null : Helper.htmlEncode(m_back);
  }

  public boolean isIface() {
    return m_ifaceMode != null;
  }

  public String getIfaceMode() {
    return m_ifaceMode;
  }

  public String getTab() {
    return m_tab;
  }

  public void save(JspWriter out) {
    // Clear takes precedence over Save; other operations write nothing.
    if (m_isClear) {
      clearSaves();
    } else if (m_isSave) {
      saveRequest(out);
    }
  }

  public void save(boolean bSave) {
    // Saves without a writer, so any input error messages from saveSplit are not shown.
    if (bSave) {
      saveRequest();
    }
  }

  /**
   * Reads split.<study>_0, _1, ... and stops at the first missing file, so rows are only loaded up
   * to the first gap in the numbering.
   */
  public void load() {
    m_vSplit = new Vector<>();
    int i = 0;
    while (true) {
      File file = tmpFile((new StringBuilder("split.")).append(m_study).append("_").append(i).toString());
      // tmpFile returns null when the study value would put the file outside TMP, which ends
      // loading as if no file existed.
      if (file == null || !file.exists()) {
        return;
      }
      IMProperties prop = new IMProperties();
      prop.recRead(file.getPath());
      String accno = prop.getProperty("accno", "");
      String reports = prop.getProperty("reports", "false");
      String _s_from = prop.getProperty("from"); 
      String _s_to = prop.getProperty("to"); 
      String _s_mode = prop.getProperty("mode"); 
      String uids = prop.getProperty("uids"); 
      // Integer.parseInt throws on a missing value, so an absent from, to or mode also lands in
      // the catch below.
      try {
        int from = Integer.parseInt(_s_from);
        int to = Integer.parseInt(_s_to);
        int mode = Integer.parseInt(_s_mode);
        // A row needs 1 <= from <= to; for example from=3, to=2 is rejected.
        if (from < 1 || to < from) {
          throw new Throwable();
        }
        if (mode != SERIES && mode != OBJECT && mode != EXTRAS) {
          throw new Throwable();
        }
        if (uids == null) {
          throw new Throwable();
        }
        Hashtable split = new Hashtable();
        split.put("accno", accno);
        split.put("reports", reports);
        split.put("from", new Integer(from));
        split.put("to", new Integer(to));
        split.put("mode", new Integer(mode));
        split.put("uids", createHashSet(uids));
        m_vSplit.add(split);
        // Keeps each accession number once; two rows with the same number share one study index.
        if (!m_vAccno.contains(accno)) {
          m_vAccno.add(accno);
        }
      } catch (Throwable t) {
        // An invalid file is deleted and loading stops there, so later files are ignored in this
        // pass.
        file.delete();
        return;
      }
      i++;
    }
  }

  public RmiLockResult isStudyLocked(IMSession sess) {
    // Only asks for the lock descriptor; the result is returned only when the study is locked,
    // otherwise null.
    RmiLockResult res = IMLock.lockStudy(sess, m_study, IMLock.StudyLockOper.GETDESCRIPTOR);
    if (res.m_descriptor.isLocked()) {
      return res;
    }
    return null;
  }

  void systemUnlockStudy(IMSession sess) {
    // The unlock is performed under the #SYSTEM# registration id, then the session's own id is
    // restored.
    String oldRegID = sess.regID;
    sess.setRegID("#SYSTEM#");
    IMLock.lockStudy(sess, m_study, IMLock.StudyLockOper.UNLOCK);
    sess.setRegID(oldRegID);
  }

  boolean systemLockStudy(IMSession sess) {
    String oldRegID = sess.regID;
    sess.setRegID("#SYSTEM#");
    // Right "1" is granted while breaking the lock and revoked afterwards only if grantRight
    // returned true.
    boolean bHaveStudyRights = sess.grantRight("1");
    int result = 0;
    RmiLockResult persistentLockResult = IMLock.lockStudy(sess, m_study, IMLock.StudyLockOper.BREAK);
    // Success requires both a lock id and an OK result from the BREAK operation.
    result = (persistentLockResult.m_lockID != null && persistentLockResult.isOK()) ? 1 : 0;
    sess.setRegID(oldRegID);
    if (bHaveStudyRights)
      sess.revokeRight("1");
    return result != 0;
  }

  public void checkSplit() throws SQLException, IOException {
    // Same passes as display() but with no writer, only to set m_bError, m_bUnknown and
    // m_error_seriesUIDs; each list method skips every write when checkOnly is true.
    clear();
    listSeries(null, true);
    listNonImageObjects(null, true);
    listReportObjects(null, true);
  }

  public void display(JspWriter out) throws SQLException, IOException {
    // Counters restart at 1 so the printed numbers and hidden field names match what fillSet will
    // read on the next submit.
    clear();
    listSeries(out, false);
    listNonImageObjects(out, false);
    listReportObjects(out, false);
  }

  public boolean doSplit(IMSession sess) throws IMCommonGUIException {
    // Only the Split operation performs a split.
    if (!m_isSplit) {
      return false;
    }
    try {
      Connection con = IMEnv.getDB();
      // The study must be lock-broken under the system id first; on success the lock is left in
      // place after this method returns.
      if (!systemLockStudy(sess)) {
        throw new Throwable(LocalizedMessage.getSimpleMessage("EXCEPTION_JSPUTIL_SPLITTER_STUDY_NOT_LOCKED")); 
      }
      Vector<String> vList = new Vector<String>(m_vAccno.size());
      for (int i = 0; i < m_vAccno.size(); i++) {
        String accno = m_vAccno.elementAt(i);
        StringWriter sw = new StringWriter();
        // Each list starts with ACCNO=<number> and COPY_REPORTS=<flag>, followed by one file name
        // per line.
        sw.write((new StringBuilder("ACCNO=")).append(accno).append("\n").toString()); 
        boolean copyReports = false;
        for (int j = 0; j < m_vSplit.size(); j++) {
          Map split = m_vSplit.elementAt(j);
          if (accno.equals(split.get("accno"))) { 
            // Reports are copied for an accession number if any of its rows has reports checked.
            copyReports |= "true".equals(split.get("reports")); 
          }
        }
        sw.write("COPY_REPORTS=" + (copyReports ? "true" : "false") + "\n");
        for (int j = 0; j < m_vSplit.size(); j++) {
          Map split = m_vSplit.elementAt(j);
          if (accno.equals(split.get("accno"))) { 
            HashSet uids = (HashSet) split.get("uids"); 
            for (Iterator itUIDs = uids.iterator(); itUIDs.hasNext();) {
              String uid = (String) itUIDs.next();
              // Matching FNAME or SERIUID lets both series UIDs and object file names resolve to
              // file names; for example a series UID with three objects adds three lines.
              PreparedStatement psTmp = con.prepareStatement(new StringBuilder("select FNAME from ")
                      .append(IMEnvBase.getEnv("OBJECTTBL")).append(" where STYIUID=? AND (FNAME=? OR SERIUID=?)")
                      .toString());
              psTmp.setString(1, m_study);
              psTmp.setString(2, uid);
              psTmp.setString(3, uid);
              ResultSet rsTmp = psTmp.executeQuery();
              while (rsTmp.next()) {
                sw.write(rsTmp.getString("FNAME") + "\n"); 
              }
              rsTmp.close();
              psTmp.close();
            }

          }
        }
        sw.close();
        vList.add(sw.toString());
      }

      // A null id becomes "unknown" and spaces become underscores before it is passed as LOG_USER.
      String logUser = (sess.regID == null ? "unknown" : sess.regID.replace(' ', '_')); 
      rmiSplitStudy(null, m_study, vList, logUser);
      return true;
    } catch (SQLException s) {
      // Every failure releases the system lock before being wrapped in a GUI exception carrying
      // the tab and back link.
      systemUnlockStudy(sess);
      throw new IMCommonGUIException(sess, s.getMessage(), m_tab,
          LocalizedMessage.getSimpleMessage("EXCEPTION_JSPUTIL_SPLITTER_STUDY_SQL_EXCEPTION"), getHtmlBack(), 0); 
    } catch (IOException io) {
      systemUnlockStudy(sess);
      throw new IMCommonGUIException(sess, io.getMessage(), m_tab,
          LocalizedMessage.getSimpleMessage("EXCEPTION_JSPUTIL_SPLITTER_STUDY_IO_EXCEPTION"), getHtmlBack(), 0); 
    } catch (Throwable th) {
      systemUnlockStudy(sess);
      throw new IMCommonGUIException(sess, th.getMessage(), m_tab,
          LocalizedMessage.getSimpleMessage("EXCEPTION_JSPUTIL_SPLITTER_STUDY_EXCEPTION"), getHtmlBack(), 0); 
    }
  }

  public static Boolean rmiSplitStudy(RMIContext ctx, String study_uid, Vector<String> v_list, String logUser)
      throws IMException, ClassNotFoundException, SQLException, IOException, RMIException {
    // When the study's owner device is anything but the literal "NULL", the same call is forwarded
    // to that owner and its result returned unchanged.
    StoreState ss = new StoreState(study_uid);
    ss.load();
    String owner = ss.getOwnerDevice();
    if (!"NULL".equals(owner)) {
      return (Boolean) RMISubstitute.invokeThere(ctx, owner, mellevex.jsputil.Splitter.class, "rmiSplitStudy",
          new Object[] { study_uid, v_list, logUser });
    }
    // Save Split-Lists to TMP:
    for (int j = 0; j < v_list.size(); j++) {
      // Each list j is written to <TMP>/<study>_list_<j>; a UID that would place the file outside
      // TMP aborts with an IOException.
      File listFile = tmpFile((new StringBuilder(String.valueOf(study_uid))).append("_list_").append(j).toString());
      if (listFile == null) {
        throw new IOException("invalid study uid: " + study_uid);
      }
      FileWriter fw = new FileWriter(listFile);
      fw.write(v_list.elementAt(j));
      fw.flush();
      fw.close();
    }

    // perform split:
    String cmd[] = new String[2];
    // Passing an env array replaces the child's whole environment, so the script sees only HOME
    // and LOG_USER.
    String env[] = new String[2];
    cmd[0] = (new StringBuilder(String.valueOf(IMEnvBase.getEnv("CASES_HOME")))).append("/splitstudy.sh").toString();
    cmd[1] = study_uid;
    env[0] = "HOME=" + IMEnvBase.getEnv("HOME"); 
    env[1] = "LOG_USER=" + logUser; 
    // The process is started but not waited for; true only means it was launched.
    Runtime.getRuntime().exec(cmd, env);
    return Boolean.valueOf(true);
  }

  /**
   * Concatenates every message that applies and returns null when none does.
   */
  public String getErrorMsg() {
    String msg = "";
    if (m_bError) {
      msg = msg + LocalizedMessage.getSimpleMessage("JSPUTIL_SPLITTER_ERROR_OBJECT_BELONG_MORE_THAN_ONE").toString(); 
    }
    if (m_vAccno.indexOf("") != -1) { 
      msg = msg + LocalizedMessage.getSimpleMessage("JSPUTIL_SPLITTER_ACCNO_SHOULD_NOT_BE_EMPTY").toString(); 
    }
    // The at-least-two-studies check is skipped while some items are unassigned.
    if (!m_bUnknown && m_vAccno.size() < 2) {
      msg = msg + LocalizedMessage.getSimpleMessage("JSPUTIL_SPLITTER_AT_LEAST_TWO_STUDIES_CREATED").toString(); 
    }
    // Reports count as unassigned unless a printed row had reports checked or the delete option
    // was chosen; with no rows this check is skipped.
    if (!m_reportAssigned && !m_noReportAssignment && m_vAccno.size() > 0) {
      msg = msg + LocalizedMessage.getSimpleMessage("JSPUTIL_SPLITTER_REPORTS_NOT_ASSIGNED").toString(); 
    }
    if ("".equals(msg)) {
      return null;
    } else {
      return msg;
    }
  }

  public void printJSFunction(IMSession sess) throws IOException {
    JspWriter out = sess.out;

    // The count must equal the rows printHeaderTable prints, since the script looks up
    // chb_copyReport_0 to chb_copyReport_<n-1>; for example no splits and unassigned items gives 0
    // + 1 + 1 = 2 rows.
    int subStudys = m_vSplit.size();

    if (!m_isConfirm && m_bUnknown) {
      subStudys++;
    }

    if (m_vSplit.size() == 0) {
      subStudys++;
    }

    out.println("<script language=\"JavaScript\">");
    out.println("  function fixDelReports() {"); 
    out.println("    var objDelReports = document.getElementById(\"chb_delReports\");"); 
    out.println("    if (objDelReports == null) return;"); // no boxes in the confirm view or without delete rights
    out.println("    var isDisabled = false;"); 
    out.println("    for (var i = 0; i < " + subStudys + "; i++) {"); 
    out.println("      var tmpObj = document.getElementById(\"chb_copyReport_\"+i);"); 
    out.println("      if (tmpObj.checked == true) {"); 
    out.println("        isDisabled = true;"); 
    out.println("      }"); 
    out.println("    }"); 
    out.println("    objDelReports.disabled = isDisabled;"); 
    out.println("    if (isDisabled == true) {"); 
    out.println("      objDelReports.checked = false;"); 
    out.println("    }"); 
    out.println("  }"); 
    out.println("</script>");
  }

  /**
   * Prints the header table with the split rows, the error message and the action links.
   * 
   * @param sess
   * @param sClass
   * @throws IOException
   */
  public void printHeaderTable(IMSession sess, String sClass) throws IOException {
    // Cleared here so that only the rows printed below decide whether reports are assigned.
    m_reportAssigned = false;
    JspWriter out = sess.out;

    out.println("<CENTER><TABLE border=1 class=" + sClass + "><TR><TD align=\"center\">"); 

    if (m_isConfirm) {
      out.println("<BR>" + LocalizedMessage.getSimpleMessage("JSPUTIL_SPLITTER_STUDY_WILL_BE_SPLIT") + ":<BR><BR>"); 
    }

    out.println("<TABLE border=0>"); 

    int i;
    // Saved rows take indices 0 to size-1; the extra rows below continue with the next index so
    // their field names follow on.
    for (i = 0; i < m_vSplit.size(); i++) {
      printSplitRow(out, i, BGCLASSES[getColorForStudyComponent(i)]);
    }

    // With unassigned items an empty row is offered for a new split; with no saved rows at all,
    // one more empty row follows, at index 1 when both apply.
    if (!m_isConfirm && m_bUnknown) {
      printSplitRow(out, i++, sClass);
    }
    if (m_vSplit.size() == 0) {
      printSplitRow(out, i, sClass);
    }
    out.println("</TABLE>"); 

    boolean canDelete = false;
    // Only users with right A or D see the delete-unassigned-reports box.
    if (sess.regRights.indexOf("A") != -1 || sess.regRights.indexOf("D") != -1) {
      canDelete = true;
    }

    if (!m_isConfirm && canDelete) {
      out.println("<INPUT type=\"checkbox\" name=\"cDelReports\" id=\"chb_delReports\" value=\"true\" " + (m_noReportAssignment ? "CHECKED" : "") + "> " + LocalizedMessage.getSimpleMessage("JSPUTIL_SPLITTER_DELETE_UNASSIGNED_REPORTS")); 
      out.println("<BR>");
    }

    out.println("<BR>"); 

    if (m_isConfirm) {
      out.println(LocalizedMessage.getSimpleMessage("JSPUTIL_SPLITTER_CLICK_ON_SPLIT") + "<BR><BR>"); 
    }

    // print error
    String msg = getErrorMsg();
    if (msg != null) {
      out.println("<font color=\"#ff0000\">" + Helper.replace(msg, "\n", "<BR>") + "</font><BR>"); 
    }

    printLinks(out);
    out.println("<BR>"); 

    if (m_bUnknown) {
      out.println("<BR>" + LocalizedMessage.getSimpleMessage("JSPUTIL_SPLITTER_TO_ACTIVATE_SPLIT") + "<BR>"); 
    }
    out.println("<BR></TD></TR></TABLE></CENTER>"); 

    out.println("<script language=\"JavaScript\">"); 
    // Syncs the delete box with the copy-report boxes once the page is rendered; requires
    // printJSFunction's script earlier in the page.
    out.println("  fixDelReports();"); 
    out.println("</script>"); 
  }

  // remove all splitfile
  private void clearSaves() {
    int i = 0;
    File file;
    for (boolean noMoreSaves = false; !noMoreSaves; i++) {
      file = tmpFile((new StringBuilder("split.")).append(m_study).append("_").append(i).toString());
      if (file != null && file.exists()) {
        file.delete();
      } else {
        noMoreSaves = true;
      }
    }

  }

  private void saveRequest() {
    // Without a writer, collected error messages are dropped.
    saveRequest(null);
  }

  private void saveRequest(JspWriter out) {
    int i = 0;
    StringBuilder messageBuffer = new StringBuilder();
    // Rows are read from index 0 until splitMode<i> is not Series, Object or Extras, so a row left
    // at "None" or absent ends the scan.
    for (boolean noMoreRequest = false; !noMoreRequest;) {
      String msg = "";
      if ("Series".equals(m_request.getParameter((new StringBuilder()).append("splitMode").append(i).toString()))) {
        msg = saveSplit(SERIES, i);
      } else if ("Object".equals(m_request.getParameter((new StringBuilder()).append("splitMode").append(i).toString()))) {
        msg = saveSplit(OBJECT, i);
      } else if ("Extras".equals(m_request.getParameter((new StringBuilder()).append("splitMode").append(i).toString()))) {
        msg = saveSplit(EXTRAS, i);
      } else {
        noMoreRequest = true;
        // The collected messages are shown together once, in a single message box, at the end of
        // the scan.
        if (out != null && messageBuffer.length() > 0) {
          String title = LocalizedMessage.getSimpleMessage("CASES_SPLIT_ERROR");
          try {
            String output = getPrintableMessageBox(title, messageBuffer.toString(), null);
            out.println(output);
          } catch (IOException e) {
            Helper.ERRORLOG("Splitter.java", Helper.throwable2String(e)); 
          }
        }
      }

      // An empty result means the row was saved; otherwise the message is collected and that row's
      // file is not written.
      if (msg.length() > 0) {
        messageBuffer.append(msg).append("<BR>");
      }

      i++;
    }

  }

  private String saveSplit(int mode, int i) {
    int _i_from = -1;
    int _i_to = -1;
    try {
      // A missing or non-numeric value leaves -1, which the check below rejects.
      _i_from = Integer
          .parseInt(m_request.getParameter((new StringBuilder("from")).append(i).toString()));
      _i_to = Integer.parseInt(m_request.getParameter((new StringBuilder("to")).append(i)
          .toString()));
    } catch(Throwable t) {
      m_log.syslog(7, "saveSplit:" + t.getMessage()); 
    }
    if (_i_from == -1 || _i_to == -1 || _i_from > _i_to) {
      m_log.syslog(7, "saveSplit:invalid value(s):from=" + _i_from + ",to=" + _i_to); 
      return LocalizedMessage.getCompoundMessage("JSPUTIL_SPLITTER_INPUT_ERROR_INTERVAL", new Format[] { null, null }, new Object[] {
          new Integer(_i_from), new Integer(_i_to) }, false);
    }
    String accno = m_request.getParameter("accno" + i);

    boolean validAccno = isValidAccno(accno);
    if (!validAccno) {
      m_log.syslog(7, "saveSplit:invalid Accession Number:accno=" + accno);
      return LocalizedMessage.getCompoundMessage("JSPUTIL_SPLITTER_INPUT_ERROR_ACCNO", new Format[] { null },
          new Object[] { accno }, false);
    }

    // Collects the hidden-field values S/O/X<from> to <to>; a range that hits no printed field
    // gives an empty set and an error.
    HashSet uids = fillSet(mode, _i_from, _i_to);
    if (uids.isEmpty()) {
      m_log.syslog(7, "saveSplit:UID(s) missing"); 
      return LocalizedMessage.getSimpleMessage("JSPUTIL_SPLITTER_INPUT_ERROR_NO_UID");
    }

    IMProperties prop = new IMProperties();
    prop.setProperty("from", "" + _i_from); 
    prop.setProperty("to", "" + _i_to); 
    prop.setProperty("mode", "" + mode); 
    prop.setProperty("accno", accno); 
    String reports = m_request.getParameter("reports" + i);
    // Only the exact value "true" is kept; anything else is stored as "false".
    if (!"true".equals(reports)) {
      reports = "false";
    }
    prop.setProperty("reports", reports); 
    StringBuffer sb = new StringBuffer();
    for (Iterator itUIDs = uids.iterator(); itUIDs.hasNext();) {
      sb.append(" " + (String) itUIDs.next()); 
    }
    // UIDs are joined with spaces and the leading space dropped, for example {a, b} becomes "a b",
    // which createHashSet splits again on load.
    prop.setProperty("uids", sb.substring(1)); 
    File splitFile = tmpFile((new StringBuilder("split.")).append(m_study).append("_").append(i).toString());
    if (splitFile == null) {
      m_log.syslog(7, "saveSplit:invalid study:" + m_study);
      return LocalizedMessage.getSimpleMessage("EXCEPTION_JSPUTIL_SPLITTER_STUDY_IO_EXCEPTION");
    }
    prop.recWrite(splitFile.getPath());
    m_log.syslog(7, "splitFile created:" + IMEnvBase.getEnv("TMP") + "/split." + m_study + "_" + i); 
    return ""; 
  }

  /**
   * Builds <TMP>/<name> and returns it only when its normalized parent is TMP itself, so names
   * containing "/" or ".." yield null; an unparsable path also yields null.
   */
  private static File tmpFile(String name) {
    String dir = String.valueOf(IMEnvBase.getEnv("TMP"));
    File file = new File(dir + "/" + name);
    try {
      Path base = new File(dir + "/").toPath().toAbsolutePath().normalize();
      Path parent = file.toPath().toAbsolutePath().normalize().getParent();
      return base.equals(parent) ? file : null;
    } catch (InvalidPathException e) {
      return null;
    }
  }

  /**
   * Accepts 1 to 16 characters, each printable ASCII from space to '~' except backslash, plus the
   * escape character; for example "AB 12" passes, while "A\B" or a 17-character value fails. The
   * 16 matches the form field's maxlength.
   */
  private boolean isValidAccno(String accno) {
    int len = -1;
    if (accno != null) {
      len = accno.length();
    }

    if (len <= 0 || len > 16) {
      return false;
    }

    for (int i = 0; i < len; i++) {
      char c = accno.charAt(i);

      if (c != 27 && // escape is allowed in accnos
          (c < ' ' || c > '~' || c == '\\')) {
        return false;
      }

    }

    return true;
  }

  /**
   * Returns an empty string when title or message is null; the message is inserted into the HTML
   * as given, and null buttons are skipped.
   */
  public String getPrintableMessageBox(String title, String message, Button[] buttons) throws IOException {
    StringBuilder output = new StringBuilder();
    if (title != null && message != null) {
      output.append("<BR>\n<CENTER>\n"); 
      MessageBox mb = new MessageBox(title, ""); 
      mb.setMessage("<H3><FONT COLOR=red>" + message + "</FONT></H3>"); 
      if (buttons != null) {
        for (Button button : buttons) {
          if (button != null)
            mb.addButton(button);
        }
      }
      output.append(mb.getPrintable()).append("\n</CENTER>\n"); 
      return output.toString();
    } else {
      return ""; 
    }
  }

  /**
   * Maps the mode to the hidden-field prefix S, O or X and collects request values for indices
   * from..to inclusive, skipping missing ones; for example SERIES with 2..4 reads S2, S3 and S4,
   * which listSeries printed as series UIDs.
   */
  private HashSet<String> fillSet(int mode, int _i_from, int _i_to) {
    HashSet set = new HashSet();

    if (mode != SERIES && mode != OBJECT && mode != EXTRAS) {
      return set;
    }

    String param = null;

    switch (mode) {
    case SERIES: {
      param = "S"; 
      break;
    }
    case OBJECT: {
      param = "O"; 
      break;
    }
    case EXTRAS: {
      param = "X"; 
      break;
    }
    default: {
      return set;
    }
    }

    if (_i_from <= _i_to)
      for (int i = _i_from; i <= _i_to; i++) {
        String value = m_request.getParameter(param + i);
        if (null != value) {
          set.add(value);
        }
      }

    return set;
  }

  /**
   * Splits on whitespace with StringTokenizer's default delimiters, reversing the join in
   * saveSplit.
   */
  private HashSet<String> createHashSet(String s) {
    HashSet set = new HashSet();
    StringTokenizer st = new StringTokenizer(s);
    while (st.hasMoreTokens()) {
      set.add(st.nextToken());
    }
    return set;
  }

  /**
   * Builds hover attributes that show the HTML-encoded field name in the fieldNameFOB box.
   */
  String getFOBMouse(String s) {
    return (new StringBuilder("onMouseOver=\"showFOB('fieldNameFOB', event, '")).append(Helper.htmlEncode(s)).append("' )\" onMouseOut=\"hideFOB('fieldNameFOB')\"").toString(); 
  }

  private void listSeries(JspWriter out, boolean checkOnly) throws SQLException, IOException {
    Connection con = IMEnv.getDB();
    // Groups image objects (rows and columns non-zero) by series, joining the distinct series
    // numbers and descriptions with a backslash and counting objects; ordering by number then UID
    // keeps the series and image numbering stable between requests.
    String select = new StringBuilder("SELECT SERIUID, GROUP_CONCAT(DISTINCT SERNUMBER ORDER BY SERNUMBER SEPARATOR '\\\\') AS SN, GROUP_CONCAT(DISTINCT SERDESCR ORDER BY SERDESCR SEPARATOR '\\\\') AS SD, SERDATE, SERTIME, COUNT(*) as CNT from Dcobject WHERE STYIUID=?") 
              .append(" AND IROWS<>0 AND ICOLUMNS<>0") 
              .append(" GROUP BY SERIUID ORDER BY SERNUMBER,SERIUID") 
              .toString();
    Helper.DEBUG("SPLITQUERY", select); 

    PreparedStatement psSeries = con.prepareStatement(select);
    psSeries.setString(1, m_study);
    ResultSet rsSeries = psSeries.executeQuery();
    String sSeries = LocalizedMessage.getSimpleMessage("termSERIES");

    String sSERIUID = LocalizedMessage.getLocalFieldName("FIELD_SRUI"); 
    String sSERDATE = LocalizedMessage.getLocalFieldName("FIELD_SRDT"); 
    String sSERNMBR = LocalizedMessage.getLocalFieldName("FIELD_SRNM"); 
    String sSERDESC = LocalizedMessage.getLocalFieldName("FIELD_SRDS"); 
    String sImages = LocalizedMessage.getSimpleMessage("termIMAGE_PLURAL");
    if (!checkOnly) {
      out.println("<DIV class=\"Hover\" id=\"fieldNameFOB\" style=\"display:none\"></DIV>"); 
    }
    while (rsSeries.next()) {
      String seruid = rsSeries.getString("SERIUID");
      int icount = rsSeries.getInt("CNT");
      String sern = rsSeries.getString("SN"); 
      String serd = rsSeries.getString("SD");

      // get studyID for this serie -> same as objects which belong to this serie
      int studyIdx = getStudyFor(SERIES, seruid);

      if (!checkOnly) {
        String serdate = rsSeries.getString("SERDATE"); 
        String sertime = rsSeries.getString("SERTIME"); 
        if (serdate != null && sertime != null) {
          serdate = serdate + "_" + sertime; 
        }

        if (!m_isConfirm) {
          printHidden(out, "S" + m_sernumber, seruid); 
        }

        // get background color for this serie
        String sClass = "BgContrast"; // if study == UNKNOWN_STUDY
        // An error or a series already recorded in m_error_seriesUIDs shows red; an assigned
        // series gets its study colour; an unassigned one keeps BgContrast. A series is only
        // recorded after its row is printed, so the red shows when an earlier checkSplit recorded
        // it.
        int stud = getStudyFor(SERIES, seruid);
        if (stud == ERROR_STUDY) {
          sClass = BGCLASSES[CERROR];
        } else if (m_error_seriesUIDs.contains(seruid)) {
          sClass = BGCLASSES[CERROR];
        } else if (stud >= 0) {
          sClass = BGCLASSES[getColorFor(stud)];
        }

        if (stud == ERROR_STUDY) {
          m_bError = true;
        } else if (stud == UNKNOWN_STUDY) {
          m_bUnknown = true;
        }

        // hier die Series ausgeben
        out.println("<TABLE border=1 class=BgShadow cellpadding=0 cellspacing=0 width=\"100%\" style=\"margin-top: 30px;\">" + "<TR>"); 

        String dispSern = IMFieldManager.DEFAULTFIELDMANAGER.displayText(sern, "SRNM"); 
        String dispSerdate = IMFieldManager.DEFAULTFIELDMANAGER.displayText(serdate, "SRDT"); 

        out.println("<TD class=\"" + sClass + "\" style=\"padding:5px; width: 6%; font-weight: bold; text-align: center;\">" + sSeries + "<BR>#" + m_sernumber + "</TD>"); 
        // Shows the image range this series will take, for example m_objnumber 5 and CNT 3 gives
        // "5 - 7".
        out.println("<TD class=\"" + sClass + "\" style=\"padding:5px; width: 8%; font-weight: bold; text-align: center;\">" + sImages + "<BR>" + m_objnumber + " - " + (m_objnumber + icount - 1) + "</TD>"); 
        out.println("<TD class=\"BgShadow\" style=\"padding:5px; width: 5%;\"><SPAN " + getFOBMouse(sSERNMBR) + ">" + dispSern + "</SPAN></TD>"); 
        out.println("<TD class=\"BgShadow\" style=\"padding:5px; width: 11%;\"><SPAN " + getFOBMouse(sSERDATE) + ">" + dispSerdate + "</SPAN></TD>"); 
        out.println("<TD class=\"BgShadow\" style=\"padding:5px; font-weight: bold\"><SPAN " + getFOBMouse(sSERDESC) + ">" + Helper.htmlEncode(serd) + "</SPAN></TD>"); 
        out.println("<TD class=\"BgShadow\" style=\"padding:5px; width: 30%; font-size: smaller; font-style: italic;\"><SPAN " + getFOBMouse(sSERIUID) + ">" + seruid + "</SPAN></TD>"); 
        out.println("</TR></TABLE><BR>"); 
      }

      // print alle objects from this serie:
      listImageObjects(out, seruid, studyIdx, checkOnly);
      m_sernumber++;
    }
    rsSeries.close();
    psSeries.close();
  }

  private void listImageObjects(JspWriter out, String serieUID, int idxSerieStudy, boolean checkOnly) throws SQLException,
      IOException {
    // Consecutive images with the same study share one coloured box; unassigned images are printed
    // with no box.
    int lastStudy = -1;
    boolean openStudyBox = false;
    Connection con = IMEnv.getDB();
    String select = new StringBuilder(
        "SELECT IMNUMBER,FNAME,IROWS,ICOLUMNS,NOOFFRAMES,SOPCLUID from Dcobject WHERE STYIUID=?")
        .append(" AND SERIUID=?")
        .append(" ORDER BY IMNUMBER,FNAME").toString();
    PreparedStatement psObjects = con.prepareStatement(select);
    psObjects.setString(1, m_study);
    psObjects.setString(2, serieUID);
    ResultSet rsObjects = psObjects.executeQuery();
    while (rsObjects.next()) {
      String fname = rsObjects.getString("FNAME");
      int studyIdx = getStudyFor(OBJECT, fname);

      // A series in error puts all its images in error; an unassigned image in an assigned series
      // inherits the series' study; an assigned image in an unassigned series keeps its own.
      if (idxSerieStudy == ERROR_STUDY) {
        studyIdx = ERROR_STUDY;
      } else if (idxSerieStudy == UNKNOWN_STUDY || studyIdx == UNKNOWN_STUDY) {
        if (idxSerieStudy >= 0 && studyIdx == UNKNOWN_STUDY) {
          studyIdx = idxSerieStudy;
        }
      } else if (studyIdx != idxSerieStudy) {
        // image in serie belongs to other study than serie
        // the serie therefore must be marked with red background
        if (!m_error_seriesUIDs.contains(serieUID)) {
          m_error_seriesUIDs.add(serieUID);
        }
        studyIdx = ERROR_STUDY;
      }

      if (studyIdx == ERROR_STUDY) {
        m_bError = true;
      } else if (studyIdx == UNKNOWN_STUDY) {
        m_bUnknown = true;
      }

      // Check-only passes stop here, after the flags are updated but before any counter moves;
      // display() restarts the counters anyway.
      if (checkOnly) {
        continue;
      }
      int nFrames = rsObjects.getInt("NOOFFRAMES"); 
      int icols = rsObjects.getInt("ICOLUMNS"); 
      int irows = rsObjects.getInt("IROWS");

      String dfname = fname.replace('.', '_');
      // A change of study closes the open box; the next step opens a new one unless the image is
      // unassigned.
      if (studyIdx != lastStudy) {
        if (openStudyBox) {
          openStudyBox = false;
          printEndColorTable(out);
        }
      }

      if (studyIdx != UNKNOWN_STUDY) {
        if (!openStudyBox) {
          openStudyBox = true;
          printStartColorTable(out, studyIdx);
        }
      }

      if (nFrames > 1) {
        out.println("<BR><h4>" + LocalizedMessage.getSimpleMessage("termIMAGE") + " " + m_objnumber + "(" + fname + ") :<BR>" + LocalizedMessage.getSimpleMessage("termFRAME_PLURAL") + ": " + m_frmnumber + " - " + (m_frmnumber + nFrames - 1) + "</h4>");
      }

      if (!m_isConfirm) {
        printHidden(out, "O" + m_objnumber, fname); // print UID's
      }

      // build thumbnail
      int tnwidth = 64;
      int tnheight = 64;

      // Scales the 64x64 thumbnail by aspect ratio; for example 512 columns by 256 rows gives
      // ratio 2, so the width stays 64 and the height becomes 32.
      float sizerat = (float) icols / irows;
      if (sizerat < 1f) {
        tnwidth = (int) (tnwidth * sizerat);
      }

      if (sizerat > 1f) {
        tnheight = (int) (tnheight / sizerat);
      }

      // One thumbnail link per frame; an object with a frame count of 0 gets its number and hidden
      // field but no thumbnail.
      for (int iFrame = 1; iFrame <= nFrames; iFrame++) {

        String dispfname = fname;
        String sfr = Integer.toString(iFrame);

        dispfname = dispfname + "_" + sfr; 

        printObjectLink(out, "FullWindow_( '" + m_study + "', '" + fname + "', '" + iFrame + "', '" + dfname + "','" + icols + "', '" + irows + "' );",
            LocalizedMessage.getSimpleMessage("termSERIES") + " " + m_sernumber + ", " + LocalizedMessage.getSimpleMessage("termIMAGE") + " " + m_objnumber + ", " + LocalizedMessage.getSimpleMessage("termFRAME") + " " + m_frmnumber, "src=\"frame.jsp?f=" +
                m_study + "/" + dispfname + ".64x64w.jpg" + // thumbnail filename 
                "\" width=\"" + tnwidth + "\" height=\"" + tnheight + "\""); 

        m_frmnumber++;
      }
      lastStudy = studyIdx;
      m_objnumber++;
    }

    rsObjects.close();
    psObjects.close();
    if (openStudyBox) {
      printEndColorTable(out);
    }
  }

  /**
   * Covers objects with zero rows or columns except the three report SOP classes handled by
   * listReportObjects.
   */
  private void listNonImageObjects(JspWriter out, boolean checkOnly) throws SQLException, IOException {
    Connection con = IMEnv.getDB();
    String select = new StringBuilder(
        "SELECT DISTINCT IMNUMBER, FNAME, SOPCLUID from Dcobject WHERE STYIUID=?")
        .append(" AND (IROWS=0 OR ICOLUMNS=0) AND SOPCLUID NOT IN ")
        .append("('1.2.826.0.1.3680043.2.93.1.0.1', '1.2.826.0.1.3680043.2.93.1.0.2', '1.2.840.10008.5.1.4.1.1.88.11')")
        .append(" ORDER BY SOPCLUID,IMNUMBER,FNAME")
        .toString();
    PreparedStatement ps = con.prepareStatement(select);
    ps.setString(1, m_study);
    ResultSet rs = ps.executeQuery();

    int lastStudyIdx = -1;
    // Numbers from 1 give the hidden X<n> fields that fillSet reads for Extras rows; unlike S and
    // O, these fields are printed in the confirm view too.
    int nextNum = 1;
    boolean opened = false;
    boolean haveData = false;
    haveData = rs.next();

    if (!haveData) {
      rs.close();
      ps.close();
      return;
    }
    if (!checkOnly) {
      out.println("<BR><HR><CENTER><H3>" + LocalizedMessage.getSimpleMessage("JSPUTIL_SPLITTER_NON_IMAGE_OBJECT_PLURAL") + "</H3></CENTER><BR>"); 
      out.println("<TABLE border=1 class=BgShadow cellpadding=0 cellspacing=0 width=\"100%\" style=\"margin-top: 30px;\">" + "<TR>"); 
      out.println("<TD style=\"padding:5px; width: 100%; font-weight: bold; text-align: center;\">" + LocalizedMessage.getSimpleMessage("JSPUTIL_SPLITTER_NON_IMAGE_OBJECT_PLURAL") + "</TD>"); 
      out.println("</TR></TABLE><BR>"); 
    }
    while (haveData) {
      String fname = rs.getString("FNAME");
      int studyIdx = getStudyFor(EXTRAS, fname);

      if (studyIdx == ERROR_STUDY) {
        m_bError = true;
      } else if (studyIdx == UNKNOWN_STUDY) {
        m_bUnknown = true;
      }

      if (checkOnly) {
        haveData = rs.next();
        continue;
      }

      String dfname = fname.replace('.', '_');
      String desc = LocalizedMessage.getSimpleMessage("JSPUTIL_SPLITTER_UNRECOGNIZED_FILE");
      // File-name prefixes PSg and SR choose a more specific description; other names keep the
      // generic one.
      if (fname.startsWith("PSg")) { 
        desc = LocalizedMessage.getSimpleMessage("JSUPTIL_SPLITTER_PRESENTATION_STATE_FILE");
      } else if (fname.startsWith("SR")) { 
        desc = LocalizedMessage.getSimpleMessage("JSPUTIL_SPLITTER_3RD_PARTY_STRUCTURED_REPORT_FILE");
      }

      if (studyIdx != lastStudyIdx) {
        if (opened) {
          opened = false;
          printEndColorTable(out);
        }
      }

      if (studyIdx != UNKNOWN_STUDY) {
        if (!opened) {
          opened = true;
          printStartColorTable(out, studyIdx);
        }
      }

      String s_link = "FullWindow_( '" + m_study + "', '" + fname + "', '0', '" + dfname + "', '0', '0' );";
      String s_desc = LocalizedMessage.getSimpleMessage("JSPUTIL_SPLITTER_NON_IMAGE_OBJECT") + " " + nextNum + "; " + desc;
      String s_html = "src=\"art/doc.gif\" width=\"24\" height=\"32\""; 
      printHidden(out, "X" + nextNum, fname); 
      printObjectLink(out, s_link, s_desc, s_html);

      out.println("<BR>"); 
      lastStudyIdx = studyIdx;
      haveData = rs.next();
      nextNum++;
    }
    if (opened) {
      printEndColorTable(out);
    }
    rs.close();
    ps.close();
  }

  /**
   * Report objects are never assigned by row, get no hidden fields and set no flags; they follow
   * the per-row reports checkboxes and COPY_REPORTS.
   */
  private void listReportObjects(JspWriter out, boolean checkOnly) throws SQLException, IOException {
    Connection con = IMEnv.getDB();
    String select = new StringBuilder(
        "SELECT DISTINCT IMNUMBER, FNAME, SOPCLUID from Dcobject WHERE STYIUID=?")
        .append(" AND (IROWS=0 OR ICOLUMNS=0)") 
        .append(" AND SOPCLUID IN ('1.2.826.0.1.3680043.2.93.1.0.1', '1.2.826.0.1.3680043.2.93.1.0.2', '1.2.840.10008.5.1.4.1.1.88.11')") 
        .append(" ORDER BY SOPCLUID,IMNUMBER,FNAME").toString(); 
    PreparedStatement ps = con.prepareStatement(select);
    ps.setString(1, m_study);
    ResultSet rs = ps.executeQuery();

    int nextNum = 1;
    boolean haveData = false;
    haveData = rs.next();

    if (!haveData) {
      rs.close();
      ps.close();
      return;
    }
    if (!checkOnly) {
      out.println("<TABLE border=1 class=BgShadow cellpadding=0 cellspacing=0 width=\"100%\" style=\"margin-top: 30px;\">" + "<TR>"); 
      out.println("<TD style=\"padding:5px; width: 100%; font-weight: bold; text-align: center;\">" + LocalizedMessage.getSimpleMessage("JSPUTIL_SPLITTER_REPORT_OBJECTS") + "</TD>"); 
      out.println("</TR></TABLE><BR>"); 
    }
    while (haveData) {
      String fname = rs.getString("FNAME");
      // In check-only mode the rows are only read through.
      if (checkOnly) {
        haveData = rs.next();
        continue;
      }

      String sopclass = rs.getString("SOPCLUID"); 
      String imnumber = rs.getString("IMNUMBER");

      String dfname = fname.replace('.', '_');
      String ico = "doc.gif";
      String desc = LocalizedMessage.getSimpleMessage("JSPUTIL_SPLITTER_INFO_FILE");
      boolean addBR = true;
      // The description comes from comparing the SOP class with the configured report and
      // dictation classes, then from the SR file-name prefix.
      if (sopclass.equals(IMEnvBase.getEnv("PBREPORT_SOPCLASS"))) {
        desc = LocalizedMessage.getSimpleMessage("JSPUTIL_SPLITTER_STUDY_INFO_FILE");
      } else if (sopclass.equals(IMEnvBase.getEnv("PBDICTATION_SOPCLASS"))) {
        ico = "dict.gif";
        desc = LocalizedMessage.getSimpleMessage("JSPUTIL_SPLITTER_DICTATION_FILE");
      } else if (fname.startsWith("SR")) { 
        desc = LocalizedMessage.getSimpleMessage("JSPUTIL_SPLITTER_STRUCTURED_REPORT_FILE");
        if (imnumber != null) {
          desc += " #" + imnumber; 
        }
        // Structured reports carry their image number and are printed without a following line
        // break.
        addBR = false;
      }

      printObjectLink(out, "FullWindow_( '" + m_study + "', '" + fname + "', '0', '" + dfname + "', '0', '0' );",
          LocalizedMessage.getSimpleMessage("GENERIC_REPORT") + " " + nextNum + "; " + desc, "src=\"art/" + ico + "\" width=\"24\" height=\"32\""); 

      if (addBR) {
        out.println("<BR>"); 
      }
      haveData = rs.next();
      nextNum++;
    }
    rs.close();
    ps.close();
  }

  private int getColorFor(int idxStudy) {
    if (idxStudy == UNKNOWN_STUDY) { // special marker for unknown
      return CUNKNOWN;
    } else if (idxStudy == ERROR_STUDY) { // special marker for error
      return CERROR;
    }
    // Colours repeat every five studies; for example index 6 gives slot 1, BgPastel2.
    return idxStudy % CSTUDYMAX;
  }

  /**
   * A row is shown in error when any of its UIDs is a recorded error series, when its accno is
   * empty or unknown, or when the lookup throws; otherwise it gets the colour of its accno index,
   * so rows with the same number share a colour.
   */
  private int getColorForStudyComponent(int split_idx) {
    // look up the split entry for this split_idx and return its color
    try {
      Map split = m_vSplit.elementAt(split_idx);
      String tmp_accno = (String) split.get("accno"); 
      HashSet tmpSet = null;
      if (!m_error_seriesUIDs.isEmpty()) {
        tmpSet = (HashSet) split.get("uids"); 
      }

      if (tmpSet != null) {
        for (Iterator itTmpUids = tmpSet.iterator(); itTmpUids.hasNext();) {
          String tmpUid = (String) itTmpUids.next();
          if (m_error_seriesUIDs.contains(tmpUid)) {
            return CERROR;
          }
        }
      }

      int index = m_vAccno.indexOf(tmp_accno);

      if ("".equals(tmp_accno) || // or marked as erroneous
          index == -1) {
        return CERROR;
      }

      return getColorFor(index);

    } catch (Throwable t) {
      return CERROR;
    }
  }

  /**
   * Returns the m_vAccno index of the single row whose UID set holds uid, UNKNOWN_STUDY when none
   * does or when nothing is loaded, and ERROR_STUDY when two rows hold it, even if both name the
   * same accession number.
   */
  private int getStudyFor(int component, String uid) {
    if (m_vSplit == null) {
      return UNKNOWN_STUDY;
    }
    int index = -1;
    String study = null;

    for (int i = 0; i < m_vSplit.size(); i++) {
      Map split = m_vSplit.elementAt(i);
      Integer iSplitMode = (Integer) split.get("mode"); 
      // merke: iSplitMode in
      // (SERIES,OBJECT,EXTRAS)
      if (component == EXTRAS || (iSplitMode != null && iSplitMode.intValue() == component)) {
        HashSet tmpSet = (HashSet) split.get("uids"); 
        if ((tmpSet != null) && (tmpSet.contains(uid))) {

          if (index != -1) { // found uid twice
            return ERROR_STUDY;
          }
          study = (String) split.get("accno"); 
          index = i;
        }
      }
    }
    if (study != null) {
      return m_vAccno.indexOf(study);
    }
    return index;
  }

  private void printStartColorTable(JspWriter out, int studyIdx) throws IOException {
    int color = getColorFor(studyIdx);
    // Opens a table with the background class of the study's colour slot; printEndColorTable
    // closes it.
    out.println("<table border=0 cellpadding=2 cellspacing=2 class=" + BGCLASSES[color] + "><TR><TD><BR>"); 
  }

  private void printEndColorTable(JspWriter out) throws IOException {
    out.println("</TD></TR></table>"); 
  }

  private void printHidden(JspWriter out, String name, String value) throws IOException {
    // The value is written into the attribute as given, without encoding.
    out.println("<INPUT TYPE=\"HIDDEN\" NAME=\"" + name + "\" VALUE=\"" + value + "\">"); 
  }

  private void printObjectLink(JspWriter out, String linkcode, String desc, String iconcode) throws IOException {
    // The description appears both in the status-bar script and as the image's alt text.
    out.println((new StringBuilder("<A href=\"JavaScript:")).append(linkcode).append("\" onMouseOver=\"window.status='").append(desc) 
        .append(" '; return true;\"><IMG ").append(iconcode).append(" alt=\"").append(desc) 
        .append("\" border=0></A>").toString()); 
  }

  private void printSplitRow(JspWriter out, int i, String sName) throws IOException {
    Map split = null;
    // An index past the saved rows throws here and is ignored, leaving an empty row with default
    // values.
    try {
      split = m_vSplit.elementAt(i);
    } catch (Throwable t) {
    }
    String accno = ""; 
    String reports = "false"; 
    String from = ""; 
    String to = ""; 
    int mode = -1;
    if (split != null) {
      accno = (String) split.get("accno"); 
      reports = (String) split.get("reports"); 
      Integer ifrom = (Integer) split.get("from"); 
      Integer ito = (Integer) split.get("to"); 
      Integer imode = (Integer) split.get("mode"); 
      if (ifrom != null) {
        from = ifrom.toString();
      }
      if (ito != null) {
        to = ito.toString();
      }
      if (imode != null) {
        mode = imode.intValue();
      }
    }
    String selectedSeries = ""; 
    String selectedObject = ""; 
    String selectedExtras = ""; 
    String modeString = ""; 

    if (mode == SERIES) {
      selectedSeries = " selected"; 
      modeString = LocalizedMessage.getSimpleMessage("termSERIES_PLURAL");
    } else if (mode == OBJECT) {
      selectedObject = " selected"; 
      modeString = LocalizedMessage.getSimpleMessage("termIMAGE_PLURAL");
    } else if (mode == EXTRAS) { 
      selectedExtras = " selected"; 
      modeString = LocalizedMessage.getSimpleMessage("termNONIMAGE_PLURAL");
    } else {
      mode = -1;
    }

    String cop = "";
    out.println("<TR class=" + sName + "><TD>"); 

    // The confirm view shows the row as read-only text; otherwise the form fields splitMode<i>,
    // from<i>, to<i>, accno<i> and reports<i> are printed for saveRequest to read back.
    if (m_isConfirm) {
      out.print(LocalizedMessage.getCompoundMessage("JSPUTIL_SPLITTER_COPY_FROM_TO",
          new Format[] { null, null, null, null, null }, new Object[] { modeString, from, to, Helper.htmlEncode(accno), reports }, true));
    } else {
      cop = "<SELECT NAME=\"splitMode" + i + "\">\n";
      // The "None" option appears only for a row without a mode; submitting it ends saveRequest's
      // scan at this row.
      if (mode == -1) { //NONE selected
        cop = cop + "<OPTION VALUE=\"None\"> ------\n";
      }
      cop = cop + "<OPTION VALUE=\"Series\"" + selectedSeries + "> " + LocalizedMessage.getSimpleMessage("termSERIES_PLURAL") + "\n";
      cop = cop + "<OPTION VALUE=\"Object\"" + selectedObject + "> " + LocalizedMessage.getSimpleMessage("termIMAGE_PLURAL") + "\n";
      cop = cop + "<OPTION VALUE=\"Extras\"" + selectedExtras + "> " + LocalizedMessage.getSimpleMessage("termNONIMAGE_PLURAL") + "\n";
      cop = cop + "</SELECT>\n"; 

      String fromInput = "<INPUT TYPE=TEXT NAME=\"from" + i + "\" size=5 maxlength=5 value=\"" + from + "\">\n"; 
      String toInput = "<INPUT TYPE=TEXT NAME=\"to" + i + "\" size=5 maxlength=5 value=\"" + to + "\">\n"; 
      String accnoInput = "<INPUT TYPE=TEXT NAME=\"accno" + i + "\" value=\"" + Helper.htmlEncode(accno) + "\" maxlength=\"16\">\n"; 

      String reportsInput = "<INPUT TYPE=\"CHECKBOX\" NAME=\"reports" + i + "\" id=\"chb_copyReport_" + i + "\" VALUE=\"true\"" +// reports
          ("true".equals(reports) ? " CHECKED" : "") + " onClick=\"fixDelReports();\">\n"; 
      out.print(LocalizedMessage.getCompoundMessage("JSPUTIL_SPLITTER_COPY_FROM_TO",
          new Format[] { null, null, null, null, null }, new Object[] { cop, fromInput, toInput, accnoInput, reportsInput }, true));
    }
    out.println("</TD></TR>"); 
    // Lets getErrorMsg know that at least one row copies the reports.
    if ("true".equals(reports))
      m_reportAssigned = true;
  }

  private void printLinks(JspWriter out) throws IOException {
    String preCode = "javascript:doSubmit(self.document.splitform,"; 
    // The confirm view offers Split and Edit (Refresh); otherwise Apply, Clear and Split, which is
    // enabled only when there is no error message and nothing is unassigned.
    if (m_isConfirm) {
      out.println("<a href=\"" + preCode + "'Split');\">" + JSHelper.getJsLocalizedButton("BUTTON_SPLIT", "BUTTON_SPLIT", false) + "</a>"); 
      out.println("<a href=\"" + preCode + "'Refresh');\">" + JSHelper.getJsLocalizedButton("BUTTON_EDIT", "BUTTON_EDIT", false) + "</a>"); 
    } else {
      out.println("<a href=\"" + preCode + "'Save');\">" + JSHelper.getJsLocalizedButton("BUTTON_APPLY", "BUTTON_APPLY", false) + "</a>"); 
      out.println("<a href=\"" + preCode + "'Clear');\">" + JSHelper.getJsLocalizedButton("BUTTON_CLEAR", "BUTTON_CLEAR", false) + "</a>"); 
      if (getErrorMsg() == null && !m_bUnknown) {
        out.println("<a href=\"" + preCode + "'Confirm');\">" + JSHelper.getJsLocalizedButton("BUTTON_SPLIT", "BUTTON_NULL", false) + "</a>"); 
      } else {
        out.println(JSHelper.getJsLocalizedButton("BUTTON_SPLIT", "BUTTON_NULL", true)); 
      }
    }

    if (m_back != null) {
      out.println("<a href=\"" + Helper.htmlEncode(m_back) + "\">" + JSHelper.getJsLocalizedButton("BUTTON_BACK_TO_LIST", "BUTTON_NULL", false) + "</a>"); 
    }

    m_bLinksPrinted = true;
  }

  /**
   * When printLinks never ran, supplies Clear and Back buttons for a message box; the Back target
   * is null when there is no back URL.
   */
  public Button[] getButtonsIfNecessary() {
    if (m_bLinksPrinted) {
      return null;
    } else {
      Button[] buttons = new Button[2];
      buttons[0] = new Button("javascript:doSubmit(self.document.splitform,'Clear');", "BUTTON_CLEAR", "BUTTON_CLEAR"); 
      buttons[1] = new Button(getHtmlBack(), "BUTTON_BACK_TO_LIST", "BUTTON_NULL"); 
      return buttons;
    }
  }
}
