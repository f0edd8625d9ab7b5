package mellevex.tables;

import mellevex.util.Helper;

/**
 * The header cell of a column: a text, or a link with the text.
 */
public class SimpleHeader
{
	String m_text;

	public SimpleHeader(String text)
	{
		m_text = text;
	}

	/**
	 * @param link the link of the text, or null
	 */
	public String getPrintable(String cssClass, String link)
	{
		String text = Helper.htmlEncode(m_text);
		if (link != null)
			text = "<A HREF=\"" + Helper.htmlEncode(link) + "\">" + text + "</A>";
		return "<TH" + (cssClass == null ? "" : " CLASS=\"" + cssClass + "\"") + ">" + text + "</TH>";
	}
}
