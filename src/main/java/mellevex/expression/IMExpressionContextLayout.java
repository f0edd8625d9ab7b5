/*
 * Compiles expressions over a layout type into SQL. Constants go through the base class. Variables
 * are column ids checked against the layout type's default DBLayoutDataSource; getType records
 * them in m_colids and getSQL turns them into column expressions. getAggregateInnerSelectTail
 * builds the from, where and group by tail of an inner select that joins the main table to itself
 * on its ID columns. There is no row here, so getValue accepts only constants.
 */
package mellevex.expression;

import mellevex.exception.IMException;
import mellevex.imtables.DBLDSWrapperSqlResult;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.DBLayoutFactory;
import mellevex.layout.datasource.LayoutDescriptor;
import mellevex.types.IMType;
import mellevex.types.date.IMTypeDA;
import mellevex.types.date.IMTypeDA_TM;
import mellevex.types.date.IMTypeDate;
import mellevex.types.date.IMTypeTM;
import mellevex.types.number.IMTypeNumber;
import mellevex.util.Helper;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

public class IMExpressionContextLayout extends IMExpressionContext
{
	protected String m_layoutType = null;
	/**
	 * Public, and filled by getType with each variable colid it accepts; constants are not added.
	 */
	public Set<String> m_colids = new HashSet<String>();

	public IMExpressionContextLayout(String plt)
	{
		m_layoutType = plt;
	}

	/**
	 * 通过变量名称变量名称取得用于聚集函数的FROM子句及WHERE子句的TAIL(丢弃开始的"select xxxx")
	 *
	 * @param variableName String
	 * @param whereClause String
	 * @return String
	 * @throws IMException
	 */
	public String getAggregateInnerSelectTail(String variableName, String whereClause)
	throws IMException
	{
		// The main table is aliased x, and the ID join below ties x to the unaliased main table.
		DBLayoutDataSource dblds = DBLayoutFactory.getDefaultDBLDS(null, m_layoutType);
		String stable = dblds.getMainTable();
		dblds.setTableSqlform(stable, stable + " as x");
		boolean bstrict = LayoutDescriptor.getLD4LayoutType(m_layoutType).m_bStrict;
		Vector vector_fainf = null;
		String scontent = null;
		if (variableName != null)
		{
			scontent = IMBaseFieldManager.staticGetDbName(variableName);
			if (scontent == null)
				throw new IMException("This colid is not valid: " + variableName);
			// A db name with a comma names several columns; only the first one is compared against
			// whereClause.
			int k = scontent.indexOf(',');
			if (k != -1)
				scontent = scontent.substring(0, k);

			vector_fainf = new Vector();
			String stable_field = dblds.getTableFor(variableName);
			// The field's table is aliased y and added to the from list; in strict mode the column
			// is qualified with the table name.
			dblds.setTableSqlform(stable_field, stable_field + " as y");
			DBLDSWrapperSqlResult.addTable(dblds, vector_fainf, stable_field);
			if (bstrict)
				scontent = stable_field + '.' + scontent;
		}
		// m_bStrict from the layout descriptor picks which from-clause builder is used.
		String sform = bstrict?
		DBLDSWrapperSqlResult.createStrictFromClause(vector_fainf, dblds):
		DBLDSWrapperSqlResult.createNaturalFromClause(vector_fainf, dblds);

		List idl = IMBaseFieldManager.staticGetDbName(DBLayoutFactory.getFieldIDs(dblds.getIDField(stable)));

		StringBuilder sb = new StringBuilder("");
		Iterator ice = idl.iterator();
		while(ice.hasNext())
		{
			String str = (String)ice.next();
			// Each ID must be a single column; a comma-separated name throws.
			if (str.indexOf(',') != -1)
			{
				throw new IMException("complex ID field (" + str + ") not handled");
			}
			else
				sb.append(" and x." + str + "=" + stable + '.' + str);
		}

		if (whereClause != null && whereClause.length() > 0 && variableName != null)
		{
			// whereClause is appended right after the column, so it must start with its operator;
			// for example "> 5" gives "column> 5". It is skipped when no variable is given.
			sb.append(" and " + scontent + whereClause);
		}

		StringBuilder sb_id = new StringBuilder("");
		ice = idl.iterator();
		while(ice.hasNext())
		{
			sb_id.append("," + (String)ice.next());
		}

		// Example: main table T with ID columns a and b gives " from ... where x.a=T.a and x.b=T.b
		// group by a,b", where substring(4) drops the leading " and". With no ID columns,
		// substring throws StringIndexOutOfBoundsException.
		return " from " + sform + " where" + sb.substring(4) + " group by " + sb_id.substring(1);
	}

	public String getType(String pvariableName)
	throws IMException
	{
		String str = super.getType(pvariableName);
		if (str != null)
			return str;
		//not a pure const, then it must be a variable
		Helper.DEBUG("LayoutType:" + m_layoutType);
		// A default data source is fetched for each lookup, and an unknown colid throws.
		str = DBLayoutFactory.getDefaultDBLDS(null, m_layoutType).getTableFor(pvariableName);
		if (str == null)
			throw new IMException("Illegal variable: " + pvariableName);
		m_colids.add(pvariableName);
		IMType type = IMType.getTypeForColid(pvariableName);
		if (type instanceof IMTypeDate)
			return "datetime";
		if (type instanceof IMTypeNumber ||
		"INT".equals(IMBaseFieldManager.staticGetDbType(pvariableName)) ||
		"FLOAT".equals(IMBaseFieldManager.staticGetDbType(pvariableName)))
			return "number";
		return "string";
	}

	public String getSQL(String variableName)
	throws IMException
	{
		String str = super.getSQL(variableName);
		if (str != null)
			return str;

		//not a pure const, then it must be a variable
		String sql;
		str = IMBaseFieldManager.staticGetDbName(variableName);
		if (str != null)
		{
			IMType type = IMType.getTypeForColid(variableName);
			// A date-and-time field "d,t" becomes CONCAT(d,'_',t), and date-only and time-only
			// columns are padded with zeros. All three reach the yyyyMMdd_HHmmss shape before
			// IMTypeDA_TM.getMySQLClause wraps them; other types use the plain column name.
			if (type instanceof IMTypeDA_TM)
			{
				int i = str.indexOf(',');
				if (i != -1)
					str = str.substring(0, i) + ",'_'," + str.substring(i+1);
				sql = IMTypeDA_TM.getMySQLClause("CONCAT(" + str + ")");
			}
			else if (type instanceof IMTypeDA)
			{
				str = "CONCAT(" + str + ", '_000000')";
				sql = IMTypeDA_TM.getMySQLClause(str);
			}
			else if (type instanceof IMTypeTM)
			{
				str = "CONCAT('00000000_', " + str + ")";
				sql = IMTypeDA_TM.getMySQLClause(str);
			}
			else
				sql = str;
		}
		else
			throw new IMException("Illegal variable: " + variableName);
		return sql;
	}

	public String getValue(String variableName) throws IMException
	{
		String str = super.getValue(variableName);
		if (str != null)
			return str;

		// A layout-only context has no row, so variables have no value.
		throw new IMException("Illegal variable: " + variableName);
	}

	public String getLayoutType() throws IMException
	{
		return m_layoutType;
	}

	/**
	 * Prints the aggregate tail for a sample layout type with no variable and an empty condition;
	 * any failure is rethrown unchecked.
	 */
	public static void main(String[] args)
	{
		try
		{
			IMExpressionContextLayout lc = new IMExpressionContextLayout("pacsStudy");
			System.out.println(lc.getAggregateInnerSelectTail(null, ""));
		}
		catch (Throwable throwable)
		{
			throw new RuntimeException(throwable);
		}
	}
}
