/*
 * Counts how many of a field's values in the record's rows equal a given value. getResult allows
 * only two parameters of one shared type, number or string. getSQL pushes the equality into the
 * subselect's condition, and getValue repeats the test in Java over getFieldValues.
 */
package mellevex.expression;

import mellevex.exception.IMException;

/**
 * countif(field, value): how many of the field's values in the record's rows equal the value.
 * Numbers compare as numbers, strings as they are written.
 */
public class IMExpressionFunctionCountIf extends IMExpressionFunction {

	public IMExpressionFunctionCountIf() { }

	public IMExpression getResult(IMExpressionContext ctx, IMExpression[] parms) throws IMException {
		if (parms.length != 2)
			throw new IMException("Function 'CountIf' called with " + parms.length + " parameters");
		String t = parms[0].getType();
		// Both parts must hold. countif(numberfield, "x") fails on the mismatch, and two datetimes
		// fail because only number and string are accepted.
		if (!("number".equals(t) || "string".equals(t)) || !t.equals(parms[1].getType()))
			throw new IMException("Function 'CountIf' called with illegal types: " + t + " and " + parms[1].getType());
		return new IMExpression("number");
	}

	public IMExpression getSQL(IMExpressionContext ctx, IMExpression[] parms) throws IMException {
		IMExpression res = getResult(ctx, parms);
		String colid = getColid("CountIf", parms[0]);
		// BINARY makes the string test byte by byte and so case-sensitive, which agrees with
		// String.equals in getValue. Numbers use plain = so 5 and 5.0 match.
		String condition = ("string".equals(parms[0].getType()) ? " = BINARY " : " = ") + parms[1].getSQL();
		// COUNT(*) counts the rows that meet the condition. IFNULL turns a missing group into 0.
		String sql = " IFNULL( ( SELECT COUNT( * ) "
				+ ctx.getAggregateInnerSelectTail(colid, condition) + " ), 0 ) ";
		return new IMExpression(res.getType(), sql);
	}

	public IMExpression getValue(IMExpressionContext ctx, IMExpression[] parms) throws IMException {
		IMExpression res = getResult(ctx, parms);
		String[] values = getFieldValues(ctx, getColid("CountIf", parms[0]));
		String v = parms[1].getValue();
		int n = 0;
		for (int i = 0; i < values.length; i++) {
			// Numbers compare after parsing, so "5" and "5.0" both count for 5. Strings must be
			// written identically.
			if ("string".equals(parms[0].getType()) ? values[i].equals(v)
					: toNumber("CountIf", values[i]) == toNumber("CountIf", v))
				n++;
		}
		return new IMExpression(res.getType(), "", null, "" + n);
	}
}
