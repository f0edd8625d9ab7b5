/*
 * Builds a datetime from three to six numeric operands read as year, month, day, hour, minute and
 * second, either as SQL or as a value. getResult enforces the count and the number type, and both
 * other methods call it before reading any operand.
 */
package mellevex.expression;

import mellevex.exception.IMException;
import mellevex.types.IMType;
import mellevex.util.Helper;

public class IMExpressionFunctionCreateDate extends IMExpressionFunction {

	public IMExpression getResult(IMExpressionContext context,
			IMExpression[] expressions) throws IMException {
		int length = expressions.length;
		if (length < 3 || length > 6) {
			throw new IMException("Function 'createdate' called with " + length
					+ " parameters");
		}
		String newType = "datetime";
		for (int i = 0; i < length; i++) {
			String p = expressions[i].getType();
			if (!"number".equals(p)) {
				throw new IMException(
						"Function 'createdate' called with illegal type: " +
						i+". parameter: " + p);
			}
		}
		return new IMExpression(newType);
	}

	public IMExpression getSQL(IMExpressionContext context,
			IMExpression[] expressions) throws IMException {

		IMExpression result = getResult(context, expressions);
		// create datetime from 3- 6 parameters: expected an ISO_8601 format
		int length = expressions.length;
		String newSQL = " STR_TO_DATE( CONCAT( ";
		for (int i = 0; i < length; i++) {
			String p = expressions[i].getSQL();
			// Each operand is floored and the parts are joined with '-', so operands a, b, c give
			// STR_TO_DATE( CONCAT( FLOOR(a),'-',FLOOR(b),'-',FLOOR(c) ), ... ) against the
			// six-part format below.
			newSQL += " FLOOR( " + p + " ) ";
			if (i < length - 1)
				newSQL += ",'-',";
		}
		newSQL += " ), '%Y-%m-%d-%H-%i-%s' )";
		Helper.DEBUG("createdate result:" + newSQL);
		return new IMExpression(result.getType(), newSQL);
	}

	public IMExpression getValue(IMExpressionContext context,
			IMExpression[] expressions) throws IMException {

		IMExpression result = getResult(context, expressions);
		// create datetime from 3- 6 parameters as Y:M:D_h:m:s and
		// canonize it as DA_TM value
		String value = "" + IMExpressionHelper.floatToInt(expressions[0].getValue());
		for (int i = 1; i < expressions.length; i++) {
			// The separator before the fourth operand is '_' and all others are ':', so operands
			// Y, M, D, h, m become "Y:M:D_h:m" before the DA_TM type canonizes it.
			if (i == 3) {
				value+="_";
			} else {
				value+=":";
			}
			value+=IMExpressionHelper.floatToInt(expressions[i].getValue());
		}
		value = IMType.getTypeFor("DA_TM").canonize(value);
		return new IMExpression(result.getType(), "", null, value);
	}
}
