/*
 * Negates a boolean expression, as SQL NOT or by swapping "1" and "0" in Java.
 */
package mellevex.expression;

import mellevex.exception.IMException;

/**
 * not(boolean).
 */
public class IMExpressionFunctionNot extends IMExpressionFunction {

	public IMExpressionFunctionNot() { }

	public IMExpression getResult(IMExpressionContext ctx, IMExpression[] parms) throws IMException {
		if (parms.length != 1)
			throw new IMException("Function 'Not' called with " + parms.length + " parameters");
		if (!"boolean".equals(parms[0].getType()))
			throw new IMException("Function 'Not' called with illegal type: " + parms[0].getType());
		return new IMExpression("boolean");
	}

	public IMExpression getSQL(IMExpressionContext ctx, IMExpression[] parms) throws IMException {
		IMExpression res = getResult(ctx, parms);
		return new IMExpression(res.getType(), " ( NOT " + parms[0].getSQL() + " ) ");
	}

	public IMExpression getValue(IMExpressionContext ctx, IMExpression[] parms) throws IMException {
		IMExpression res = getResult(ctx, parms);
		// Any value other than "1" becomes "1", so "0" gives "1" and "1" gives "0".
		return new IMExpression(res.getType(), "", null, "1".equals(parms[0].getValue()) ? "0" : "1");
	}
}
