package mellevex.expression;

import mellevex.exception.IMException;

/**
 * Converts a numeric string to the floor of its float value.
 */
public class IMExpressionHelper {
    public static int floatToInt(String floatString) throws IMException {
        Float val = 0.0f;
        try {
            val = Float.parseFloat(floatString);
        } catch (NumberFormatException e) {
            throw new IMException("Value is not valid:'" + floatString + "'");
        }
        return (int) Math.floor(val);
    }

}
