package mellevex.tables;

import java.util.Properties;

/**
 * A table result: the rows of the fields its field manager knows. m_row holds the values of the
 * current row by colid; a subclass fills it as it moves through its rows.
 */
public class Result
{
	protected FieldManager m_fieldManager;
	protected Properties m_row = new Properties();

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
}
