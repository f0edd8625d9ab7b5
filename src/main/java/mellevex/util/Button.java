package mellevex.util;

/**
 * A button of a message box: a link, the message key of its label and the key of its title.
 */
public class Button
{
    private final String m_link;
    private final String m_labelKey;
    private final String m_titleKey;

    public Button(String link, String labelKey, String titleKey)
    {
        m_link = link;
        m_labelKey = labelKey;
        m_titleKey = titleKey;
    }

    /**
     * The button as HTML: the localized button inside its link, or shown disabled without a link.
     */
    public String getPrintable()
    {
        if (m_link == null)
            return JSHelper.getJsLocalizedButton(m_labelKey, m_titleKey, true);
        return "<A HREF=\"" + m_link + "\">" + JSHelper.getJsLocalizedButton(m_labelKey, m_titleKey, false) + "</A>";
    }
}
