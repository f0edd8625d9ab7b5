package mellevex.util;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;

/**
 * References that holders (a forward, an external store, ...) keep on a study's database entry
 * ("STUDYDB", named by the study) or on an object file ("OBJECTFILE", named study/file), so that
 * it stays while they need it. They are rows of the table REFERENCETBL, a count per holder.
 */
public class ReferenceCounter
{
    public static boolean addReference(String type, String name, String holder)
    {
        return addReference(type, name, holder, 1);
    }

    /**
     * Adds count references of the holder. A reference can be taken only on what exists: the
     * study's row in the study table, the object file under $DATA.
     * @return true if the references have been added
     */
    public static boolean addReference(String type, String name, String holder, int count)
    {
        try
        {
            boolean exists;
            if ("STUDYDB".equals(type))
            {
                PreparedStatement ps = IMEnv.getDB().prepareStatement("select STYIUID from " + IMEnvBase.getEnv("STUDYTBL") + " where STYIUID=?");
                ps.setString(1, name);
                ResultSet rs = ps.executeQuery();
                exists = rs.next();
                ps.close();
            }
            else if ("OBJECTFILE".equals(type))
                exists = new File(RepositoryHandler.getLocation(RepositoryHandler.DATA, name)).isFile();
            else
                exists = false;

            if (!exists)
            {
                Helper.ERRORLOG("ReferenceCounter", "no " + type + " " + name + " to reference for " + holder);
                return false;
            }

            PreparedStatement ps = IMEnv.getDB().prepareStatement("insert into " + IMEnvBase.getEnv("REFERENCETBL")
                    + " (REFTYPE, REFNAME, HOLDER, REFCOUNT) values (?,?,?,?) on duplicate key update REFCOUNT=REFCOUNT+?");
            ps.setString(1, type);
            ps.setString(2, name);
            ps.setString(3, holder);
            ps.setInt(4, count);
            ps.setInt(5, count);
            ps.executeUpdate();
            ps.close();
            return true;
        }
        catch (SQLException e)
        {
            Helper.ERRORLOG("ReferenceCounter", Helper.throwable2String(e));
            return false;
        }
    }

    /**
     * Removes every reference of the holder.
     */
    public static void removeReference(String type, String name, String holder)
    {
        try
        {
            PreparedStatement ps = IMEnv.getDB().prepareStatement("delete from " + IMEnvBase.getEnv("REFERENCETBL")
                    + " where REFTYPE=? and REFNAME=? and HOLDER=?");
            ps.setString(1, type);
            ps.setString(2, name);
            ps.setString(3, holder);
            ps.executeUpdate();
            ps.close();
        }
        catch (SQLException e)
        {
            Helper.ERRORLOG("ReferenceCounter", Helper.throwable2String(e));
        }
    }
}
