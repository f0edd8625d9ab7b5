/*
 * Chooses between two expressions by a boolean condition. getResult requires a boolean first
 * argument and two branches of one type, and that type becomes the result's. getSQL maps to the
 * SQL IF() function, while getValue picks the branch value in Java.
 */
package mellevex.expression;

import mellevex.exception.IMException;

/**
 * if(condition, a, b): a when the boolean condition is true, else b; a and b have one type.
 */
public class IMExpressionFunctionIf extends IMExpressionFunction {

	public IMExpressionFunctionIf() { }

	public IMExpression getResult(IMExpressionContext ctx, IMExpression[] parms) throws IMException {
		if (parms.length != 3)
			throw new IMException("Function 'If' called with " + parms.length + " parameters");
		if (!"boolean".equals(parms[0].getType()))
			throw new IMException("Function 'If' called with illegal condition type: " + parms[0].getType());
		// Equal branch types let the result have one fixed type whichever branch is taken.
		if (!parms[1].getType().equals(parms[2].getType()))
			throw new IMException("Function 'If' called with illegal types: " + parms[1].getType() + " and " + parms[2].getType());
		return new IMExpression(parms[1].getType());
	}

	public IMExpression getSQL(IMExpressionContext ctx, IMExpression[] parms) throws IMException {
		IMExpression res = getResult(ctx, parms);
		return new IMExpression(res.getType(), " IF( " + parms[0].getSQL() + ", " + parms[1].getSQL() + ", " + parms[2].getSQL() + " ) ");
	}

	public IMExpression getValue(IMExpressionContext ctx, IMExpression[] parms) throws IMException {
		IMExpression res = getResult(ctx, parms);
		// Only the exact text "1" selects the first branch. "0" or any other text selects the
		// second.
		String v = "1".equals(parms[0].getValue()) ? parms[1].getValue() : parms[2].getValue();
		return new IMExpression(res.getType(), "", null, v);
	}
}
