/*
 * Tests of StudyNotes on a study folder whose store state allows editing, with the shipped
 * dotcom.conf in place and one known user. Notes are added from text and from a file, then listed,
 * read by id and deleted. A parser of note records is also fed text that contains broken entries.
 */
package mellevex.dcprocessing;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;
import java.sql.PreparedStatement;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;
import mellevex.util.RepositoryHandler;

public class StudyNotesTest
{
    static final String STUDY = "9.11.1";

    /* the leaf of the shipped two-hub example, and a study of it with no notes */
    public static void hubAndStudy(String study) throws Exception
    {
        Helper.writeTextFile(IMEnvBase.getEnv("CONF") + "/dotcom.conf", Helper.readTextFile("src/main/conf/dotcom.conf"));
        String dir = RepositoryHandler.createLocation(RepositoryHandler.DATA, study, true);
        Helper.writeTextFile(dir + "/.info/storestate.rec", "OwnerDevice=NULL\nDontEdit=no\n");
        new File(IMEnvBase.getEnv("TMP")).mkdirs();
        // replace keeps a single u11 row across runs; its NAME is the user name the notes report.
        PreparedStatement ps = IMEnv.getDB().prepareStatement("replace into Dcuser (USERID, NAME) values ('u11', 'Doe^Jane')");
        ps.executeUpdate();
        ps.close();
    }

    @Before
    public void setUp() throws Exception
    {
        hubAndStudy(STUDY);
    }

    @Test
    public void addedNotesAreListedAndDeleted() throws Exception
    {
        // Note ids count up from 1 in each study, so the second note below gets "2"; the newline
        // in the text comes back as a space when listed.
        assertEquals("1", StudyNotes.addNote(STUDY, "u11", "Call the\nreferrer"));
        File f = new File(IMEnvBase.getEnv("TMP") + "/n11.txt");
        Helper.writeTextFile(f.getPath(), "from a file");
        assertEquals("2", StudyNotes.addNote(STUDY, "u12", f));

        Vector<StudyNotes.Note> notes = StudyNotes.getNotes(STUDY);
        assertEquals(2, notes.size());
        StudyNotes.Note n = notes.get(0);
        assertEquals("u11", n.getUserId());
        assertEquals("Doe^Jane", n.getUserName());
        assertEquals("Call the referrer", n.getText());
        assertTrue(Math.abs(System.currentTimeMillis() - n.getTimestamp().getTime()) < 60000);
        // u12 has no user row, so its note reports an empty user name and not null.
        assertEquals("", StudyNotes.getNote(STUDY, "2").getUserName());

        // Deleting an existing note returns true; deleting the same id again returns false.
        assertTrue(StudyNotes.deleteNote(STUDY, "1", "u11"));
        assertNull(StudyNotes.getNote(STUDY, "1"));
        assertFalse(StudyNotes.deleteNote(STUDY, "1", "u11"));
        assertEquals(1, StudyNotes.getNotes(STUDY).size());
    }

    @Test
    public void readNotesSkipsBrokenNotes() throws Exception
    {
        StringBuilder errors = new StringBuilder();
        // Text before any NoteID is reported as an error, and note 1 is dropped for its bad date.
        // Note 2 is kept despite the extra Color key, and its later Text line replaces the earlier
        // one.
        Vector<StudyNotes.Note> notes = StudyNotes.readNotes(new BufferedReader(new StringReader(
            "Text=stray\nNoteID=1\nUserID=a\nDate=2026x\nText=bad date\n"
            + "NoteID=2\nUserID=b\nColor=red\nDate=20260102\nTime=030405\nText=one\nText=two\n")), errors);
        assertEquals(1, notes.size());
        assertEquals("2", notes.get(0).getId());
        assertEquals("two", notes.get(0).getText());
        // Date and Time are combined into the timestamp, which is read back here in the helper's
        // date_time form.
        assertEquals("20260102_030405", Helper.longToDateTime(notes.get(0).getTimestamp().getTime()));
        assertTrue(errors.toString(), errors.indexOf("before any NoteID") >= 0 && errors.indexOf("Note 1 ") >= 0);
    }
}
