package mellevex.imtables;

import mellevex.types.IMType;
import mellevex.types.date.IMTypeDA_TM;
import mellevex.types.date.IMTypeDate;
import mellevex.types.date.IMTypeTM;
import mellevex.types.string.IMTypePN;
import mellevex.imsession.IMEnv;
import mellevex.util.Helper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;

/**
 * The field manager of the pages: the field metadata of IMBaseFieldManager, with the values of
 * the fields shown for the reader and the filter clauses of the listings over its tables.
 */
public class IMFieldManager extends IMBaseFieldManager
{
	/**
	 * The archives an archive listing holds: only the old-style archive table, only the
	 * enterprise archives' studies, the query/retrieve devices, the enterprise archives and the
	 * archive servers, all of them, or those that retrieve by themselves.
	 */
	public enum MODE { OLD_STYLE_ONLY, ENTERPRISE_ONLY, QR_ARCHIVES, EP_ARCHIVES, ALL_ARCHIVES, AUTORETRIEVES }

	/**
	 * Who asks for a listing: a user of this hub, or another hub.
	 */
	public enum ISSUER { LOCAL, REMOTE }

	public static final IMFieldManager DEFAULTFIELDMANAGER = new IMFieldManager();

	// the fields of no table (their values are made by the listing)
	protected String[] m_extraFields = new String[0];

	// 0: a filter of a field that none of the tables holds matches no row; below 0: the filter
	// clause leaves it to the caller
	protected int m_filterMode = 0;

	private String m_fieldsTbl;

	private IMFieldManager()
	{
		super(null);
	}

	/**
	 * @param fieldsTbl the fields table (FIELDSTBL) whose rows describe the fields
	 * @param typesTbl the types table (TYPESTBL) of the enumeration types
	 * @param tables the tables of the fields
	 * @param extraFields fields of none of the tables
	 */
	public IMFieldManager(String fieldsTbl, String typesTbl, String[] tables, String[] extraFields)
	{
		super(tables);
		m_fieldsTbl = fieldsTbl;
		m_extraFields = extraFields;
	}

	/**
	 * The fields of the tables, then the extra fields.
	 */
	public List<String> getFields() throws SQLException
	{
		List<String> fields = new ArrayList<String>();
		PreparedStatement ps = IMEnv.getDB().prepareStatement("select distinct COLID from " + m_fieldsTbl
			+ " where TBLNAME in (" + "?,".repeat(m_tables.length) + "'') order by COLID");
		try
		{
			for (int i = 0; i < m_tables.length; i++)
				ps.setString(i + 1, m_tables[i]);
			ResultSet rs = ps.executeQuery();
			while (rs.next())
				fields.add(rs.getString(1));
		}
		finally
		{
			ps.close();
		}
		fields.addAll(Arrays.asList(m_extraFields));
		return fields;
	}

	/**
	 * Whether a listing may be sorted by the field: by each field of the tables and each extra
	 * field; a subclass leaves out those whose order is not stable.
	 */
	public boolean isSortable(String name)
	{
		return getTableName(name) != null || Arrays.asList(m_extraFields).contains(name);
	}

	/**
	 * The filter clause of a listing over the tables: " where 1=1", a condition for each filter
	 * (colid=value) of a field of the tables, then " order by" the sorts (a_COLID ascending,
	 * d_COLID descending) of sortable fields of the tables. A value "from:to" is a range (an end
	 * may be left open), "a;b" any of the values, else the value itself; an empty value filters
	 * nothing. On a filter of a field of no table see m_filterMode.
	 */
	public String createFilterClause(Properties props, String[] sorts)
	{
		StringBuilder sb = new StringBuilder(" where 1=1");
		for (String colid : new TreeSet<String>(props.stringPropertyNames()))
		{
			String value = props.getProperty(colid);
			String column = getColumn(colid);
			if (column == null)
			{
				if (m_filterMode >= 0)
					sb.append(" and 1=0");
				continue;
			}
			// a date alone of a date and time (date_time) stands for its whole day
			boolean dateTime = column.startsWith("concat_ws(");
			if (dateTime && value.length() == 8)
				value += ":" + value;
			int i = value.indexOf(':');
			if (i >= 0)
			{
				if (i > 0)
					sb.append(" and " + column + ">=" + quote(value.substring(0, i)));
				if (i < value.length() - 1)
					sb.append(" and " + column + "<=" + quote(value.substring(i + 1) + (dateTime && value.length() - i == 9 ? "_235959" : "")));
			}
			else if (value.length() > 0)
			{
				List<String> values = new ArrayList<String>();
				for (String v : value.split(";"))
					values.add(quote(v));
				sb.append(" and " + column + " in (" + String.join(",", values) + ")");
			}
		}
		List<String> order = new ArrayList<String>();
		for (int i = 0; sorts != null && i < sorts.length; i++)
		{
			String colid = sorts[i].substring(2);
			if (isSortable(colid) && getColumn(colid) != null)
				order.add(getColumn(colid) + (sorts[i].startsWith("d_") ? " desc" : ""));
		}
		if (!order.isEmpty())
			sb.append(" order by " + String.join(",", order));
		return sb.toString();
	}

	/**
	 * The field's column with its table, a datetime of two columns joined as "date_time"; null
	 * for a field of none of the tables.
	 */
	private String getColumn(String colid)
	{
		String table = getTableName(colid);
		if (table == null)
			return null;
		String db = staticGetDbName(colid);
		return db.indexOf(',') < 0 ? table + "." + db : "concat_ws('_'," + table + "." + db.replace(",", "," + table + ".") + ")";
	}

	private static String quote(String v)
	{
		return "'" + v.replace("\\", "\\\\").replace("'", "''") + "'";
	}

	/**
	 * A stored value of the field as HTML for the reader, by the field's type: a date, a time or a
	 * date and time joined by '_' as "2024-01-31 09:30", a person name as it is read, any other
	 * value as it is; null gives "".
	 */
	public String displayText(String value, String colid)
	{
		if (value == null)
			return "";
		IMType type = IMType.getTypeFor(staticGetType(colid));
		String text = value;
		if (type instanceof IMTypeDate)
		{
			int i = value.indexOf('_');
			String date = type instanceof IMTypeTM ? null : i == -1 ? value : value.substring(0, i);
			String time = type instanceof IMTypeTM ? value : i == -1 ? null : value.substring(i + 1);
			text = ((IMTypeDA_TM)IMType.getTypeFor("DA_TM")).displayTextFromTypes(date, time);
		}
		else if (type instanceof IMTypePN)
			text = IMTypePN.displayOrdinaryText(value);
		return Helper.htmlEncode(text);
	}
}
