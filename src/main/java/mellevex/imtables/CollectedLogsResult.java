/*
 * Builds one merged text log from several devices. A database-log traversal returns a single
 * block, which is split into per-device buffers at each DEVICE= line. Each buffer is aligned and
 * time-corrected, and lines are then merged in timestamp order into a temporary file with
 * completeness and sort metadata. A static row limit is loaded from log.conf when the class loads.
 */
package mellevex.imtables;

import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.GetDBLogsTraversal;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.tables.FieldManager;
import mellevex.tables.Limited;
import mellevex.tables.TableParams;
import mellevex.util.DualPropsConfigReader;
import mellevex.util.Helper;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class CollectedLogsResult extends TextFileResult implements Limited 
{
	public static final int TIMESTAMP_SECONDS = 330;
	public static int ROWLIMIT =200;
	static{
		refreshRowLimit();
	}
	
	
	/**
	 * An unparsable collectlimit is logged and leaves ROWLIMIT at its previous value. A missing
	 * key changes nothing.
	 */
	public static void refreshRowLimit()
	{
		DualPropsConfigReader r = new DualPropsConfigReader(IMEnvBase.getEnv("CONF") + "/log.conf",IMEnvBase.getEnv("CASES_HOME")+ "/cfg/log.conf");		
		String sLimit = r.getProperties().getProperty("collectlimit");
		if (sLimit != null)
		{
			try
			{
				ROWLIMIT = Integer.parseInt(sLimit);				
			}
			catch(Throwable e)
			{
				Helper.ERRORLOG("Strange limit in log.conf:" + sLimit);
			}
		}
	}

	private IMSession m_is;	

    /**
     * This result's own; it is cleared after each merge so the next build starts empty.
     */
    public List<CollectedLogsResultDevice> m_results = new ArrayList<>();

	public CollectedLogsResult(FieldManager fm, TableParams params, String [] sorts, IMSession is)
	{
		super(fm,params, sorts);
		// Set before objectInit, so any work that call starts can already reach the session.
		m_is=is;
		super.objectInit();
	}
	
	public String[] getExtraSorts(){ return new String[] {"d_0LID"}; }

	protected boolean createTextFile()
	{
        String tmpFileName = IMEnvBase.getEnv("TMP") + "/txt." + m_resultID + ".content";
		String res = "";
		boolean fullyCollected = true;
		// Without a 0LED filter the "()()()" default is used. The shifted filter reaches the
		// traversal through the session request as qf_0LED.
		String sTimeFilter = m_filters.getProperty("0LED", "()()()");
		sTimeFilter = Helper.shiftLogDTFilter(sTimeFilter,0);

		Helper.DEBUG("DTFILTER BUUU:" + sTimeFilter);
		m_is.imRequest.setProperty("qf_0LED", sTimeFilter);
				
		GetDBLogsTraversal traverser = new GetDBLogsTraversal(m_fields);
		
		try 
		{
			res = traverser.doAndCall(m_is);
		} 
		catch (Exception e) 
		{
			Helper.ERRORLOG("IMLogsResult.generateResult","EXCEPTION: "+Helper.throwable2String(e));			
			// On failure res stays empty, so no device sections are parsed and an empty,
			// incomplete file is still written.
			fullyCollected = false;
		}
		
		CollectedLogsResultDevice currentDevice = null;
		// StringTokenizer skips empty lines. Lines before the first DEVICE= line are dropped
		// because no device is current yet.
		StringTokenizer out = new StringTokenizer(res,"\n");
		while (out.hasMoreTokens())
		{
			String line = out.nextToken();
			if (line.startsWith("INCOMPLETE=") || line.startsWith("PROBLEM:")){ fullyCollected = false; continue; }
			if (line.startsWith("DEVICE=")) 
			{
				String device = line.substring(7);
				currentDevice = new CollectedLogsResultDevice(device, m_fields);
				m_results.add(currentDevice);
				
				// The line after DEVICE= carries the start time from its eleventh character on.
				if (out.hasMoreTokens())
				{
					line = out.nextToken();
					currentDevice.m_startTime = line.substring(10);
				}				
			}
			else
			{
				if (currentDevice != null) currentDevice.m_result += line + "\n";
			}
		}

		String result = "";
		String myselfID = DotcomConfig.selfId();
		for (int j=0; j < m_results.size();j++)
		{
			CollectedLogsResultDevice clr = m_results.get(j);
			// The flag is true for every device except this server itself.
			clr.goAfterRealStart(!clr.m_device.equals(myselfID));
		}
		
		for (int j=0; j < m_results.size();j++)
		{
			CollectedLogsResultDevice clr = m_results.get(j);
			clr.calcCorrigTime();
		}
		
		// merge the per-device logs, always taking the line with the earliest timestamp
		boolean done = false; 
		while (!done)
		{
			// Any real timestamp compares below this sentinel. The strict comparison gives ties to
			// the device earlier in the list, and a null time marks a device as exhausted.
			String ts = "99999999_999999";
			CollectedLogsResultDevice clr1 = null;
			for (int j=0; j < m_results.size();j++)
			{
				CollectedLogsResultDevice clr = m_results.get(j);
				String ts2 = clr.getActualTime();
				if (ts2 == null) continue;
				if (ts2.compareTo(ts) < 0)
				{
					clr1 = clr;
					ts = ts2;
				}
			}
			if (clr1 == null)
			{
				done = true;
			}
			else
			{
				result += clr1.getNextLine();
			}
		}
		
		m_results.clear();
		
		Helper.writeTextFile(tmpFileName,  result);
		// Stored as text; isComplete treats anything but "false", including a missing value, as
		// complete.
		m_metaData.setMetaValue("complete", fullyCollected?"true":"false");
		m_metaData.setFields(m_fields);
		m_metaData.setSorts(new String [] {"a_0LED", "d_0LID"});
		return true;
	}

	/**
	 * @see mellevex.tables.Limited#getIDFields()
	 */
	public String[] getIDFields() 
	{
		return new String[] {"0LID"}; 
	}
	public int getLimit() { return -1; }
	public boolean isComplete() { return !"false".equals(m_metaData.getMetaValue("complete")); }
	public boolean isPostLimit() { return true; }

}
