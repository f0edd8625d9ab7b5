package mellevex.imtables;

import mellevex.imsession.IMSession;

import java.util.Properties;

/**
 * The parameters of a worklist table: the fields it shows and the filters of its rows
 * (colid=value, several values separated by ';').
 */
public class WorklistTableParams
{
	String m_user;
	String[] m_fields;
	Properties m_filters = new Properties();

	/**
	 * @param user whose worklist settings apply
	 * @param fromRequest whether the fields that the session's request names (cFields: one or more
	 *        values, each holding fields separated by newlines or commas) are shown
	 */
	public WorklistTableParams(IMSession is, String user, boolean fromRequest)
	{
		m_user = user;
		String[] vals = fromRequest ? is.imRequest.digUpVals("cFields") : null;
		if (vals != null)
			m_fields = String.join("\n", vals).trim().split("\\s*[\n,]\\s*");
	}

	/**
	 * Unless the request named the fields, the fields of the page for the user, from the worklist
	 * settings. The session is the page's, whose request was read when the params were made.
	 */
	public void setDefaults(String url, IMSession is)
	{
		if (m_fields == null)
			m_fields = new WorklistProperties().getFields(url, m_user);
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
