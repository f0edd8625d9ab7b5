package mellevex.layout.datasource.pointer;

import mellevex.exception.IMException;
import mellevex.layout.LayoutPart;

import java.util.Arrays;
import java.util.List;

/**
 * Points to the data a layout shows: a field (colid), or an aggregate over the rows of a
 * container, written "function:macroID", where the macro is a part of the layout whose property
 * "content" names what is aggregated.
 */
public class FieldPointer
{
	public static final List<String> AGGREGATES = Arrays.asList("count", "sum", "avg", "min", "max", "lexmin", "lexmax");

	public String m_sTable = null;
	public String m_sfieldID = null;
	public String m_sAggregateFunction = null;
	public String m_smacroID = null;
	public LayoutPart m_container = null;

	public FieldPointer(LayoutPart container, String name) throws IMException
	{
		m_container = container;
		int i = name.indexOf(':');
		if (i == -1)
		{
			m_sfieldID = name;
			return;
		}
		m_sAggregateFunction = name.substring(0, i);
		m_smacroID = name.substring(i + 1);
		if (!AGGREGATES.contains(m_sAggregateFunction))
			throw new IMException("Unknown aggregate function: " + m_sAggregateFunction);
	}

	public FieldPointer(String table, String field)
	{
		m_sTable = table;
		m_sfieldID = field;
	}

	public boolean equals(Object o)
	{
		return o instanceof FieldPointer && toString().equals(o.toString());
	}

	public int hashCode()
	{
		return toString().hashCode();
	}

	public String toString()
	{
		return m_sAggregateFunction != null ? m_sAggregateFunction + ":" + m_smacroID :
			(m_sTable != null ? m_sTable + "." : "") + m_sfieldID;
	}
}
