package mellevex.expression;

import mellevex.exception.IMException;

/**
 * hasvalue(field): whether the field has a value (not NULL) in any of the record's rows. For a
 * datetime of two columns the SQL looks at the date column.
 */
public class IMExpressionFunctionHasValue extends IMExpressionFunction {

	public IMExpressionFunctionHasValue() { }

	public IMExpression getResult(IMExpressionContext ctx, IMExpression[] parms) throws IMException {
		if (parms.length != 1)
			throw new IMException("Function 'HasValue' called with " + parms.length + " parameters");
		return new IMExpression("boolean");
	}

	public IMExpression getSQL(IMExpressionContext ctx, IMExpression[] parms) throws IMException {
		IMExpression res = getResult(ctx, parms);
		String colid = getColid("HasValue", parms[0]);
		String sql = " ( IFNULL( ( SELECT COUNT( * ) "
				+ ctx.getAggregateInnerSelectTail(colid, " IS NOT NULL") + " ), 0 ) > 0 ) ";
		return new IMExpression(res.getType(), sql);
	}

	public IMExpression getValue(IMExpressionContext ctx, IMExpression[] parms) throws IMException {
		IMExpression res = getResult(ctx, parms);
		String[] values = getFieldValues(ctx, getColid("HasValue", parms[0]));
		return new IMExpression(res.getType(), "", null, values.length > 0 ? "1" : "0");
	}
}
