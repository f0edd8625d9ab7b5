/*
 * Retypes a number as a string. getResult accepts one number argument and reports string. getSQL
 * and getValue return the argument's SQL or value text untouched under that type. Both output
 * methods call getResult first, so a non-number argument throws before parms[0] is read. This is
 * the reverse of Number, which turns a string or interval into a number.
 */
package mellevex.expression;

import mellevex.exception.IMException;

public class IMExpressionFunctionString extends IMExpressionFunction {

	public IMExpressionFunctionString() { }


	public IMExpression getResult(IMExpressionContext ctx, IMExpression[] parms) throws IMException {
		String rtype;
		int len = parms.length;
		if (len != 1)
			throw new IMException("Function 'String' called with " + len + " parameters");
		if (!"number".equals(parms[0].getType()))
			throw new IMException("Function 'Num' called with illegal type: " + parms[0].getType());
		rtype = new String("string");
		return new IMExpression(rtype);
	}


	public IMExpression getSQL(IMExpressionContext ctx, IMExpression[] parms) throws IMException {
		IMExpression res = getResult(ctx, parms);
		// The SQL passes through as is, with no cast, so only the declared type changes.
		String sqlstring = parms[0].getSQL();
		return new IMExpression(res.getType(), sqlstring);
	}


	public IMExpression getValue(IMExpressionContext ctx, IMExpression[] parms) throws IMException {
		IMExpression res = getResult(ctx, parms);
		String   num = parms[0].getValue();
		return new IMExpression(res.getType(), "", null, num);
	}
}
