/*
 * Each formula is checked two ways against the same study. The evaluator's SQL for it runs in one
 * select over the two test studies, and the evaluator also computes its value from a layout data
 * source or a table row. Class setup inserts studies t3.1 and t3.2 with objects and state history,
 * first removing any leftovers, and class teardown removes them. Further tests cover the result
 * types that checkSyntax reports, formulas that must be rejected, the aggregate tail printed by
 * IMExpressionContextLayout.main, and formulas over the rows of a container data source.
 */
package mellevex.expression;

import static org.junit.Assert.*;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.ContainerDataSource;
import mellevex.layout.datasource.DBLayoutFactory;
import mellevex.tables.Result;
import mellevex.types.IMType;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Formulas as SQL of the layout type pacsStudy, run in MariaDB, against their values for each
 * study through a layout data source and a table result.
 */
public class IMExpressionEvaluatorTest
{
    /**
     * Example: MNST + 5 * 2 gives 20 for t3.1 (MNST 10) and 30 for t3.2 (MNST 20), so * must bind
     * tighter than +.
     */
    static final String[] STUDY_FORMULAS = {
        "MNST + 5 * 2", "(MNST + 5) * 2 - 8 / 4", "10 - indexof(PNAM, \"^\")",
        "concat(string(MNST), \"a\")", "floor(number(\"3.7\")) + MNST",
        "year(STDT) * 100 + month(STDT)", "day(STDT) + hour(STDT) + minute(STDT) + sec(STDT)",
        "STDT + interval(3600)", "STDT - interval(60) * 2", "STDT + interval(60) * 2",
        "STDT - createdate(2024, 1, 1)", "age(PBDT)", "substr(PNAM, 0, 3)", "substr(PNAM, 2, 3)",
        "substr(PNAM, 4, 9)", "strlen(PNAM) / 2", "PNAM = \"Doe^John\"",
        "(MNST > 5) & (MNST < 15) | not(MNST = 20) ^ (1 = 1)",
        "if(MNST = 10, STDT, createdate(2000, 1, 1, 0, 0, 0))", "curdatetime() - STDT > interval(0)",
    };
    /**
     * These run over a study's objects and state rows. t3.1 has SRNM 1 and 3, so the first formula
     * is 2+4+3-1=8. t3.2 has only 2, giving 1+2+2-2=3. countif(SRDS, "AX") has to tell AX from ax.
     */
    static final String[] AGGREGATE_FORMULAS = {
        "count(SRNM) + sum(SRNM) + max(SRNM) - min(SRNM)", "avg(SRNM)", "countif(SRDS, \"AX\")",
        "if(hasvalue(SRDT), 1, 0) + countif(SRNM, 3)", "max(SRDT)",
        "minstatetime(10)", "maxstatetime(10)", "atleaststatemintime(15)", "atmoststatemaxtime(15)",
    };

    @BeforeClass
    public static void createStudies() throws Exception
    {
        // Removing first clears rows left by a run that stopped before the teardown.
        removeStudies();
        Statement st = IMEnv.getDB().createStatement();
        st.executeUpdate("insert into Dcstudy (STYIUID, PNAME, PBIRTHDATE, STUDYDATE, STUDYTIME, MAINST) values "
            + "('t3.1','Doe^John','19800615','20240110','093000',10), ('t3.2','Roe^Jane','19951231','20240111','141500',20)");
        st.executeUpdate("insert into Dcobject (SOPIUID, STYIUID, SERNUMBER, SERDESCR, SERDATE, SERTIME) values "
            + "('t3.1.1','t3.1',1,'AX','20240110','093500'), ('t3.1.2','t3.1',3,'ax','20240112','094000'),"
            + "('t3.2.1','t3.2',2,'AX','20240111','142000')");
        // t3.1 enters state 10 twice, so its earliest and latest times in that state differ.
        st.executeUpdate("insert into Dcstudystate (STYIUID, STATE, STATEDATE, STATETIME) values "
            + "('t3.1',10,'20240110','100000'), ('t3.1',20,'20240111','080000'), ('t3.1',10,'20240112','090000'),"
            + "('t3.2',10,'20240111','150000'), ('t3.2',20,'20240113','120000')");
        st.close();
    }

    @AfterClass
    public static void removeStudies() throws Exception
    {
        Statement st = IMEnv.getDB().createStatement();
        for (String t : new String[] {"Dcstudy", "Dcobject", "Dcstudystate"})
            st.executeUpdate("delete from " + t + " where STYIUID like 't3.%'");
        st.close();
    }

    /**
     * Both values are compared as floats within 0.001 when they parse as numbers, so "1" matches
     * "1.0". Otherwise they are compared as text; if only one parses, the text check fails.
     */
    static void assertSame(String formula, String expected, String actual)
    {
        try
        {
            assertEquals(formula, Float.parseFloat(expected), Float.parseFloat(actual), 0.001);
        }
        catch (NumberFormatException nfe)
        {
            assertEquals(formula, expected, actual);
        }
    }

    /**
     * The formulas' SQL for all studies in one select, row by row against the values.
     */
    void compare(String[] formulas, boolean withResult) throws Exception
    {
        IMExpressionEvaluator ev = new IMExpressionEvaluator();
        // The first six columns are the study fields, so the SQL value of formula i is column 7+i.
        StringBuilder sql = new StringBuilder("select STYIUID, PNAME, PBIRTHDATE, STUDYDATE, STUDYTIME, MAINST");
        for (String f : formulas)
            sql.append(", ").append(ev.getSQL(f, new IMExpressionContextLayout("pacsStudy")));
        // The order puts t3.1 before t3.2 and matches each row to its study.
        sql.append(" from Dcstudy where STYIUID like 't3.%' order by STYIUID");
        Statement st = IMEnv.getDB().createStatement();
        ResultSet rs = st.executeQuery(sql.toString());
        int rows = 0;
        while (rs.next())
        {
            rows++;
            // The layout data source is bound to the UID of the row's study.
            IMExpressionContext dblds = new IMExpressionContextDBLDS(DBLayoutFactory.getDefaultDBLDS(rs.getString(1), "pacsStudy"));
            // a table result whose current row holds the study's fields
            IMExpressionContext result = new IMExpressionContextResult(new Result(new IMBaseFieldManager(new String[] {"Dcstudy"})) {{
                // The anonymous subclass fills the result's current row from the same result set,
                // reading each column id under its database name.
                for (String colid : new String[] {"SYUI", "PNAM", "PBDT", "STDT", "MNST"})
                    m_row.setProperty(colid, IMType.getValueFromRS(rs, IMBaseFieldManager.staticGetDbName(colid)));
            }}, "pacsStudy");
            for (int i = 0; i < formulas.length; i++)
            {
                String expected = rs.getString(7 + i);
                assertSame(formulas[i], expected, ev.getValue(formulas[i], dblds));
                // Only with withResult; the aggregate formulas are checked against the layout data
                // source alone.
                if (withResult)
                    assertSame(formulas[i], expected, ev.getValue(formulas[i], result));
            }
        }
        st.close();
        // Both studies must have been read, so an empty select cannot pass by checking nothing.
        assertEquals(2, rows);
    }

    @Test
    public void studyFormulasGiveInSqlWhatTheirValuesAre() throws Exception
    {
        compare(STUDY_FORMULAS, true);
    }

    @Test
    public void aggregatesOverObjectsAndStateTimes() throws Exception
    {
        compare(AGGREGATE_FORMULAS, false);
        IMExpressionContextLayout lc = new IMExpressionContextLayout("pacsStudy");
        // Translating this formula records in the context the column ids it needs: the state, the
        // state date and MNST.
        new IMExpressionEvaluator().getSQL("minstatetime(MNST)", lc);
        assertTrue(lc.m_colids.contains("SSTA") && lc.m_colids.contains("SSDT") && lc.m_colids.contains("MNST"));
    }

    @Test
    public void typesOfFormulas() throws Exception
    {
        IMExpressionEvaluator ev = new IMExpressionEvaluator();
        IMExpressionContext c = new IMExpressionContextLayout("pacsStudy");
        assertEquals("number", ev.checkSyntax("floor(number(\"3.7\"))", c));
        assertEquals("string", ev.checkSyntax("concat(string(1),\"a\")", c));
        assertEquals("interval", ev.checkSyntax("STDT - SRDT", c));
        assertEquals("boolean", ev.checkSyntax("hasvalue(SRDS) ^ (1 = 2)", c));
        assertEquals("datetime", ev.checkSyntax("if(1 < 2, curdatetime(), maxstatetime(3))", c));
        // a name of the enumeration os stands for its value
        Statement st = IMEnv.getDB().createStatement();
        // replace keeps one row across runs, and finally removes it even when an assertion fails.
        st.executeUpdate("replace into Dctypes (TYPE, NAME, VALUE) values ('os', 't3ONLINE', 'on')");
        try
        {
            assertEquals("string", ev.checkSyntax("concat(t3ONLINE, \"x\")", c));
            // The enumeration name is replaced by its value, quoted, in the SQL.
            assertTrue(ev.getSQL("concat(t3ONLINE, \"x\")", c).contains("'on'"));
        }
        finally
        {
            st.executeUpdate("delete from Dctypes where NAME='t3ONLINE'");
            st.close();
        }
    }

    @Test
    public void errors() throws Exception
    {
        IMExpressionEvaluator ev = new IMExpressionEvaluator();
        IMExpressionContext c = new IMExpressionContextLayout("pacsStudy");
        // Each formula must make getSQL throw IMException. The cases include type mismatches,
        // wrong argument counts, an unknown function, unbalanced brackets and an unknown field.
        // Reaching fail means the formula was accepted.
        String[] bad = {"floor(\"a\")", "STDT + STDT", "1 & 2", "year(STDT, STDT)", "count()", "if(1 = 1, 2)",
            "foo(1)", "(1 + 2", "1 + 2)", "NOSUCH + 1", "min(1)"};
        for (String f : bad)
        {
            try
            {
                ev.getSQL(f, c);
                fail(f);
            }
            catch (IMException e)
            {
                // expected
            }
        }
        try
        {
            // t3.none has no objects, so avg has nothing to average and must say so.
            ev.getValue("avg(SRNM)", new IMExpressionContextDBLDS(DBLayoutFactory.getDefaultDBLDS("t3.none", "pacsStudy")));
            fail("avg of no values");
        }
        catch (IMException e)
        {
            assertTrue(e.getMessage().contains("no values"));
        }
        // a date-only field without a value: no study bound, a row without it
        IMExpressionContext[] unset = {new IMExpressionContextDBLDS(DBLayoutFactory.getDefaultDBLDS(null, "pacsStudy")),
            new IMExpressionContextResult(new Result(new IMBaseFieldManager(new String[] {"Dcstudy"})), "pacsStudy")};
        for (IMExpressionContext u : unset)
        {
            try
            {
                // fail takes the computed value as its message, so a returned value fails the test
                // and shows what came back.
                fail(ev.getValue("PBDT", u));
            }
            catch (IMException e)
            {
                assertTrue(e.getMessage().contains("PBDT"));
            }
        }
    }

    @Test
    public void mainPrintsAnAggregateTail() throws Exception
    {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // The output of main is captured and System.out is restored in finally, even if main
        // throws.
        System.setOut(new PrintStream(buf));
        try
        {
            IMExpressionContextLayout.main(new String[0]);
        }
        finally
        {
            System.setOut(out);
        }
        Statement st = IMEnv.getDB().createStatement();
        // The printed text becomes the tail of a count(*) subquery, so it must be valid SQL after
        // select. The first test study must yield a count of 1.
        ResultSet rs = st.executeQuery("select (select count(*) " + buf.toString().trim()
            + ") from Dcstudy where STYIUID like 't3.%'");
        assertTrue(rs.next());
        assertEquals(1, rs.getInt(1));
        st.close();
    }

    @Test
    public void containerRowsAndTheirAggregates() throws Exception
    {
        // The root sets the layout type. Its grandchild m1 shows SRNM, which the sum:m1 and
        // lexmax:m1 aggregates refer to.
        LayoutPart root = new LayoutPart(null) {{ m_properties.setProperty("layoutType", "pacsStudy"); }};
        new LayoutPart(new LayoutPart(root)) {{ m_properties.setProperty("id", "m1"); m_properties.setProperty("content", "SRNM"); }};
        List<Properties> rows = new ArrayList<Properties>();
        for (String n : new String[] {"1", "3"})
        {
            Properties p = new Properties();
            p.setProperty("SRNM", n);
            rows.add(p);
        }
        ContainerDataSource cds = new ContainerDataSource(rows);
        IMExpressionContextCDS c = new IMExpressionContextCDS(cds, root);
        IMExpressionEvaluator ev = new IMExpressionEvaluator();
        assertEquals("number", ev.checkSyntax("sum:m1 * 2 + SRNM", c));
        assertEquals(2, c.getUsedFields().size());
        assertEquals("pacsStudy", c.getLayoutType());
        // Before next the first row is current, so sum:m1 is 1+3=4 and 4*2+1=9. After next, the
        // second row gives 4*2+3=11.
        assertSame("", "9", ev.getValue("sum:m1 * 2 + SRNM", c));
        assertTrue(cds.next());
        assertSame("", "11", ev.getValue("sum:m1 * 2 + SRNM", c));
        assertEquals("number", ev.checkSyntax("lexmax:m1", c));
        // lexmax compares as text; over 1 and 3 it gives "3".
        assertEquals("3", ev.getValue("lexmax:m1", c));
        assertEquals("datetime", ev.checkSyntax("SRDT", c));
        // an unknown aggregate, a date-only field that the row lacks
        for (String f : new String[] {"median:m1", "SRDT"})
        {
            try
            {
                fail(ev.getValue(f, c));
            }
            catch (IMException e)
            {
                // expected
            }
        }
    }
}
