/*
 * Checks that TimeStamp parses dashed, compact and mixed forms, renders canonic text and a
 * Calendar, converts time zones and detects impossible dates.
 */
package mellevex.types.date;

import static org.junit.Assert.*;

import org.junit.Test;

public class TimeStampTest
{
    @Test
    public void parsesDateTimeAndMixedForms()
    {
        assertEquals("20240131", new TimeStamp("2024-01-31").getDA_TM());
        assertEquals("20240131_093000", new TimeStamp("20240131 0930").getDA_TM());
        // getDA_TM keeps whole seconds and drops the fraction.
        assertEquals("20240131_093015", new TimeStamp("2024-01-31_09:30:15.25").getDA_TM());
        assertFalse(new TimeStamp("31.01.2024").isValid());
        assertFalse(new TimeStamp(null).isValid());
    }

    @Test
    public void canonicFormAndCalendar()
    {
        assertEquals("2024-01-31", new TimeStamp("20240131").getCanonic(false));
        // The fraction .250 is shown as .25.
        assertEquals("2024-01-31 09:30:15.25", new TimeStamp("20240131_093015.250").getCanonic(false));
        TimeStamp t = new TimeStamp("20240131_233000+0100");
        t.convertTo("GMT");
        // 23:30 at +0100 is 22:30 GMT.
        assertEquals("20240131_223000", t.getDA_TM());
        // Calendar months count from zero, so February is 1.
        assertEquals(1, new TimeStamp("20240201_120000").getCalendar().get(java.util.Calendar.MONTH));
    }

    @Test
    public void isCorrectFindsImpossibleDates()
    {
        StringBuilder sb = new StringBuilder();
        assertFalse(new TimeStamp("20230230").isCorrect(sb));
        // February 30 of 2023 rolls past the 28 days of that month to March 2, and both forms are
        // written to the builder.
        assertEquals("'2023-02-30' vs '2023-03-02'", sb.toString());
        // 2024 is a leap year, so February 29 passes, and a null builder is accepted.
        assertTrue(new TimeStamp("20240229_235959").isCorrect(null));
    }
}
