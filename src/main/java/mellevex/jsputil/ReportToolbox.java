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

    /**
     * How long a lock is held, given in ms, as a phrase following the locker, e.g. "for 0 d 2 h 5 min".
     */
    public static String getLockAgeMessage(String age)
    {
        return LocalizedMessage.getCompoundMessage("LOCK_AGE_MESSAGE", new Format[] { null }, new Object[] { getLockAge(age) }, true);
    }
}
