package mellevex.types.enumeration;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.types.IMType;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The enumeration "os": named values listed in the types table (TYPE='os', NAME, VALUE). A formula
 * may write the name of a value; it stands for the stored value.
 */
public class IMTypeos extends IMType
{
	public static final String TYPENAME = "os";

	/**
	 * The stored value of the named item, or null when no item has that name.
	 */
	public static String getRealValue(String name) throws IMException
	{
		try
		{
			PreparedStatement ps = IMEnv.getDB().prepareStatement(
				"select VALUE from " + IMEnvBase.getEnv("TYPESTBL") + " where TYPE=? and NAME=?");
			try
			{
				ps.setString(1, TYPENAME);
				ps.setString(2, name);
				ResultSet rs = ps.executeQuery();
				return rs.next() ? rs.getString(1) : null;
			}
			finally
			{
				ps.close();
			}
		}
		catch (SQLException e)
		{
			throw new IMException("Cannot read the types table: " + e.getMessage());
		}
	}

	/**
	 * A name of an item gives its value; a value passes as it is.
	 */
	public String canonize(String value) throws IMException
	{
		String real = getRealValue(value.trim());
		return real != null ? real : value.trim();
	}
}
