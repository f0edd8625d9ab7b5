/*
 * Multiplies two or more arguments. getResult folds the argument types left to right into one
 * result type. getSQL joins every argument's SQL with " * " inside one pair of brackets, and
 * getValue multiplies the parsed float values in the same order. Both output methods call
 * getResult first, so fewer than two arguments or a disallowed type stops them before parms is
 * walked.
 */
package mellevex.expression;

import mellevex.exception.IMException;

public class IMExpressionFunctionMul extends IMExpressionFunction {

	public IMExpressionFunctionMul() { }


	public IMExpression getResult(IMExpressionContext ctx, IMExpression[] parms) throws IMException {
		String rtype, param1, param2;
		int len = parms.length;
		if (len == 0)
			throw new IMException("Function 'Mul' called with 0 parameters");

		param1 = parms[0].getType();

		if (len == 1)
			throw new IMException("Function 'Mul' called with 1 parameter");

		// param1 carries the type so far. Equal types must be number or interval, and any
		// number/interval mix turns the result into interval. For example, number, interval,
		// number gives interval, while a string argument in any position throws.
		for(int i = 1; i < len; i++ ){
			param2 = parms[i].getType();

			if(param1.equals(param2)) {
				if( param2.equals("number") || (param2.equals("interval")))
					;
				else 
					throw new IMException("Function 'Mul' called with illegal types: " + param1 + " and " + param2);
			}
			else if ( param2.equals("interval") && param1.equals("number") )
				param1 = "interval";
			else if ( param2.equals("number") && param1.equals("interval") )
				param1 = "interval";
			else
				throw new IMException("Function 'Mul' called with illegal types: " + param1 + " and " + param2);
		}

		rtype = param1;

		return new IMExpression(rtype);
	}


	public IMExpression getSQL(IMExpressionContext ctx, IMExpression[] parms) throws IMException {
		String buf;
		int len = parms.length;
		String parm1, parm2;

		IMExpression res = getResult(ctx, parms);
		parm1 = parms[0].getSQL();
		// For three arguments a, b and c, this builds " ( a * b * c ) ".
		buf = new String(" ( " + parm1);

		for(int i = 1; i < len; i++ ){
			parm2 = parms[i].getSQL();
			buf += (" * " + parm2);
		}

		buf += " ) ";
		return new IMExpression(res.getType(), buf);
	}


	public IMExpression getValue(IMExpressionContext ctx, IMExpression[] parms) throws IMException {
		int len = parms.length;
		String v1, v2;

		IMExpression res = getResult(ctx, parms);
		v1 = parms[0].getValue();
		Float  num1 = 0f;
		num1 = Float.parseFloat(v1);

		// This keeps a running product: "2", "3" and "0.5" give 3.0, which is returned as "3.0".
		for(int i = 1; i < len; i++ ){
			v2 = parms[i].getValue();
			num1 *= Float.parseFloat(v2);
		}

		String sres = "" + num1;

		return new IMExpression(res.getType(), "", null, sres);
	}


}
