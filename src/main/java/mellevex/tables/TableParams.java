package mellevex.tables;

import mellevex.imsession.IMSession;

import java.util.Properties;

/**
 * The parameters of a table: the fields it shows (the request's cFields, separated by commas,
 * else the given ones) and the filters of its rows (each request parameter qf_COLID, as COLID).
 */
public class TableParams
{
	String[] m_fields;
	Properties m_filters = new Properties();

	public TableParams(IMSession is, String[] fields)
	{
		String f = is.imRequest.getProperty("cFields");
		m_fields = f != null && f.trim().length() > 0 ? f.trim().split("\\s*,\\s*") : fields;
		for (String name : is.imRequest.stringPropertyNames())
			if (name.startsWith("qf_"))
				m_filters.setProperty(name.substring(3), is.imRequest.getProperty(name));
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
