package mellevex.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.Format;
import java.text.MessageFormat;
import java.util.Properties;

/**
 * The texts that the pages show, by key, from the shipped messages.properties.
 */
public class LocalizedMessage
{
    private static Properties ms_messages;

    private static synchronized Properties getMessages()
    {
        if (ms_messages == null)
        {
            ms_messages = new Properties();
            try (InputStream in = LocalizedMessage.class.getResourceAsStream("/messages.properties"))
            {
                ms_messages.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
            catch (IOException | NullPointerException e)
            {
                Helper.ERRORLOG("LocalizedMessage", "messages.properties could not be read: " + e);
            }
        }
        return ms_messages;
    }

    /**
     * The text of the key, or the key itself when there is none.
     */
    public static String getSimpleMessage(String key)
    {
        return getMessages().getProperty(key, key);
    }

    /**
     * The name of a field, e.g. FIELD_SRDS.
     */
    public static String getLocalFieldName(String key)
    {
        return getSimpleMessage(key);
    }

    /**
     * The text of the key with {0}, {1}, ... replaced by the arguments, each through its format
     * when that is not null. Unless argsAreHtml, the arguments are HTML-encoded first.
     */
    public static String getCompoundMessage(String key, Format[] formats, Object[] args, boolean argsAreHtml)
    {
        Object[] values = new Object[args.length];
        for (int i = 0; i < args.length; ++i)
        {
            Object v = formats != null && i < formats.length && formats[i] != null ? formats[i].format(args[i]) : args[i];
            values[i] = argsAreHtml ? v : Helper.htmlEncode(String.valueOf(v));
        }
        return MessageFormat.format(getSimpleMessage(key).replace("'", "''"), values);
    }
}
