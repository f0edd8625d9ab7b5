package mellevex.types.date;

import mellevex.exception.IMException;
import mellevex.types.IMType;
import mellevex.util.Helper;

/**
 * Base of the date and time types; expressions see each of them as a datetime.
 */
public abstract class IMTypeDate extends IMType
{
	/**
	 * Parts given as "Y:M:D", "h:m:s" or already stored (yyyyMMdd, HHmmss), padded to two digits
	 * (four for the year) and checked for range.
	 */
	protected static String canonizePart(String value, boolean date) throws IMException
	{
		String[] parts = value.split(":");
		if (parts.length == 1)
		{
			if (value.length() != (date ? 8 : 6))
				throw new IMException("Invalid " + (date ? "date" : "time") + ": " + value);
			parts = date ?
				new String[] {value.substring(0, 4), value.substring(4, 6), value.substring(6)} :
				new String[] {value.substring(0, 2), value.substring(2, 4), value.substring(4)};
		}
		int[] max = date ? new int[] {9999, 12, 31} : new int[] {23, 59, 59};
		int[] min = date ? new int[] {1, 1, 1} : new int[] {0, 0, 0};
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 3; i++)
		{
			int n;
			try
			{
				n = i < parts.length ? Integer.parseInt(parts[i].trim()) : 0;
			}
			catch (NumberFormatException nfe)
			{
				throw new IMException("Invalid " + (date ? "date" : "time") + ": " + value);
			}
			if (parts.length > 3 || n < min[i] || n > max[i])
				throw new IMException("Invalid " + (date ? "date" : "time") + ": " + value);
			String s = "000" + n;
			sb.append(s.substring(s.length() - (date && i == 0 ? 4 : 2)));
		}
		// the lenient-free parse rejects days the month lacks, e.g. 20230230
		if (date && Helper.getCalendarFromDate(sb.toString()) == null)
			throw new IMException("Invalid date: " + value);
		return sb.toString();
	}
}
