package mellevex.imtables;

import mellevex.imsession.IMEnvBase;
import mellevex.tables.FieldManager;
import mellevex.tables.Result;
import mellevex.tables.TableParams;
import mellevex.util.Helper;
import mellevex.util.IMProperties;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * A table result read from a text file that a subclass writes: $TMP/txt.<id>.content holds a
 * line per row with the values of the fields separated by tabs, $TMP/txt.<id>.meta its metadata
 * (the fields, the sorts and what the subclass adds).
 */
public abstract class TextFileResult extends Result
{
	/**
	 * The metadata of the text file.
	 */
	public static class MetaData extends IMProperties
	{
		public void setMetaValue(String key, String value)
		{
			setProperty(key, value);
		}

		public String getMetaValue(String key)
		{
			return getProperty(key);
		}

		public void setFields(String[] fields)
		{
			setProperty("fields", String.join(",", fields));
		}

		public void setSorts(String[] sorts)
		{
			setProperty("sorts", String.join(",", sorts));
		}
	}

	protected String m_resultID;
	protected Properties m_filters;
	protected String[] m_sorts;
	protected MetaData m_metaData = new MetaData();

	/**
	 * @param sorts the order of the rows (a_COLID ascending, d_COLID descending); null or none for
	 *        that of the metadata
	 */
	public TextFileResult(FieldManager fm, TableParams params, String[] sorts)
	{
		super(fm);
		m_resultID = Helper.longToDateTime(System.currentTimeMillis()) + "_" + Helper.getCounter();
		m_fields = params.getFields();
		m_filters = params.getFilters();
		m_sorts = sorts;
	}

	/**
	 * Writes $TMP/txt.<m_resultID>.content and sets the metadata; false when it could not.
	 */
	protected abstract boolean createTextFile();

	/**
	 * The sorts that follow the others, so that rows equal in those keep a fixed order.
	 */
	public String[] getExtraSorts()
	{
		return new String[0];
	}

	/**
	 * Makes the text file, writes its metadata and reads its rows in the order of the sorts, then
	 * the extra sorts. The rows hold the fields of all the sorts, shown or not.
	 */
	protected void objectInit()
	{
		String name = IMEnvBase.getEnv("TMP") + "/txt." + m_resultID;
		String[] shown = m_fields;
		List<String> fields = new ArrayList<String>(Arrays.asList(m_fields));
		for (String[] sorts : new String[][] { m_sorts == null ? new String[0] : m_sorts, getExtraSorts() })
			for (String sort : sorts)
				if (!fields.contains(sort.substring(2)))
					fields.add(sort.substring(2));
		m_fields = fields.toArray(new String[0]);
		boolean made = createTextFile();
		m_fields = shown;
		if (!made)
			return;
		m_metaData.recWrite(name + ".meta");
		String[] columns = m_metaData.getMetaValue("fields").split(",");
		for (String line : Helper.readTextFile(name + ".content").split("\n"))
		{
			if (line.length() == 0)
				continue;
			String[] values = line.split("\t", -1);
			Properties row = new Properties();
			for (int i = 0; i < values.length && i < columns.length; i++)
				if (values[i].length() > 0)
					row.setProperty(columns[i], values[i]);
			m_rows.add(row);
		}
		List<String> sorts = new ArrayList<String>();
		if (m_sorts != null && m_sorts.length > 0)
			sorts.addAll(Arrays.asList(m_sorts));
		else if (m_metaData.getMetaValue("sorts") != null)
			sorts.addAll(Arrays.asList(m_metaData.getMetaValue("sorts").split(",")));
		sorts.addAll(Arrays.asList(getExtraSorts()));
		m_rows.sort((a, b) -> {
			for (String sort : sorts)
			{
				int c = compare(a.getProperty(sort.substring(2), ""), b.getProperty(sort.substring(2), ""));
				if (c != 0)
					return sort.startsWith("d_") ? -c : c;
			}
			return 0;
		});
	}

	/**
	 * Numbers by their value, other values as text.
	 */
	static int compare(String a, String b)
	{
		try
		{
			return Long.compare(Long.parseLong(a), Long.parseLong(b));
		}
		catch (NumberFormatException e)
		{
			return a.compareTo(b);
		}
	}
}
