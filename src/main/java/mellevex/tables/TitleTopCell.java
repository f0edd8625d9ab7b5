package mellevex.tables;

import mellevex.imtables.WorklistProperties;
import mellevex.util.Helper;

/**
 * The title of a table above its header row, in the title class of the worklist properties.
 */
public class TitleTopCell extends TopCell
{
	WorklistProperties m_properties;
	String m_title;

	public TitleTopCell(WorklistProperties properties, String title)
	{
		m_properties = properties;
		m_title = title;
	}

	public String getPrintable(int columns)
	{
		return "<TH COLSPAN=" + columns + " CLASS=\"" + m_properties.getProperty("TitleClass") + "\">" + Helper.htmlEncode(m_title) + "</TH>";
	}
}
