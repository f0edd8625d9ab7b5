package mellevex.layout.datasource;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnvBase;
import mellevex.util.IMProperties;

import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The settings of a layout type, read once from $CASES_HOME/cfg/layouttypes/<type>.conf:
 * tables (main table first), strict (yes: columns are named with their table's name) and, for
 * each table, <table>.id, the ID fields (colids) that join it to the main table.
 */
public class LayoutDescriptor
{
	private static Map<String, LayoutDescriptor> ms_descriptors = new HashMap<String, LayoutDescriptor>();

	public String m_layoutType;
	public boolean m_bStrict;
	public List<String> m_tables;
	protected IMProperties m_settings;

	protected LayoutDescriptor(String layoutType, IMProperties settings)
	{
		m_layoutType = layoutType;
		m_settings = settings;
		m_bStrict = "yes".equals(settings.getProperty("strict"));
		m_tables = Arrays.asList(settings.getProperty("tables", "").split(","));
	}

	public static synchronized LayoutDescriptor getLD4LayoutType(String layoutType) throws IMException
	{
		LayoutDescriptor ld = ms_descriptors.get(layoutType);
		if (ld != null)
			return ld;
		IMProperties settings = new IMProperties();
		try
		{
			settings.recRead(IMEnvBase.getEnv("CASES_HOME") + "/cfg/layouttypes/" + layoutType + ".conf");
		}
		catch (UncheckedIOException e)
		{
			throw new IMException("Unknown layout type: " + layoutType);
		}
		ld = new LayoutDescriptor(layoutType, settings);
		ms_descriptors.put(layoutType, ld);
		return ld;
	}

	/**
	 * The ID fields of a table of the layout type, comma separated, or null.
	 */
	public String getIDField(String table)
	{
		return m_settings.getProperty(table + ".id");
	}
}
