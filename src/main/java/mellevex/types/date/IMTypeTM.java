package mellevex.types.date;

import mellevex.exception.IMException;

/**
 * A time of day, stored as HHmmss.
 */
public class IMTypeTM extends IMTypeDate
{
	public String canonize(String value) throws IMException
	{
		return canonizePart(value.trim(), false);
	}
}
