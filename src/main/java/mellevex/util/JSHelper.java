package mellevex.util;

/**
 * HTML pieces that the pages' scripts and links use.
 */
public class JSHelper
{
    /**
     * A button showing the text of labelKey with the text of titleKey as its tooltip (none for an
     * empty text, e.g. BUTTON_NULL); a disabled button is greyed and has no tooltip.
     */
    public static String getJsLocalizedButton(String labelKey, String titleKey, boolean disabled)
    {
        String label = Helper.htmlEncode(LocalizedMessage.getSimpleMessage(labelKey));
        if (disabled)
            return "<SPAN CLASS=\"ButtonDisabled\" STYLE=\"color: gray; border: 1px solid gray; padding: 2px 6px;\">" + label + "</SPAN>";
        String title = LocalizedMessage.getSimpleMessage(titleKey);
        return "<SPAN CLASS=\"Button\" STYLE=\"border: 1px solid black; padding: 2px 6px;\""
            + (title.length() > 0 ? " TITLE=\"" + Helper.htmlEncode(title) + "\"" : "") + ">" + label + "</SPAN>";
    }
}
