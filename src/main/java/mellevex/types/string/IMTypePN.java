package mellevex.types.string;

/**
 * A person name in its DICOM form, family^given^middle^prefix^suffix.
 */
public class IMTypePN
{
    /**
     * The name as it is read: prefix, given, middle and family name, then the suffix, e.g.
     * "Doe^John^^Dr" gives "Dr John Doe".
     */
    public static String displayOrdinaryText(String pn)
    {
        String[] c = (pn + "^^^^").split("\\^", -1);
        StringBuilder sb = new StringBuilder();
        for (String part : new String[] { c[3], c[1], c[2], c[0], c[4] })
            if (part.trim().length() > 0)
                sb.append(sb.length() > 0 ? " " : "").append(part.trim());
        return sb.toString();
    }
}
