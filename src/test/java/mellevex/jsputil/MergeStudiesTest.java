/*
 * Tests MergeStudies, which checks, shows and merges several studies into a primary one, using
 * database rows, files under DATA and lock files under TMP/locks. createStudies first calls
 * removeStudies, then inserts three studies of one patient, their objects, two users and
 * storestate.rec files without owner. 8.8.2 also holds an object of the REPORT SOP class.
 * removeStudies deletes the rows, folders and r_<study>.lock files. session gives an IMSession
 * whose request answers getParameter from a map and whose writer collects the page in m_out. After
 * doMerge the tests poll until the merged folders and locks are gone before checking.
 */
package mellevex.jsputil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Map;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspWriter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;
import mellevex.util.IMLock;

public class MergeStudiesTest {
  static final Vector<String> STUDIES = new Vector<String>(Arrays.asList("8.8.1", "8.8.2", "8.8.3"));
  /**
   * SOP class UID of RP2; objects of this class are not carried into the primary study.
   */
  static final String REPORT = "1.2.826.0.1.3680043.2.93.1.0.1";

  String m_data = IMEnvBase.getEnv("DATA");
  String m_tmp = IMEnvBase.getEnv("TMP");
  StringWriter m_out = new StringWriter();

  @Before
  public void createStudies() throws Exception {
    removeStudies();
    Statement st = IMEnv.getDB().createStatement();
    st.executeUpdate("insert into Dcstudy (STYIUID, PNAME, MODALITY, STUDYDATE, STUDYTIME) values ('8.8.1', 'Merge^Test', 'CT', '20240105', '101500'),"
        + " ('8.8.2', 'Merge^Test', 'MR', '20240106', '111500'), ('8.8.3', 'Merge^Test', 'CR', '20240107', '121500')");
    st.executeUpdate("insert into Dcobject (STYIUID, FNAME, SOPCLUID, IROWS, ICOLUMNS) values ('8.8.1', 'IM1', '1.2.3', 64, 64),"
        + " ('8.8.2', 'IM2', '1.2.3', 64, 64), ('8.8.2', 'RP2', '" + REPORT + "', 0, 0), ('8.8.3', 'IM3', '1.2.3', 64, 64)");
    st.executeUpdate("insert into Dcuser (USERID, NAME, RIGHTS) values ('mergetest', 'Merge Tester', 'D'), ('mergeother', 'Other^Olga', 'D')");
    st.close();
    new File(m_tmp).mkdirs();
    // Each file holds its own relative path, so after a move its content tells where it came from.
    for (String f : new String[] { "8.8.1/IM1", "8.8.2/IM2", "8.8.2/RP2", "8.8.3/IM3" }) {
      Helper.writeTextFile(m_data + "/" + f, f);
    }
    for (String s : STUDIES) {
      Helper.writeTextFile(m_data + "/" + s + "/.info/storestate.rec", "OwnerDevice=NULL\n");
    }
  }

  @After
  public void removeStudies() throws Exception {
    Statement st = IMEnv.getDB().createStatement();
    st.executeUpdate("delete from Dcobject where STYIUID like '8.8.%'");
    st.executeUpdate("delete from Dcstudy where STYIUID like '8.8.%'");
    st.executeUpdate("delete from Dcoperlog where STUDY like '8.8.%'");
    st.executeUpdate("delete from Dcuser where USERID in ('mergetest', 'mergeother')");
    st.close();
    for (String s : STUDIES) {
      Helper.removeDirectoryRecursively(m_data + "/" + s);
      // Lock files are named r_<study>.lock, the name IMLock uses for "r_8.8.3".
      new File(m_tmp + "/locks/r_" + s + ".lock").delete();
    }
  }

  IMSession session(String user, Map<String, String> params) {
    IMSession sess = new IMSession(user);
    sess.request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { HttpServletRequest.class },
        (proxy, method, args) -> "getParameter".equals(method.getName()) ? params.get(args[0]) : null);
    // A JspWriter with no buffer and no autoflush, whose writes and prints all go to m_out, so
    // printTable and printHoverJS output can be checked as one string.
    sess.out = new JspWriter(0, false) {
      public void write(char[] c, int off, int len) { m_out.write(c, off, len); }
      public void newLine() { write("\n"); }
      public void print(boolean b) { write(String.valueOf(b)); }
      public void print(char c) { write(String.valueOf(c)); }
      public void print(int i) { write(String.valueOf(i)); }
      public void print(long l) { write(String.valueOf(l)); }
      public void print(float f) { write(String.valueOf(f)); }
      public void print(double d) { write(String.valueOf(d)); }
      public void print(char[] s) { write(s, 0, s.length); }
      public void print(String s) { write(String.valueOf(s)); }
      public void print(Object o) { write(String.valueOf(o)); }
      public void println() { newLine(); }
      public void println(boolean b) { print(b); newLine(); }
      public void println(char c) { print(c); newLine(); }
      public void println(int i) { print(i); newLine(); }
      public void println(long l) { print(l); newLine(); }
      public void println(float f) { print(f); newLine(); }
      public void println(double d) { print(d); newLine(); }
      public void println(char[] s) { print(s); newLine(); }
      public void println(String s) { print(s); newLine(); }
      public void println(Object o) { print(o); newLine(); }
      public void clear() { }
      public void clearBuffer() { }
      public void flush() { }
      public void close() { }
      public int getRemaining() { return 0; }
      public void write(String s) { m_out.write(s); }
    };
    return sess;
  }

  @Test
  public void checkShowAndMerge() throws Exception {
    // A lock held by another user makes 8.8.3 the one problem study.
    new IMLock("r_8.8.3", new IMSession("mergeother")).lock();
    MergeStudies merge = new MergeStudies(STUDIES, session("mergetest", Map.of("cPrimary", "8.8.1")));
    assertTrue(merge.checkAccessList());
    assertFalse(merge.checkMerge(new Vector<String>(), new Vector<String>()));
    assertEquals(1, merge.getNumberOfProblemStudies());
    assertFalse(merge.printShortcutMessage());
    merge.printTable(null, true);
    merge.printHoverJS();
    String page = m_out.toString();
    // The radio for cPrimary is checked, and the name Merge^Test is shown as "Test Merge".
    assertTrue(page, page.contains("<TD><INPUT TYPE=\"RADIO\" NAME=\"cPrimary\" VALUE=\"8.8.1\" CHECKED></TD><TD>Test Merge</TD>"));
    assertTrue(page, page.contains("<TD>2024-01-06 11:15</TD><TD>MR</TD>"));
    assertTrue(page, page.contains("mergeHover_show(this,'MERGE_PROBLEM_LOCKED_0')\""));
    // The hover text names the lock owner and a lock age of zero.
    assertTrue(page, page.contains("'MERGE_PROBLEM_LOCKED_0': '<DIV CLASS=\"warning\"><B>Error<\\/B><\\/DIV>Locked by mergeother for 0 d 0 h 0 min'"));

    assertTrue(merge.doMerge());
    // Polls up to 100 times, 200 ms apart, until 8.8.3's folder and lock are gone.
    for (int i = 0; i < 100 && (new File(m_data + "/8.8.3").exists() || new File(m_tmp + "/locks/r_8.8.3.lock").exists()); i++) {
      Thread.sleep(200);
    }
    // Only 8.8.1 is left, holding the three image objects.
    assertEquals("8.8.1:IM1,IM2,IM3", objects());
    for (String f : new String[] { "IM1", "IM2", "IM3" }) {
      assertTrue(f, new File(m_data + "/8.8.1/" + f).exists());
    }
    assertFalse("report dropped", new File(m_data + "/8.8.1/RP2").exists());
    for (String s : STUDIES) {
      assertFalse(s + " unlocked", new File(m_tmp + "/locks/r_" + s + ".lock").exists());
    }
    assertFalse(new File(m_data + "/8.8.2").exists());
    ResultSet rs = IMEnv.getDB().createStatement().executeQuery("select MESSAGE from Dcoperlog where ACTION='merge' and STUDY='8.8.1'");
    assertTrue("merge in the operation log", rs.next());
    assertEquals("merged 8.8.1 8.8.2 8.8.3", rs.getString(1));
  }

  @Test
  public void aNameThePrimaryHoldsMovesUnderAFreeName() throws Exception {
    Statement st = IMEnv.getDB().createStatement();
    // Both studies hold CT.1 and CT.2, so two names clash with the primary's files.
    for (String f : new String[] { "8.8.1/CT.1", "8.8.1/CT.2", "8.8.2/CT.1", "8.8.2/CT.2" }) {
      // For these paths, characters 0 to 4 give the study and those from 6 the file name.
      st.executeUpdate("insert into Dcobject (STYIUID, FNAME, SOPIUID) values ('" + f.substring(0, 5) + "', '" + f.substring(6) + "', '" + f + "')");
      Helper.writeTextFile(m_data + "/" + f, f);
    }
    assertTrue(new MergeStudies(new Vector<String>(STUDIES.subList(0, 2)), session("mergetest", Map.of("cPrimary", "8.8.1"))).doMerge());
    for (int i = 0; i < 100 && new File(m_data + "/8.8.2").exists(); i++) {
      Thread.sleep(200);
    }
    // All four CT files are in 8.8.1, so the clashing ones were moved under other names.
    assertEquals(4, new File(m_data + "/8.8.1").list((d, n) -> n.startsWith("CT.")).length);
    ResultSet rs = IMEnv.getDB().createStatement().executeQuery("select SOPIUID, FNAME from Dcobject where SOPIUID like '8.8.%'");
    for (int i = 0; i < 4; i++) {
      assertTrue(rs.next());
      // Each row's file holds that row's SOPIUID, so every row points at the file it came from.
      assertEquals(rs.getString(1), Helper.readTextFile(m_data + "/8.8.1/" + rs.getString(2)));
    }
  }

  @Test
  public void aShortcutWhoseSourceHasNoFolderHereShowsTheShortcutBox() throws Exception {
    // 8.8.3 becomes a shortcut of 8.8.9, which has no folder here, so the check fails and the
    // shortcut box is shown.
    IMEnv.getDB().createStatement().executeUpdate("update Dcstudy set SRCSTUDY='8.8.9' where STYIUID='8.8.3'");
    MergeStudies merge = new MergeStudies(STUDIES, session("mergetest", Map.of()));
    assertFalse(merge.checkMerge(new Vector<String>(), new Vector<String>()));
    assertTrue(merge.printShortcutMessage());
  }

  // the studies left with their objects
  String objects() throws Exception {
    // Lists each study left as "study:names" separated by spaces, with names sorted. A study
    // without objects gets a null list from the left join.
    ResultSet rs = IMEnv.getDB().createStatement().executeQuery("select s.STYIUID, group_concat(FNAME order by FNAME) from Dcstudy s"
        + " left join Dcobject o on o.STYIUID=s.STYIUID where s.STYIUID like '8.8.%' group by s.STYIUID");
    StringBuilder sb = new StringBuilder();
    while (rs.next()) {
      sb.append(sb.length() > 0 ? " " : "").append(rs.getString(1)).append(":").append(rs.getString(2));
    }
    return sb.toString();
  }

  @Test
  public void aStudyThatCannotBeLockedFailsTheMergeAndLeavesNoLock() throws Exception {
    // DontEdit=yes makes 8.8.3 read-only, so it is shown with the READONLY problem and cannot be
    // locked.
    Helper.writeTextFile(m_data + "/8.8.3/.info/storestate.rec", "OwnerDevice=NULL\nDontEdit=yes\n");
    IMSession sess = session("mergetest", Map.of("cPrimary", "8.8.1"));
    MergeStudies merge = new MergeStudies(STUDIES, sess);
    assertFalse(merge.checkMerge(new Vector<String>(), new Vector<String>()));
    merge.printTable(null, true);
    assertTrue(m_out.toString().contains("mergeHover_show(this,'MERGE_PROBLEM_READONLY')"));

    assertFalse(merge.doMerge());
    assertEquals("One of the studies could not be locked", merge.getErrorMessage());
    // After the failed merge the session still belongs to mergetest and gains no right "1". No
    // lock remains, and no object has moved.
    assertEquals("the user's own session", "mergetest", sess.regID);
    assertFalse(sess.hasRight("1"));
    for (String s : STUDIES) {
      assertFalse(s + " unlocked", new File(m_tmp + "/locks/r_" + s + ".lock").exists());
    }
    assertEquals("8.8.1:IM1 8.8.2:IM2,RP2 8.8.3:IM3", objects());
  }

  @Test
  public void aSignedOutUserMayNotMerge() throws Exception {
    // "nobody" has no Dcuser row, so access is refused.
    MergeStudies merge = new MergeStudies(STUDIES, session("nobody", Map.of()));
    assertFalse(merge.checkAccessList());
    assertEquals("You have no right to merge some studies", merge.getErrorMessage());
  }

  @Test
  public void studiesOfTwoHubsHaveNoOwner() throws Exception {
    // Studies that all have OwnerDevice=NULL give TRUE, and one owned by the parent hub makes it
    // FALSE.
    assertEquals(Boolean.TRUE, MergeStudies.checkStudyOwners(null, STUDIES));
    Helper.writeTextFile(m_data + "/8.8.3/.info/storestate.rec", "OwnerDevice=parent\n");
    assertEquals(Boolean.FALSE, MergeStudies.checkStudyOwners(null, STUDIES));
  }
}
