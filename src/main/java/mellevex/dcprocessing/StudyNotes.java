package mellevex.dcprocessing;

import com.erad.rmisubstitute.RMIContext;
import com.erad.rmisubstitute.RMIException;

import mellevex.dotcom.DotcomConfig;
import mellevex.exception.IMException;
import mellevex.http.RMISubstitute;
import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;
import mellevex.util.RunCommandResult;
import mellevex.util.StoreState;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;


/**
 * Handles operations on the study notes.
 */
public class StudyNotes
{
    /**
     * Used to prevent parallel access to the printNotes, addNote, delNote.
     */
    private static Object MUTEX = "" + System.currentTimeMillis();

    /**
     * Parse the output of the tool and returns the list of notes.
     * @param input the standard output of the tool
     * @param error the error buffer that might be filled in case of a parse error.
     */
    static Vector<Note> readNotes (BufferedReader input,
            StringBuilder error)
        throws IOException
    {
        // Fields accumulate in the helper until the next "NoteID=" line or the end of input, so
        // each note is built only once all its lines are read. Unknown lines are ignored, a
        // repeated key keeps its last value, and the text is a single line.
        Vector<Note> ret = new Vector<Note>();
        String line = null;
        NoteHelper helper = new NoteHelper (error);
        while (null != (line = input.readLine())) {
            if (line.startsWith ("NoteID=")) {
                // a new note starts here
                Note note = helper.createNote();
                if (note != null)
                    ret.add(note);

                helper.noteID = line.substring ("NoteID=".length());

            } else if (line.startsWith ("UserID=")) {
                helper.userID = line.substring ("UserID=".length());

            } else if (line.startsWith ("UserName=")) {
                helper.userName =  line.substring ("UserName=".length());

            } else if (line.startsWith ("Date=")) {
                helper.date = line.substring ("Date=".length());

            } else if (line.startsWith ("Time=")) {
                helper.time = line.substring ("Time=".length());

            } else if (line.startsWith ("Text=")) {
                helper.text = line.substring ("Text=".length());

            }
        } // end while

        // The last note has no following "NoteID=" line and is built here.
        Note note = helper.createNote();
        if (note != null)
            ret.add(note);


        return ret;
    }

    /**
     * Redirected method to return the notes of a study by running the printNotes tool.
     * It will parse the output of the tool using readNotes().
     * @param rmiContext handle to RMI context
     * @param study the study to get notes from
     * @param targetDevice the device where the notes are read
     * @return the notes of the study or null in case of an error
     * @throws IMException if the other device cannot be located. SQLException, IOException,
     * ClassNotFoundException and RMIException can be thrown.
     */
    public static Vector<Note> getNotes (RMIContext rmiContext,
            String study,
            String targetDevice)
        throws IMException, SQLException, IOException, ClassNotFoundException, RMIException
    {
        Vector<Note> notes = null;
        // The tool runs only when targetDevice is this dotcom. Any other device is reached through
        // the route configured toward it, and a missing route throws instead of returning null.
        if (!DotcomConfig.selfId().equals (targetDevice)) {
            // contact the other dot com
            DotcomConfig config = DotcomConfig.getConfig();
            String host = config.getServerNameTowards (targetDevice);
            if (host == null)
                throw new IMException ("Route could not be detected to " + targetDevice);

            // The result from the other dotcom is cast unchecked to the note vector.
            notes = (Vector<Note>) RMISubstitute.redirectCall (rmiContext,
                    host,
                    new Object [] { study, targetDevice });
        } else {
            // local, collect the notes by running the tool
            notes = doGetNotes (study);
        }

        return notes;
    }

    /**
     * Helper routine to run the process and get the notes.
     * Routine is synchronized with addNote, delNote.
     * @param study the study
     * @return the notes of the study or null
     */
    private static Vector<Note> doGetNotes (String study)
    {
        // Java monitors are reentrant, so deleteNote and doAddNote can call this method while
        // already holding MUTEX.
        synchronized (MUTEX) {
            StringBuilder errors = new StringBuilder();
            Vector<Note> ret = new Vector<Note>();
            Vector<String> params = new Vector<String>();
            params.add (IMEnvBase.getEnv ("SR_HOME") + "/bin/printNotes");

            params.add ("-p");
            params.add ("-s");
            params.add (study);

            Process proc = null;
            try {
                // The tool's stderr is read on its own thread while stdout is read to end of
                // stream, so neither pipe fills up; the exit code is collected after both.
                proc = Runtime.getRuntime().exec (params.toArray (new String [0]), null);

                // collect error stream data (if any)
                String stderr = null;
                StringBuilder sb = new StringBuilder();
                InputStream is = proc.getErrorStream();
                Thread errReader = new Thread (() -> {
                    // read the error stream in chunks
                    int ch = 0;
                    byte array[] = new byte [1024];
                    try {
                        while (-1 != (ch = is.read (array))) {
                            sb.append (new String (array, 0, ch));
                        }
                    } catch (IOException ignore) {}
                });
                errReader.start();

                BufferedReader br = new BufferedReader (new InputStreamReader (proc.getInputStream()));
                ret = readNotes (br, errors);
                br.close();
                errReader.join();

                is.close();
                // set the output
                if (sb.length() > 0)
                    stderr = sb.toString();
                
                int ret2 = proc.waitFor();
                
                // Exit code 2 is logged as warnings and the parsed notes are still returned. Any
                // other non-zero code discards them and returns null.
                if (ret2 == 2)
                {
                    Helper.ERRORLOG ("getStudyNotes", "printNotes returned warnings for study: " + study + " [" + Helper.URLEncode (stderr) + "]");
                }
                else if (ret2 != 0) {
                    Helper.ERRORLOG ("getStudyNotes", "printNotes returned error for study: " + study + " [" + Helper.URLEncode (stderr) + "]");
                    return null;
                }

                // log what's parsed
                if (errors.length() > 0)
                    Helper.ERRORLOG ("getStudyNotes", "Errors during parsing the output of printNotes returned for study: " + study + " [" + errors.toString() + "]");
            } catch (IOException ex) {
                Helper.ERRORLOG ("getStudyNotes", "EXCEPTION: " + Helper.throwable2String (ex));
                return null;
            } catch (InterruptedException ex) {
                Helper.ERRORLOG ("getStudyNotes", "EXCEPTION: " + Helper.throwable2String (ex));
                return null;
            } finally {
                // also closes the tool's streams
                if (proc != null)
                    proc.destroy();
            }

            // Parse errors are only logged; the notes parsed so far are returned.
            return ret;
        }
    }

    /**
     * Helper (local dot com) routine to return the notes of a study.
     * @param study the study to get notes from
     * @return the notes of the study or null in case of an error
     * @throws IMException SQLException, IOException, ClassNotFoundException and RMIException
     * can also be thrown.
     */
    public static Vector<Note> getNotes (String study)
        throws IMException, SQLException, IOException, ClassNotFoundException, RMIException
    {
        // Reads go to the study's owner device, which may be another dotcom.
        return getNotes (null, study, getOwnerDevice (study));
    }

    /**
     * Helper (local dot com) routine to return a study note leveraging the routine
     * to get all study notes.
     * @param study the study to get a note from
     * @param noteID the id of the note
     * @return the note or null if it is not found or the notes could not be read
     * @throws IMException SQLException, IOException, ClassNotFoundException and RMIException
     * can also be thrown.
     */
    public static Note getNote (String study, String noteID)
        throws IMException, SQLException, IOException, ClassNotFoundException, RMIException
    {
        Vector<Note> notes = getNotes (study);
        if (notes == null)
            return null;
        for (Note n : notes) {
            if (n.m_id.equals (noteID))
                return n;
        }

        return null;
    }

    /**
     * Get the owner device of a study
     * @param study the study
     * @return the owner device
     * @throws IMException
     */
    public static String getOwnerDevice (String study)
        throws IMException
    {
        StoreState st = new StoreState (study);
        st.load();
        // The owner defaults to this dotcom when the study state has no OwnerDevice attribute.
        return st.getAttribute ("OwnerDevice", DotcomConfig.selfId());
    }

    /**
     * Redirected routine to delete a note from the study. It runs the tool in order to achieve deletion.
     * It honors the existing dotcom configuration.
     * @param rmiContext handle to RMI context
     * @param study the study to be modified
     * @param targetDevice the device where this operation should be done (the study will be fetched from the
     * other dotcom if neccessary)
     * @param noteID the id of the note to be deleted
     * @param userID the user deleting the note
     * @return Boolean true if the note has been deleted successfully.
     * @throws IMException  SQLException, IOException, ClassNotFoundException and RMIException
     * can also be thrown.
     */
    public static Boolean deleteNote (RMIContext rmiContext,
            String study,
            String targetDevice,
            String noteID,
            String userID)
        throws IMException, SQLException, IOException, ClassNotFoundException, RMIException
    {
        // The remote branch replaces this value with the redirected result.
        Boolean deleted = false;
        if (!DotcomConfig.selfId().equals (targetDevice)) {
            // contact the other dot com
            DotcomConfig config = DotcomConfig.getConfig();
            String host = config.getServerNameTowards (targetDevice);
            if (host == null)
                throw new IMException ("Route could not be detected to " + targetDevice);

            // The redirected call receives study, targetDevice, noteID and userID in this order.
            deleted = (Boolean) RMISubstitute.redirectCall (rmiContext,
                host,
                new Object [] { study, targetDevice, noteID, userID });
        } else {
            synchronized (MUTEX) {
                Vector<Note> before = doGetNotes (study);
                if (before == null)
                    return false;
                // The count is taken under the same lock as the delete, so no other add or delete
                // in this JVM changes it in between.
                int originalNoteCount = before.size();

                // run the delete tasks
                Vector<String> progArray = new Vector();
                progArray.add (IMEnvBase.getEnv ("SR_HOME") + "/bin/delNote");
                progArray.add ("-l");
                progArray.add (userID);

                progArray.add ("-i");
                progArray.add (noteID);

                progArray.add ("-s");
                progArray.add (study);

                RunCommandResult result = Helper.runCommandEx (progArray.toArray (new String[progArray.size()]), null);
                // Only exit code 0 counts as deleted; other codes are logged and false is
                // returned.
                if (result.getExitCode() == 0)
                    deleted = true;
                else
                    Helper.ERRORLOG ("delStudyNote", "Error deleting note " + noteID + " from study " + study + "[" + result.getError() + "]");

                // check if delete was successful or not
                if (deleted == true) {
                    // we need to assure that the note is deleted
                    // give at most 3 seconds for the deletion
                    long limit = System.currentTimeMillis() + 3000;
                    // Busy-polls printNotes, holding MUTEX, until the note count changes, a read
                    // fails or 3000 ms pass; a timeout still returns true. Example: with 4 notes
                    // before, it loops until a read shows a count other than 4.
                    Vector<Note> after;
                    while ((after = doGetNotes (study)) != null && (originalNoteCount == after.size()) && System.currentTimeMillis() < limit)
                        ;
                }
            }
        }

        return deleted;
    }

    /**
     * Helper (local dot com) routine to delete a note from the study
     * @param study the study to be modified
     * @param noteID the id of the note to be deleted
     * @param userID the user deleting the note
     * @return true if the note has been deleted successfully.
     * @throws IMException SQLException, IOException, ClassNotFoundException and RMIException
     * can also be thrown.
     */
    public static boolean deleteNote (String study, String noteID, String userID)
        throws IMException, SQLException, IOException, ClassNotFoundException, RMIException
    {
        return deleteNote (null, study, getOwnerDevice (study), noteID, userID);
    }

    /**
     * Redirected routine to add a new note to the study. It runs the tool in order to achieve addition.
     * It honors the existing dotcom configuration.
     * @param rmiContext handle to RMI context
     * @param study the study to be modified
     * @param targetDevice the device where this operation should be done (the study will be fetched from the
     * other dotcom if neccessary)
     * @param userID the user adding the note
     * @param strText the text of the note.
     * @return null in case of an error, otherwise the new note id is returned. empty newID means that
     * although the call to the "tool" did not result in an error, it failed to extract the noteID of the
     * added note.
     * @throws IMException SQLException, IOException, ClassNotFoundException and RMIException
     * can also be thrown.
     */
    public static String addNote (RMIContext rmiContext,
            String study,
            String targetDevice,
            String userID,
            String strText)
        throws SQLException, IMException, IOException, ClassNotFoundException, RMIException
    {
        String noteID = null;
        if (!DotcomConfig.selfId().equals (targetDevice)) {
            // contact the other dot com
            DotcomConfig config = DotcomConfig.getConfig();
            String host = config.getServerNameTowards (targetDevice);
            if (host == null)
                throw new IMException ("Route could not be detected to " + targetDevice);

            noteID = (String) RMISubstitute.redirectCall (rmiContext,
                host,
                new Object [] { study, targetDevice, userID, strText });
        } else {
            // create a temporary file
            File temp = File.createTempFile ("note", ".txt", new File (IMEnvBase.getEnv ("TMP")));
            try {
                Helper.writeTextFile (temp.getAbsolutePath(), strText);

                noteID = doAddNote (study, userID, temp);
            } finally {
                temp.delete();
            }
        }

        return noteID;
    }

    /**
     * Helper (local dot com) routine to add a new note to the study
     * @param study the study to be modified
     * @param userID the user adding the note
     * @param strText the text of the note.
     * @return null in case of an error, otherwise the new note id is returned. empty newID means that
     * although the call to the "tool" did not result in an error, it failed to extract the noteID of the
     * added note.
     * @throws IMException SQLException, IOException, ClassNotFoundException and RMIException
     * can also be thrown.
     */
    public static String addNote (String study, String userID, String strText)
        throws IMException, SQLException, IOException, ClassNotFoundException, RMIException
    {
        return addNote (null, study, getOwnerDevice (study), userID, strText);
    }

    /**
     * Adds a new note to the study, taking the text of the note from a file.
     * @param study the study to be modified
     * @param userID the user adding the note
     * @param notesFile the temporary file holding the note.
     * @return null in case of an error, otherwise the new note id is returned
     * @throws IMException SQLException, IOException, ClassNotFoundException and RMIException
     * can also be thrown.
     */
    public static String addNote (String study, String userID, File notesFile)
        throws IMException, SQLException, IOException, ClassNotFoundException, RMIException
    {
        String ownerDevice = getOwnerDevice (study);
        // A local owner runs the tool on the given file directly. For a remote owner the file is
        // read into a string, because only the text travels with the redirected call.
        if (DotcomConfig.selfId().equals (ownerDevice))
            return doAddNote (study, userID, notesFile);

            // string version (cannot use my helper function)
        return addNote (null, study, ownerDevice, userID, Helper.readTextFile (notesFile.getAbsolutePath()));
    }

    /**
     * Helper routine to add note to the study. The routine is synchronized with the getNotes
     * and deleteNotes routines.
     * @param study the study to be modified
     * @param userID the user adding the note
     * @param notesFile the temporary file holding the note.
     * @return null in case of an error, otherwise the new note id is returned. empty newID means that
     * although the call to the "tool" did not result in an error, it failed to extract the noteID of the
     * added note.
     */
    private static String doAddNote (String study, String userID, File notesFile)
    {
        // The whole add, including both note counts, runs under MUTEX, so local adds and deletes
        // cannot change the count in between.
        synchronized (MUTEX) {
            // see how many notes are registered
            Vector<Note> before = doGetNotes (study);
            if (before == null)
                return null;
            int originalNoteCount = before.size();
            String userNames = Helper.getUserName (userID);

            String ret = null;
            // run the add tasks
            Vector<String> progArray = new Vector();
            progArray.add (IMEnvBase.getEnv ("SR_HOME") + "/bin/addNote");
            progArray.add ("-u");
            progArray.add (userID);
            progArray.add ("-l");
            // userID is passed as both -u and -l.
            progArray.add (userID);

            // -U is added only when a user name is found for userID.
            if (userNames != null) {
                progArray.add ("-U");
                progArray.add (userNames);
            }

            progArray.add ("-s");
            progArray.add (study);

            progArray.add ("-f");
            progArray.add (notesFile.getAbsolutePath());

            RunCommandResult result = Helper.runCommandEx (progArray.toArray (new String[progArray.size()]), null);
            // Only exit code 0 counts as success.
            if (result.getExitCode() == 0) 
            {
                // give at most 3 seconds for the note to show up
                long limit = System.currentTimeMillis() + 3000;
                // Polls up to 3000 ms, holding MUTEX, so a reader after this method usually sees
                // the new note. A timeout or a failed read does not change the result.
                Vector<Note> after;
                while ((after = doGetNotes (study)) != null && (originalNoteCount == after.size()) && System.currentTimeMillis() < limit)
                    ;

                // Output "ID: 17" gives "17" after trim. Output without the prefix gives "",
                // meaning the note was added but its id is unknown.
                if (result.getOutput().startsWith ("ID:"))
                    ret = result.getOutput().substring (3).trim();
                else
                    ret = "";
            } else {
                // ret stays null, which callers read as failure.
                Helper.ERRORLOG ("addStudyNote", "Error adding note to study " + study + "[" + result.getError() + "]");
            }

            return ret;
        }
    }

    /**
     * A note of a study as the printNotes tool prints it. It crosses dotcoms in redirected calls.
     */
    public static class Note implements Serializable
    {
        private static final long serialVersionUID = 1L;

        String m_id;
        String m_userId;
        String m_userName;
        String m_text;
        Date m_timestamp;

        Note (String id, String userId, String userName, String text, Date timestamp)
        {
            m_id = id;
            m_userId = userId;
            m_userName = userName;
            m_text = text;
            m_timestamp = timestamp;
        }

        public String getId()
        {
            return m_id;
        }

        public String getUserId()
        {
            return m_userId;
        }

        public String getUserName()
        {
            return m_userName;
        }

        public String getText()
        {
            return m_text;
        }

        public Date getTimestamp()
        {
            return m_timestamp;
        }
    }

    /**
     * Collects the fields of one note while readNotes reads its lines.
     */
    static class NoteHelper
    {
        String noteID;
        String userID;
        String userName;
        String date;
        String time;
        String text;
        private StringBuilder m_error;

        NoteHelper (StringBuilder error)
        {
            m_error = error;
        }

        /**
         * Builds the note from the fields collected so far and clears them.
         * @return the note, or null when no note was started or its fields are wrong (the reason is
         * added to the error buffer).
         */
        Note createNote()
        {
            Note note = null;
            if (noteID != null) {
                Calendar cal = Helper.getCalendarFromDate (date + "_" + (time == null ? "000000" : time));
                if (userID == null || cal == null)
                    m_error.append ("Note " + noteID + " has no user or a bad date/time [" + date + " " + time + "]. ");
                else
                    note = new Note (noteID, userID, userName == null ? "" : userName, text == null ? "" : text, cal.getTime());
            } else if (userID != null || date != null || text != null) {
                m_error.append ("Note lines found before any NoteID line. ");
            }
            noteID = userID = userName = date = time = text = null;
            return note;
        }
    }
}
