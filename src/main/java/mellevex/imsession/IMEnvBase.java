package mellevex.imsession;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The product's environment: a name is looked up in the process environment first, then in the
 * shipped defaults file (mellevex.env on the class path), whose values may name other settings
 * or Java system properties as ${NAME}.
 */
public class IMEnvBase
{
    private static final Pattern REF = Pattern.compile("\\$\\{([^}]+)\\}");
    private static Properties ms_defaults;

    public static String getEnv(String name)
    {
        String value = System.getenv(name);
        if (value == null)
            value = getDefaults().getProperty(name);
        if (value == null)
            value = System.getProperty(name);
        return expand(value);
    }

    /**
     * The value with each ${NAME} in it replaced by that setting or system property.
     */
    public static String expand(String value)
    {
        if (value == null)
            return null;
        Matcher m = REF.matcher(value);
        StringBuffer sb = new StringBuffer();
        while (m.find())
        {
            String ref = getEnv(m.group(1));
            m.appendReplacement(sb, Matcher.quoteReplacement(ref == null ? "" : ref));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    private static synchronized Properties getDefaults()
    {
        if (ms_defaults == null)
        {
            ms_defaults = new Properties();
            try (InputStream in = IMEnvBase.class.getResourceAsStream("/mellevex.env"))
            {
                if (in != null)
                    ms_defaults.load(in);
            }
            catch (IOException e)
            {
                System.err.println("mellevex.env could not be read: " + e);
            }
        }
        return ms_defaults;
    }
}
