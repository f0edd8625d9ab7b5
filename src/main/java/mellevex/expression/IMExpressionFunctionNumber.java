/*
 * Retypes a string or interval as a number without changing it. getResult accepts one argument of
 * type string or interval and reports number. getSQL and getValue return the argument's SQL or
 * value text unchanged under the new type. Each still calls getResult first, so a wrong count or
 * type throws before parms[0] is read.
 */
package mellevex.expression;

import mellevex.exception.IMException;

public class IMExpressionFunctionNumber extends IMExpressionFunction {

	public IMExpressionFunctionNumber() { }


	public IMExpression getResult(IMExpressionContext ctx, IMExpression[] parms) throws IMException {
		String rtype;
		int len = parms.length;
		if (len != 1)
			throw new IMException("Function 'Number' called with " + len + " parameters");
		if ( (!"string".equals(parms[0].getType())) && (!"interval".equals(parms[0].getType())) )
			throw new IMException("Function 'Number' called with illegal type: " + parms[0].getType());
		rtype = new String("number");
		return new IMExpression(rtype);
	}


	public IMExpression getSQL(IMExpressionContext ctx, IMExpression[] parms) throws IMException {
		IMExpression res = getResult(ctx, parms);
		// No SQL cast is added; the new type exists only at the expression level.
		String sqlstring = parms[0].getSQL();
		return new IMExpression(res.getType(), sqlstring);
	}


	public IMExpression getValue(IMExpressionContext ctx, IMExpression[] parms) throws IMException {
		IMExpression res = getResult(ctx, parms);
		String   str = parms[0].getValue();
		return new IMExpression(res.getType(), "", null, str);
	}
}
