package mellevex.imtables;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * A field manager that builds the SQL of its fields over its tables. The fields and types tables
 * it is given are the hub's (FIELDSTBL, TYPESTBL), which IMBaseFieldManager reads.
 */
public class IMSQLFieldManager extends IMBaseFieldManager
{
	public IMSQLFieldManager(String fieldsTbl, String typesTbl, String[] tables)
	{
		super(tables);
	}

	/**
	 * The select of the fields from the first of the tables, left joined with each other table a
	 * field needs on the first ID field of that table; a field kept as date and time gives
	 * "date_time". The filters (colid=value, several values separated by ';') are conditions
	 * whose values are added to params; a filter of a field of none of the tables is left out.
	 * @param fields fields of the tables
	 * @param distinct whether equal rows are shown once
	 * @param sorted whether the rows are sorted by the fields, the first field first
	 */
	public String getSelect(String[] fields, Properties filters, List<String> params, boolean distinct, boolean sorted)
	{
		List<String> tables = new ArrayList<String>();
		tables.add(m_tables[0]);
		List<String> columns = new ArrayList<String>();
		for (String colid : fields)
		{
			String table = getTableName(colid);
			if (!tables.contains(table))
				tables.add(table);
			columns.add("concat_ws('_'," + table + "." + staticGetDbName(colid).replace(",", "," + table + ".") + ") as " + colid);
		}
		StringBuilder sql = new StringBuilder("select " + (distinct ? "distinct " : "") + String.join(",", columns) + " from " + tables.get(0));
		for (String table : tables.subList(1, tables.size()))
		{
			String id = staticGetDbName(staticGetIDField(table).get(0));
			sql.append(" left join " + table + " on " + table + "." + id + "=" + tables.get(0) + "." + id);
		}
		sql.append(" where 1=1");
		for (String colid : filters.stringPropertyNames())
		{
			String table = getTableName(colid);
			if (table == null)
				continue;
			String[] values = filters.getProperty(colid).split(";");
			sql.append(" and " + table + "." + staticGetDbName(colid) + " in (" + "?,".repeat(values.length - 1) + "?)");
			for (String value : values)
				params.add(value);
		}
		for (int i = 1; sorted && i <= columns.size(); i++)
			sql.append(i == 1 ? " order by 1" : "," + i);
		return sql.toString();
	}
}
