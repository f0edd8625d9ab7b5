package mellevex.util;

import java.io.IOException;
import java.util.Vector;

import javax.servlet.jsp.JspWriter;

/**
 * A framed box with a title, an HTML message and a row of buttons.
 */
public class MessageBox
{
    private final String m_title;
    private final String m_width;
    private String m_message;
    private final Vector<Button> m_buttons = new Vector<>();

    /**
     * @param width the table width, e.g. "60%"; empty for none
     */
    public MessageBox(String title, String width)
    {
        m_title = title;
        m_width = width;
        m_message = "";
    }

    /**
     * The message is HTML and is printed as it is.
     */
    public void setMessage(String message)
    {
        m_message = message;
    }

    public void addButton(Button button)
    {
        m_buttons.add(button);
    }

    public String getPrintable()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("<TABLE BORDER=1 CELLPADDING=5 CELLSPACING=0 CLASS=\"MessageBox\"");
        if (m_width != null && m_width.length() > 0)
            sb.append(" WIDTH=\"").append(m_width).append("\"");
        sb.append(">\n<TR><TH CLASS=\"BgShadow\">").append(Helper.htmlEncode(m_title)).append("</TH></TR>\n");
        sb.append("<TR><TD ALIGN=\"center\">").append(m_message);
        if (!m_buttons.isEmpty())
        {
            sb.append("<BR>");
            for (Button button : m_buttons)
                sb.append(button.getPrintable()).append("\n");
        }
        sb.append("</TD></TR>\n</TABLE>");
        return sb.toString();
    }

    public void print(JspWriter out) throws IOException
    {
        out.println(getPrintable());
    }
}
