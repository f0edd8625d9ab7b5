/*
 * Measures the length of one string. getResult requires a single string argument and types the
 * result number. getSQL wraps the argument's SQL in LENGTH( ), and getValue returns the value's
 * String.length() as text. The output methods call getResult first, so count and type are checked
 * before the value is touched.
 */
package mellevex.expression;

import mellevex.exception.IMException;

public class IMExpressionFunctionStrlen extends IMExpressionFunction {

	public IMExpressionFunctionStrlen() { }


	public IMExpression getResult(IMExpressionContext ctx, IMExpression[] parms) throws IMException {
		String rtype, param1;
		int len = parms.length;
		if (len != 1)
			throw new IMException("Function 'strlen' called with " + len + " parameters");

		param1 = parms[0].getType();

		if(param1.equals("string")) 
			rtype = "number";
		else	
			throw new IMException("Function 'strlen' called with illegal type: " + param1);

		return new IMExpression(rtype);
	}


	public IMExpression getSQL(IMExpressionContext ctx, IMExpression[] parms) throws IMException {
		IMExpression res = getResult(ctx, parms);
		String parm1 = parms[0].getSQL();
		String sqlstring = new String(" LENGTH( " + parm1 + " ) ");
		return new IMExpression(res.getType(), sqlstring);
	}


	public IMExpression getValue(IMExpressionContext ctx, IMExpression[] parms) throws IMException {
		IMExpression res = getResult(ctx, parms);
		String   v1 = parms[0].getValue();
		// String.length counts UTF-16 code units, so "abc" gives "3" and an empty value gives "0".
		String   s  = "" + v1.length();
		return new IMExpression(res.getType(), "", null, s); 
	}
}
