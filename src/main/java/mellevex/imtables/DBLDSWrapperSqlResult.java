package mellevex.imtables;

import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.DBLayoutFactory;

import java.util.List;
import java.util.Vector;

/**
 * Builds the SQL of a layout type's data source: its FROM clause, the main table joined with the
 * tables added, each on the ID fields the settings give for it.
 */
public class DBLDSWrapperSqlResult
{
	/**
	 * Adds a table other than the main table to the tables of a FROM clause, once.
	 */
	public static void addTable(DBLayoutDataSource dblds, Vector tables, String table)
	{
		if (!table.equals(dblds.getMainTable()) && !tables.contains(table))
			tables.add(table);
	}

	/**
	 * A strict layout names columns with their table's name, so the added tables keep their names.
	 */
	public static String createStrictFromClause(Vector tables, DBLayoutDataSource dblds)
	{
		return createFromClause(tables, dblds, true);
	}

	/**
	 * The added tables in their SQL forms (e.g. an alias).
	 */
	public static String createNaturalFromClause(Vector tables, DBLayoutDataSource dblds)
	{
		return createFromClause(tables, dblds, false);
	}

	private static String createFromClause(Vector tables, DBLayoutDataSource dblds, boolean strict)
	{
		String main = dblds.getMainTable();
		StringBuilder sb = new StringBuilder(dblds.getTableSqlform(main));
		if (tables == null)
			return sb.toString();
		for (Object o : tables)
		{
			String table = (String)o;
			List<String> ids = IMBaseFieldManager.staticGetDbName(DBLayoutFactory.getFieldIDs(dblds.getIDField(table)));
			sb.append(" join " + (strict ? table : dblds.getTableSqlform(table)) + " using (" + String.join(",", ids) + ")");
		}
		return sb.toString();
	}
}
