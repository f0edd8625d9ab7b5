/*
 * Tests FingerPrint, a per-study summary of its objects grouped by modality and file name prefix,
 * with its text form and ETag. Fixture objects go into Dcobject under one study and are deleted
 * before and after each test. Each group is written as "lossy,date,time,modality%2Fprefix,count;"
 * followed by a newline, and reading it back works without the newlines.
 */
package mellevex.jsputil;

import static org.junit.Assert.*;

import java.io.StreamCorruptedException;
import java.io.StringReader;
import java.io.StringWriter;
import java.sql.PreparedStatement;

import mellevex.imsession.IMEnv;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class FingerPrintTest
{
    static final String STUDY = "1.2.826.0.1.10.1";

    /**
     * The SOPIUID is built from the study and the file name, so each object is distinct within the
     * study.
     */
    static void insertObject(String study, String fname, String modality, int lossy, String date, String time) throws Exception
    {
        PreparedStatement ps = IMEnv.getDB().prepareStatement("INSERT INTO Dcobject (SOPIUID, STYIUID, FNAME, MODALITY, LOSSY, RCVDATE, RCVTIME) VALUES (?,?,?,?,?,?,?)");
        ps.setString(1, study + "." + fname);
        ps.setString(2, study);
        ps.setString(3, fname);
        ps.setString(4, modality);
        ps.setInt(5, lossy);
        ps.setString(6, date);
        ps.setString(7, time);
        ps.executeUpdate();
        ps.close();
    }

    static void deleteObjects(String study) throws Exception
    {
        PreparedStatement ps = IMEnv.getDB().prepareStatement("DELETE FROM Dcobject WHERE STYIUID=?");
        ps.setString(1, study);
        ps.executeUpdate();
        ps.close();
    }

    static String text(FingerPrint fp) throws Exception
    {
        StringWriter sw = new StringWriter();
        fp.writeTo(sw);
        return sw.toString();
    }

    @Before
    @After
    public void clean() throws Exception
    {
        deleteObjects(STUDY);
    }

    @Test
    public void currentFingerprintCountsEachKindAndReadsBackWithoutNewlines() throws Exception
    {
        insertObject(STUDY, "IM.1", "CT", 0, "20240101", "100000");
        insertObject(STUDY, "IM.2", "CT", 1, "20240102", "090000");
        insertObject(STUDY, "SRt.1", "SR", 0, "20240101", "110000");
        String written = text(FingerPrint.getCurrentFingerprint(STUDY));
        // The CT group has IM.1 and IM.2 and shows count 2, with the lossy flag 1 and the date and
        // time 20240102 090000 of IM.2. SR/SRt has one object; "%2F" is the URL-encoded "/".
        assertEquals("1,20240102,090000,CT%2FIM,2;\n0,20240101,110000,SR%2FSRt,1;\n", written);

        // Newlines are removed to show that readFrom parses the entries without them.
        FingerPrint back = FingerPrint.readFrom(new StringReader(written.replace("\n", "")));
        assertEquals(written, text(back));
        assertEquals(FingerPrint.getCurrentFingerprint(STUDY).toETag(), back.toETag());
        // A study with no objects writes nothing.
        assertEquals("", text(FingerPrint.getCurrentFingerprint("no.such.study")));
    }

    @Test
    public void addObjectTellsWhetherTheFingerprintChanged() throws Exception
    {
        insertObject(STUDY, "IM.1", "CT", 0, "20240101", "100000");
        FingerPrint fp = FingerPrint.getCurrentFingerprint(STUDY);
        String eTag = fp.toETag();

        // addObject returns whether the fingerprint changed. A non-lossy object of a known group
        // changes nothing here, as the unchanged ETag shows.
        assertFalse(fp.addObject("CT", "0", Boolean.FALSE, "", "IM"));
        assertEquals(eTag, fp.toETag());

        // A lossy object sets the group's flag to 1, and a later non-lossy one does not reset it.
        assertTrue(fp.addObject("CT", "0", Boolean.TRUE, "", "IM"));
        assertTrue(text(fp).startsWith("1,"));
        assertFalse(fp.addObject("CT", "0", Boolean.FALSE, "", "IM"));

        assertTrue(fp.addObject("CT", "2", Boolean.FALSE, "", "IM"));
        assertTrue(text(fp).endsWith(",CT%2FIM,3;\n"));

        // A new modality adds its own line with count 1 and changes the ETag.
        assertTrue(fp.addObject("MR", "1", Boolean.FALSE, "", "IM"));
        assertTrue(text(fp).contains(",MR%2FIM,1;\n"));
        assertNotEquals(eTag, fp.toETag());
    }

    @Test
    public void writtenLinesNeverLookLikeVidFileLines() throws Exception
    {
        // The values mimic lines of a VID file: a leading "[", a leading "NA-", the unknown-change
        // line, and the separators ";" and ",". No written line may look like one, and the text
        // must still read back unchanged.
        FingerPrint fp = new FingerPrint();
        fp.add(VIDManager.UNKNOWN_CHANGE_LINE, VIDManager.UNKNOWN_CHANGE_LINE, true, "19700101", "000000");
        fp.add("[x]", "NA-1", false, "20240101", "000000");
        fp.add("NA-2", "a;b,c", false, "20240101", "000000");
        String written = text(fp);
        for (String line : written.split("\n"))
        {
            assertFalse(line.startsWith("[") || line.startsWith("NA-") || line.equals(VIDManager.UNKNOWN_CHANGE_LINE));
        }
        assertEquals(written, text(FingerPrint.readFrom(new StringReader(written.replace("\n", "")))));
    }

    @Test(expected = StreamCorruptedException.class)
    public void malformedEntryIsRefused() throws Exception
    {
        // The entry has four fields instead of five and is refused as corrupt.
        FingerPrint.readFrom(new StringReader("0,20240101,CT,1;"));
    }
}
