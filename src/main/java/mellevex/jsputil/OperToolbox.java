package mellevex.jsputil;

import com.erad.rmisubstitute.param.CheckedStudies;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;
import mellevex.util.RunCommandResult;

import java.io.File;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Helpers of the operator pages: forwarding and sizes.
 */
public class OperToolbox
{
    /**
     * Sorts the studies into those that can be forwarded from this hub, the ones of its study
     * table with objects, and those that can't, with the reason.
     */
    public static CheckedStudies getForwardableStudies(String[] studies) throws SQLException
    {
        CheckedStudies cs = new CheckedStudies();
        PreparedStatement ps = IMEnv.getDB().prepareStatement("select MAINST, (select count(*) from " + IMEnvBase.getEnv("OBJECTTBL")
            + " o where o.STYIUID=s.STYIUID) from " + IMEnvBase.getEnv("STUDYTBL") + " s where STYIUID=?");
        try
        {
            for (String study : studies)
            {
                ps.setString(1, study);
                ResultSet rs = ps.executeQuery();
                if (!rs.next())
                    cs.m_failed.put(study, "unknown study");
                else if (rs.getInt(1) < 0)
                    cs.m_failed.put(study, "order without objects");
                else if (rs.getInt(2) == 0)
                    cs.m_failed.put(study, "no objects");
                else
                    cs.m_passed.add(study);
                rs.close();
            }
        }
        finally
        {
            ps.close();
        }
        return cs;
    }

    /**
     * The size of an object once its pixel data are decompressed: rows x columns x samples x
     * bytes per sample x frames, as dcmdump reads them; the file's length for an object without
     * pixel data.
     */
    public static long getUncompressedSize(String filename) throws IOException
    {
        RunCommandResult r = Helper.runCommandEx(new String[] { IMEnvBase.getEnv("DCMTK_HOME") + "/bin/dcmdump", "-q",
            "+P", "0028,0010", "+P", "0028,0011", "+P", "0028,0002", "+P", "0028,0100", "+P", "0028,0008", filename }, null);
        if (r.getExitCode() != 0)
            throw new IOException("dcmdump " + filename + ": " + r.getError());
        long rows = 0, cols = 0, spp = 1, bits = 8, frames = 1;
        for (String line : r.getOutput().split("\n"))
        {
            String[] f = line.trim().split("\\s+");
            if (f.length < 3)
                continue;
            long v = Long.parseLong(f[2].replace("[", "").replace("]", "").trim());
            switch (f[0])
            {
            case "(0028,0010)": rows = v; break;
            case "(0028,0011)": cols = v; break;
            case "(0028,0002)": spp = v; break;
            case "(0028,0100)": bits = v; break;
            case "(0028,0008)": frames = v; break;
            }
        }
        return rows * cols == 0 ? new File(filename).length() : rows * cols * spp * ((bits + 7) / 8) * frames;
    }

    /**
     * Checks that a forward device is known and answers a DICOM echo (dcmtk's echoscu to its
     * AE title, host and port); throws an IMException that tells why when not.
     */
    public static void checkforwardHost(String deviceId) throws IMException, SQLException, IOException
    {
        PreparedStatement ps = IMEnv.getDB().prepareStatement("select AETITLE, HOST, PORT from " + IMEnvBase.getEnv("TARGETTBL") + " where ID=?");
        String ae, host, port;
        try
        {
            ps.setString(1, deviceId);
            ResultSet rs = ps.executeQuery();
            if (!rs.next())
                throw new IMException("Unknown forward device: " + deviceId);
            ae = rs.getString(1);
            host = rs.getString(2);
            port = rs.getString(3);
        }
        finally
        {
            ps.close();
        }
        RunCommandResult r = Helper.runCommandEx(new String[] { IMEnvBase.getEnv("DCMTK_HOME") + "/bin/echoscu", "-to", "10",
            "-aec", ae == null ? deviceId : ae, host, port }, null);
        if (r.getExitCode() != 0)
            throw new IMException("Forward device " + deviceId + " (" + host + ":" + port + ") does not answer: " + r.getError().trim());
    }
}
