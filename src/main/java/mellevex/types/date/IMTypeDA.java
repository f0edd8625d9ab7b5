package mellevex.types.date;

import mellevex.exception.IMException;

/**
 * A date, stored as yyyyMMdd.
 */
public class IMTypeDA extends IMTypeDate
{
	public String canonize(String value) throws IMException
	{
		return canonizePart(value.trim(), true);
	}
}
