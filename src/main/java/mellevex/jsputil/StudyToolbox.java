package mellevex.jsputil;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;
import mellevex.util.RepositoryHandler;
import mellevex.util.RunCommandResult;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;

/**
 * Helpers working on a study's objects.
 */
public class StudyToolbox
{
    /**
     * Tells if an object file is of the kind that a rule names: "report" for the report objects
     * ("SRt." and "PbD." files), "image" for every other object.
     */
    static boolean matchesRule (String filename,
            String rule)
    {
        boolean report = filename.startsWith ("SRt.") || filename.startsWith ("PbD.");
        return ("report".equals (rule) && report) || ("image".equals (rule) && !report);
    }

    /**
     * Collects the objects of a study that the rules select. A rule names a kind of object
     * (matchesRule()); "!kind" leaves that kind out. With only "!" rules every other object is
     * collected.
     * @param study the study
     * @param rules the rules
     * @param objects receives the names of the selected object files
     * @param dir the folder holding the objects, null for the study's folder under $DATA
     */
    public static void collectObjectsByRules (String study,
            Collection<String> rules,
            Collection<String> objects,
            String dir)
    {
        if (dir == null)
            dir = RepositoryHandler.getLocation (RepositoryHandler.DATA, study);

        String [] files = new File (dir).list();
        if (files == null)
            return;

        boolean onlyExclusions = true;
        for (String rule : rules)
            onlyExclusions &= rule.startsWith ("!");

        for (String filename : files)
        {
            if (filename.startsWith (".") || new File (dir, filename).isDirectory())
                continue;

            boolean take = onlyExclusions;
            for (String rule : rules)
            {
                if (rule.startsWith ("!"))
                {
                    if (matchesRule (filename, rule.substring (1)))
                    {
                        take = false;
                        break;
                    }
                }
                else if (matchesRule (filename, rule))
                    take = true;
            }

            if (take)
                objects.add (filename);
        }
    }

    /**
     * Adds the rules that the rules file lacks to it, one a line; the file is created when it
     * is missing. An empty rules file forwards every object.
     * @param filename the rules file
     * @param rules the rules, null to add none
     */
    public static void addRulesToFile (String filename,
            Collection<String> rules)
        throws IOException
    {
        Collection<String> all = new LinkedHashSet<String>();
        File f = new File (filename);
        if (f.exists())
        {
            for (String line : Helper.readTextFile (filename).split ("\n"))
                if (line.trim().length() > 0)
                    all.add (line.trim());
        }

        if (rules != null)
            all.addAll (rules);

        StringBuilder sb = new StringBuilder();
        for (String rule : all)
            sb.append (rule).append ("\n");
        Helper.writeTextFile (filename, sb.toString());
    }

    /**
     * The forward rules as they are shown in the operation log, null for a full forward.
     */
    public static String rules2log (Collection<String> rules)
    {
        if (rules == null)
            return null;
        return String.join (", ", rules);
    }

    /**
     * Writes the study open information SR object (a DICOM Basic Text SR) of a study, made with
     * dcmtk's dump2dcm.
     * @param study the study
     * @param seriesUID the series of the SR, null for a new one
     * @param srObject the file to write
     * @param pbrFile the study's presentation state (PbR) file, if any; it is named in the SR
     * @param text the text of the SR, null for "Study Open Information"
     */
    public static void generateBlueLineSRs (String study,
            String seriesUID,
            File srObject,
            File pbrFile,
            String text)
        throws Exception
    {
        if (seriesUID == null)
            seriesUID = newUID();
        if (text == null)
            text = "Study Open Information";

        StringBuilder dump = new StringBuilder();
        dump.append ("(0008,0016) UI [1.2.840.10008.5.1.4.1.1.88.11]\n");
        dump.append ("(0008,0018) UI [").append (newUID()).append ("]\n");
        dump.append ("(0008,0060) CS [SR]\n");
        dump.append ("(0020,000d) UI [").append (study).append ("]\n");
        dump.append ("(0020,000e) UI [").append (seriesUID).append ("]\n");
        dump.append ("(0040,a040) CS [CONTAINER]\n");
        dump.append ("(0040,a050) CS [SEPARATE]\n");
        dump.append ("(0040,a730) SQ (Sequence with undefined length)\n");
        dump.append (textItem (text));
        if (pbrFile != null)
            dump.append (textItem ("Presentation state: " + pbrFile.getName()));
        dump.append ("(fffe,e0dd) na (SequenceDelimitationItem)\n");

        String dumpFile = IMEnvBase.getEnv ("TMP") + "/" + srObject.getName() + ".dump";
        Helper.writeTextFile (dumpFile, dump.toString());
        srObject.getParentFile().mkdirs();
        try
        {
            RunCommandResult r = Helper.runCommandEx (new String[] {
                    IMEnvBase.getEnv ("DCMTK_HOME") + "/bin/dump2dcm", dumpFile, srObject.getPath()
                }, null);
            if (r.getExitCode() != 0)
                throw new IOException ("dump2dcm failed for " + srObject + ": " + r.getError());
        }
        finally
        {
            new File (dumpFile).delete();
        }
    }

    private static String textItem (String text)
    {
        return "(fffe,e000) na (Item with undefined length)\n" +
               "(0040,a010) CS [CONTAINS]\n" +
               "(0040,a040) CS [TEXT]\n" +
               "(0040,a160) UT [" + text + "]\n" +
               "(fffe,e00d) na (ItemDelimitationItem)\n";
    }

    /* a UID of the 2.25 root, made from a random UUID */
    private static String newUID()
    {
        UUID u = UUID.randomUUID();
        BigInteger b = new BigInteger (1, java.nio.ByteBuffer.allocate (16)
                .putLong (u.getMostSignificantBits()).putLong (u.getLeastSignificantBits()).array());
        return "2.25." + b;
    }

    /**
     * The study whose data a study uses: the source of a shortcut, else the study itself.
     */
    public static String getSourceStudyDB (String study)
        throws IMException, SQLException
    {
        PreparedStatement ps = IMEnv.getDB().prepareStatement ("select SRCSTUDY from " + IMEnvBase.getEnv ("STUDYTBL") + " where STYIUID=?");
        try
        {
            ps.setString (1, study);
            ResultSet rs = ps.executeQuery();
            if (!rs.next())
                throw new IMException ("Unknown study: " + study);
            String src = rs.getString (1);
            return src == null || src.length() == 0 ? study : src;
        }
        finally
        {
            ps.close();
        }
    }

    /**
     * An order is a study row without objects yet: its MAINST is below zero.
     */
    public static boolean isOrder (String study)
        throws SQLException
    {
        PreparedStatement ps = IMEnv.getDB().prepareStatement ("select MAINST from " + IMEnvBase.getEnv ("STUDYTBL") + " where STYIUID=?");
        try
        {
            ps.setString (1, study);
            ResultSet rs = ps.executeQuery();
            return rs.next() && rs.getInt (1) < 0;
        }
        finally
        {
            ps.close();
        }
    }

    /**
     * Deletes studies of this hub. With rules (e.g. "!report") only the objects of the object
     * table that they select go, files and rows, and the study stays; without, the study goes whole: its objects, its row
     * and its folder, and unless deleteOnly its shortcuts with it. regroup has no use on a hub
     * that holds the studies itself.
     * @param studies the studies
     * @param user who deletes them, for the log
     */
    public static void deleteStudies (String[] studies,
            String user,
            boolean deleteOnly,
            List<String> rules,
            boolean regroup)
        throws SQLException
    {
        String objTbl = IMEnvBase.getEnv ("OBJECTTBL");
        String styTbl = IMEnvBase.getEnv ("STUDYTBL");
        for (String study : studies)
        {
            if (rules != null && !rules.isEmpty())
            {
                List<String> objects = new ArrayList<String>();
                collectObjectsByRules (study, rules, objects, null);
                PreparedStatement ps = IMEnv.getDB().prepareStatement ("delete from " + objTbl + " where STYIUID=? and FNAME=?");
                int n = 0;
                for (String obj : objects)
                {
                    // only the files of the study's objects, not its other files (storestate.rec)
                    ps.setString (1, study);
                    ps.setString (2, obj);
                    if (ps.executeUpdate() > 0)
                    {
                        new File (RepositoryHandler.getLocation (RepositoryHandler.DATA, study), obj).delete();
                        ++n;
                    }
                }
                ps.close();
                Helper.INFOLOG ("deleteStudies: " + n + " objects of " + study + " deleted by " + user);
                continue;
            }

            List<String> gone = new ArrayList<String>();
            gone.add (study);
            PreparedStatement ps = IMEnv.getDB().prepareStatement ("select STYIUID from " + styTbl + " where SRCSTUDY=? and STYIUID!=SRCSTUDY");
            ps.setString (1, study);
            ResultSet rs = ps.executeQuery();
            while (!deleteOnly && rs.next())
                gone.add (rs.getString (1));
            ps.close();

            for (String s : gone)
            {
                for (String tbl : new String[] { objTbl, styTbl })
                {
                    ps = IMEnv.getDB().prepareStatement ("delete from " + tbl + " where STYIUID=?");
                    ps.setString (1, s);
                    ps.executeUpdate();
                    ps.close();
                }
                // one folder name under $DATA, never $DATA itself or what lies beside it
                if (s.equals (new File (s).getName()) && !s.matches ("\\.{0,2}"))
                    Helper.removeDirectoryRecursively (RepositoryHandler.getLocation (RepositoryHandler.DATA, s));
                Helper.INFOLOG ("deleteStudies: study " + s + " deleted by " + user);
            }
        }
    }
}
