/*
 * Extracts seconds from a datetime. getResult requires one datetime argument and types the result
 * number. getSQL wraps the argument in SECOND( ), and getValue reads a two-character slice of the
 * value string as the second. The output methods call getResult first, so a wrong count or type
 * fails before the value is sliced.
 */
package mellevex.expression;

import mellevex.exception.IMException;

public class IMExpressionFunctionSec extends IMExpressionFunction {

	public IMExpressionFunctionSec() { }


	public IMExpression getResult(IMExpressionContext ctx, IMExpression[] parms) throws IMException {
		String rtype;
		int len = parms.length;
		if (len != 1)
			throw new IMException("Function 'Sec' called with " + len + " parameters");
		if (!"datetime".equals(parms[0].getType()))
			throw new IMException("Function 'Sec' called with illegal type: " + parms[0].getType());
		rtype = "number";
		return new IMExpression(rtype);
	}


	public IMExpression getSQL(IMExpressionContext ctx, IMExpression[] parms) throws IMException {
		IMExpression res = getResult(ctx, parms);
		String parm1 = parms[0].getSQL();
		String sqlstring = new String(" SECOND( " + parm1 + " ) ");
		return new IMExpression(res.getType(), sqlstring);
	}


	public IMExpression getValue(IMExpressionContext ctx, IMExpression[] parms) throws IMException {
		IMExpression res = getResult(ctx, parms);
		String   v1     = parms[0].getValue();
		String   sres   = null;
		int      second = 0;

		try {
			// This reads the characters at index 13 and 14, just after the slice Minute uses.
			// Integer.parseInt drops a leading zero, so "09" there gives 9.
			second = Integer.parseInt(v1.substring(13,15));
		} catch (Throwable t) { 
			throw new IMException("Invalid Sec value in:"+v1); 
		}
		sres   = "" + second;
		return new IMExpression(res.getType(), "", null, sres);
	}
}
