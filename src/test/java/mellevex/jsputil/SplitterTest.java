/*
 * Tests Splitter, which divides one study into new studies. A Save request writes one pending file
 * per new study under the temporary folder, and a later Split, Refresh or Confirm request reads
 * those files back through load. Each test starts from a fixture study with two image series and a
 * report series, a user row, and one file per object in the data folder. The request helper fakes
 * a servlet request whose parameters always carry the fixture study. Cleanup runs both before and
 * after each test, so a failed run leaves nothing behind.
 */
package mellevex.jsputil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Proxy;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import mellevex.exception.IMCommonGUIException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;
import mellevex.util.LocalizedMessage;

public class SplitterTest {
  /**
   * The fixture study UID: the series UIDs below extend it, and the pending files and the lock
   * file are named after it.
   */
  static final String STUDY = "9.9.1";
  static final String IMAGE = "1.2.840.10008.5.1.4.1.1.7";
  static final String REPORT = "1.2.826.0.1.3680043.2.93.1.0.1";

  String m_data = IMEnvBase.getEnv("DATA");
  String m_tmp = IMEnvBase.getEnv("TMP");

  @Before
  public void createStudy() throws Exception {
    // Clears first, so rows or folders left by an aborted run cannot collide with the inserts
    // below.
    removeStudies();
    Statement st = IMEnv.getDB().createStatement();
    st.executeUpdate("insert into Dcstudy (STYIUID, PNAME, ACCNO) values ('" + STUDY + "', 'Split^Test', 'A0')");
    // Series 1 holds IM11 and IM12 and series 2 holds IM21; series 9 holds the report RP1, with
    // zero rows and columns. The split requests move objects by series number.
    st.executeUpdate("insert into Dcobject (STYIUID, FNAME, SERIUID, SERNUMBER, SOPCLUID, IMNUMBER, IROWS, ICOLUMNS) values "
        + "('9.9.1','IM11','9.9.1.1',1,'" + IMAGE + "',1,64,64), ('9.9.1','IM12','9.9.1.1',1,'" + IMAGE + "',2,64,64),"
        + "('9.9.1','IM21','9.9.1.2',2,'" + IMAGE + "',1,64,64), ('9.9.1','RP1','9.9.1.9',9,'" + REPORT + "',1,0,0)");
    st.executeUpdate("insert into Dcuser (USERID, NAME, RIGHTS) values ('splittest', 'Split Tester', 'A')");
    st.close();
    // Each object file's text is its own name, so newStudies can check which study folder it ended
    // up in.
    new File(m_data + "/" + STUDY).mkdirs();
    new File(m_tmp).mkdirs();
    for (String f : new String[] { "IM11", "IM12", "IM21", "RP1" }) {
      Helper.writeTextFile(m_data + "/" + STUDY + "/" + f, f);
    }
    Helper.writeTextFile(m_data + "/" + STUDY + "/.info/storestate.rec", "OwnerDevice=NULL\n");
  }

  /**
   * Deletes every study with the test patient name, including new ones a split created under other
   * UIDs. Their folders go first, while the select can still find them, then the object rows, the
   * study rows and the user.
   */
  @After
  public void removeStudies() throws Exception {
    Statement st = IMEnv.getDB().createStatement();
    ResultSet rs = st.executeQuery("select STYIUID from Dcstudy where PNAME='Split^Test'");
    while (rs.next()) {
      Helper.removeDirectoryRecursively(m_data + "/" + rs.getString(1));
    }
    // The object delete also matches the fixture UID directly, because splitOfUnknownStudyFails
    // removes the study row and the subselect would then miss its objects.
    st.executeUpdate("delete from Dcobject where STYIUID='" + STUDY + "' or STYIUID in (select STYIUID from Dcstudy where PNAME='Split^Test')");
    st.executeUpdate("delete from Dcstudy where PNAME='Split^Test'");
    st.executeUpdate("delete from Dcuser where USERID='splittest'");
    st.close();
    // Pending files are named split.<study>_<index>; no test saves more than two new studies, so
    // indexes 0 and 1 cover them.
    for (int i = 0; i < 2; i++) {
      new File(m_tmp + "/split." + STUDY + "_" + i).delete();
    }
    new File(m_tmp + "/locks/r_" + STUDY + ".lock").delete();
  }

  /**
   * Reads the arguments as name, value pairs; an odd count throws ArrayIndexOutOfBoundsException
   * on the last name. cStudy is put after the pairs, so it overrides any passed in. The proxy
   * answers getParameter from the map and returns null from every other method, so only parameter
   * reads work.
   */
  static HttpServletRequest request(String... kv) {
    Map<String, String> params = new HashMap<>();
    for (int i = 0; i < kv.length; i += 2) {
      params.put(kv[i], kv[i + 1]);
    }
    params.put("cStudy", STUDY);
    return (HttpServletRequest) Proxy.newProxyInstance(SplitterTest.class.getClassLoader(), new Class[] { HttpServletRequest.class },
        (proxy, method, args) -> "getParameter".equals(method.getName()) ? params.get(args[0]) : null);
  }

  /**
   * Builds a Save for two new studies by series. Study 0 takes series 1 with accession number
   * accno0 and reports true; study 1 takes series series1 alone with accession number A2. Passing
   * "1" as series1 puts series 1 in both studies.
   */
  static String[] twoStudies(String accno0, String series1) {
    return new String[] { "cOp", "Save", "S1", "9.9.1.1", "S2", "9.9.1.2",
        "splitMode0", "Series", "from0", "1", "to0", "1", "accno0", accno0, "reports0", "true",
        "splitMode1", "Series", "from1", series1, "to1", series1, "accno1", "A2" };
  }

  @Test
  public void saveAndSplit() throws Exception {
    // save(null) writes one pending file per new study; _1 existing shows the second one was
    // written.
    new Splitter(request(twoStudies("A1", "2")), "cases").save(null);
    assertTrue(new File(m_tmp + "/split." + STUDY + "_1").exists());

    // A fresh Splitter reads the pending files through load, as a later request would, and doSplit
    // must report true.
    Splitter splitter = new Splitter(request("cOp", "Split"), "cases");
    splitter.load();
    assertTrue(splitter.doSplit(new IMSession("splittest")));

    File lock = new File(m_tmp + "/locks/r_" + STUDY + ".lock");
    // Polls every 200 ms for at most 100 rounds, about 20 seconds, until the study lock and the
    // old study folder are both gone, since the split may still run after doSplit returns.
    for (int i = 0; i < 100 && (lock.exists() || new File(m_data + "/" + STUDY).exists()); i++) {
      Thread.sleep(200);
    }
    assertFalse("lock released", lock.exists());
    // A1 gets series 1 plus the report, because reports0 is true; A2 gets series 2 only.
    assertEquals("A1:IM11,IM12,RP1 A2:IM21", newStudies());
    assertFalse(new File(m_tmp + "/split." + STUDY + "_0").exists());
  }

  // the new studies' accession numbers with their objects, each checked in the data folder
  String newStudies() throws Exception {
    // The inner join lists only studies that have objects. group_concat sorts the file names and
    // rows are ordered by accession number, so the string is stable, e.g. "A1:IM11,IM12,RP1
    // A2:IM21".
    PreparedStatement ps = IMEnv.getDB().prepareStatement("select s.STYIUID, ACCNO, group_concat(FNAME order by FNAME) from Dcstudy s"
        + " join Dcobject o on o.STYIUID=s.STYIUID where PNAME='Split^Test' group by s.STYIUID, ACCNO order by ACCNO");
    ResultSet rs = ps.executeQuery();
    StringBuilder sb = new StringBuilder();
    while (rs.next()) {
      for (String f : rs.getString(3).split(",")) {
        // Each listed file must exist in that new study's folder, so rows and files were moved
        // together.
        assertTrue(f, new File(m_data + "/" + rs.getString(1) + "/" + f).exists());
      }
      sb.append(sb.length() > 0 ? " " : "").append(rs.getString(2)).append(":").append(rs.getString(3));
    }
    ps.close();
    return sb.toString();
  }

  @Test
  public void badAccessionNumbersAreRefused() {
    // A backslash, an eighteen-character value and an empty value are each tried for study 0. That
    // study's file must be missing while study 1 with A2 is still written.
    for (String accno : new String[] { "A\\1", "A12345678901234567", "" }) {
      new Splitter(request(twoStudies(accno, "2")), "cases").save(null);
      assertFalse(accno, new File(m_tmp + "/split." + STUDY + "_0").exists());
      assertTrue(accno, new File(m_tmp + "/split." + STUDY + "_1").exists());
    }
  }

  @Test
  public void thePageShowsTheChoicesAndTheWayBackAsText() throws Exception {
    // twoStudies gives 24 entries; padding to 26 adds reports1 with the value <i>. accno0 carries
    // a quote and a less-than sign to test escaping.
    String[] save = Arrays.copyOf(twoStudies("A\"<1", "2"), 26);
    save[24] = "reports1";
    save[25] = "<i>";
    new Splitter(request(save), "cases").save(null);
    // MergeStudiesTest is used only for its session helper and its output buffer m_out.
    MergeStudiesTest page = new MergeStudiesTest();
    // A Refresh page and a Confirm page both go into the same buffer; the assertions check the
    // combined text.
    for (String op : new String[] { "Refresh", "Confirm" }) {
      Splitter splitter = new Splitter(request("cOp", op, "cBack", "list.jsp?a=\"b"), "cases");
      splitter.load();
      splitter.checkSplit();
      splitter.printHeaderTable(page.session("splittest", Map.of()), "BgLight");
    }
    String html = page.m_out.toString();
    // The accession number must come back HTML-escaped, both inside the input's value and in the
    // summary text.
    assertTrue(html, html.contains("NAME=\"accno0\" value=\"A&quot;&lt;1\""));
    assertTrue(html, html.contains("accession number A&quot;&lt;1, reports true"));
    // A reports1 value of <i> reads as false, not as markup.
    assertTrue(html, html.contains("accession number A2, reports false"));
    assertTrue(html, html.contains("<a href=\"list.jsp?a=&quot;b\">"));
    // A javascript: target is dropped entirely, and getBack returns null.
    assertNull(new Splitter(request("cBack", "javascript:alert(1)"), "cases").getBack());
  }

  @Test
  public void seriesInTwoNewStudiesIsAnError() throws Exception {
    // Passing "1" for the second study's series puts series 1 in both new studies.
    new Splitter(request(twoStudies("A1", "1")), "cases").save(null);
    Splitter splitter = new Splitter(request("cOp", "Confirm"), "cases");
    splitter.load();
    // checkSplit does not throw here; the conflict is reported through getErrorMsg instead, using
    // the localized message for an object in more than one study.
    splitter.checkSplit();
    String msg = splitter.getErrorMsg();
    assertTrue(msg, msg.contains(LocalizedMessage.getSimpleMessage("JSPUTIL_SPLITTER_ERROR_OBJECT_BELONG_MORE_THAN_ONE")));
  }

  @Test
  public void splitOfUnknownStudyFails() throws Exception {
    // Only the study row is removed; its objects and files remain, and removeStudies deletes them
    // by UID.
    IMEnv.getDB().createStatement().executeUpdate("delete from Dcstudy where STYIUID='" + STUDY + "'");
    new Splitter(request(twoStudies("A1", "2")), "cases").save(null);
    Splitter splitter = new Splitter(request("cOp", "Split"), "cases");
    splitter.load();
    try {
      splitter.doSplit(new IMSession("splittest"));
      fail("split of a study without its row");
    } catch (IMCommonGUIException e) {
      // When the split fails, the pending file for study 1 must still be there.
      assertTrue(new File(m_tmp + "/split." + STUDY + "_1").exists());
    }
  }
}
