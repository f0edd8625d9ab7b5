/*
 * Rounds a single number down. getResult accepts exactly one argument of type number and reports
 * number. getSQL wraps the argument's SQL in FLOOR( ), and getValue hands the argument's value
 * string to IMExpressionHelper.floatToInt and returns its result as text. Both output methods run
 * getResult first, so count and type are checked before parms[0] is read.
 */
package mellevex.expression;

import mellevex.exception.IMException;

public class IMExpressionFunctionFloor extends IMExpressionFunction {

	public IMExpressionFunctionFloor() { }


	public IMExpression getResult(IMExpressionContext ctx, IMExpression[] parms) throws IMException {
		String rtype;
		int len = parms.length;
		if (len != 1)
			throw new IMException("Function 'Floor' called with " + len + " parameters");
		// The constant comes first in equals, so a null type reaches the exception rather than
		// raising a NullPointerException.
		if (!"number".equals(parms[0].getType()))
			throw new IMException("Function 'Floor' called with illegal type: " + parms[0].getType());
		rtype = "number";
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
		String   v1 = parms[0].getValue();
		String   s  = "" + IMExpressionHelper.floatToInt(v1);
		return new IMExpression(res.getType(), "", null, s);
	}

}
