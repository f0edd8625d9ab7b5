package mellevex.layout.datasource;

import mellevex.exception.IMException;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.pointer.FieldPointer;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The data of a layout container: its rows, each holding values by colid, and the current row.
 */
public class ContainerDataSource
{
	protected List<Properties> m_rows;
	protected int m_current = 0;

	public ContainerDataSource(List<Properties> rows)
	{
		m_rows = rows;
	}

	/**
	 * Moves to the next row; false when there is none.
	 */
	public boolean next()
	{
		if (m_current + 1 >= m_rows.size())
			return false;
		m_current++;
		return true;
	}

	/**
	 * A field's value in the current row, or an aggregate over all rows of the value that the
	 * macro's content points to. Rows without a value are left out; an aggregate of no values is
	 * null, except count, which is 0. Numbers are summed as floats.
	 */
	public String getValue(FieldPointer fp) throws IMException
	{
		if (fp.m_sAggregateFunction == null)
			return m_current < m_rows.size() ? m_rows.get(m_current).getProperty(fp.m_sfieldID) : null;

		LayoutPart macro = fp.m_container.getRoot().getDescendant(fp.m_smacroID);
		if (macro == null)
			throw new IMException("No macro " + fp.m_smacroID);
		FieldPointer content = new FieldPointer(macro, macro.getProperty("content"));
		List<String> values = new ArrayList<String>();
		int current = m_current;
		try
		{
			for (m_current = 0; m_current < m_rows.size(); m_current++)
			{
				String v = getValue(content);
				if (v != null)
					values.add(v);
			}
		}
		finally
		{
			m_current = current;
		}
		String f = fp.m_sAggregateFunction;
		if ("count".equals(f))
			return "" + values.size();
		if (values.isEmpty())
			return null;
		String result = values.get(0);
		float sum = 0;
		for (String v : values)
		{
			if ("lexmin".equals(f) && v.compareTo(result) < 0 || "lexmax".equals(f) && v.compareTo(result) > 0)
				result = v;
			if ("lexmin".equals(f) || "lexmax".equals(f))
				continue;
			float n;
			try
			{
				n = Float.parseFloat(v);
			}
			catch (NumberFormatException nfe)
			{
				throw new IMException("Value is not a number in " + fp + ": " + v);
			}
			sum += n;
			if ("min".equals(f) && n < Float.parseFloat(result) || "max".equals(f) && n > Float.parseFloat(result))
				result = v;
		}
		if ("sum".equals(f))
			return "" + sum;
		if ("avg".equals(f))
			return "" + sum / values.size();
		return result;
	}
}
