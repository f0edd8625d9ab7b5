package mellevex.expression;

import mellevex.exception.IMException;

/**
 * min(field): the least of a number or datetime field's values in the record's rows; without
 * values the SQL gives NULL and the value is an error. Max differs only in the direction.
 */
public class IMExpressionFunctionMin extends IMExpressionFunction {

	protected String m_name = "Min";
	protected boolean m_bMax = false;

	public IMExpressionFunctionMin() { }

	public IMExpression getResult(IMExpressionContext ctx, IMExpression[] parms) throws IMException {
		if (parms.length != 1)
			throw new IMException("Function '" + m_name + "' called with " + parms.length + " parameters");
		String t = parms[0].getType();
		if (!"number".equals(t) && !"datetime".equals(t))
			throw new IMException("Function '" + m_name + "' called with illegal type: " + t);
		return new IMExpression(t);
	}

	public IMExpression getSQL(IMExpressionContext ctx, IMExpression[] parms) throws IMException {
		IMExpression res = getResult(ctx, parms);
		String colid = getColid(m_name, parms[0]);
		String sql = " ( SELECT " + m_name.toUpperCase() + "( " + parms[0].getSQL() + " ) "
				+ ctx.getAggregateInnerSelectTail(colid, null) + " ) ";
		return new IMExpression(res.getType(), sql);
	}

	public IMExpression getValue(IMExpressionContext ctx, IMExpression[] parms) throws IMException {
		IMExpression res = getResult(ctx, parms);
		String[] values = getFieldValues(ctx, getColid(m_name, parms[0]));
		if (values.length == 0)
			throw new IMException("Function '" + m_name + "': " + parms[0].getFormula() + " has no values");
		String result = values[0];
		for (int i = 1; i < values.length; i++) {
			// datetimes yyyyMMdd_HHmmss order as text
			int c = "number".equals(res.getType()) ?
					Float.compare(toNumber(m_name, values[i]), toNumber(m_name, result)) : values[i].compareTo(result);
			if (m_bMax ? c > 0 : c < 0)
				result = values[i];
		}
		return new IMExpression(res.getType(), "", null, result);
	}
}
