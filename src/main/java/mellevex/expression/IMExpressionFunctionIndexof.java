/*
 * Finds where the second string occurs inside the first. getResult demands two string arguments
 * and types the result number. getSQL builds a LOCATE call, and getValue uses String.indexOf on
 * the two values. Both forms yield a zero-based position, or -1 when the second string is absent.
 */
package mellevex.expression;

import mellevex.exception.IMException;
import mellevex.util.Helper;

public class IMExpressionFunctionIndexof extends IMExpressionFunction {

	public IMExpressionFunctionIndexof() { 
		super();
	}


	public IMExpression getResult(IMExpressionContext ctx, IMExpression[] parms) throws IMException {
		String rtype;
		int len = parms.length;
		if (len != 2)
			throw new IMException("Function 'indexof' called with " + len + " parameters");
		if (parms[0].getType().equals("string") && parms[1].getType().equals("string")) {
			rtype = new String("number");
		} else
			throw new IMException("Function 'indexof' called with illegal types: " + parms[0].getType() + " and " + parms[1].getType());
		return new IMExpression(rtype);
	}


	public IMExpression getSQL(IMExpressionContext ctx, IMExpression[] parms) throws IMException {
		IMExpression res = getResult(ctx, parms);
		String parm1 = parms[0].getSQL();
		String parm2 = parms[1].getSQL();
		// LOCATE takes the searched-for string first, counts from 1 and returns 0 when there is no
		// match. Swapping the arguments and subtracting 1 matches indexOf: finding "lo" in "hello"
		// gives 4 - 1 = 3, and a miss gives 0 - 1 = -1.
		String sqlstring = new String(" ( LOCATE( " + parm2 + " , " + parm1 + " ) - 1 ) ");
		Helper.DEBUG("indexof sql:" + sqlstring);
		return new IMExpression(res.getType(), sqlstring);
	}


	public IMExpression getValue(IMExpressionContext ctx, IMExpression[] parms) throws IMException {
		IMExpression res = getResult(ctx, parms);
		String   v1 = parms[0].getValue();
		String   v2 = parms[1].getValue();
		// Despite its name, this variable holds a position, not a length; an empty second string
		// gives 0.
		int	 len = v1.indexOf(v2);
		String s = "" + len;
		return new IMExpression(res.getType(), "", null, s);
	}
}
