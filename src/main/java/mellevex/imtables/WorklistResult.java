package mellevex.imtables;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.tables.Result;
import mellevex.tables.TableDescriptor;
import mellevex.util.Helper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The rows of a worklist: the fields of the descriptor's table params over the tables of its
 * field manager (unknown fields left out), filtered by the params' filters, read when the result
 * is made.
 */
public class WorklistResult extends Result
{
	IMSession m_is;

	/**
	 * @param distinct whether equal rows are shown once
	 * @param sorted whether the rows are sorted by the fields, the first field first
	 */
	public WorklistResult(IMSession is, TableDescriptor td, boolean distinct, boolean sorted)
	{
		super(td.getFieldManager());
		m_is = is;
		WorklistTableParams params = td.getTableParams();
		List<String> fields = new ArrayList<String>();
		for (String colid : params.getFields())
			if (m_fieldManager.getTableName(colid) != null)
				fields.add(colid);
		m_fields = fields.toArray(new String[0]);
		List<String> values = new ArrayList<String>();
		String sql = ((IMSQLFieldManager)m_fieldManager).getSelect(m_fields, params.getFilters(), values, distinct, sorted);
		try
		{
			PreparedStatement ps = IMEnv.getDB().prepareStatement(sql);
			try
			{
				for (int i = 0; i < values.size(); i++)
					ps.setString(i + 1, values.get(i));
				ResultSet rs = ps.executeQuery();
				while (rs.next())
				{
					Properties row = new Properties();
					for (String colid : m_fields)
						if (rs.getString(colid) != null && rs.getString(colid).length() > 0)
							row.setProperty(colid, rs.getString(colid));
					m_rows.add(row);
				}
			}
			finally
			{
				ps.close();
			}
		}
		catch (SQLException e)
		{
			Helper.ERRORLOG("WorklistResult", sql + ": " + e.getMessage());
		}
	}

	/**
	 * The access list of a user holds the studies of this hub's study table; a session without a
	 * signed-in user has none.
	 */
	public boolean isInAccessList(String study)
	{
		if (m_is.regID == null)
			return false;
		try
		{
			PreparedStatement ps = IMEnv.getDB().prepareStatement("select 1 from " + IMEnvBase.getEnv("STUDYTBL") + " where STYIUID=?");
			try
			{
				ps.setString(1, study);
				return ps.executeQuery().next();
			}
			finally
			{
				ps.close();
			}
		}
		catch (SQLException e)
		{
			Helper.ERRORLOG("WorklistResult.isInAccessList", e.getMessage());
			return false;
		}
	}
}
