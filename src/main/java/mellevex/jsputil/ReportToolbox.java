package mellevex.jsputil;

import mellevex.util.LocalizedMessage;

import java.text.Format;

/**
 * Texts of the report pages.
 */
public class ReportToolbox
{
    /**
     * The age of a lock, given in ms, as days, hours and minutes.
     */
    public static String getLockAge(String age)
    {
        long min;
        try
        {
            min = Long.parseLong(age) / 60000L;
        }
        catch (NumberFormatException e)
        {
            return LocalizedMessage.getSimpleMessage("LOCK_AGE_UNKNOWN");
        }
        return LocalizedMessage.getCompoundMessage("LOCK_AGE", new Format[] { null, null, null },
                new Object[] { min / 1440, min / 60 % 24, min % 60 }, true);
    }
}
