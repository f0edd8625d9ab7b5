package mellevex.imtables;

import mellevex.imsession.IMSession;

import java.util.Properties;

/**
 * The parameters of a worklist table: the page, the fields it shows and the filters of its rows
 * (colid=value, several values separated by ';').
 */
public class WorklistTableParams
{
	String m_user;
	boolean m_fromRequest;
	String m_url;
	String[] m_fields;
	Properties m_filters = new Properties();

	/**
	 * @param user whose worklist settings apply
	 * @param fromRequest whether the fields the request names (cFields) take the place of the
	 *        settings' ones
	 */
	public WorklistTableParams(IMSession is, String user, boolean fromRequest)
	{
		m_user = user;
		m_fromRequest = fromRequest;
	}

	/**
	 * The page and its fields: those of the request's cFields (one or more values, each holding
	 * fields separated by newlines or commas) when they are taken from the request, else those
	 * of the user's worklist settings.
	 */
	public void setDefaults(String url, IMSession is)
	{
		m_url = url;
		String[] vals = m_fromRequest ? is.imRequest.digUpVals("cFields") : null;
		if (vals != null)
			m_fields = String.join("\n", vals).trim().split("\\s*[\n,]\\s*");
		else
			m_fields = new WorklistProperties().getFields(m_user);
	}

	public void setFilters(Properties filters)
	{
		m_filters = filters;
	}

	public String[] getFields()
	{
		return m_fields;
	}

	public Properties getFilters()
	{
		return m_filters;
	}
}
