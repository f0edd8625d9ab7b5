package mellevex.imtables;

import mellevex.util.Helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * The operation-log lines that one hub answered to the collected logs (GetDBLogsTraversal), read
 * one by one in their time order: each holds the values of the fields separated by tabs, the
 * time (0LED) as yyyyMMdd_HHmmss.
 */
public class CollectedLogsResultDevice
{
	String m_device;
	// the hub's clock when it answered, yyyyMMdd_HHmmss
	String m_startTime;
	// the lines of the hub's block as they came
	String m_result = "";

	private final int m_fieldCount;
	private final int m_timeIndex;
	// this hub's clock when the block came
	private final long m_received = System.currentTimeMillis();
	private boolean m_remote;
	private final List<String> m_lines = new ArrayList<String>();
	private int m_pos = 0;
	// seconds to add to the hub's times to get this hub's
	private int m_corrig = 0;

	public CollectedLogsResultDevice(String device, String[] fields)
	{
		m_device = device;
		m_fieldCount = fields.length;
		m_timeIndex = Arrays.asList(fields).indexOf("0LED");
	}

	/**
	 * Takes the log lines of the block, those with a value for each field and a time (0LED) where
	 * it is one of them, and starts at the first; anything else in the block (e.g. the trace of a
	 * PROBLEM that a hub sent on) is left out.
	 * @param remote whether another hub answered, whose clock may differ from this hub's
	 */
	void goAfterRealStart(boolean remote)
	{
		m_remote = remote;
		m_lines.clear();
		for (String line : m_result.split("\n"))
		{
			String[] values = line.split("\t", -1);
			if (values.length == m_fieldCount && (m_timeIndex < 0 || Helper.getCalendarFromDate(values[m_timeIndex]) != null))
				m_lines.add(line);
		}
		m_pos = 0;
	}

	/**
	 * How far another hub's clock is behind this hub's: the time between its start time and the
	 * block's coming here. A difference below CollectedLogsResult.TIMESTAMP_SECONDS is the time
	 * the collection took, not a clock that is off, and is not corrected.
	 */
	void calcCorrigTime()
	{
		m_corrig = 0;
		GregorianCalendar start = m_startTime == null ? null : Helper.getCalendarFromDate(m_startTime.trim());
		if (!m_remote || start == null)
			return;
		long diff = (m_received - start.getTimeInMillis()) / 1000;
		if (Math.abs(diff) >= CollectedLogsResult.TIMESTAMP_SECONDS)
			m_corrig = (int)diff;
	}

	/**
	 * The time of the next line in this hub's clock, "" when the lines have none; null when no
	 * line is left.
	 */
	String getActualTime()
	{
		if (m_pos >= m_lines.size())
			return null;
		if (m_timeIndex < 0)
			return "";
		String time = m_lines.get(m_pos).split("\t", -1)[m_timeIndex];
		GregorianCalendar cal = Helper.getCalendarFromDate(time);
		if (m_corrig == 0 || cal == null)
			return time;
		cal.add(GregorianCalendar.SECOND, m_corrig);
		return Helper.calcDayTimeStr(cal);
	}

	/**
	 * The next line, with its time in this hub's clock, and a newline.
	 */
	String getNextLine()
	{
		String[] values = m_lines.get(m_pos).split("\t", -1);
		if (m_timeIndex >= 0)
			values[m_timeIndex] = getActualTime();
		m_pos++;
		return String.join("\t", values) + "\n";
	}
}
