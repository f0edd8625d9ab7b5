package mellevex.expression;

import mellevex.exception.IMException;

/**
 * avg(field): the mean of a number field's values in the record's rows; without values the SQL
 * gives NULL and the value is an error.
 */
public class IMExpressionFunctionAvg extends IMExpressionFunctionSum {

	public IMExpressionFunctionAvg() {
		m_name = "Avg";
	}

	public IMExpression getSQL(IMExpressionContext ctx, IMExpression[] parms) throws IMException {
		IMExpression res = getResult(ctx, parms);
		String colid = getColid(m_name, parms[0]);
		String sql = " ( SELECT AVG( " + parms[0].getSQL() + " ) "
				+ ctx.getAggregateInnerSelectTail(colid, null) + " ) ";
		return new IMExpression(res.getType(), sql);
	}

	public IMExpression getValue(IMExpressionContext ctx, IMExpression[] parms) throws IMException {
		IMExpression res = getResult(ctx, parms);
		String[] values = getFieldValues(ctx, getColid(m_name, parms[0]));
		if (values.length == 0)
			throw new IMException("Function 'Avg': " + parms[0].getFormula() + " has no values");
		float sum = 0;
		for (int i = 0; i < values.length; i++) {
			sum += toNumber(m_name, values[i]);
		}
		return new IMExpression(res.getType(), "", null, "" + (sum / values.length));
	}
}
