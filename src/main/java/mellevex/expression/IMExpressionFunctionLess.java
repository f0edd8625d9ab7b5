/*
 * Compares two arguments with "less than", mirroring Greater. getResult accepts two numbers or two
 * intervals and types the result boolean. getSQL builds ( a < b ), and getValue parses both values
 * as floats and answers "1" or "0". Each output method runs getResult first, so a wrong count or
 * mixed types fail before any value is read.
 */
package mellevex.expression;

import mellevex.exception.IMException;

public class IMExpressionFunctionLess extends IMExpressionFunction {

	public IMExpressionFunctionLess() { }


	public IMExpression getResult(IMExpressionContext ctx, IMExpression[] parms) throws IMException {
		String rtype, param1, param2;
		int len = parms.length;
		if (len != 2)
			throw new IMException("Function 'less' called with " + len + " parameters");

		param1 = parms[0].getType();
		param2 = parms[1].getType();

		// Number/interval pairs are refused in either order; only matching types can be compared.
		if ( (param1.equals("number") && param2.equals("number")) ||
				(param1.equals("interval") && param2.equals("interval")) )
			rtype = "boolean";
		else	
			throw new IMException("Function 'less' called with illegal types: " + param1 + " and " + param2);

		return new IMExpression(rtype);
	}


	public IMExpression getSQL(IMExpressionContext ctx, IMExpression[] parms) throws IMException {
		IMExpression res = getResult(ctx, parms);
		String parm1 = parms[0].getSQL();
		String parm2 = parms[1].getSQL();
		String sqlstring = new String(" ( " + parm1 + " < " + parm2 + " ) ");
		return new IMExpression(res.getType(), sqlstring);
	}


	public IMExpression getValue(IMExpressionContext ctx, IMExpression[] parms) throws IMException {
		IMExpression res = getResult(ctx, parms);
		String   v1 = parms[0].getValue();
		String   v2 = parms[1].getValue();
		Float  num1 = 0f;
		Float  num2 = 0f;

		// Separate try blocks let the message name whichever of the two values failed to parse.
		try {
			num1 = Float.parseFloat(v1);
		} catch (NumberFormatException nfe) {
			throw new IMException("Value is not valid:'" + v1 + "'");
		}

		try {
			num2 = Float.parseFloat(v2);
		} catch (NumberFormatException nfe) {
			throw new IMException("Value is not valid:'" + v2 + "'");
		}

		String s;
		// "2" against "2.5" gives "1"; equal values, or a NaN on either side, give "0".
		if (num1 < num2) 
			s = "1";
		else
			s = "0";

		return new IMExpression(res.getType(), "", null, s);
	}
}
