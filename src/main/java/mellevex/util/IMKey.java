/*
 * Derives short keys by MD5-hashing a string's bytes in the platform default charset,
 * Base64-encoding the digest and keeping a fixed slice of it. The check methods regenerate the key
 * from the same input and compare it. Study keys hash the study ID joined directly to the study
 * date.
 */
package mellevex.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import java.util.Base64;

/** Working with keys
*/

public class IMKey {

  public static Base64.Encoder m_base64Encoder = Base64.getEncoder();

  public static String genKey(String a)
    {
      String key;
      try
        {
          MessageDigest md = MessageDigest.getInstance("MD5");
          md.update(a.getBytes());
          byte[] bytes = md.digest();
          key = m_base64Encoder.encodeToString(bytes);
          // The 16-byte digest encodes to 24 Base64 characters, so this keeps exactly 8 of them,
          // from index 3 through 10.
          key = key.substring(3, 11);
        }
      catch (NoSuchAlgorithmException e)
        {
          key = "" + a.hashCode();
        }
      return key;
    }

  public static boolean checkKey(String a, String key)
    {
      return key.equals(genKey(a));
    }

  public static String genStudyKey(String studyID, String studyDate)
    {
      return genKey(studyID + studyDate);
    }

  public static boolean checkStudyKey(String studyID, String studyDate, String key)
    {
      return checkKey(studyID + studyDate, key);
    }
}
