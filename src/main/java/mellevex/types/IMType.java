package mellevex.types;

import mellevex.exception.IMException;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.types.date.IMTypeDA;
import mellevex.types.date.IMTypeDA_TM;
import mellevex.types.date.IMTypeTM;
import mellevex.types.enumeration.IMTypeos;
import mellevex.types.number.IMTypeNumber;
import mellevex.types.string.IMTypePN;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The type of a field as the fields table names it (DA, TM, DA_TM, NUMBER, PN, os). Fields of
 * other types are plain strings and have no IMType.
 */
public abstract class IMType
{
	/**
	 * The type of the given name, or null for a plain string type.
	 */
	public static IMType getTypeFor(String typeName)
	{
		if ("DA".equals(typeName))
			return new IMTypeDA();
		if ("TM".equals(typeName))
			return new IMTypeTM();
		if ("DA_TM".equals(typeName))
			return new IMTypeDA_TM();
		if ("NUMBER".equals(typeName))
			return new IMTypeNumber();
		if ("PN".equals(typeName))
			return new IMTypePN();
		if ("os".equals(typeName))
			return new IMTypeos();
		return null;
	}

	public static IMType getTypeForColid(String colid) throws IMException
	{
		return getTypeFor(IMBaseFieldManager.staticGetType(colid));
	}

	/**
	 * The stored value of a field from a result row. A db name listing several columns (a datetime
	 * kept as date and time) gives their values joined by '_'; a null column gives null.
	 */
	public static String getValueFromRS(ResultSet rs, String dbName) throws SQLException
	{
		String[] columns = dbName.split(",");
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < columns.length; i++)
		{
			String v = rs.getString(columns[i].trim());
			if (v == null)
				return null;
			if (i > 0)
				sb.append('_');
			sb.append(v);
		}
		return sb.toString();
	}

	/**
	 * The stored form of a value given in one of the forms the type accepts.
	 */
	public abstract String canonize(String value) throws IMException;
}
