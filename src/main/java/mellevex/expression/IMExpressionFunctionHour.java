/*
 * Extracts an hour from a datetime. getResult requires one datetime argument and types the result
 * number. getSQL wraps the argument in HOUR( ), and getValue reads a two-character slice of the
 * value string as the hour. The output methods call getResult first, so a wrong type fails before
 * the value is sliced.
 */
package mellevex.expression;

import mellevex.exception.IMException;

public class IMExpressionFunctionHour extends IMExpressionFunction {

	public IMExpressionFunctionHour() { }


	public IMExpression getResult(IMExpressionContext ctx, IMExpression[] parms) throws IMException {
		String rtype;
		int len = parms.length;
		if (len != 1)
			throw new IMException("Function 'Hour' called with " + len + " parameters");
		if (!"datetime".equals(parms[0].getType()))
			throw new IMException("Function 'Hour' called with illegal type: " + parms[0].getType());
		rtype = "number";
		return new IMExpression(rtype);
	}


	public IMExpression getSQL(IMExpressionContext ctx, IMExpression[] parms) throws IMException {
		IMExpression res = getResult(ctx, parms);
		String parm1 = parms[0].getSQL();
		String sqlstring = new String(" HOUR( " + parm1 + " ) ");
		return new IMExpression(res.getType(), sqlstring);
	}


	public IMExpression getValue(IMExpressionContext ctx, IMExpression[] parms) throws IMException {
		IMExpression res = getResult(ctx, parms);
		String   v1     = parms[0].getValue();
		String   sres   = null;
		int      hour   = 0;

		try {
			// substring(9,11) takes the characters at index 9 and 10. Integer.parseInt drops a
			// leading zero, so "07" there gives 7.
			hour = Integer.parseInt(v1.substring(9,11));
		} catch (Throwable t) { 
			throw new IMException("Invalid Hour value in:"+v1); 
		}
		sres   = "" + hour;
		return new IMExpression(res.getType(), "", null, sres);
	}
}
