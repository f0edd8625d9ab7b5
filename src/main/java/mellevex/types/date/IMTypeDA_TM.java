package mellevex.types.date;

import mellevex.exception.IMException;

/**
 * A date with a time, stored as yyyyMMdd_HHmmss (in the tables often as a date column and a time
 * column).
 */
public class IMTypeDA_TM extends IMTypeDate
{
	public static final String MYSQL_FORMAT = "'%Y%m%d_%H%i%s'";

	/**
	 * MySQL text that turns the stored form given by sql into a MySQL datetime.
	 */
	public static String getMySQLClause(String sql)
	{
		return " STR_TO_DATE( " + sql + ", " + MYSQL_FORMAT + " ) ";
	}

	/**
	 * MySQL text that turns the MySQL datetime given by sql back into the stored form.
	 */
	public static String convertFromMySQL(String sql)
	{
		return " DATE_FORMAT( " + sql + ", " + MYSQL_FORMAT + " ) ";
	}

	/**
	 * Accepts "Y:M:D", "Y:M:D_h:m:s" or the stored forms; a missing time is midnight.
	 */
	public String canonize(String value) throws IMException
	{
		value = value.trim();
		int i = value.indexOf('_');
		if (i == -1)
			return canonizePart(value, true) + "_000000";
		return canonizePart(value.substring(0, i), true) + "_" + canonizePart(value.substring(i + 1), false);
	}

	/**
	 * A stored date and time for the reader, e.g. 20240131 and 093000 give "2024-01-31 09:30".
	 */
	public String displayTextFromTypes(String date, String time)
	{
		StringBuilder sb = new StringBuilder();
		if (date != null && date.length() == 8)
			sb.append(date.substring(0, 4) + "-" + date.substring(4, 6) + "-" + date.substring(6));
		if (time != null && time.length() >= 4)
			sb.append((sb.length() > 0 ? " " : "") + time.substring(0, 2) + ":" + time.substring(2, 4));
		return sb.toString();
	}
}
