/*
 * Converts a number to an interval. getResult accepts one number argument and types the result
 * interval. getSQL wraps the argument's SQL in FLOOR( ), and getValue passes the value through
 * IMExpressionHelper.floatToInt and returns that integer as text. The SQL and value handling match
 * Floor; only the declared type differs, which lets the result pass interval-typed checks such as
 * Div(interval, number) or Greater on two intervals.
 */
package mellevex.expression;

import mellevex.exception.IMException;

public class IMExpressionFunctionInterval extends IMExpressionFunction {

	public IMExpressionFunctionInterval() { }


	public IMExpression getResult(IMExpressionContext ctx, IMExpression[] parms) throws IMException {
		String rtype;
		int len = parms.length;
		if (len != 1)
			throw new IMException("Function 'Interval' called with " + len + " parameters");
		if (!"number".equals(parms[0].getType()))
			throw new IMException("Function 'Interval' called with illegal type: " + parms[0].getType());
		rtype = new String("interval");
		return new IMExpression(rtype);
	}


	public IMExpression getSQL(IMExpressionContext ctx, IMExpression[] parms) throws IMException {
		IMExpression res = getResult(ctx, parms);
		String parm1 = parms[0].getSQL();
		String sqlstring = new String(" FLOOR( " + parm1 + " ) ");
		return new IMExpression(res.getType(), sqlstring);
	}


	public IMExpression getValue(IMExpressionContext ctx, IMExpression[] parms) throws IMException {
		IMExpression res = getResult(ctx, parms);
		int interval = IMExpressionHelper.floatToInt(parms[0].getValue());
		String s = "" + interval;
		return new IMExpression(res.getType(), "", null, s);
	}
}
