package mellevex.util;

import mellevex.imsession.IMSession;

import java.io.IOException;
import java.util.LinkedHashMap;

/**
 * Messages shown in a box that hovers over the page while the mouse is over an element that
 * names them (getTrigger). printHoverDiv prints the box, printJS the messages and the script.
 */
public class HoverTable
{
	/**
	 * ABSOLUTE: the offset from the page's left or top; ELEMENT_BOTTOMRIGHT: the offset from
	 * the right or bottom edge of the element.
	 */
	public static enum OffsetType { ABSOLUTE, ELEMENT_BOTTOMRIGHT }

	/**
	 * Where the box shows, across and down.
	 */
	public static class Position
	{
		OffsetType m_xType;
		int m_x;
		OffsetType m_yType;
		int m_y;

		public Position(OffsetType xType, int x, OffsetType yType, int y)
		{
			m_xType = xType;
			m_x = x;
			m_yType = yType;
			m_y = y;
		}
	}

	/**
	 * A message: its key, the CSS class of its title, the title and the HTML text.
	 */
	public static class Message
	{
		String m_key;
		String m_cssClass;
		String m_title;
		String m_text;

		public Message(String key, String cssClass, String title, String text)
		{
			m_key = key;
			m_cssClass = cssClass;
			m_title = title;
			m_text = text;
		}
	}

	String m_name;
	Position m_position;
	LinkedHashMap<String, Message> m_messages = new LinkedHashMap<String, Message>();

	public HoverTable(String name, Position position)
	{
		m_name = name;
		m_position = position;
	}

	/**
	 * Adds the message; one of the same key takes the place of the former.
	 */
	public void add(Message message)
	{
		m_messages.put(message.m_key, message);
	}

	/**
	 * The HTML that shows the message while the mouse is over it.
	 */
	public String getTrigger(String key, String html)
	{
		return "<SPAN onmouseover=\"" + m_name + "_show(this,'" + key + "')\" onmouseout=\"" + m_name + "_hide()\">" + html + "</SPAN>";
	}

	public void printHoverDiv(IMSession is) throws IOException
	{
		is.out.println("<DIV ID=\"" + m_name + "\" CLASS=\"Hover\" STYLE=\"position: absolute; display: none;\"></DIV>");
	}

	public void printJS(IMSession is) throws IOException
	{
		StringBuilder sb = new StringBuilder("<SCRIPT language=\"JavaScript\">\nvar " + m_name + "_messages = {");
		for (Message m : m_messages.values())
			sb.append("\n  '").append(m.m_key).append("': ").append(toJS("<DIV CLASS=\"" + m.m_cssClass + "\"><B>"
				+ Helper.htmlEncode(m.m_title) + "</B></DIV>" + m.m_text)).append(",");
		sb.append("\n};\nfunction ").append(m_name).append("_show(el, key) {\n  var d = document.getElementById('").append(m_name)
			.append("'), r = el.getBoundingClientRect();\n  d.innerHTML = ").append(m_name).append("_messages[key];\n  d.style.left = (")
			.append(offset(m_position.m_xType, "r.right + window.scrollX")).append(m_position.m_x).append(") + 'px';\n  d.style.top = (")
			.append(offset(m_position.m_yType, "r.bottom + window.scrollY")).append(m_position.m_y).append(") + 'px';\n  d.style.display = 'block';\n}\nfunction ")
			.append(m_name).append("_hide() { document.getElementById('").append(m_name).append("').style.display = 'none'; }\n</SCRIPT>");
		is.out.println(sb.toString());
	}

	private static String offset(OffsetType type, String edge)
	{
		return type == OffsetType.ELEMENT_BOTTOMRIGHT ? edge + " + " : "";
	}

	/**
	 * The text as a JavaScript string literal that may stand in a SCRIPT element.
	 */
	private static String toJS(String s)
	{
		return "'" + s.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "").replace("</", "<\\/") + "'";
	}
}
