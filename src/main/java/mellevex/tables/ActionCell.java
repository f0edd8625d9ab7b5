package mellevex.tables;

/**
 * The cell of a column that shows actions for the value of a field of the row.
 */
public class ActionCell
{
	String m_colid;
	Action[] m_actions;

	public ActionCell(String colid, Action[] actions)
	{
		m_colid = colid;
		m_actions = actions;
	}

	/**
	 * The cell of the current row of the result: each action for the row's value of the field.
	 */
	public String getPrintable(Result result)
	{
		StringBuilder sb = new StringBuilder("<TD>");
		for (Action action : m_actions)
			sb.append(action.getPrintable(result.getValue(m_colid)));
		return sb.append("</TD>").toString();
	}
}
