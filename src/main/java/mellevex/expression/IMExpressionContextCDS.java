/*
 * Resolves expression variables against a layout container and its ContainerDataSource. Each
 * variable seen by getType becomes a FieldPointer built from the container and is recorded in
 * m_usedFields, which callers read through getUsedFields. Values come from the data source, padded
 * to the datetime shape. SQL generation is not supported and always throws.
 */
package mellevex.expression;

import mellevex.exception.IMException;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.ContainerDataSource;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.types.IMType;
import mellevex.types.date.IMTypeDA;
import mellevex.types.date.IMTypeDate;
import mellevex.types.date.IMTypeTM;
import mellevex.types.number.IMTypeNumber;

import java.util.HashSet;
import java.util.Set;

public class IMExpressionContextCDS extends IMExpressionContext
{
	protected ContainerDataSource m_cds = null;
	protected LayoutPart m_container = null;
	/**
	 * Filled by getType; getUsedFields returns this same set, not a copy.
	 */
	protected Set<FieldPointer> m_usedFields = new HashSet<FieldPointer>();
	public IMExpressionContextCDS(ContainerDataSource pcds, LayoutPart pcontainer)
	{
		m_cds = pcds;
		m_container = pcontainer;
	}
	/**
	 * Leaves m_cds null, so calling getValue on a variable needs the two-argument constructor.
	 */
	public IMExpressionContextCDS(LayoutPart pcontainer)
	{
		m_container = pcontainer;
	}
	public Set<FieldPointer> getUsedFields()
	{
		return m_usedFields;
	}

	public String getType(String pvariableName) throws IMException
	{
		String str = super.getType(pvariableName);
		if (str != null)
			return str;
		//not a pure const, then it must be a variable
		FieldPointer fp = new FieldPointer(m_container, pvariableName);
		// The pointer is recorded before type resolution, so it is kept even if a later lookup
		// throws.
		m_usedFields.add(fp);
		if (fp.m_sAggregateFunction != null)
		{
			// lexmin and lexmax take the type of the macro's content expression, resolved against
			// the macro's own container; any other aggregate function yields a number.
			if ("lexmin".equals(fp.m_sAggregateFunction) || "lexmax".equals(fp.m_sAggregateFunction))
			{
				// get its real content
				LayoutPart lpc = m_container;
				Set usedFields = m_usedFields;
				// A fresh set keeps fields used inside the macro content out of the caller's set,
				// and the finally block restores both fields even when resolution throws.
				m_usedFields = new HashSet<FieldPointer>();
				try
				{
					m_container = m_container.getRoot().getDescendant(fp.m_smacroID);
					return getType(m_container.getProperty("content"));
				}
				finally
				{
					m_container = lpc;
					m_usedFields = usedFields;
				}
			}
			else
				return "number";
		}
		IMType type = IMType.getTypeForColid(fp.m_sfieldID);
		if (type instanceof IMTypeDate)
			return "datetime";
		// A db type of INT or FLOAT also counts as a number when the IMType is not an
		// IMTypeNumber.
		if (type instanceof IMTypeNumber ||
		"INT".equals(IMBaseFieldManager.staticGetDbType(fp.m_sfieldID)) ||
		"FLOAT".equals(IMBaseFieldManager.staticGetDbType(fp.m_sfieldID)))
			return "number";
		return "string";
	}

	public String getSQL(String variableName)
	throws IMException
	{
		// This is a RuntimeException, not an IMException, so handlers written for IMException do
		// not catch it.
		throw new RuntimeException("IMExpressionContextCDS should not be used in SQL related operation.");
	}

	public String getValue(String variableName) throws IMException
	{
		String str = super.getValue(variableName);
		if (str != null)
			return str;

		// Unlike getType, this does not add the pointer to m_usedFields.
		FieldPointer fp = new FieldPointer(m_container, variableName);
		str = m_cds.getValue(fp);
		// Date-only values get a zero time and time-only values a zero date. This gives them the
		// yyyyMMdd_HHmmss shape that isDateTime expects. An unset value stays null.
		if (str != null && fp.m_sfieldID != null)
		{
			IMType type = IMType.getTypeForColid(fp.m_sfieldID);
			if (type instanceof IMTypeDA)
				str += "_000000";
			else if (type instanceof IMTypeTM)
				str = "00000000_" + str;
		}

		return str;
	}
	public String getLayoutType() throws IMException
	{
		return m_container.getRoot().getLayoutType();
	}
}
