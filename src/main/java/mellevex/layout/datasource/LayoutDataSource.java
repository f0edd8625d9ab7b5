package mellevex.layout.datasource;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.util.Helper;

/**
 * The data that a layout shows for a user: the session and a record of the database.
 */
public class LayoutDataSource
{
	protected IMSession m_session;
	protected DBLayoutDataSource m_dblds;

	public LayoutDataSource(IMSession session, DBLayoutDataSource dblds)
	{
		m_session = session;
		m_dblds = dblds;
	}

	public IMSession getSession()
	{
		return m_session;
	}

	/**
	 * The stored values of the pointed field in the record, null when they cannot be read.
	 */
	public Object getValue(FieldPointer fp)
	{
		try
		{
			return m_dblds.getValue(fp.m_sfieldID);
		}
		catch (IMException e)
		{
			Helper.ERRORLOG("LayoutDataSource", fp + ": " + e.getMessage());
			return null;
		}
	}
}
