/*
 * Checks the filter clauses and archive lists of ArchivesFieldManager. The fixture is three
 * Dcarchive rows on ARCHIVE1 with states 0, -1 and 2, the last marked as deleted, and a Dcstudy
 * row for the first of them. setUp reuses CollectedLogsResultTest.setUp to put dotcom.conf in
 * place, and clean removes the 9.13.* rows before and after the class. count runs a generated
 * clause over the joined tables, limited to these rows.
 */
package mellevex.imtables;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imtables.IMFieldManager.ISSUER;
import mellevex.imtables.IMFieldManager.MODE;

public class ArchivesFieldManagerTest
{
	/**
	 * The left join keeps archive rows that have no study row, so only 9.13.1 has a study date.
	 */
	static final String FROM = " from Dcarchive left join Dcstudy on Dcstudy.STYIUID=Dcarchive.STYIUID";

	@BeforeClass
	public static void setUp() throws Exception
	{
		CollectedLogsResultTest.setUp();
		clean();
		Statement st = IMEnv.getDB().createStatement();
		st.executeUpdate("insert into Dcarchive (STYIUID, DEVICE, ARCSTATE, STUDYDELETED) values"
				+ " ('9.13.1', 'ARCHIVE1', 0, 'no'), ('9.13.2', 'ARCHIVE1', -1, 'no'), ('9.13.3', 'ARCHIVE1', 2, 'yes')");
		st.executeUpdate("insert into Dcstudy (STYIUID, STUDYDATE, STUDYTIME) values ('9.13.1', '20241231', '120000')");
		st.close();
	}

	@AfterClass
	public static void clean() throws Exception
	{
		Statement st = IMEnv.getDB().createStatement();
		st.executeUpdate("delete from Dcarchive where STYIUID like '9.13.%'");
		st.executeUpdate("delete from Dcstudy where STYIUID like '9.13.%'");
		st.close();
	}

	/**
	 * The clause must start with " where". Dropping that word and joining the rest with "and"
	 * limits the filter to the fixture: " where 1=1 and X" becomes "... like '9.13.%' and 1=1 and
	 * X".
	 */
	static int count(String clause) throws Exception
	{
		Statement st = IMEnv.getDB().createStatement();
		ResultSet rs = st.executeQuery("select count(*)" + FROM + " where Dcarchive.STYIUID like '9.13.%' and"
				+ clause.substring(" where".length()));
		rs.next();
		int n = rs.getInt(1);
		st.close();
		return n;
	}

	@Test
	public void enterpriseArchivesListingWithTheDefaultFilters() throws Exception
	{
		ArchivesFieldManager fm = new ArchivesFieldManager(MODE.EP_ARCHIVES, ISSUER.LOCAL);
		assertEquals(List.of("@leaf", "ARCHIVE1"), fm.listArchives());
		assertTrue(fm.hasNonReadonlyEPArchive());
		assertTrue(fm.getFields().containsAll(List.of("ARCS", "STDE", "PNAM", "RSRC")));

		Properties props = new Properties();
		String clause = fm.createFilterClause(props, null);
		// The default filters keep states from 0 upward and studies not deleted, so only 9.13.1
		// matches: 9.13.2 has state -1 and 9.13.3 is deleted.
		assertEquals(" where 1=1 and Dcarchive.ARCSTATE>='0' and Dcarchive.STUDYDELETED in ('no')", clause);
		// The defaults go into the clause without being written back into the properties.
		assertTrue(props.isEmpty());
		assertEquals(1, count(clause));
	}

	@Test
	public void givenFiltersStayAndExtraFieldsAreLeftToTheListing() throws Exception
	{
		ArchivesFieldManager fm = new ArchivesFieldManager(MODE.EP_ARCHIVES, ISSUER.LOCAL);
		Properties props = new Properties();
		props.setProperty("ARCS", "-1:-1");
		props.setProperty("RSRC", "@leaf");
		// The given ARCS range -1:-1 takes the place of the default state bound, so only 9.13.2 is
		// counted. The clause ends with the sort on the ARCS column, and the STDE default is not
		// added to the properties.
		String clause = fm.createFilterClause(props, new String[] { "a_RSRC", "d_ARCS" });
		assertTrue(clause, clause.endsWith(" order by Dcarchive.ARCSTATE desc"));
		assertEquals(1, count(clause.substring(0, clause.indexOf(" order by"))));
		assertEquals("-1:-1", props.getProperty("ARCS"));
		assertFalse(props.containsKey("STDE"));

		// a field manager of the default filter mode matches no row on a field of no table
		IMFieldManager plain = new IMFieldManager(IMEnvBase.getEnv("FIELDSTBL"), IMEnvBase.getEnv("TYPESTBL"), new String[] { "Dcarchive" }, new String[0]);
		assertEquals(0, count(plain.createFilterClause(props, null)));
	}

	@Test
	public void aDateAloneOfADateAndTimeIsItsWholeDay() throws Exception
	{
		ArchivesFieldManager fm = new ArchivesFieldManager(MODE.EP_ARCHIVES, ISSUER.LOCAL);
		Properties props = new Properties();
		// 9.13.1 has the date 20241231 and the time 120000, and it matches both a date range and
		// the bare date.
		props.setProperty("STDT", "20240101:20241231");
		assertEquals(1, count(fm.createFilterClause(props, null)));
		props.setProperty("STDT", "20241231");
		assertEquals(1, count(fm.createFilterClause(props, null)));
	}

	@Test
	public void modesListTheirArchives()
	{
		// Each mode lists its own archives, and OLD_STYLE_ONLY with the REMOTE issuer lists none.
		assertEquals(List.of("PACS1", "PACS2"), new ArchivesFieldManager(MODE.QR_ARCHIVES, ISSUER.LOCAL).listArchives());
		assertEquals(List.of("@leaf", "ARCHIVE1", "PACS2"), new ArchivesFieldManager(MODE.AUTORETRIEVES, ISSUER.LOCAL).listArchives());
		assertTrue(new ArchivesFieldManager(MODE.OLD_STYLE_ONLY, ISSUER.REMOTE).listArchives().isEmpty());
	}
}
