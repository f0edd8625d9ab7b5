/*
 * Marks a study obsolete, or deletes it outright, on every device holding it except the target
 * device. As with locking, db-only devices only forward to the study's devices, and the rest do
 * the work. A device named in the keep list first checks its study directory against a listing
 * file and aborts if any entry is unlisted. It then obsoletes or deletes according to the
 * configured multi-hub delete mode and removes the shortcut studies that point at it. Results end
 * in "#RESULT: OK" or "#RESULT: ERROR...", and each outcome is written to the operations log.
 */
package mellevex.dotcom;

import mellevex.dcprocessing.StudyRemover;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;
import mellevex.util.MultipartRequest;
import mellevex.util.OperLogEntry;
import mellevex.util.OperLogEntry.FIELD;
import mellevex.util.OperLogEntry.LEVEL;
import mellevex.util.RepositoryHandler;
import mellevex.util.StoreState;
import mellevex.util.Syslog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;
import java.util.TreeSet;

public class ObsoleteStudyTraversal extends DotcomTraversal {

  private String m_study;

  private String m_session;

  private String m_user;

  private String m_target;

  /**
   * Device ids that must check for new objects before the study is removed; null means none do.
   */
  private String[] m_keepHubs;

  protected ObsoleteStudyTraversal() {
  }

  public ObsoleteStudyTraversal(String study, String session, String user, String target, Set<String> keepHubs) {
    m_study = study;
    m_session = session;
    m_user = user;
    m_target = target;
    // The set is copied into an array, and a null set stays null.
    m_keepHubs = keepHubs != null? keepHubs.toArray(new String[0]) : null;
  }

  /**
   * A configuration error makes the device a leaf, so the job runs here rather than being
   * forwarded.
   */
  protected boolean amILeaf() {
    DotcomDevice dev;
    try {
      dev = DotcomConfig.selfDevice();
    } catch (IMException e) {
      Helper.ERRORLOG("ObsoleteStudyTraversal.amILeaf", "EXCEPTION: "
          + Helper.throwable2String(e));
      return true;
    }
    // if this device is db-at-end... it could be the db part of the repl hub...
    return (!dev.isDbOnly());
  }

  protected String doJob(IMSession imSession, boolean amiLeaf, boolean doThisDevice) {
    Helper.DEBUG(
        "ObsoleteStudyTraversal runs, user: " + m_user + " ,target: " + m_target + " ,study: " + m_study);
    if (!amiLeaf) {
      return "";
    }
    
    DotcomDevice dev;
    try {
      dev = DotcomConfig.selfDevice();
    } catch (IMException e) {
      Helper.ERRORLOG("ObsoleteStudyTraversal.doJob", "EXCEPTION: " +
          Helper.throwable2String(e));
      return "";
    }
    // The target device is skipped and returns an empty string, with no #RESULT marker.
    if (dev.getId().equals(m_target)) {
      return "";
    }
    String result = "";

    Syslog log = new Syslog("cmh_obsolete", 0, IMEnvBase.getEnv("LOG_OPER_FACILITY"));
    String pname = null; 
    String modality = null;
    try {
      // Patient name and modality are used only for the log entry; an SQL error is only
      // debug-logged and leaves both null.
      PreparedStatement stmt = IMEnv.getDB().prepareStatement("select * from " + IMEnvBase.getEnv("STUDYTBL")
          + " where STYIUID=?");
      stmt.setString(1, m_study);
      ResultSet rs = stmt.executeQuery();
      if (rs.first()) {
        pname = rs.getString("PNAME");
        modality = rs.getString("MODALITY");
      }
      rs.close();
      stmt.close();
    } catch (SQLException ex) {
      Helper.DEBUG("SQL error in obsoleteStudy.jsp when collecting log properties:", Helper.throwable2String(ex));
    }
    Boolean checkNewObjects = false;

    // The study may only contain a new instance if the current hub has received it
    if (m_keepHubs != null) {
      // checkNewObjects becomes true only when this device's id appears in m_keepHubs.
      for (int i = 0; i < m_keepHubs.length; i++) {
        if (dev.getId().equals(m_keepHubs[i])) {
          checkNewObjects = true;
          break;
        }
      }
    }
    String msg = checkNewObjects ? "Check for new objects" : "Do not check new objects";
    OperLogEntry opLog = new OperLogEntry(LEVEL.STUDY, "cmhdelete");
    opLog.setField(FIELD.USER, m_user);
    opLog.setField(FIELD.STUDY, m_study);
    opLog.setField(FIELD.PNAME, pname);
    opLog.setField(FIELD.MODALITY, modality);
    opLog.setField(FIELD.HOST, m_target);
    opLog.setField(FIELD.MESSAGE, msg);
    opLog.log(log, 6); // LOG_INFO

    String loc = RepositoryHandler.getLocation(RepositoryHandler.DATA, m_study);
    
    // Defaults to TMP/multihub.<session>.ls. If the TMP/getobjects.<session> work directory
    // exists, objects.all.ls inside it is used instead.
    String lsFile = IMEnvBase.getEnv("TMP") + "/multihub." + m_session + ".ls";
    File wd = new File(IMEnvBase.getEnv("TMP") + "/getobjects." + m_session);
    if (wd.exists()) {
      lsFile = new File(wd, "objects.all.ls").getAbsolutePath();
    }
    Set lsFiles = new TreeSet();
    if (checkNewObjects)
    {
      try {
        String line;
        BufferedReader reader = new BufferedReader(new FileReader(lsFile));
        line = null;
        while (null != (line = reader.readLine())) {
          lsFiles.add(line);
        }
        reader.close();
      } catch (IOException e) {
        result += "#RESULT: ERROR: Ls file could not be read";
        opLog.setField(FIELD.MESSAGE, "Ls file " + lsFile + " could not be read");
        opLog.log(log, 3); // LOG_ERR
        return result;
      }
      
      // list() returns null when loc isn't a readable directory.
      String[] dirs = new File(loc).list();
      if (dirs == null) {
        result += "#RESULT: ERROR: Error listing study directory";
        opLog.setField(FIELD.MESSAGE, "Error listing study directory");
        opLog.log(log, 3); // LOG_ERR
        return result;
      }
      // Every entry not starting with "." must match a line of the listing file exactly. For
      // example, entries a and b with a listing holding only a return "new file in study directory
      // b" before anything is removed.
      for (int i = 0; i < dirs.length; i++) {
        if (dirs[i].startsWith(".")) {
          continue;
        }
        
        if (!lsFiles.contains(dirs[i])) {
          result += "#RESULT: ERROR: new file in study directory " + dirs[i];
          opLog.setField(FIELD.MESSAGE, "new file in study directory " + dirs[i]);
          opLog.log(log, 3); // LOG_ERR
          return result;
        }
      }
    }

    // Falls back from the requested user to the session's registration id, then to "system".
    String user = m_user;
    if (user == null) {
      user = imSession.regID;
    }
    if (user == null) {
      user = "system";
    }
    // OBSOLETE stays the mode when the configuration can't be read, since that exception is
    // ignored.
    MultihubDeleteMode dmode = MultihubDeleteMode.OBSOLETE;
    try {
      DotcomConfig cfg = DotcomConfig.getConfig();
      dmode = cfg.getMultihubDeleteMode();
    } catch (IMException e) {
    }
    Helper.DEBUG("ObsoleteStudyTraversal", "Multi-hub delete mode: " + dmode);
    if (dmode == MultihubDeleteMode.NUKE) {
      Helper.DEBUG("ObsoleteStudyTraversal", "Deleting " + m_study);
      result += "Deleting study [" + user + "]";
      if (!StudyRemover.nukeStudy(null, m_study, null, user, false)) {
        result += "#RESULT: ERROR";
        opLog.setField(FIELD.MESSAGE, "An error occured while deleting study");
        opLog.log(log, 3); // LOG_ERR
        return result;
      }
    } else {
      Helper.DEBUG("ObsoleteStudyTraversal", "Setting " + m_study + " obsolete");
      result += "Start setting study obsolete [" + user + "]";
      if (!StudyRemover.obsoleteStudy(null, m_study, null, user)) {
        result += "#RESULT: ERROR";
        opLog.setField(FIELD.MESSAGE, "An error occured while setting study obsolete");
        opLog.log(log, 3); // LOG_ERR
        return result;
      }
    }
    result += "Remove shortcuts if any [" + user + "]";
    try {
      // Finds the shortcut rows, whose SRCSTUDY is this study but whose own STYIUID differs, and
      // removes each one. An SQL error here is only logged, and the result still ends in OK.
      PreparedStatement stmt = IMEnv.getDB().prepareStatement("select STYIUID, FOLDER from "
          + IMEnvBase.getEnv("STUDYTBL") + " where SRCSTUDY=?"
          + " AND SRCSTUDY != STYIUID");
      stmt.setString(1, m_study);
      ResultSet rs = stmt.executeQuery();
      while (rs.next()) {
        StudyRemover.removeStudy(null,
            rs.getString("STYIUID"),
            rs.getString("FOLDER"),
            user,
            true);
      }
      rs.close();
      stmt.close();
    } catch (SQLException e) {
      Helper.ERRORLOG("cmhdelete", "SQL error when removing shortcuts for " +
          m_study + ": " + Helper.throwable2String(e));
    }
    result += "#RESULT: OK";
    Helper.DEBUG("ObsoleteStudyTraversal result: " + result);
    // The work directory is removed on a separate thread so the result isn't delayed. Only this
    // success path reaches it; the error returns leave it in place.
    if (wd.exists()) {
      final String workDirPath = wd.getAbsolutePath();
      new Thread(new Runnable() {
        public void run() {
          Helper.DEBUG("ObsoleteStudyTraversal:: Removing workdir: " + workDirPath);
          Helper.removeDirectoryRecursively(workDirPath);
        }
      }).start();
    }
       
    return result;
  }

  /**
   * A failed load is only logged; the device list is still read from the unloaded state.
   */
  protected String[] getChildren() {
    StoreState ds = new StoreState(m_study);
    try {
      ds.load();
    } catch (IMException e) {
      Helper.ERRORLOG("ObsoleteStudyTraversal.getAllChilds", "EXCEPTION: "
          + Helper.throwable2String(e));
    }
    return ds.getDotcomDevices(true);
  }

  public void readParams(IMSession imSession) throws IOException {
    MultipartRequest mpRequest = imSession.getMpRequest();
    m_study = mpRequest.getParameter("cStudy");
    m_session = mpRequest.getParameter("cSession");
    m_user = mpRequest.getParameter("cUser");
    m_target = mpRequest.getParameter("cTarget");
    // Read as multiple values, one per device id.
    m_keepHubs = mpRequest.getParameterValues("cKeepHubs");
  }

  protected void addParams(IMSession imSession) {
    MultipartRequest mpRequestForIssue = imSession.getMpRequestForIssue();
    mpRequestForIssue.addOrReplaceParam("cStudy", m_study,
        0);
    mpRequestForIssue.addOrReplaceParam("cSession", m_session,
        0);
    // A null user is sent as an empty string.
    mpRequestForIssue.addOrReplaceParam("cUser",
        m_user != null ? m_user : "",
        0);
    mpRequestForIssue.addOrReplaceParam("cTarget", m_target,
        0);
    // cKeepHubs is added value by value, not replaced. It is written only when the forwarded
    // request has no value yet, so repeated calls don't repeat the list.
    if (mpRequestForIssue.getParameter("cKeepHubs") == null && m_keepHubs != null) {
      for (int i = 0; i < m_keepHubs.length; i++) {
        mpRequestForIssue.addParam("cKeepHubs", m_keepHubs[i], 0);
      }
    }
    
  }
}
