package mellevex.tables;

import java.util.Properties;
import java.util.Vector;

/**
 * A table result: the rows of the fields its field manager knows. m_row holds the values of the
 * current row by colid; a subclass fills it as it moves through its rows, or fills m_fields and
 * m_rows for next() to move through.
 */
public class Result
{
	protected FieldManager m_fieldManager;
	protected Properties m_row = new Properties();
	protected String[] m_fields = new String[0];
	protected Vector<Properties> m_rows = new Vector<Properties>();
	private int m_pos = -1;

	public Result(FieldManager fm)
	{
		m_fieldManager = fm;
	}

	public FieldManager getFieldManager()
	{
		return m_fieldManager;
	}

	/**
	 * The value of the field in the current row, or null when the row has none.
	 */
	public String getValue(String colid)
	{
		return m_row.getProperty(colid);
	}

	/**
	 * The fields (colids) of the rows, in the order a table shows them.
	 */
	public String[] getFields()
	{
		return m_fields;
	}

	/**
	 * Makes the next of m_rows the current row; false when there is none left.
	 */
	public boolean next()
	{
		if (m_pos + 1 >= m_rows.size())
			return false;
		m_row = m_rows.get(++m_pos);
		return true;
	}
}
