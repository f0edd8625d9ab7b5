package mellevex.imtables;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.tables.FieldManager;
import mellevex.util.Helper;
import mellevex.util.LocalizedMessage;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The field metadata of the fields table (FIELDSTBL): one row per field (a 4-letter colid) and
 * table that holds it, with its column(s) (DBNAME; "date,time" for a datetime kept in two
 * columns), the column type (DBTYPE: INT, FLOAT, VARCHAR, ...), the field type (TYPE, see IMType)
 * and, for a field that ties the table's rows to a record, its place among the table's ID fields
 * (IDORDER). The rows are read once.
 */
public class IMBaseFieldManager extends FieldManager
{
	public static final IMBaseFieldManager DEFAULTFIELDMANAGER = new IMBaseFieldManager(null);

	private static Map<String, List<String>> ms_tables = null;
	private static Map<String, String[]> ms_fields = null;
	private static Map<String, List<String>> ms_ids = null;

	// the tables of this manager; null stands for every table of the fields table
	protected String[] m_tables;

	public IMBaseFieldManager(String[] tables)
	{
		m_tables = tables;
	}

	/**
	 * Reads the fields table unless it was read. A failure is logged and read again next time.
	 */
	private static synchronized void load()
	{
		if (ms_fields != null)
			return;
		Map<String, List<String>> tables = new HashMap<String, List<String>>();
		Map<String, String[]> fields = new HashMap<String, String[]>();
		Map<String, List<String>> ids = new HashMap<String, List<String>>();
		try
		{
			Statement st = IMEnv.getDB().createStatement();
			try
			{
				ResultSet rs = st.executeQuery("select COLID, TBLNAME, DBNAME, DBTYPE, TYPE, IDORDER from "
					+ IMEnvBase.getEnv("FIELDSTBL") + " order by TBLNAME, IDORDER, COLID");
				while (rs.next())
				{
					String colid = rs.getString("COLID");
					String table = rs.getString("TBLNAME");
					if (!tables.containsKey(colid))
						tables.put(colid, new ArrayList<String>());
					tables.get(colid).add(table);
					fields.put(colid, new String[] {rs.getString("DBNAME"), rs.getString("DBTYPE"), rs.getString("TYPE")});
					if (rs.getObject("IDORDER") != null)
					{
						if (!ids.containsKey(table))
							ids.put(table, new ArrayList<String>());
						ids.get(table).add(colid);
					}
				}
			}
			finally
			{
				st.close();
			}
		}
		catch (SQLException e)
		{
			Helper.ERRORLOG("IMBaseFieldManager", "cannot read the fields table: " + e.getMessage());
			return;
		}
		ms_tables = tables;
		ms_ids = ids;
		ms_fields = fields;
	}

	private static String getFieldInfo(String colid, int i)
	{
		load();
		String[] info = ms_fields == null ? null : ms_fields.get(colid);
		return info == null ? null : info[i];
	}

	/**
	 * The tables that hold the field; empty when the field is unknown.
	 */
	public static List<String> staticGetTableNames(String colid)
	{
		load();
		List<String> l = ms_tables == null ? null : ms_tables.get(colid);
		return l == null ? new ArrayList<String>() : l;
	}

	/**
	 * The ID fields of a table, first the one that ties its rows to a record.
	 */
	public static List<String> staticGetIDField(String table)
	{
		load();
		List<String> l = ms_ids == null ? null : ms_ids.get(table);
		return l == null ? new ArrayList<String>() : l;
	}

	/**
	 * The column name(s) of the field, or null when the field is unknown.
	 */
	public static String staticGetDbName(String colid)
	{
		return getFieldInfo(colid, 0);
	}

	public static List<String> staticGetDbName(List<String> colids)
	{
		List<String> l = new ArrayList<String>();
		for (String colid : colids)
			l.add(staticGetDbName(colid));
		return l;
	}

	/**
	 * The field as an item of a select list, with a leading comma, e.g. ",SERNUMBER".
	 */
	public static String staticGetSqlExpression(String colid)
	{
		String db = staticGetDbName(colid);
		return db == null ? null : "," + db;
	}

	public static String staticGetDbType(String colid)
	{
		return getFieldInfo(colid, 1);
	}

	/**
	 * The type name of the field (see IMType.getTypeFor), or null.
	 */
	public static String staticGetType(String colid)
	{
		return getFieldInfo(colid, 2);
	}

	/**
	 * The table of the field: the first of this manager's tables that holds it.
	 */
	public String getTableName(String colid)
	{
		List<String> tables = staticGetTableNames(colid);
		for (String table : m_tables == null ? tables : Arrays.asList(m_tables))
			if (tables.contains(table))
				return table;
		return null;
	}

	/**
	 * " and COLUMN='value'" for a field of one column; the value's quotes and backslashes are
	 * doubled.
	 */
	public String getFilterAndClause(String value, String colid)
	{
		String v = value.replace("\\", "\\\\").replace("'", "''");
		return " and " + staticGetDbName(colid) + "='" + v + "'";
	}

	/**
	 * The fields sorted by the names the reader sees (the messages FIELD_<colid>).
	 */
	public static String[] sortFieldsByUiName(Collection<String> colids)
	{
		String[] sorted = colids.toArray(new String[colids.size()]);
		Arrays.sort(sorted, Comparator.comparing((String colid) -> LocalizedMessage.getLocalFieldName("FIELD_" + colid)));
		return sorted;
	}

	/**
	 * A row of a filter form for the field: its name and a text input cFilter_<colid> holding the
	 * filter, which processFilter reads back. props holds the input's options (OptLimit, the most
	 * values to offer as a choice); this manager offers none.
	 */
	public String inputFilter(IMSession session, String colid, String value, Properties props) throws IMException
	{
		if (staticGetDbName(colid) == null)
			throw new IMException("Unknown field: " + colid);
		return "<TR><TD align=right>" + Helper.htmlEncode(LocalizedMessage.getLocalFieldName("FIELD_" + colid))
			+ ":</TD><TD><INPUT type=\"text\" name=\"cFilter_" + colid + "\" value=\"" + Helper.htmlEncode(value) + "\"></TD></TR>\n";
	}

	/**
	 * The filter of the field that the posted filter form holds (see inputFilter), "" for none.
	 */
	public String processFilter(String colid, Map<String, String[]> params)
	{
		String[] v = params.get("cFilter_" + colid);
		return v == null || v.length == 0 ? "" : v[0].trim();
	}
}
