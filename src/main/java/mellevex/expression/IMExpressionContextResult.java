/*
 * Resolves expression variables against a Result. A variable is valid when the result's field
 * manager knows its table, and its type comes from its IMType or db type. getValue reads the
 * variable from the result, padding date-only and time-only values to yyyyMMdd_HHmmss. Variables
 * have no SQL form, so getSQL accepts only constants, and the layout type is whatever the
 * constructor received.
 */
package mellevex.expression;

import mellevex.exception.IMException;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.tables.Result;
import mellevex.types.IMType;
import mellevex.types.date.IMTypeDA;
import mellevex.types.date.IMTypeDate;
import mellevex.types.date.IMTypeTM;
import mellevex.types.number.IMTypeNumber;
import mellevex.util.Helper;

public class IMExpressionContextResult extends IMExpressionContext
{
	protected final String m_layoutType;
	protected final Result m_result;
	public IMExpressionContextResult(Result presult, String lt)
	{
		m_result = presult;
		m_layoutType = lt;
	}
	public IMExpressionContextResult(Result presult)
	{
		// Without a layout type, getLayoutType returns null.
		this(presult, null);
	}

	public String getType(String pvariableName)
	throws IMException
	{
		Helper.DEBUG("colid:" + pvariableName + " dbtype:" + IMBaseFieldManager.staticGetDbType(pvariableName));
		String str = super.getType(pvariableName);
		if (str != null)
			return str;
		//not a pure const, then it must be a variable
		str = m_result.getFieldManager().getTableName(pvariableName);
		// A variable that the field manager does not know is rejected.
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
		String sql = super.getSQL(variableName);
		if (sql != null)
			return sql;
		//not a pure const, then it must be a variable
		throw new IMException("Illegal variable: " + variableName);
	}

	public String getValue(String variableName) throws IMException
	{
		String v = super.getValue(variableName);
		if (v != null)
			return v;

		v = m_result.getValue(variableName);
		// An unset variable throws rather than returning null.
		if (v == null)
			throw new IMException("UnSet variable: " + variableName);

		IMType type = IMType.getTypeForColid(variableName);
		// This is the same padding as in the DBLDS context; for example, HHmmss becomes
		// 00000000_HHmmss.
		if (type instanceof IMTypeDA)
			v += "_000000";
		else if (type instanceof IMTypeTM)
			v = "00000000_" + v;

		return v;
	}

	public String getLayoutType() throws IMException
	{
		return m_layoutType;
	}
}
