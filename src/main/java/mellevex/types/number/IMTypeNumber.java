/*
 * Checks that a value parses as a float, then stores the trimmed text unchanged, so " 1e3 " gives
 * "1e3".
 */
package mellevex.types.number;

import mellevex.exception.IMException;
import mellevex.types.IMType;

/**
 * A number, stored as its decimal text.
 */
public class IMTypeNumber extends IMType
{
	public String canonize(String value) throws IMException
	{
		try
		{
			// The parsed value is discarded; only the parse succeeding matters.
			Float.parseFloat(value.trim());
		}
		catch (NumberFormatException nfe)
		{
			throw new IMException("Invalid number: " + value);
		}
		return value.trim();
	}
}
