/*
 * Checks that a study key is eight characters cut from the Base64 MD5 digest of the study id
 * followed by the date, and that a different id fails the check.
 */
package mellevex.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class IMKeyTest
{
    @Test
    public void studyKeyIsPartOfTheBase64Digest()
    {
        String key = IMKey.genStudyKey("123", "20240131");
        assertEquals(8, key.length());
        // The expected key is characters 3 through 10 of the Base64 text.
        assertEquals(java.util.Base64.getEncoder().encodeToString(md5("12320240131")).substring(3, 11), key);
        assertTrue(IMKey.checkStudyKey("123", "20240131", key));
        assertFalse(IMKey.checkStudyKey("124", "20240131", key));
    }

    private static byte[] md5(String s)
    {
        try
        {
            return java.security.MessageDigest.getInstance("MD5").digest(s.getBytes());
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }
}
