package mellevex.layout.datasource;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.types.IMType;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Properties;

/**
 * The data of a layout type in the database: the tables of its settings and one record, named by
 * the value of the main table's ID field. A table is written in a FROM clause in its SQL form
 * (its name, unless set otherwise).
 */
public class DBLayoutDataSource
{
	protected LayoutDescriptor m_ld;
	protected String m_id;
	protected Properties m_sqlforms = new Properties();

	public DBLayoutDataSource(LayoutDescriptor ld, String id)
	{
		m_ld = ld;
		m_id = id;
	}

	public String getLayoutType()
	{
		return m_ld.m_layoutType;
	}

	public String getMainTable()
	{
		return m_ld.m_tables.get(0);
	}

	public void setTableSqlform(String table, String sqlform)
	{
		m_sqlforms.setProperty(table, sqlform);
	}

	public String getTableSqlform(String table)
	{
		return m_sqlforms.getProperty(table, table);
	}

	/**
	 * The first table of the layout type, main table first, that holds the field, or null.
	 */
	public String getTableFor(String colid)
	{
		List<String> tables = IMBaseFieldManager.staticGetTableNames(colid);
		for (String table : m_ld.m_tables)
			if (tables.contains(table))
				return table;
		return null;
	}

	public String getIDField(String table)
	{
		return m_ld.getIDField(table);
	}

	/**
	 * The stored values of the field in the record's rows of the field's table, joined by '\';
	 * "" when it has none, null when no record is bound.
	 */
	public String getValue(String colid) throws IMException
	{
		String table = getTableFor(colid);
		if (table == null)
			throw new IMException("Illegal variable: " + colid);
		if (m_id == null)
			return null;
		List<String> ids = DBLayoutFactory.getFieldIDs(getIDField(table));
		if (ids.size() != 1)
			throw new IMException("complex ID field of " + table + " not handled");
		String db = IMBaseFieldManager.staticGetDbName(colid);
		StringBuilder sb = new StringBuilder();
		try
		{
			PreparedStatement ps = IMEnv.getDB().prepareStatement("select " + db + " from " + table
				+ " where " + IMBaseFieldManager.staticGetDbName(ids.get(0)) + "=?");
			try
			{
				ps.setString(1, m_id);
				ResultSet rs = ps.executeQuery();
				while (rs.next())
				{
					String v = IMType.getValueFromRS(rs, db);
					if (v != null)
						sb.append(sb.length() > 0 ? "\\" : "").append(v);
				}
			}
			finally
			{
				ps.close();
			}
		}
		catch (SQLException e)
		{
			throw new IMException("Cannot read " + colid + ": " + e.getMessage());
		}
		return sb.toString();
	}
}
