/*
 * Tests ViewAttachments, which gathers what can be shown for a study: its DICOM objects recorded
 * in Dcobject, and files under the attachments folder, filed by kind, study UID or order number,
 * and document type. setUp writes an attachment configuration keyed on the patient folder. The
 * counts below show its effect: Private objects become hidden views, and Billing objects and files
 * are left out entirely. Views come back as visible and hidden lists, and counts can include the
 * hidden ones. Separate checks cover titles, link URLs, frame numbers, and the raw bytes served
 * for a single object.
 */
package mellevex.jsputil;

import static org.junit.Assert.*;
import static mellevex.TestDB.sql;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

import mellevex.dcprocessing.StudyNotesTest;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;
import mellevex.util.RepositoryHandler;

public class ViewAttachmentsTest
{
    /**
     * STUDY holds the objects. ORDER is a second study row with order number ORD11, whose
     * attachments are filed under that number.
     */
    static final String STUDY = "9.11.2", ORDER = "9.11.3";
    static final String PDF = "1.2.840.10008.5.1.4.1.1.104.1";
    /**
     * The location every test collects and counts for; the configuration lines in setUp are keyed
     * on the same PATIENTFOLDER prefix.
     */
    static final AttachmentManager.LOCATION LOC = AttachmentManager.LOCATION.PATIENTFOLDER;

    /**
     * The SOP instance UID is the study UID and the file name joined by a dot, and the series
     * description carries the document type.
     */
    private static void object(String fname, String sopclass, String docType, int frames) throws Exception
    {
        sql("insert into Dcobject (STYIUID, FNAME, SOPIUID, SOPCLUID, SERDESCR, NOOFFRAMES, IROWS, ICOLUMNS, IMNUMBER) values (?, ?, ?, ?, ?, ?, 32, 16, ?)",
            STUDY, fname, STUDY + "." + fname, sopclass, docType, frames, Helper.getCounter());
    }

    /**
     * Writes a one-character file at ATTACHMENTS/kind/id/docType/name.
     */
    private static void attachment(String kind, String id, String docType, String name) throws Exception
    {
        Helper.writeTextFile(IMEnvBase.getEnv("ATTACHMENTS") + "/" + kind + "/" + id + "/" + docType + "/" + name, "x");
    }

    private static IMSession session()
    {
        IMSession s = new IMSession("u11");
        // Views build their links from this base URL, as the order test's expected URL shows.
        s.httpx_host = "http://127.0.0.1:8088";
        return s;
    }

    @Before
    public void setUp() throws Exception
    {
        StudyNotesTest.hubAndStudy(STUDY);
        // Removing the whole attachments folder drops files written by earlier tests.
        Helper.removeDirectoryRecursively(IMEnvBase.getEnv("ATTACHMENTS"));
        Helper.writeTextFile(IMEnvBase.getEnv("CONF") + "/" + AttachmentManager.CONF, "PATIENTFOLDER.Private=HIDDEN\nPATIENTFOLDER.Billing=NO\n");
        for (String s : new String[] { STUDY, ORDER })
        {
            sql("delete from Dcstudy where STYIUID=?", s);
            sql("delete from Dcobject where STYIUID=?", s);
        }
        sql("insert into Dcstudy (STYIUID, MAINST) values (?, 2)", STUDY);
        // ORDERNUM ties this study to the attachments written under order/ORD11.
        sql("insert into Dcstudy (STYIUID, MAINST, ORDERNUM) values (?, -1, 'ORD11')", ORDER);
    }

    @Test
    public void studyAttachmentsAreCollected() throws Exception
    {
        String dir = RepositoryHandler.getLocation(RepositoryHandler.DATA, STUDY);
        // A minimal PDF. pdf2dcm wraps it as PDF1 with the title Consent form (+t) and as PDF2
        // without a title; a.pdf itself stays a plain file.
        Helper.writeTextFile(dir + "/a.pdf", "%PDF-1.4\n%%EOF\n");
        assertEquals(0, Helper.runCommandEx(new String[] { IMEnvBase.getEnv("DCMTK_HOME") + "/bin/pdf2dcm", "+t", "Consent form",
            dir + "/a.pdf", dir + "/PDF1" }, null).getExitCode());
        assertEquals(0, Helper.runCommandEx(new String[] { IMEnvBase.getEnv("DCMTK_HOME") + "/bin/pdf2dcm", dir + "/a.pdf", dir + "/PDF2" }, null).getExitCode());
        object("PDF1", PDF, "Consent", 0);
        object("a.pdf", PDF, "Consent", 0);   // not DICOM: no title
        object("PDF2", PDF, "Consent", 0);    // an empty title
        // IMG has two frames; PRIV and BILL have one each; REP uses the report SOP class set in
        // the environment.
        object("IMG", "1.2.840.10008.5.1.4.1.1.7", "Photo", 2);
        object("PRIV", "1.2.840.10008.5.1.4.1.1.7", "Private", 1);
        object("BILL", "1.2.840.10008.5.1.4.1.1.7", "Billing", 1);
        object("REP", IMEnvBase.getEnv("PBREPORT_SOPCLASS"), "Report", 0);
        attachment("study", STUDY, "Referral", "ref.pdf");
        attachment("study", STUDY, "Billing", "bill.pdf");

        IMSession s = session();
        ViewAttachments va = ViewAttachments.createAndCollectVA(s, STUDY, LOC);
        Vector<ViewAttachments.AttachmentView> v = va.getVisibleViews();
        // Six visible views. The attachment-folder file comes first and has no SOP UID, then the
        // PDFs, with IMG last at index 5. BILL and bill.pdf appear nowhere, and PRIV appears only
        // among the hidden views.
        assertEquals(6, v.size());
        assertNull(v.get(0).getSOPIUID());
        assertTrue(v.get(0).getThumbnailImage("ifr").contains("title=\"ref.pdf\""));
        // An encapsulated PDF shows its own title. For a file with no title, or one that is not
        // DICOM, the title falls back to "document type: file name".
        assertTrue(v.get(1).getThumbnailImage("ifr"), v.get(1).getThumbnailImage("ifr").contains("title=\"Consent form\""));
        assertTrue(v.get(2).getThumbnailImage("ifr").contains("title=\"Consent: a.pdf\""));
        assertTrue(v.get(3).getThumbnailImage("ifr").contains("title=\"Consent: PDF2\""));
        // For IMG, m_frameNum is 2, matching the object's two frames, and the URL names both the
        // file and the frame.
        assertEquals(2, ((ViewAttachments.JpegView) v.get(5)).m_frameNum);
        assertTrue(v.get(5).getURL().endsWith("cFile=IMG&cFrameNum=2"));
        assertEquals(1, va.getHiddenViews().size());
        assertEquals(STUDY + ".PRIV", va.getHiddenViews().get(0).getSOPIUID());

        // Including hidden views gives 7, the six visible ones plus PRIV; with the last flag
        // false, the count is 1.
        assertEquals(7, va.getAttachmentCount(s, LOC, true, true));
        assertEquals(1, va.getAttachmentCount(s, LOC, true, false));
    }

    @Test
    public void objectViewsAreFramesAndPdfs() throws Exception
    {
        String dir = RepositoryHandler.getLocation(RepositoryHandler.DATA, STUDY);
        // dump2dcm text for a small two-frame image, so that frame extraction can be checked frame
        // by frame.
        Helper.writeTextFile(dir + "/IMG.dump", "(0008,0016) UI =SecondaryCaptureImageStorage\n(0008,0018) UI [1.2.3]\n(0028,0002) US 1\n"
            + "(0028,0004) CS [MONOCHROME2]\n(0028,0008) IS [2]\n(0028,0010) US 2\n(0028,0011) US 2\n(0028,0100) US 8\n(0028,0101) US 8\n"
            + "(0028,0102) US 7\n(0028,0103) US 0\n(7fe0,0010) OB 00\\40\\80\\ff\\ff\\ff\\ff\\ff\n");
        Helper.writeTextFile(dir + "/b.pdf", "%PDF-1.4\n%%EOF\n\n");
        // Each command name is replaced in place by its full path under DCMTK_HOME before it runs.
        for (String[] cmd : new String[][] { { "dump2dcm", dir + "/IMG.dump", dir + "/IMG" }, { "pdf2dcm", dir + "/b.pdf", dir + "/PDF1" } })
        {
            cmd[0] = IMEnvBase.getEnv("DCMTK_HOME") + "/bin/" + cmd[0];
            assertEquals(0, Helper.runCommandEx(cmd, null).getExitCode());
        }
        // Each frame comes back as JPEG: frame 1 begins 0xff and frame 2 has 0xd8 second, the
        // 0xFFD8 start-of-image marker. The two frames must also differ.
        byte[] one = ViewAttachments.rmiGetObjectView(null, STUDY, "IMG", 1), two = ViewAttachments.rmiGetObjectView(null, STUDY, "IMG", 2);
        assertEquals((byte) 0xff, one[0]);
        assertEquals((byte) 0xd8, two[1]);
        assertFalse(Arrays.equals(one, two));
        // With a null frame, the encapsulated PDF returns the original PDF bytes exactly,
        // including the trailing blank line of b.pdf.
        assertArrayEquals(Files.readAllBytes(new File(dir, "b.pdf").toPath()), ViewAttachments.rmiGetObjectView(null, STUDY, "PDF1", null));
        try
        {
            // A name that climbs out of the study folder is refused with an IMException naming the
            // file.
            ViewAttachments.rmiGetObjectView(null, STUDY, "../../conf/dotcom.conf", 1);
            fail();
        }
        catch (IMException e)
        {
            assertEquals("Invalid file name: ../../conf/dotcom.conf", e.getMessage());
        }
    }

    @Test
    public void orderAttachmentsAreListedAndCounted() throws Exception
    {
        // scan.jpg under Referral becomes a JpegView; bill.pdf under Billing is excluded by the
        // configuration.
        attachment("order", "ORD11", "Referral", "scan.jpg");
        attachment("order", "ORD11", "Billing", "bill.pdf");
        IMSession s = session();
        ViewAttachments va = ViewAttachments.createAndCollectVA(s, ORDER, LOC);
        assertEquals(1, va.getVisibleViews().size());
        ViewAttachments.AttachmentView v = va.getVisibleViews().get(0);
        assertTrue(v instanceof ViewAttachments.JpegView);
        // The URL is httpx_host plus getAttachment, with the path under the attachments folder and
        // its slashes encoded as %2F.
        assertEquals("http://127.0.0.1:8088/getAttachment?cPath=order%2FORD11%2FReferral%2Fscan.jpg", v.getURL());
        // The count matches the single visible view.
        assertEquals(1, va.getAttachmentCount(s, LOC, true, true));
    }
}
