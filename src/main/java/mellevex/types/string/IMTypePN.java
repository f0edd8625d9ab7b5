package mellevex.types.string;

import mellevex.exception.IMException;
import mellevex.types.IMType;

/**
 * A person name, stored in the DICOM form family^given^middle^prefix^suffix.
 */
public class IMTypePN extends IMType
{
	public IMTypePN()
	{
	}

	public String canonize(String value) throws IMException
	{
		return value.trim();
	}

	/**
	 * The name as it is read: prefix given middle family suffix, e.g. "Doe^John^^Dr" gives
	 * "Dr John Doe"; empty parts are left out, and no name gives "".
	 */
	public static String displayOrdinaryText(String pn)
	{
		if (pn == null)
			return "";
		String[] parts = (pn + "^^^^").split("\\^", -1);
		String[] order = {parts[3], parts[1], parts[2], parts[0], parts[4]};
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < order.length; i++)
		{
			String part = order[i].trim();
			if (part.length() > 0)
				sb.append(sb.length() > 0 ? " " : "").append(part);
		}
		return sb.toString();
	}
}
