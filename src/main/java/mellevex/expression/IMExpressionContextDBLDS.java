/*
 * Resolves expression variables as column ids of a DBLayoutDataSource. getType checks that the
 * data source knows a table for the variable and takes the type from its IMType or db type.
 * getValue reads the current value from the data source and pads date-only and time-only values to
 * yyyyMMdd_HHmmss. Variables have no SQL form here, so getSQL accepts only constants.
 */
package mellevex.expression;

import mellevex.exception.IMException;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.types.IMType;
import mellevex.types.date.IMTypeDA;
import mellevex.types.date.IMTypeDate;
import mellevex.types.date.IMTypeTM;
import mellevex.types.number.IMTypeNumber;
import mellevex.util.Helper;

public class IMExpressionContextDBLDS extends IMExpressionContext
{
	protected DBLayoutDataSource m_dblds = null;

	public IMExpressionContextDBLDS(DBLayoutDataSource dbldsIn)
	{
		m_dblds = dbldsIn;
	}

	public String getType(String pvariableName)
	throws IMException
	{
		// This is logged for every token, constants included, before the token is classified.
		Helper.DEBUG("colid:" + pvariableName + " dbtype:" + IMBaseFieldManager.staticGetDbType(pvariableName));
		String str = super.getType(pvariableName);
		if (str != null)
			return str;
		//not a pure const, then it must be a variable
		str = m_dblds.getTableFor(pvariableName);
		// A variable with no table in the data source is rejected rather than typed.
		if (str == null)
			throw new IMException("Illegal variable: " + pvariableName);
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

		throw new IMException("Illegal variable: " + variableName);
	}

	public String getValue(String variableName) throws IMException
	{
		String str = super.getValue(variableName);
		if (str != null)
			return str;

		str = m_dblds.getValue(variableName);
		// An unset value is an error here, whereas the CDS context returns null.
		if (str == null)
			throw new IMException("UnSet variable: " + variableName);

		IMType type = IMType.getTypeForColid(variableName);
		// Example: a date-only yyyyMMdd becomes yyyyMMdd_000000 and a time-only HHmmss becomes
		// 00000000_HHmmss, which matches isDateTime.
		if (type instanceof IMTypeDA)
			str += "_000000";
		else if (type instanceof IMTypeTM)
			str = "00000000_" + str;

		return str;
	}

	public String getLayoutType() throws IMException
	{
		return m_dblds.getLayoutType();
	}
}
