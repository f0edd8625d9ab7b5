/*
 * Sums a number field's values across the record's rows. getSQL wraps SUM in IFNULL so an empty
 * set gives 0. getValue adds the parsed values in a float loop over getFieldValues, which also
 * starts at 0. Avg inherits getResult and m_name handling.
 */
package mellevex.expression;

import mellevex.exception.IMException;

/**
 * sum(field): the sum of a number field's values in the record's rows, 0 without values. Avg
 * differs only in dividing by their count.
 */
public class IMExpressionFunctionSum extends IMExpressionFunction {

	/**
	 * Names the function in error messages and column-id lookups. Avg overwrites it.
	 */
	protected String m_name = "Sum";

	public IMExpressionFunctionSum() { }

	public IMExpression getResult(IMExpressionContext ctx, IMExpression[] parms) throws IMException {
		if (parms.length != 1)
			throw new IMException("Function '" + m_name + "' called with " + parms.length + " parameters");
		if (!"number".equals(parms[0].getType()))
			throw new IMException("Function '" + m_name + "' called with illegal type: " + parms[0].getType());
		return new IMExpression("number");
	}

	public IMExpression getSQL(IMExpressionContext ctx, IMExpression[] parms) throws IMException {
		IMExpression res = getResult(ctx, parms);
		String colid = getColid(m_name, parms[0]);
		// Without IFNULL, SUM over no rows would be NULL rather than 0.
		String sql = " IFNULL( ( SELECT SUM( " + parms[0].getSQL() + " ) "
				+ ctx.getAggregateInnerSelectTail(colid, null) + " ), 0 ) ";
		return new IMExpression(res.getType(), sql);
	}

	public IMExpression getValue(IMExpressionContext ctx, IMExpression[] parms) throws IMException {
		IMExpression res = getResult(ctx, parms);
		String[] values = getFieldValues(ctx, getColid(m_name, parms[0]));
		// Float addition means large or many values can lose precision.
		float sum = 0;
		for (int i = 0; i < values.length; i++) {
			sum += toNumber(m_name, values[i]);
		}
		// The float's text form ends in ".0" for whole sums, so 1+2+3 gives "6.0".
		return new IMExpression(res.getType(), "", null, "" + sum);
	}
}
