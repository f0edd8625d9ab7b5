/*
 * Types, renders and evaluates a two-argument division. getResult checks that exactly two
 * arguments are given and that the pair is number/number (result number) or interval/number
 * (result interval). getSQL and getValue both call getResult first, so a bad call fails before any
 * argument is read. After that check, getSQL builds a bracketed SQL quotient and getValue divides
 * the parsed float values.
 */
package mellevex.expression;

import mellevex.exception.IMException;

public class IMExpressionFunctionDiv extends IMExpressionFunction {

	public IMExpressionFunctionDiv() { }


	public IMExpression getResult(IMExpressionContext ctx, IMExpression[] parms) throws IMException {
		int len = parms.length;
		// Testing "less than two or more than two" is the same as len != 2, so one- and
		// three-argument calls both land here.
		if (len < 2 || len > 2)
			throw new IMException("Function 'Div' called with " + len + " parameters");

		String rtype, param1, param2;

		param1 = parms[0].getType();
		param2 = parms[1].getType();

		// Order matters here: Div(interval, number) is accepted, but the reverse, a number divided
		// by an interval, throws.
		if(param1.equals("number") && param2.equals("number")) 
			rtype = "number";
		else if (param1.equals("interval") && param2.equals("number"))
			rtype = "interval";
		else	
			throw new IMException("Function 'Div' called with illegal types: " + param1 + " and " + param2);

		return new IMExpression(rtype);
	}


	public IMExpression getSQL(IMExpressionContext ctx, IMExpression[] parms) throws IMException {
		IMExpression res = getResult(ctx, parms);
		String parm1 = parms[0].getSQL();
		String parm2 = parms[1].getSQL();
		String sqlstring = new String(" ( " + parm1 + " / " + parm2 + " ) ");
		return new IMExpression(res.getType(), sqlstring);
	}


	public IMExpression getValue(IMExpressionContext ctx, IMExpression[] parms) throws IMException {
		IMExpression res = getResult(ctx, parms);
		String   v1 = parms[0].getValue();
		String   v2 = parms[1].getValue();
		Float  num1 = null;
		Float  num2 = null;

		try {
			num1 = Float.parseFloat(v1);
			num2 = Float.parseFloat(v2);
			// Comparing against 0 also matches -0.0. The IMException raised here is not a
			// NumberFormatException, so it passes straight out instead of being rewritten by the
			// catch below.
			if (num2.floatValue() == 0) throw new IMException("Divide by Zero: " + num1 + " / 0");
			// The float is turned into text by concatenation, so the values "7" and "2" give
			// "3.5".
			String sres = "" + (num1.floatValue() / num2.floatValue());
			return new IMExpression(res.getType(), "", null, sres);
		} catch (NumberFormatException nfe) {
			throw new IMException("Strange numbers or intervals in function Div: " + v1 + " , " + v2);
		}
	}
}
