package mellevex.imtables;

import mellevex.tables.Action;
import mellevex.util.Helper;
import mellevex.util.HoverTable;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The choice of the primary study of a merge in a study's row: a radio button cPrimary, or, for a
 * study with problems, a mark per problem that shows its message while the mouse is over it. The
 * row of the first study carries the old filters (cOldFilters) along with the form.
 */
public class MergeAction extends Action
{
	WorklistProperties m_properties;
	String m_oldFilters;
	Hashtable<String, Vector<String>> m_problems;
	boolean m_first;
	HoverTable m_hoverTable;
	boolean m_printedFilters = false;
	boolean m_checked = false;

	/**
	 * @param oldFilters the filters of the list the merge started from, or null
	 * @param problems the problem keys (messages of the hover table) of each study that has any
	 * @param first whether the first study without problems is chosen at first
	 */
	public MergeAction(WorklistProperties properties, String oldFilters, Hashtable<String, Vector<String>> problems, boolean first, HoverTable hoverTable)
	{
		m_properties = properties;
		m_oldFilters = oldFilters;
		m_problems = problems;
		m_first = first;
		m_hoverTable = hoverTable;
	}

	public String getPrintable(String study)
	{
		StringBuilder sb = new StringBuilder();
		if (m_oldFilters != null && !m_printedFilters)
		{
			sb.append("<INPUT TYPE=\"HIDDEN\" NAME=\"cOldFilters\" VALUE=\"" + Helper.htmlEncode(m_oldFilters) + "\">");
			m_printedFilters = true;
		}
		Vector<String> problems = m_problems.get(study);
		if (problems == null)
		{
			sb.append("<INPUT TYPE=\"RADIO\" NAME=\"cPrimary\" VALUE=\"" + Helper.htmlEncode(study) + "\"" + (m_first && !m_checked ? " CHECKED" : "") + ">");
			m_checked = true;
			return sb.toString();
		}
		for (String key : problems)
			sb.append(m_hoverTable.getTrigger(key, "<SPAN CLASS=\"" + m_properties.getProperty("ProblemClass") + "\">&nbsp;!&nbsp;</SPAN>")).append(" ");
		return sb.toString();
	}
}
