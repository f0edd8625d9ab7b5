package mellevex.expression;

import mellevex.exception.IMException;

/**
 * Extracts a month from a datetime. getResult requires one datetime argument and types the result
 * number. getSQL wraps the argument in MONTH( ), and getValue reads a two-character slice of the
 * value string as the month. Both output methods call getResult first, so a wrong count or type
 * fails before the value is sliced.
 */
public class IMExpressionFunctionMonth extends IMExpressionFunction {

	public IMExpressionFunctionMonth() { }


	public IMExpression getResult(IMExpressionContext ctx, IMExpression[] parms) throws IMException {
		String rtype;
		int len = parms.length;
		if (len != 1)
			throw new IMException("Function 'Month' called with " + len + " parameters");
		if (!"datetime".equals(parms[0].getType()))
			throw new IMException("Function 'Month' called with illegal type: " + parms[0].getType());
		rtype = new String("number");
		return new IMExpression(rtype);
	}


	public IMExpression getSQL(IMExpressionContext ctx, IMExpression[] parms) throws IMException {
		IMExpression res = getResult(ctx, parms);
		String parm1 = parms[0].getSQL();
		String sqlstring = new String(" MONTH( " + parm1 + " ) ");
		return new IMExpression(res.getType(), sqlstring);
	}


	public IMExpression getValue(IMExpressionContext ctx, IMExpression[] parms) throws IMException {
		IMExpression res = getResult(ctx, parms);
		String   v1     = parms[0].getValue();
		String   sres   = null;
		int      month  = 0;

		try {
			// This reads the characters at index 4 and 5. Integer.parseInt drops a leading zero,
			// so "03" there gives 3.
			month = Integer.parseInt(v1.substring(4,6));
		} catch (Throwable t) { 
			throw new IMException("Invalid month value in:"+v1); 
		}
		sres   = "" + month;
		return new IMExpression(res.getType(), "", null, sres);
	}
}
