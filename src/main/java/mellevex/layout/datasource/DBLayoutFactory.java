package mellevex.layout.datasource;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnvBase;

import java.util.ArrayList;
import java.util.List;

/**
 * Makes the database data sources of the layout types.
 */
public class DBLayoutFactory
{
	public static final String studyTable = IMEnvBase.getEnv("STUDYTBL");

	/**
	 * The data source of a layout type over its settings' tables, bound to the record whose main
	 * ID field has the value id (null: no record).
	 */
	public static DBLayoutDataSource getDefaultDBLDS(String id, String layoutType) throws IMException
	{
		return new DBLayoutDataSource(LayoutDescriptor.getLD4LayoutType(layoutType), id);
	}

	/**
	 * The colids of a comma separated list of ID fields.
	 */
	public static List<String> getFieldIDs(String idFields)
	{
		List<String> l = new ArrayList<String>();
		if (idFields != null)
			for (String s : idFields.split(","))
				if (s.trim().length() > 0)
					l.add(s.trim());
		return l;
	}
}
