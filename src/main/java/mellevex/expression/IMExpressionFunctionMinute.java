/*
 * Extracts a minute from a datetime. getResult requires one datetime argument and types the result
 * number. getSQL wraps the argument in MINUTE( ), and getValue reads a two-character slice of the
 * value string as the minute. Both output methods call getResult first, so a wrong count or type
 * fails before the value is sliced.
 */
package mellevex.expression;

import mellevex.exception.IMException;

public class IMExpressionFunctionMinute extends IMExpressionFunction {

	public IMExpressionFunctionMinute() { }


	public IMExpression getResult(IMExpressionContext ctx, IMExpression[] parms) throws IMException {
		String rtype;
		int len = parms.length;
		if (len != 1)
			throw new IMException("Function 'Minute' called with " + len + " parameters");
		if (!"datetime".equals(parms[0].getType()))
			throw new IMException("Function 'Minute' called with illegal type: " + parms[0].getType());
		rtype = new String("number");
		return new IMExpression(rtype);
	}


	public IMExpression getSQL(IMExpressionContext ctx, IMExpression[] parms) throws IMException {
		IMExpression res = getResult(ctx, parms);
		String parm1 = parms[0].getSQL();
		String sqlstring = new String(" MINUTE( " + parm1 + " ) ");
		return new IMExpression(res.getType(), sqlstring);
	}


	public IMExpression getValue(IMExpressionContext ctx, IMExpression[] parms) throws IMException {
		IMExpression res = getResult(ctx, parms);
		String   v1     = parms[0].getValue();
		String   sres   = null;
		int      minute = 0;

		try {
			// This reads the characters at index 11 and 12, two positions after the slice Hour
			// uses. Integer.parseInt drops a leading zero, so "05" there gives 5.
			minute = Integer.parseInt(v1.substring(11,13));
		} catch (Throwable t) { 
			throw new IMException("Invalid Minute value in:"+v1); 
		}
		sres   = "" + minute;
		return new IMExpression(res.getType(), "", null, sres);
	}
}
