/*
 * Tests StudyElementIterator, a layout element that renders a study's notes or reports as HTML for
 * a named iframe. layout parses a small XML fragment from one reader: first an Iframe with id
 * viewer, then the iterator that refers to it; check then validates the result. html renders the
 * iterator in view mode for a session whose sourceStudy is the test study. Reports are built as
 * DICOM files with dump2dcm and recorded in Dcobject, and an unknown iframe or element type must
 * be refused with IMException.
 */
package mellevex.layout;

import static org.junit.Assert.*;
import static mellevex.TestDB.sql;

import java.io.BufferedReader;
import java.io.StringReader;

import org.junit.Before;
import org.junit.Test;

import mellevex.dcprocessing.StudyNotes;
import mellevex.dcprocessing.StudyNotesTest;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.layout.datasource.DBLayoutFactory;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.util.Helper;
import mellevex.util.RepositoryHandler;

public class StudyElementIteratorTest
{
    static final String STUDY = "9.11.4";

    /* a text content item, named by its concept */
    private static String item(String concept, String text)
    {
        // One TEXT content item, written as dump2dcm text with undefined lengths and explicit
        // delimiters. The concept goes in (0008,0104) of its concept name sequence, and the text
        // goes in (0040,a160).
        return "  (fffe,e000) na (Item with undefined length)\n    (0040,a040) CS [TEXT]\n"
            + "    (0040,a043) SQ (Sequence with undefined length)\n      (fffe,e000) na (Item with undefined length)\n"
            + "        (0008,0104) LO [" + concept + "]\n      (fffe,e00d) na (ItemDelimitationItem)\n"
            + "    (fffe,e0dd) na (SequenceDelimitationItem)\n    (0040,a160) UT [" + text + "]\n"
            + "  (fffe,e00d) na (ItemDelimitationItem)\n";
    }

    /* a report object in implicit VR with undefined lengths, as dump2dcm writes it */
    private static void report(String fname, String sopclass, String items) throws Exception
    {
        String dir = RepositoryHandler.getLocation(RepositoryHandler.DATA, STUDY);
        // The SOP instance UID is STUDY plus the length of the file name, so REP1 gets STUDY.4,
        // which the icon ids below depend on, and SR1 gets STUDY.3.
        Helper.writeTextFile(dir + "/" + fname + ".dump", "(0008,0016) UI [" + sopclass + "]\n(0008,0018) UI [" + STUDY + "." + fname.length()
            + "]\n(0040,a730) SQ (Sequence with undefined length)\n" + items + "(fffe,e0dd) na (SequenceDelimitationItem)\n");
        // dump2dcm must exit 0, or the test fails before any rendering.
        assertEquals(0, Helper.runCommandEx(new String[] { IMEnvBase.getEnv("DCMTK_HOME") + "/bin/dump2dcm", "+ti", "-e",
            dir + "/" + fname + ".dump", dir + "/" + fname }, null).getExitCode());
        sql("insert into Dcobject (STYIUID, FNAME, SOPCLUID) values (?, ?, ?)", STUDY, fname, sopclass);
    }

    private static StudyElementIterator layout(String elementType, String iframe) throws Exception
    {
        LayoutPart root = new LayoutPart(null);
        // Both parsers read from one reader in turn. The Iframe's part comes first and ends at
        // </iframe>; the iterator's part follows and ends at </studyElementIterator>, so the calls
        // below must keep this order.
        BufferedReader in = new BufferedReader(new StringReader("<id>viewer</id>\n</iframe>\n<elementType>" + elementType
            + "</elementType>\n<iframe>" + iframe + "</iframe>\n<id>sei</id>\n</studyElementIterator>\n"));
        new Iframe(root).parseXML(Iframe.TAG, in);
        // The iframe and the iterator are both created under the same root.
        StudyElementIterator sei = new StudyElementIterator(root);
        sei.parseXML(StudyElementIterator.TAG, in);
        sei.check();
        return sei;
    }

    private static String html(StudyElementIterator sei) throws Exception
    {
        return html(sei, "http://127.0.0.1:8088");
    }

    /* the page reached at host; its https form is built apart, as a request's is */
    private static String html(StudyElementIterator sei, String host) throws Exception
    {
        IMSession s = new IMSession("u11");
        s.httpx_host = host;
        s.https_host = "https://127.0.0.1:" + host.substring(host.lastIndexOf(':') + 1);
        s.sessionVariables.setProperty("sourceStudy", STUDY);
        return sei.getNonXmlEditingHtml("", OperatingMode.VIEW, new LayoutDataSource(s, DBLayoutFactory.getDefaultDBLDS(STUDY, "pacsStudy")), null);
    }

    @Before
    public void setUp() throws Exception
    {
        StudyNotesTest.hubAndStudy(STUDY);
        // Removes any earlier rows for the study, then reinserts it with MAINST 2, so each test
        // starts with no objects.
        sql("delete from Dcstudy where STYIUID=?", STUDY);
        sql("delete from Dcobject where STYIUID=?", STUDY);
        sql("insert into Dcstudy (STYIUID, MAINST) values (?, 2)", STUDY);
    }

    @Test
    public void notesShowTheUserNameElseTheUserId() throws Exception
    {
        StudyNotes.addNote(STUDY, "u11", "Called the referrer");
        // u12 shows as [u12] in the page, while u11 shows a name instead.
        StudyNotes.addNote(STUDY, "u12", "Images sent");
        String h = html(layout("notes", "viewer"));
        assertTrue(h, h.contains(" Jane Doe</span><br>Called the referrer</div>"));
        assertTrue(h, h.contains(" [u12]</span><br>Images sent</div>"));
        // The note added later is listed first.
        assertTrue(h.indexOf("Images sent") < h.indexOf("Called the referrer"));
    }

    @Test
    public void reportsListInterpretationsAndExternals() throws Exception
    {
        // With no report objects, the page shows the placeholder sentence.
        assertTrue(html(layout("reports", "viewer")).contains("There is no report for this study."));
        // REP1 uses the report SOP class; its preview keeps only "Lungs clear", not the Figure
        // item. SR1's preview joins both of its items with <br>.
        report("REP1", IMEnvBase.getEnv("PBREPORT_SOPCLASS"), item("Finding", "Lungs clear") + item("Figure", "ID 7"));
        report("SR1", "1.2.840.10008.5.1.4.1.1.88.11", item("Finding", "Outside read") + item("Impression", "Normal"));
        String h = html(layout("reports", "viewer"));
        // Interpretation icons are keyed by SOP instance UID, here STUDY.4; external reports are
        // keyed by a running index starting at 0.
        assertTrue(h, h.contains("locked_report_icon.png\" class='thumbimage2' id=\"srtDoc_Icon_" + STUDY + ".4\""));
        assertTrue(h, h.contains("textPreviewContent[ 'srtDoc_Icon_" + STUDY + ".4' ] = 'Lungs clear';"));
        assertTrue(h, h.contains("textPreviewContent[ 'srExt_Icon_0' ] = 'Outside read<br>Normal';"));
        // The interpretation link uses the erad scheme with the http host, and erads with the
        // https host, as the next request shows.
        assertTrue(h, h.contains("erad://127.0.0.1:8088/reportInterpretation?cStudy=" + STUDY + "&cIndex=-1"));
        h = html(layout("reports", "viewer"), "https://127.0.0.1:8443");
        assertTrue(h, h.contains("erads://127.0.0.1:8443/reportInterpretation?cStudy=" + STUDY + "&cIndex=-1"));
    }

    @Test
    public void checkNeedsAnIframe() throws Exception
    {
        try
        {
            // An iframe reference that no Iframe defines must be refused, with the reference named
            // in the message.
            layout("notes", "nowhere");
            fail();
        }
        catch (IMException e)
        {
            assertEquals("Invalid Iframe reference: nowhere", e.getMessage());
        }
        try
        {
            // An element type other than notes or reports must be refused, with the value named in
            // the message.
            layout("pictures", "viewer");
            fail();
        }
        catch (IMException e)
        {
            assertEquals("Invalid value of elementType: pictures", e.getMessage());
        }
    }
}
