/*
 * Tests CollectedLogsResult, the listing of operation-log lines; CollectedLogsResultDevice, one
 * hub's part of that listing; and the shifting of log time filters. setUp copies dotcom.conf and
 * inserts four Dcoperlog rows with action cltest at three times, and clean deletes them. collect
 * builds a session whose request is a dynamic proxy that answers only getParameterMap, with the
 * time filter as qf_0LED and the shown fields as cFields. It then builds the result over an
 * IMFieldManager for Dcoperlog. studies drains a result and returns its 0LST values in order.
 */
package mellevex.imtables;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import mellevex.dotcom.DotcomConfig;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMRequest;
import mellevex.imsession.IMSession;
import mellevex.tables.TableParams;
import mellevex.util.Helper;
import mellevex.util.OperLogEntry;

public class CollectedLogsResultTest
{
	static final String[] FIELDS = { "0LED", "0LID", "0LAC", "0LST" };

	@BeforeClass
	public static void setUp() throws Exception
	{
		Files.createDirectories(Paths.get(IMEnvBase.getEnv("CONF")));
		Files.copy(Paths.get(System.getProperty("user.dir"), "src/main/conf/dotcom.conf"),
				Paths.get(IMEnvBase.getEnv("CONF"), DotcomConfig.DOTCOM_CONF), StandardCopyOption.REPLACE_EXISTING);
		clean();
		Statement st = IMEnv.getDB().createStatement();
		// fwd1 and fwd2 share a time, so their order depends only on the second sort key.
		st.executeUpdate("insert into Dcoperlog (LOGTIME, ACTION, STUDY) values ('2001-02-03 10:00:00', 'cltest', 'fwd1'),"
				+ " ('2001-02-03 10:00:00', 'cltest', 'fwd2'), ('2001-02-03 11:00:00', 'cltest', 'purge'), ('2001-02-04 09:00:00', 'cltest', 'merge')");
		st.close();
	}

	@AfterClass
	public static void clean() throws Exception
	{
		Statement st = IMEnv.getDB().createStatement();
		st.executeUpdate("delete from Dcoperlog where ACTION='cltest'");
		st.close();
	}

	static CollectedLogsResult collect(String timeFilter)
	{
		return collect(timeFilter, FIELDS, null);
	}

	static CollectedLogsResult collect(String timeFilter, String[] fields, String[] sorts)
	{
		Map<String, String[]> params = new HashMap<String, String[]>();
		params.put("qf_0LED", new String[] { timeFilter });
		params.put("cFields", new String[] { String.join(",", fields) });
		IMSession is = new IMSession((String)null);
		// The proxy returns the parameter map for getParameterMap and null for any other call, so
		// no servlet container is needed.
		is.imRequest = new IMRequest((HttpServletRequest)Proxy.newProxyInstance(CollectedLogsResultTest.class.getClassLoader(),
				new Class[] { HttpServletRequest.class }, (proxy, method, args) -> "getParameterMap".equals(method.getName()) ? params : null));
		IMFieldManager fm = new IMFieldManager(IMEnvBase.getEnv("FIELDSTBL"), IMEnvBase.getEnv("TYPESTBL"), new String[] { "Dcoperlog" }, new String[0]);
		return new CollectedLogsResult(fm, new TableParams(is, null), sorts, is);
	}

	static List<String> studies(CollectedLogsResult r)
	{
		List<String> l = new ArrayList<String>();
		while (r.next())
			l.add(r.getValue("0LST"));
		return l;
	}

	@Test
	public void collectsAnEntryJustLogged()
	{
		String study = "cl." + System.currentTimeMillis();
		OperLogEntry e = new OperLogEntry(OperLogEntry.LEVEL.STUDY, "cltest");
		e.setField(OperLogEntry.FIELD.STUDY, study);
		// The filter "()()(5)" covers the last five minutes, which takes in the entry just logged.
		e.log("CollectedLogsResultTest", 0, 6);
		CollectedLogsResult r = collect("()()(5)");
		assertTrue(studies(r).contains(study));
		assertTrue(r.isComplete());
	}

	@Test
	public void timeFilterNarrowsTheLinesInTimeOrder()
	{
		// equal times: the later entry first (d_0LID)
		assertEquals(List.of("fwd2", "fwd1", "purge"), studies(collect("(20010203)(20010203)()")));
		// From 10:30 on the 3rd through the 4th, purge (11:00) and merge (09:00 on the 4th) match,
		// in ascending time.
		assertEquals(List.of("purge", "merge"), studies(collect("(20010203_103000)(20010204)()")));
	}

	@Test
	public void pagesAtOnceGetTheirOwnLines() throws Exception
	{
		// Four threads each collect ten times. All 40 lists must equal the single-threaded order,
		// so results built at the same time must not mix lines.
		List<List<String>> got = Collections.synchronizedList(new ArrayList<List<String>>());
		Thread[] t = new Thread[4];
		for (int i = 0; i < t.length; i++)
			(t[i] = new Thread(() -> { for (int j = 0; j < 10; j++) got.add(studies(collect("(20010203)(20010203)()"))); })).start();
		for (Thread th : t)
			th.join();
		assertEquals(Collections.nCopies(40, List.of("fwd2", "fwd1", "purge")), got);
	}

	@Test
	public void theTimeSortsTheLinesWhenItIsNotShown()
	{
		// the sorts of logs.jsp for cSort=d_0LED
		CollectedLogsResult r = collect("(20010203)(20010204)()", new String[] { "0LST" }, new String[] { "d_0LED", "a_0LED" });
		// Only 0LST is shown, yet the lines are still sorted by 0LED descending: merge on the 4th,
		// then purge at 11:00, then the two 10:00 lines.
		assertEquals(List.of("0LST"), List.of(r.getFields()));
		assertEquals(List.of("merge", "purge", "fwd2", "fwd1"), studies(r));
	}

	@Test
	public void aHubOverItsLimitMakesTheResultIncomplete()
	{
		int limit = CollectedLogsResult.ROWLIMIT;
		// ROWLIMIT is static and shared by every result, so it is restored in finally. With 4
		// matching rows and a limit of 2, the result is incomplete and holds the first two lines.
		CollectedLogsResult.ROWLIMIT = 2;
		try
		{
			CollectedLogsResult r = collect("(20010203)(20010204)()");
			assertFalse(r.isComplete());
			assertEquals(List.of("fwd2", "fwd1"), studies(r));
		}
		finally
		{
			CollectedLogsResult.ROWLIMIT = limit;
		}
	}

	@Test
	public void anotherHubsClockIsCorrectedAndWhatIsNoLineLeftOut()
	{
		CollectedLogsResultDevice d = new CollectedLogsResultDevice("far", FIELDS);
		// With the start time set one hour back, the line's time 20010203_100000 reads as
		// 20010203_110000. The PROBLEM trace line is not returned as a line.
		d.m_startTime = Helper.longToDateTime(System.currentTimeMillis() - 3600 * 1000L);
		d.m_result = "PROBLEM trace line\n20010203_100000\t7\tfwd\tS\n";
		d.goAfterRealStart(true);
		d.calcCorrigTime();
		assertEquals("20010203_110000", d.getActualTime());
		assertEquals("20010203_110000\t7\tfwd\tS\n", d.getNextLine());
		// After its one log line the device has no further time.
		assertEquals(null, d.getActualTime());

		// a difference below TIMESTAMP_SECONDS is the time the collection took
		d.m_startTime = Helper.longToDateTime(System.currentTimeMillis() - 60 * 1000L);
		d.goAfterRealStart(true);
		d.calcCorrigTime();
		assertEquals("20010203_100000", d.getActualTime());
	}

	@Test
	public void aTraceIsNoLineWhateverTheFields()
	{
		// the fields of logs.jsp for cFields=0LMS: a line of the trace has as many values
		CollectedLogsResultDevice d = new CollectedLogsResultDevice("parent", new String[] { "0LMS", "0LED" });
		d.m_result = "sent\t20010203_100000\n" + Helper.throwable2String(new java.net.ConnectException("Connection refused"));
		// Only the tab-separated log line is returned, not the stack trace that follows it.
		d.goAfterRealStart(false);
		assertEquals("sent\t20010203_100000\n", d.getNextLine());
		assertEquals(null, d.getActualTime());
	}

	@Test
	public void logTimeFilterFixedAndShifted()
	{
		// A shift of 60 seconds moves a bare start date from 00:00:00 to 00:01:00 and an end of
		// 23:58:59 to 23:59:59. A word such as "yesterday" gives an empty filter.
		assertEquals("(20010203_000100)(20010203_235959)()", Helper.shiftLogDTFilter("(20010203)(20010203_235859)()", 60));
		assertEquals("()()()", Helper.shiftLogDTFilter("(yesterday)()()", 0));
		// Dropping the leading "(" and splitting on ")(" or ")" yields the start and end. For
		// "(10)" they lie 10 minutes, 600000 ms, apart.
		String[] last = Helper.shiftLogDTFilter("()()(10)", 0).substring(1).split("\\)\\(|\\)", -1);
		long span = Helper.getCalendarFromDate(last[1]).getTimeInMillis() - Helper.getCalendarFromDate(last[0]).getTimeInMillis();
		assertEquals(600000L, span);
	}
}
