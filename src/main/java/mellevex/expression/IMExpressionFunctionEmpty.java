/*
 * Passes a bracketed sub-formula through unchanged: the type and value are those of its single
 * inner expression. Only the SQL gains parentheses.
 */
package mellevex.expression;

import mellevex.exception.IMException;

/**
 * The nameless function: a bracketed formula such as "(a+b)" in "(a+b)*c".
 */
public class IMExpressionFunctionEmpty extends IMExpressionFunction {

	public IMExpressionFunctionEmpty() { }

	public IMExpression getResult(IMExpressionContext ctx, IMExpression[] parms) throws IMException {
		if (parms.length != 1)
			throw new IMException("Brackets hold " + parms.length + " parameters");
		// Brackets never change the type: (a+b) has the type of a+b.
		return new IMExpression(parms[0].getType());
	}

	public IMExpression getSQL(IMExpressionContext ctx, IMExpression[] parms) throws IMException {
		IMExpression res = getResult(ctx, parms);
		// The parentheses keep precedence once this text is pasted into a larger SQL expression,
		// so (a+b)*c does not become a+b*c.
		return new IMExpression(res.getType(), " ( " + parms[0].getSQL() + " ) ");
	}

	public IMExpression getValue(IMExpressionContext ctx, IMExpression[] parms) throws IMException {
		IMExpression res = getResult(ctx, parms);
		return new IMExpression(res.getType(), "", null, parms[0].getValue());
	}
}
