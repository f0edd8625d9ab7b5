package mellevex;

import java.sql.PreparedStatement;

import mellevex.imsession.IMEnv;

/**
 * The tests' way to set up rows of the hub's database.
 */
public class TestDB
{
    public static void sql(String sql, Object... args) throws Exception
    {
        PreparedStatement ps = IMEnv.getDB().prepareStatement(sql);
        for (int i = 0; i < args.length; i++)
            ps.setObject(i + 1, args[i]);
        ps.executeUpdate();
        ps.close();
    }
}
