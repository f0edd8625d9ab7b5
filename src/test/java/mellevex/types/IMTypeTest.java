/*
 * Checks date-time canonization and validation by the DA_TM type, and the ordinary-order display
 * of person names.
 */
package mellevex.types;

import static org.junit.Assert.*;

import mellevex.exception.IMException;
import mellevex.types.date.IMTypeDA_TM;
import mellevex.types.string.IMTypePN;

import org.junit.Test;

public class IMTypeTest
{
    @Test
    public void datetimesAreCanonizedAndChecked() throws Exception
    {
        IMType t = IMType.getTypeFor("DA_TM");
        // Colon-separated parts are zero-padded into yyyyMMdd_HHmmss, and a bare date gets
        // midnight.
        assertEquals("20240105_030405", t.canonize("2024:1:5_3:4:5"));
        assertEquals("20240105_000000", t.canonize("20240105"));
        // Rejected cases: February 29 in a non-leap year, month 13, hour 24, a missing day, and
        // text that is not a date.
        for (String bad : new String[] {"2023:2:29", "2024:13:1", "2024:1:1_24:0:0", "2024:1", "x"})
        {
            try
            {
                t.canonize(bad);
                fail(bad);
            }
            catch (IMException e)
            {
                // expected
            }
        }
        assertEquals("2024-01-31 09:30", ((IMTypeDA_TM)t).displayTextFromTypes("20240131", "093000"));
    }

    @Test
    public void personNamesReadInOrdinaryOrder()
    {
        // Caret-separated family, given, middle, prefix and suffix parts are reordered as prefix,
        // given, middle, family, suffix, and empty parts are dropped.
        assertEquals("Dr John Doe", IMTypePN.displayOrdinaryText("Doe^John^^Dr"));
        assertEquals("Jane Q Roe Jr", IMTypePN.displayOrdinaryText("Roe^Jane^Q^^Jr"));
        assertEquals("", IMTypePN.displayOrdinaryText(null));
    }
}
