/*
 * Turns the tokens of an expression into a type name, a SQL fragment or a plain value. The base
 * methods recognise only constants: a quoted string, a yyyyMMdd_HHmmss datetime, an integer ending
 * in S, a number, and (for getType and getSQL) a token that IMTypeos.getRealValue maps. For
 * anything else they return null, and subclasses take that null as the cue to resolve the token as
 * a field variable in their own source. getActualValues and getActualValue read field values from
 * the database, using the subclass's getValue to find the row's ID.
 */
package mellevex.expression;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.types.IMType;
import mellevex.types.date.IMTypeDA_TM;
import mellevex.types.enumeration.IMTypeos;

import java.math.BigInteger;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Vector;

public abstract class IMExpressionContext
{
	/**
	 * Used by getSecondsFromCalendar to turn days, hours and minutes into seconds; SECONDSPERDAY
	 * works out to 86400.
	 */
	public static final int SECONDSPERMINUTE = 60;
	public static final int SECONDSPERHOUR = SECONDSPERMINUTE * 60;
	public static final int SECONDSPERDAY = SECONDSPERHOUR * 24;

	/**
	 * Only the length of 15 and the underscore at index 8 are checked, so the digits themselves
	 * are not validated.
	 */
	protected boolean isDateTime(String a_svalue)
	{
		// yyyyMMdd_HHmmss
		return a_svalue.length() == 8+1+6 && a_svalue.charAt(8) == '_';
	}
	protected boolean isString(String a_svalue)
	{
		// A lone quote has length 1 and is rejected, so the callers' substring(1, length-1) never
		// gets a negative range; two quotes give an empty string.
		return a_svalue.length() >= 2 && a_svalue.startsWith("\"") && a_svalue.endsWith("\"");
	}
	/**
	 * For example, "90S" passes and gives 90 in getSQL and getValue. parseInt accepts a sign, so
	 * "-5S" passes too, while "S" alone and values beyond the int range fail and return false.
	 */
	protected boolean isInterval(String a_svalue)
	{
		if (!a_svalue.endsWith("S"))
			return false;
		String stn = a_svalue.substring(0, a_svalue.length()-1);
		int in;
		try
		{
			in = Integer.parseInt(stn);
		}
		catch (NumberFormatException nfe)
		{
			return false;
		}
		return true;
	}
	/**
	 * Returns "string", "datetime", "interval" or "number", or null when the token is empty or not
	 * a constant; subclasses rely on that null to treat the token as a variable.
	 */
	public String getType(String pvariableName) throws IMException
	{
		String str = pvariableName.trim();
		if (str.length() == 0)
			return null;
		if (isString(str))
		{
			return "string";
		}
		if (isDateTime(str))
		{
			return "datetime";
		}
		if (isInterval(str))
		{
			return "interval";
		}
		// A token that IMTypeos.getRealValue maps counts as a string constant, and getSQL quotes
		// the mapped value instead of the token.
		String realvalue = IMTypeos.getRealValue(str);
		if (realvalue != null)
			return "string";

		//numerical value
		try
		{
			// Float.parseFloat also accepts forms such as "1e3", "NaN" or a trailing f or d, so
			// these count as numbers too.
			float f = Float.parseFloat(str);
		}
		catch (NumberFormatException nfe)
		{
			//not a number
			return null;
		}
		return "number";
	}
	/**
	 * Unlike getType, an empty token gives "" rather than null here; null still means the token is
	 * not a constant.
	 */
	public String getSQL(String pvariableName) throws IMException
	{
		String sql;
		String str = pvariableName.trim();
		if (str.length() == 0)
			return "";
		if (isString(str))
		{
			str = str.substring(1, str.length()-1);
			// Example: the quoted token "it's" becomes 'it''s', and any backslash is doubled as
			// well.
			sql = "\'" + escapeSqlLiteral(str) + "\'";
			return sql;
		}
		if (isDateTime(str))
		{
			sql = "'" + escapeSqlLiteral(str) + "'";
			// The datetime is quoted as a literal first and then handed to
			// IMTypeDA_TM.getMySQLClause for wrapping.
			sql = IMTypeDA_TM.getMySQLClause(sql);
			return sql;
		}
		if (isInterval(str))
		{
			str = str.substring(0, str.length()-1);
			// An interval goes into SQL as the bare integer, so 90S becomes 90.
			sql = str;
			return sql;
		}
		String realvalue = IMTypeos.getRealValue(str);
		if (realvalue != null)
		{
			sql = "'" + escapeSqlLiteral(realvalue) + "'";
			return sql;
		}
		//for numeric values
		try
		{
			float f = Float.parseFloat(str);
		}
		catch (NumberFormatException nfe)
		{
			//str not a numberic value
			return null;
		}
		// A number is returned exactly as typed, without reformatting.
		return str;
	}
	private static String escapeSqlLiteral(String s)
	{
		return s.replace("\\", "\\\\").replace("'", "''");
	}
	/**
	 * Returns the bare constant: strings without quotes, datetimes unchanged, intervals without
	 * the S, and numbers as typed. IMTypeos is not consulted here, so a mapped token gives null
	 * and a subclass resolves it as a variable.
	 */
	public String getValue(String pvariableName) throws IMException
	{
		String str = pvariableName.trim();
		if (str.length() == 0)
			return "";
		if (isString(str))
		{
			return str.substring(1, str.length()-1);
		}
		if (isDateTime(str))
		{
			return str;
		}
		if (isInterval(str))
		{
			return str.substring(0, str.length()-1);
		}
		//for numeric values
		try
		{
			float f = Float.parseFloat(str);
		}
		catch (NumberFormatException nfe)
		{
			//str not a numberic value
			return null;
		}
		return str;
	}

	public String getAggregateInnerSelectTail(String source, String condition)
	throws IMException
	{
		// IMExpressionContextLayout overrides this method; the CDS, DBLDS and Result contexts
		// inherit this failure.
		throw new IMException("This method has not been implemented for " + getClass().getName());
	}

	public String getLayoutType() throws IMException
	{
		// null means no layout type; the subclasses return the layout type of their source.
		return null;
	}

	/**
	 * Counts days as year*365 plus the leap days of earlier years (every fourth year, minus
	 * centuries, plus every fourth century) plus DAY_OF_YEAR, converts them to seconds and adds
	 * the time of day. Example: year 1, day 1, 01:02:03 gives 365+0+1 = 366 days, and 366*86400 +
	 * 3600 + 120 + 3 = 31626123. The difference of two results is the seconds between them.
	 * BigInteger is used because days times 86400 outgrows an int for modern years.
	 */
	public static BigInteger getSecondsFromCalendar(GregorianCalendar pgc)
	{
		int year = pgc.get(Calendar.YEAR);
		int days = year*365 + (year-1)/4 - (year-1)/100 + (year-1)/400;
		days += pgc.get(Calendar.DAY_OF_YEAR);
		return
		(
		new BigInteger("" + days).multiply(new BigInteger("" + SECONDSPERDAY))
		.add(new BigInteger("" + (pgc.get(Calendar.HOUR_OF_DAY)*SECONDSPERHOUR)))
		.add(new BigInteger("" + (pgc.get(Calendar.MINUTE)*SECONDSPERMINUTE)))
		.add(new BigInteger("" + pgc.get(Calendar.SECOND)))
		);
	}

    //get actual values for silbings; real values shall depend on concrete context
    public String[] getActualValues(String field_name)
	throws IMException, SQLException
	{
		// get id field for the field
		String stable_name = IMBaseFieldManager.staticGetTableNames(field_name).iterator().next();
		// Only the first table name and that table's first ID field are used.
		String ids = IMBaseFieldManager.staticGetIDField(stable_name).get(0);
		// The ID value comes from the subclass context, such as the current row of its data
		// source; IMExpressionContextLayout throws here because it resolves no variables.
		String id_value = getValue(ids); // get value from current context
        //get filter clause
		String filter = IMBaseFieldManager.DEFAULTFIELDMANAGER.getFilterAndClause(
				id_value,
				ids
			).substring(4);

		// The filter clause above loses its first four characters so it can follow where directly;
		// likewise, substring(1) below drops the expression's leading character.
		String sqlExp = IMBaseFieldManager.staticGetSqlExpression(field_name); // like, "," + a.BodyPart
		// The column is aliased to the field's db name so IMType.getValueFromRS can read it back
		// by that name.
		String slcl = "select " + sqlExp.substring(1) + " as " + IMBaseFieldManager.staticGetDbName(field_name);
		String sql = slcl + " from " + stable_name + " where " + filter;

		Statement st = IMEnv.getDB().createStatement();
		try
		{
			ResultSet rs = st.executeQuery(sql);
			// Values keep the order of the result set; no rows give an empty array.
			List valueList = new Vector();
			while(rs.next())
	            valueList.add(IMType.getValueFromRS(rs, IMBaseFieldManager.staticGetDbName(field_name)));
			return (String [])valueList.toArray(new String[valueList.size()]);
		}
		finally
		{
			// closing the statement closes its result set too
			st.close();
		}
	}

    public String getActualValue(String field_name)
	throws IMException, SQLException
	{
		// Joins all values with a backslash.
		return getActualValue(field_name, "\\");
	}

    public String getActualValue(String field_name, String prefix)
	throws IMException, SQLException
	{
		String[] values = getActualValues(field_name);
		StringBuilder sb = new StringBuilder();
		for(int i=0; i<values.length; i++)
            sb.append(prefix + values[i]);
		// Each value is prefixed and then the first prefix is cut off. Example: values A and B
		// with prefix \ build \A\B and return A\B; no values give an empty string.
		return (sb.length() > 0) ? sb.substring(prefix.length()).toString(): sb.toString();
	}
}
