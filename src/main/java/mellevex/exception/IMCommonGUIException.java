package mellevex.exception;

import mellevex.imsession.IMSession;
import mellevex.util.Button;
import mellevex.util.Helper;
import mellevex.util.MessageBox;

/**
 * A failed page action, shown to the user as a message box with the title, the cause and a way
 * back; the error is logged with the user and its code.
 */
public class IMCommonGUIException extends IMGeneralException
{
    private final String m_title;
    private final String m_back;

    /**
     * @param message the cause
     * @param tab the tab of the page that failed
     * @param title the localized title of the box
     * @param back the link back, or null
     * @param code the error code
     */
    public IMCommonGUIException(IMSession sess, String message, String tab, String title, String back, int code)
    {
        super(message);
        m_title = title;
        m_back = back;
        Helper.ERRORLOG("IMCommonGUIException", title + " [" + (sess == null ? null : sess.regID) + ", " + tab + ", code " + code + "]: " + message);
    }

    /**
     * The box: the title, the cause and, when there is a link back, a back button.
     */
    public String getPrintable()
    {
        MessageBox mb = new MessageBox(m_title, "60%");
        mb.setMessage("<H3><FONT COLOR=red>" + Helper.htmlEncode(getMessage()) + "</FONT></H3>");
        if (m_back != null)
            mb.addButton(new Button(m_back, "BUTTON_BACK", "BUTTON_BACK_TITLE"));
        return mb.getPrintable();
    }
}
