package mellevex.imsession;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import mellevex.util.IMProperties;

/**
 * The parameters of a page's request: the first value of each as a property, all values through
 * getVals. cContext names a saved context: a file of key=value lines under $LOGIN_TMP.
 */
public class IMRequest extends Properties
{
    private final Map<String, String[]> m_vals = new HashMap<String, String[]>();

    public String m_context;

    public IMRequest(HttpServletRequest request)
    {
        for (Map.Entry<String, String[]> e : request.getParameterMap().entrySet())
        {
            m_vals.put(e.getKey(), e.getValue());
            if (e.getValue().length > 0)
                setProperty(e.getKey(), e.getValue()[0]);
        }
        m_context = getProperty("cContext");
    }

    /** Every value of the parameter, null when the request has none. */
    public String[] getVals(String name)
    {
        return m_vals.get(name);
    }

    /** Every value of the parameter, from the request or else from the saved context. */
    public String[] digUpVals(String name)
    {
        String[] vals = getVals(name);
        if (vals == null && m_context != null)
        {
            try
            {
                vals = IMProperties.readValuesFromFile(getContextFileName(m_context), name);
            }
            catch (IOException e)
            {
                return null;
            }
        }
        return vals;
    }

    public String getContextFileName(String context)
    {
        return IMEnvBase.getEnv("LOGIN_TMP") + "/" + context + ".ctx";
    }
}
