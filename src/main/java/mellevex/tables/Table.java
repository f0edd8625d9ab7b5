package mellevex.tables;

import mellevex.imsession.IMSession;
import mellevex.imtables.IMFieldManager;
import mellevex.util.LocalizedMessage;

import java.io.IOException;

import javax.servlet.jsp.JspWriter;

/**
 * A table of a result in plain HTML: the top cells, a header row, then a row per result row with
 * the result's fields shown for the reader and the descriptor's extra columns ("_FIRST" before
 * the fields, the others after them).
 */
public class Table
{
	TableDescriptor m_td;

	public Table(TableDescriptor td)
	{
		m_td = td;
	}

	int getColumnCount()
	{
		return (m_td.m_numbered ? 1 : 0) + m_td.m_extraColumns.size() + m_td.m_result.getFields().length;
	}

	/**
	 * Opens the table and prints its top cells and its header row.
	 */
	public void printTableTop(IMSession is) throws IOException
	{
		JspWriter out = is.out;
		out.println("<TABLE BORDER=" + (m_td.m_bordered ? 1 : 0) + " CELLSPACING=0 CELLPADDING=3>");
		for (TopCell topCell : m_td.m_topCells)
			out.println("<TR>" + topCell.getPrintable(getColumnCount()) + "</TR>");
		String cssClass = m_td.m_tableProperties == null ? null : m_td.m_tableProperties.getProperty("HeaderClass");
		StringBuilder sb = new StringBuilder("<TR>");
		if (m_td.m_numbered)
			sb.append(new SimpleHeader("#").getPrintable(cssClass, null));
		Column first = m_td.m_extraColumns.get("_FIRST");
		if (first != null)
			sb.append(first.m_header.getPrintable(cssClass, getSortLink(first.m_colid)));
		for (String colid : m_td.m_result.getFields())
			sb.append(new SimpleHeader(LocalizedMessage.getLocalFieldName("FIELD_" + colid)).getPrintable(cssClass, getSortLink(colid)));
		for (String name : m_td.m_extraColumns.keySet())
			if (!name.equals("_FIRST"))
				sb.append(m_td.m_extraColumns.get(name).m_header.getPrintable(cssClass, getSortLink(m_td.m_extraColumns.get(name).m_colid)));
		out.println(sb.append("</TR>").toString());
	}

	String getSortLink(String colid)
	{
		return m_td.m_sortable ? m_td.m_url + "?cSort=a_" + colid : null;
	}

	/**
	 * Prints a row per row of the result and closes the table; no page navigation follows.
	 */
	public void printTableWithoutPageNavigation(IMSession is) throws IOException
	{
		JspWriter out = is.out;
		Result result = m_td.m_result;
		Column first = m_td.m_extraColumns.get("_FIRST");
		int row = 0;
		while (result.next())
		{
			row++;
			StringBuilder sb = new StringBuilder(m_td.m_striped && row % 2 == 0 ? "<TR CLASS=\"BgLight\">" : "<TR>");
			if (m_td.m_numbered)
				sb.append("<TD>").append(row).append("</TD>");
			if (first != null)
				sb.append(first.m_cell.getPrintable(result));
			for (String colid : result.getFields())
				sb.append("<TD>").append(IMFieldManager.DEFAULTFIELDMANAGER.displayText(result.getValue(colid), colid)).append("</TD>");
			for (String name : m_td.m_extraColumns.keySet())
				if (!name.equals("_FIRST"))
					sb.append(m_td.m_extraColumns.get(name).m_cell.getPrintable(result));
			out.println(sb.append("</TR>").toString());
		}
		out.println("</TABLE>");
	}
}
